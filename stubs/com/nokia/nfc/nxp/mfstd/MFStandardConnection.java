/*
 * Stand-in for the phone's NFC API, see README: a connection to a Mifare Standard card.
 */
package com.nokia.nfc.nxp.mfstd;

import javax.microedition.io.Connection;

public interface MFStandardConnection extends Connection {
}
