/*
 * Stand-in for the phone's NFC API (JSR 257), see README: told of each tag held to the phone.
 */
package javax.microedition.contactless;

public interface TargetListener {
	void targetDetected(TargetProperties[] prop);
}
