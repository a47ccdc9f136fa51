/*
 * Stand-in for the phone's NFC API (JSR 257), see README: a connection to an NDEF tag.
 */
package javax.microedition.contactless.ndef;

import javax.microedition.io.Connection;

public interface NDEFTagConnection extends Connection {
}
