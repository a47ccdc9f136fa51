/*
 * Stand-in for the phone's NFC API (JSR 257), see README: the kinds of target a listener asks for.
 */
package javax.microedition.contactless;

/**
 * Only three types are defined here, while JSR 257 also has VISUAL_TAG.
 */
public class TargetType {
	public static final TargetType NDEF_TAG = new TargetType("NDEF_TAG");
	public static final TargetType ISO14443_CARD = new TargetType("ISO14443_CARD");
	public static final TargetType RFID_TAG = new TargetType("RFID_TAG");

	private String name;

	private TargetType(String name) {
		this.name = name;
	}

	public String toString() {
		return this.name;
	}
}
