/**
 * A simplified container that contains a NFC command and the related data.
 */
public class NFCTagCmd {
	private int commandType; // the NFC command type
	private String data;
	String key;
	int w_AorB;
	int r_AorB;
	
	public NFCTagCmd(){
		commandType = 0;
	}
	
	public NFCTagCmd(int cmdType){
		commandType = cmdType;
	}	
	
	/**
	 * The same key A-or-B choice is used for both writing and reading.
	 */
	public NFCTagCmd(int cmdType, String k, int AorB){
		commandType = cmdType;
		w_AorB = AorB;
		r_AorB = AorB;
		key = k;		
	}		
	
	public int getType(){
		return commandType;
	}
	
	/**
	 * Only the first length bytes of d are kept, and they are stored as a String.
	 */
	public void setData(byte[] d, int length){
		byte[] bd = new byte[length];
		
	    System.arraycopy(d, 0, bd, 0, length); 
		
		data = new String(bd);
	}

	public String getData(){
		return data;
	}	
}
