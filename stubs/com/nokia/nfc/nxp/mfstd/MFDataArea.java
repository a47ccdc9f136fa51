/*
 * Stand-in for the phone's NFC API, see README: a Mifare card's memory, read and written with a key.
 */
package com.nokia.nfc.nxp.mfstd;

import javax.microedition.contactless.ContactlessException;

public interface MFDataArea {
	int size();
	void read(MFKey key, byte[] dest, int destOffset, int offset, int length) throws ContactlessException;
	void write(MFKey key, byte[] src, int srcOffset, int offset, int length) throws ContactlessException;
}
