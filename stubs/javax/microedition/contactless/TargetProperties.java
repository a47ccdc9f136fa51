/*
 * Stand-in for the phone's NFC API (JSR 257), see README: what the phone tells of a touched tag.
 */
package javax.microedition.contactless;

public interface TargetProperties {
	String getMapping();
	String getUid();
	String getUrl();
	String getUrl(Class connection);
	TargetType[] getTargetTypes();
	Class[] getConnectionNames();
}
