import java.io.DataInputStream;
import java.io.IOException;

public class CommandInterface {
    public NFCTagCmd getCommand() {
	while (read()) {
	    if (this.commandLength <= 0) {
		this.commandLength = getCmdLength();
		if (this.commandLength <= 0)
		    continue;
	    }
	    if (this.input_size > 0)
		dbgout.debug("is " + String.valueOf(this.input_size) + " cl " + String.valueOf(this.commandLength) + " ", 2);
	    if (this.input_size >= this.commandLength)  {
		NFCTagCmd tmp = parseInput();
		this.commandLength = 0;
		return tmp;
	    }
	}
	
	return null;
    }
    
    public CommandInterface(DataInputStream inp, DebugInterface dbg) {
	this.dbgout = dbg;
	this.in = inp;
	this.input_length = 8704;
	this.input = new byte[input_length];
	this.input_size = 0;
	this.commandLength = 0;
    }

    
    private boolean read() {
	int rd = 0;
	
	try {
	    // block for input unless the buffer still holds commands to parse
	    if (in.available() > 0 || this.input_size == 0 || this.commandLength != 0) {
		this.dbgout.debug("read", 2);
		rd = in.read(input, this.input_size, this.input_length - this.input_size);
		this.dbgout.debug(" got " + String.valueOf(rd) + " bytes", 2);
		// a negative count means the stream has ended
		if (rd >= 0) {
		    input_size += rd;
		    return true;
		}
		return false;
	    }
	} catch (IOException e) {
	    return false;
	} 

	return true;
    }

    private String getLine() {
	StringBuffer line = new StringBuffer("");
	
	for (int p = 0; p < this.input_size; p++) {
	    if ((this.input[p] == '\n') || (this.input[p] == '\r')) {
		// a carriage return and a newline end the line together
		shiftInput((this.input[p] == '\r' && p+1 < this.input_size && this.input[p+1] == '\n') ? p+2 : p+1);
		this.dbgout.debug("line: " + line.toString(), 2);
		return line.toString();
	    } else {
		line.append((char)this.input[p]);
	    }
	}
	
	return null;
    }

    private NFCTagCmd parseInput() {
	NFCTagCmd cmd = null;
	
	int size = this.input_size;
	String line = getLine();
	if (line == null)
	    return null;
	// the command's length counts its first line too
	this.commandLength -= size - this.input_size;

	if (line.startsWith("ReadTag")) {
	    cmd = new NFCTagCmd(1);
	} else if (line.startsWith("WriteSimpleTag")) {
	    cmd = new NFCTagCmd(2);
	    cmd.setData(this.input, this.commandLength);
	    shiftInput(this.commandLength);
	} else if (line.startsWith("WriteMFTag")) {
	    cmd = new NFCTagCmd(3);
	    cmd.setData(this.input, this.commandLength);
	    shiftInput(this.commandLength);
	} else if (line.startsWith("SetReadAKey")) {
	    String key = line.substring(14, 14+12);
	    cmd = new NFCTagCmd(4, key, 1);
	} else if (line.startsWith("SetReadBKey")) {
	    String key = line.substring(14, 14+12);
	    cmd = new NFCTagCmd(5, key, 2);
	} else if (line.startsWith("SetWriteAKey")) {
	    String key = line.substring(14, 14+12);
	    cmd = new NFCTagCmd(6, key, 1);
	} else if (line.startsWith("SetWriteBKey")) {
	    String key = line.substring(14, 14+12);
	    cmd = new NFCTagCmd(7, key, 2);
	}
	
	return cmd;
    }

    private void shiftInput(int num) {
	int ns = (num < this.input_size) ? num : this.input_size;
	int count = ns;
	
	for (int i = 0; ns < this.input_length; i++) {
	    this.input[i] = this.input[ns];
	    ns++;
	}

	this.input_size -= count;
    }

    private int getCmdLength() {
	String line = getLine();

	// the line has not been received in full
	if (line == null)
	    return -1;

	int len = 0;

	try {
	    len = Integer.valueOf(line);
	} catch(NumberFormatException e) {
	    return 0;
	}

	if (len < 0 || len > this.input_length)
	    return 0;

	return len;
    }
    
    private DataInputStream in;
    private byte[] input;
    private int input_length;
    private int input_size;
    private int commandLength;
    private DebugInterface dbgout;
}
