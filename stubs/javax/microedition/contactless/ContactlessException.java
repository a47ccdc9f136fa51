/*
 * Stand-in for the phone's NFC API (JSR 257), see README: a tag refused the operation.
 */
package javax.microedition.contactless;

public class ContactlessException extends Exception {
	public ContactlessException(String message) {
		super(message);
	}
}
