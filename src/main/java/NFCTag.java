/*
 * Holds one contactless tag's identity and raw data, and converts that data between bytes, hex
 * text, a length-prefixed text command and a compact byte record. The text constructor splits its
 * input into lines and hex-decodes the first "DATA:" line into data. toRMS and fromRMS write and
 * read the same layout, so a record from one restores uid and data in the other. Most methods read
 * the uid, data, url, connNames or targetTypes fields directly, so these must be set before those
 * methods are called.
 */
import com.nokia.nfc.nxp.mfstd.MFKey;

import java.util.Date;

import javax.microedition.contactless.TargetType;

public class NFCTag{
	String uid;
	String url;
	String mapping;
	TargetType[] targetTypes;

	String[] connNames;
	byte[] data;
	int tag_size;
	
	static final char[] hexitem = new char[] {'0','1','2','3','4','5', '6','7','8','9','A','B','C','D','E','F'};

	Date dateTime;
	int state;

	int createdBy;
	
	DebugInterface dbgout;
	
	MFKey wkey;					// Write key
	int w_is_AorB;				// Using key A or B?
	MFKey rkey;					// Read key
	int r_is_AorB;				// Using key A or B?


	public NFCTag(){
		state = 0;
		createdBy = 0;
	}


	public String getCardType(DebugInterface d){
		String card_type = "";
		
		// The URL is checked first; only when it names neither Mifare size are the connection
		// names searched, and then only from index 11 onward.
		if (url != null && url.indexOf("mf1k")>=0){
			card_type = "Mifare 1k";
		}else if (url != null && url.indexOf("mf4k")>=0){
			card_type = "Mifare 4k";
		}else{
			
			for (int i=0;i<connNames.length;i++){
				if (connNames[i].indexOf("DESFire",11)>=0){
					card_type = "DESFire";
					break;
				}
			}
		}
					
		
		// Each matching target type appends its own suffix, so a tag reporting both kinds gets two
		// suffixes.
		for (int i=0; i< targetTypes.length; i++){
			if (targetTypes[i].equals(TargetType.ISO14443_CARD) || targetTypes[i].toString().indexOf("14443")>=0){
				card_type += " (ISO14443 card)";
			}else if (targetTypes[i].equals(TargetType.RFID_TAG) || targetTypes[i].toString().indexOf("RFID")>=0){
				card_type += " (RFID tag)";
			}
		}

		if (card_type.length()==0)card_type = "unknown"; 

		return card_type;
	}
	
	private String[] getLines(String data){
		int num = 0;
		for (int i = 0;i<data.length();i++){
			if (data.charAt(i)=='\n'){
				num++;
			}
		}
		// The array is sized by the newline count, so any text after the last newline is not
		// returned.
		String outp[] = new String[num];
		int cos = 0; // current output string
		StringBuffer cs = null;		

		for (int i = 0;i<data.length();i++){
			if (cs==null){
				cs = new StringBuffer("");
			}
			if (cs!=null){
				if (data.charAt(i)!='\n'){
					// a carriage return, as before the newline, is no part of the line
					if (data.charAt(i)!='\r')cs.append(data.charAt(i));				
				}else{
					outp[cos] = cs.toString();
					cos++;
					cs = null;
				}								
			}	
		}

		return outp;	
	}

	
	public NFCTag(String text, DebugInterface d){
		dbgout = d;
		// Marks this tag as built from text; the no-argument constructor leaves it at 0.
		createdBy = 2;
		state = 0;
		String lines[] = getLines(text);
		
		for (int i=0;i<lines.length;i++){
			if (lines[i].startsWith("DATA:")){
				data = fromHex(lines[i],5);
				break;					
			}
		}		
	}
	
	public String toReadTagCmd(){
		// len counts the "UID:" line (5 plus the UID) and the "DATA:" line (6 plus two hex
		// characters per byte). For an 8-character UID and 4 data bytes: 6+8+13=27, written as
		// "00027".
		int len = 6+data.length*2;
		len += 5+uid.length();
		
		StringBuffer ob = new StringBuffer(len+6);
		
		if (len<10000){
			if (len>=1000){
				ob.append("0");				
			}else if (len>=100){
				ob.append("00");				
			}else if (len>=10){
				ob.append("000");				
			}else{
				ob.append("0000");				
			}
		}				
	
		ob.append(Integer.toString(len));
		ob.append("\n");		
		
		ob.append("UID:");
		ob.append(uid);
		ob.append("\n");				
		ob.append("DATA:");						

		return ob.toString();				
	}
	
	

	/**
	 * Returns the data hex-coded
	 */
	public byte[] getHex(){
		return toHex(data);
	}	
	
	

	/**
	 * Returns a byte array which includes (in order): 
	 * <br>- UID length (1 byte)
	 * <br>- UID 
	 * <br>- Data 
	 */
	public byte[] toRMS(){
		byte[] u = uid.getBytes();
		byte[] o = new byte[data.length+u.length+1];
		
		// The first byte holds the UID length, which fromRMS uses to find where data begins.
		o[0] = (byte)u.length;		
		System.arraycopy(u,0,o,1,u.length);	
		System.arraycopy(data,0,o,1+u.length,data.length);	
		return o;
	}
	
	
	
	public void fromRMS(byte[] b){
		int len = b[0];
	
		byte[] u = new byte[len];
		System.arraycopy(b,1,u,0,len);
		uid = new String(u);		
		
		data = new byte[b.length-(len+1)];
		System.arraycopy(b,(len+1),data,0,b.length-(len+1));			
	}	
	
	

	/**
	 * Hex-encodes the given bytes
	 */
	public byte[] toHex(byte[] b){
		byte[] out = new byte[b.length*2];

		for (int i = 0; i < b.length; i++) {
			int val = b[i] & 0xFF;
			// For 0x3C, val is 60, giving hexitem[3] and hexitem[12], that is "3C".
			out[i*2] = (byte) hexitem[(val / 16)];
			out[i*2+1] =(byte) hexitem[(val % 16)];
		}
		return out;
	}



	public byte[] fromHex(String hex, int start){
		int len = hex.length()-start;
		byte[] b = new byte[len/2];


		int bc = 0;
		// Two hex characters make each byte, so a start of 5 skips the "DATA:" prefix.
		for (int i = start; i < start+len; i+=2){	        	
			String cur = hex.substring(i, i+2);

			b[bc] = (byte)Integer.parseInt(cur,16);


			bc++;
		}	
		return b;			
	}



}
