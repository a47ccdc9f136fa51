/*
 * Stand-in for the phone's NFC API, see README: a connection to a simple (RFID) tag's memory.
 */
package com.nokia.nfc.nxp.simpletag;

import javax.microedition.contactless.ContactlessException;
import javax.microedition.io.Connection;

public interface SimpleTagConnection extends Connection {
	int getUserDataSize();
	byte[] readLogical(int offset, int length) throws ContactlessException;
	void writeLogical(int offset, byte[] data) throws ContactlessException;
}
