import com.nokia.nfc.nxp.mfstd.MFDataArea;
import com.nokia.nfc.nxp.mfstd.MFKey;
import com.nokia.nfc.nxp.mfstd.MFStandardConnection;
import com.nokia.nfc.nxp.simpletag.SimpleTagConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.contactless.ContactlessException;
import javax.microedition.contactless.DiscoveryManager;
import javax.microedition.contactless.TargetListener;
import javax.microedition.contactless.TargetProperties;
import javax.microedition.contactless.TargetType;
import javax.microedition.contactless.ndef.NDEFTagConnection;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class BtNfcAdapterRaw extends MIDlet
    implements CommandListener, Runnable, TargetListener, DebugInterface
{
    public BtNfcAdapterRaw()
    {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	this.appRunning = false;
	// ends a wait for a client or a command
	try {
	    if (this.btConNotifier != null)
		this.btConNotifier.close();
	    if (this.clientCon != null) {
		this.clientInput.close();
		this.clientOutput.close();
		this.clientCon.close();
	    }
	} catch (IOException e) {}
	try {
	    if (this.runner != null)
		this.runner.join();
	} catch (InterruptedException e) {}
    }

    public void debug(String d, int level) {
	StringBuffer ob = new StringBuffer();
	if (level == debug_level) {
	    for(int i = 0; i < (dbg_num-1); i++) {
		dbg[i] = dbg[i+1];
	    }
	    dbg[dbg_num-1] = d;
	    for(int i = 0; i < dbg_num; i++) {
		if (dbg[i] != null)
		    ob.append(dbg[i] + "|");
	    }
	    this.status.setString(ob.toString());
	}
    }

    private void save() {
	try {
	    RecordStore.deleteRecordStore(DBNAME);
	} catch (Exception e) {}
	    
	try {
	    dataStore = RecordStore.openRecordStore(DBNAME, true);
	    for(int i = 0; i < numTags; i++) {
		NFCTag t = (NFCTag)readTags.elementAt(numTags-1 - i);
		dataStore.addRecord(t.toRMS(), 0, t.toRMS().length);
		debug("saved tag(s)", 0);
	    }
	    dataStore.closeRecordStore();
	} catch (Exception e) {}
    }


    static final char[] hexitem = { 
        '0', '1', '2', '3', '4', '5', '6', '7', 
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' 
    };


    public byte[] toHex(byte[] b) {
	byte[] out = new byte[b.length*2];
	
	for(int i = 0; i < b.length; i++) {
	    int val = b[i] & 0xff;
	    out[i*2] = (byte)hexitem[val/16];
	    out[i*2+1] = (byte)hexitem[val%16];
	}

	return out;
    }

    public byte[] fromHex(String hex, int start) {
	int len = hex.length() - start;
	byte[] b = new byte[len/2];

	int bc = 0;
	for(int i = start; i < (start + len); i+=2) {
	    String cur = hex.substring(i, i+2);
	    b[bc] = (byte)Integer.parseInt(cur, 16);
	    bc+=1;
	}
	
	return b;
    }


    //
    // midlet application stuff
    //

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
	// resumed after pauseApp(): all is still running
	if (this.runner != null)
	    return;

	exitcmd = new Command("Exit", Command.EXIT, 1);
	clearcmd = new Command("ClearTags", Command.ITEM, 1);
	writeextcmd = new Command("Write to External Tag", Command.ITEM, 1);
	writeintcmd = new Command("Write to Internal Tag", Command.ITEM, 1);

	// main screen
	mainScreen = new Form("RAW Bluetooth NFC Adapter");
	this.mainScreen.addCommand(exitcmd);
	this.mainScreen.addCommand(clearcmd);
	this.mainScreen.addCommand(writeextcmd);

	// information text
	this.mainScreen.append(new StringItem("Version:", "0.3.3"));
	this.mainScreen.append(new StringItem("Author:", "Jane Doe <jane.doe@mail.example>"));
	this.mainScreen.append(new StringItem("Web:", "http://www.tagtools.example/nfc/"));
	this.mainScreen.append(new StringItem("License:", "GPLv2"));

	// input stuff
	numReadTags = new TextField("No. Tags", "0", 3, TextField.UNEDITABLE);
	sizeWriteTag = new TextField("Write Size", "0", 5, TextField.UNEDITABLE);
	status = new TextField("Status", "started", 1024, TextField.UNEDITABLE);
	cardType = new TextField("Card Type:", "", 50, TextField.UNEDITABLE);
	this.mainScreen.append(numReadTags);
	this.mainScreen.append(sizeWriteTag);
	this.mainScreen.append(cardType);
	this.mainScreen.append(status);

	Display.getDisplay(this).setCurrent(this.mainScreen);
	this.mainScreen.setCommandListener(this);

	this.uuid = new String("AABBCCDDAABBCCDDAABBCCDDAABBCCDD");

	this.write = 0;
	this.appRunning = true;

	this.readTags = new Vector();
	this.numTags = 0;

	dbg_num = 5;
	dbg = new String[dbg_num];

        try {
	    dataStore = RecordStore.openRecordStore(DBNAME, true);
	    RecordEnumeration re = dataStore.enumerateRecords(null, null, false);
	    while (re.hasNextElement()) {
		byte [] b = re.nextRecord();
		NFCTag t = new NFCTag();
		t.fromRMS(b);
		readTags.addElement(t);
		numTags++;
	    }
	    dataStore.closeRecordStore();
	} catch(Exception e) {}

	this.numReadTags.setString(String.valueOf(numTags));
	this.registerTargetListner();

	this.runner = new Thread(this);
	this.runner.start();
    }

    public void commandAction(Command cmd, Displayable disp) {
	if (cmd == this.exitcmd) {
	    save();
	    this.notifyDestroyed();
	} else if (cmd == this.clearcmd) {
	    this.readTags.removeAllElements();
	    numTags = 0;
	    this.numReadTags.setString(String.valueOf(this.numTags));
	    debug("tag cache cleared", 0);
	} else if (cmd == this.writeextcmd) {
	    // we take always the first tag in the stack
	    if (numTags > 0) {
		this.writeTag = (NFCTag)readTags.elementAt(0);
		this.sizeWriteTag.setString(String.valueOf(writeTag.getHex().length));
		this.write = 1;
		this.readTags.removeElementAt(0);
		this.numTags = this.numTags - 1;
		this.numReadTags.setString(String.valueOf(this.numTags));
	    }
	} else if (cmd == this.writeintcmd) {
	    // we take always the first tag in the stack
	    this.writeTag = (NFCTag)readTags.elementAt(0);
	    this.readTags.removeElementAt(0);
	    this.numTags = this.numTags - 1;
	    this.numReadTags.setString(String.valueOf(this.numTags));
	    debug("write internal tag ", 0);

	    try {
		String uri = System.getProperty("internal.mf.url");
		debug("uri=" + uri + " ", 0);
		NDEFTagConnection conn = (NDEFTagConnection)Connector.open(uri);
		if (conn != null) {
		    conn.close();
		} else {
		    debug("internal connection failed ", 0);
		}
	    } catch (Exception e) {
		debug("int write err: " + e.getMessage() + " ", 0);
	    }
	}
    }

    //
    // client stuff
    //

    // wait for the next client request 
    private boolean waitForClient() {
	try {
	    this.clientCon = btConNotifier.acceptAndOpen();
	    this.clientInput = new DataInputStream(this.clientCon.openInputStream());
	    this.clientOutput = new DataOutputStream(this.clientCon.openOutputStream());
	} catch(IOException e) { return false; }
	debug("client connected ", 0);
	
	return true;
    }

    // empty answer 
    private boolean sendNull() {
	String outp = new String("0\n");

	try {
	    this.clientOutput.write(outp.getBytes());
	    this.clientOutput.flush();
	} catch (IOException e) {
	    return false;
	}
	return true;
    }

    // thread runner
    public void run() {
	String server_url = new String("btspp://localhost:" + this.uuid + ";name=BtNfcAdapter");
	CommandInterface ci = null;

	try {
	    this.btConNotifier = (StreamConnectionNotifier)Connector.open(server_url);
	} catch (IOException e) {
	    debug("bt err: " + e.getMessage() + " ", 0);
	    return;
	}

	boolean closeCon = false;

	while(appRunning) {
	    if (this.clientCon == null) {
		if (waitForClient()) 
		    ci = new CommandInterface(this.clientInput, this);
		else
		    this.clientCon = null;
	    } else {
		debug("wait for cmd ", 0);
		this.curCmd = ci.getCommand();

		if (this.curCmd == null) {
		    // exception from reading input stream
		    closeCon = true;
		} else if (this.curCmd.getType() == 1) {
		    if (readTags.isEmpty()) {
			// we got no tag so far, just an empty response
			debug("got Read Command, but no Tags read so far ", 0);
			if (!sendNull())
			    closeCon = true;
		    } else {
			debug("got Read Command ", 0);
			NFCTag tag = (NFCTag)readTags.elementAt(0);
			if (tag != null) {
			    this.readTags.removeElementAt(0);
			    this.numTags = this.numTags - 1;
			    try {
				String outp = tag.toReadTagCmd();
				clientOutput.write(outp.getBytes());
				clientOutput.write(tag.getHex());
				clientOutput.write(new String("\n").getBytes());
				clientOutput.flush();
			    } catch (IOException e) {
				debug(" error sending tag data to client: " + e.toString(), 0);
				closeCon = true;
				// the client did not get the tag: it stays first in the queue
				this.readTags.insertElementAt(tag, 0);
				this.numTags = this.numTags + 1;
			    }
			} else {
			    debug("got Read Command, tag is null ", 0);
			    if (!sendNull())
				closeCon = true;
			}		    
			this.numReadTags.setString(String.valueOf(this.numTags));
		    } 
		} else if (this.curCmd.getType() == 2) {
		    debug("got Write Command ", 0);
		    this.writeTag = new NFCTag(curCmd.getData(), this);
		    this.sizeWriteTag.setString(String.valueOf(curCmd.getData().length()));
		    this.write = 1;
		    if (this.writeTag == null) {
			debug("writeNdefMsg = null ", 0);
			this.write = 0;
			this.sizeWriteTag.setString("0");
		    }
		} else if (this.curCmd.getType() == 3) {
		    debug("got MF Write Command ", 0);
		    this.writeTag = new NFCTag(curCmd.getData(), this);
		    this.sizeWriteTag.setString(String.valueOf(curCmd.getData().length()));
		    this.write = 2;
		    if (this.writeTag == null) {
			debug("writeNdefMsg = null ", 0);
			this.write = 0;
			this.sizeWriteTag.setString("0");
		    }
		} else if (this.curCmd.getType() == 4) {
		    this.rAKey_plain = fromHex(curCmd.key, 0);
		    this.rAKey = new MFKey.KeyA(this.rAKey_plain);
		    this.rkey_use = 1;
		} else if (this.curCmd.getType() == 5) {
		    this.rBKey_plain = fromHex(curCmd.key, 0);
		    this.rBKey = new MFKey.KeyB(this.rBKey_plain);
		    this.rkey_use = 2;
		} else if (this.curCmd.getType() == 6) {
		    this.wAKey_plain = fromHex(curCmd.key, 0);
		    this.wAKey = new MFKey.KeyA(this.wAKey_plain);
		    this.wkey_use = 1;
		} else if (this.curCmd.getType() == 7) {
		    this.wBKey_plain = fromHex(curCmd.key, 0);
		    this.wBKey = new MFKey.KeyB(this.wBKey_plain);
		    this.wkey_use = 2;
		}
	    }
	    
	    // close client connection if needed
	    if (closeCon) {
		try {
		    debug("client disconnected ", 0);
		    clientInput.close();
		    clientOutput.close();
		    clientCon.close();
		} catch (IOException e) {}
		closeCon = false;
		this.clientCon = null;
	    }

	    System.gc();
	}
    }

    //
    // tag handling
    //

    private void targetDetected_read(TargetProperties prop, Class con, int ct) {
	NFCTag curTag = new NFCTag();
	curTag.mapping = prop.getMapping();
	curTag.uid = prop.getUid();
	curTag.url = prop.getUrl();
	curTag.targetTypes = prop.getTargetTypes();
	curTag.dateTime = new Date();
	Class[] tempcn = prop.getConnectionNames();
	curTag.connNames = new String[tempcn.length];
	for(int i = 0; i < tempcn.length; i++) 
	    curTag.connNames[i] = tempcn[i].toString();

	cardType.setString(curTag.getCardType(this));

	SimpleTagConnection sconn = null;
	MFStandardConnection mconnc = null;

	try {
	    if (ct == 1) {
		// simpletag connection
		sconn = (SimpleTagConnection) Connector.open(prop.getUrl(con));
		curTag.tag_size = sconn.getUserDataSize();
		curTag.data = sconn.readLogical(0, curTag.tag_size);
	    } else if (ct == 2) {
		debug("Mifare Tag ", 0);
		MFDataArea mconn = (MFDataArea)Connector.open(prop.getUrl(con));
		mconnc = (MFStandardConnection)mconn;
		curTag.tag_size = mconn.size();
		curTag.data = new byte[curTag.tag_size];
		mconn.read((this.rkey_use == 1) ? this.rAKey : this.rBKey, 
			   curTag.data, 0, 
			   0, curTag.tag_size);
	    }
	} catch(ContactlessException ce) {
	    debug(ce.getMessage() + " ", 0);
	    curTag.state = -1;
	} catch (Exception e) {
	    debug("read err: " + e.getMessage(), 0);
	    curTag.state = -1;
	}
	try {
	    if (sconn != null) 
		sconn.close();
	    if (mconnc != null) 
		mconnc.close();
	} catch (Exception e) {}

	if (curTag.state != -1) {
	    readTags.addElement(curTag);
	    this.numTags = this.numTags + 1;
	    debug("tag read ", 0);
	    this.numReadTags.setString(String.valueOf(this.numTags));
	}
    }

    private void targetDetected_write(TargetProperties prop, Class con, int ct) {
	SimpleTagConnection sconn = null;
	MFDataArea mconn = null;

	if (writeTag == null)
	    return;

	try {
	    if (ct == 1) {
		// simpletag connection
		sconn = (SimpleTagConnection) Connector.open(prop.getUrl(con));
		sconn.writeLogical(0, writeTag.data);
	    } else if (ct == 2) {
		debug("Mifare Tag ", 0);
		mconn = (MFDataArea)Connector.open(prop.getUrl(con));
		mconn.write((this.wkey_use == 1) ? this.wAKey : this.wBKey, 
			    writeTag.data, 0, 
			    0, writeTag.data.length);
	    }
	    debug("tag written ", 0);
	} catch(ContactlessException ce) {
	    debug(ce.getMessage() + " ", 0);
	} catch (Exception e) {
	    debug("write err: " + e.getMessage(), 0);
	}
	try {
	    if (sconn != null) 
		sconn.close();
	    if (mconn != null) 
		((MFStandardConnection)mconn).close();
	} catch (Exception e) {}
    }

    // we get here if an NFC tag is discovered
    public void targetDetected(TargetProperties[] prop) {
	Class[] cn = prop[0].getConnectionNames();

	Class con = null;
	int ct = 0;
	for (int i = 0; i < cn.length; i++) {
	    if (cn[i].toString().indexOf("SimpleTagConnection") > 0) {
		con = cn[i];
		ct = 1;
		break;
	    } else if (cn[i].toString().indexOf("MFStandardConnection") > 0) {
		con = cn[i];
		ct = 2;
		break;
	    }
	}

	if (con == null) {
	    return;
	}

	if (write == 0) {
	    targetDetected_read(prop[0], con, ct);
	} else {
	    targetDetected_write(prop[0], con, ct);
	    write = 0;
	}
    }

    //register for tag detection
    private void registerTargetListner() {
	dm = DiscoveryManager.getInstance();
	try {
	    dm.addTargetListener(this, TargetType.NDEF_TAG);
	    dm.addTargetListener(this, TargetType.ISO14443_CARD);
	    dm.addTargetListener(this, TargetType.RFID_TAG);
	} catch(IllegalStateException e) {
	} catch(ContactlessException e) {
	}
	
    }

    //
    // private data 
    //

    private DiscoveryManager dm;
    private String uuid;
    private StreamConnectionNotifier btConNotifier;
    private StreamConnection clientCon;
    private DataInputStream clientInput;
    private DataOutputStream clientOutput;
    private boolean appRunning;
    private Thread runner;

    private Command exitcmd;
    private Command clearcmd;
    private Command writeextcmd;
    private Command writeintcmd;
    private Form mainScreen;
    private TextField numReadTags;
    private TextField sizeWriteTag;
    private TextField status;
    private TextField cardType;

    private int write;
    private Vector readTags;
    private int numTags;
    private NFCTagCmd curCmd;
    private NFCTag writeTag;

    private RecordStore dataStore;

    private String[] dbg;
    private int dbg_num;
    private int debug_level = 0;

    private MFKey rAKey = null; 
    private byte [] rAKey_plain;
    private MFKey rBKey = null;
    private byte [] rBKey_plain;
    private MFKey wAKey = null;
    private byte [] wAKey_plain;
    private MFKey wBKey = null;
    private byte [] wBKey_plain;
    private int wkey_use;
    private int rkey_use;

    private static final String DBNAME = "TagsRaw";
}
