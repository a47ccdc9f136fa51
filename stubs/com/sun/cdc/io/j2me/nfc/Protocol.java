/*
 * Stand-in for the phone's NFC connections, see README: MicroEmulator's Connector opens
 * "nfc:<kind>;uid=<UID>" with this class, giving the touched tag of that UID.
 */
package com.sun.cdc.io.j2me.nfc;

import com.sun.cdc.io.ConnectionBaseInterface;

import javax.microedition.io.Connection;

public class Protocol implements ConnectionBaseInterface {
	/**
	 * The stub ignores mode and timeouts and hands back the shared Tag for that UID; a UID never
	 * touched yields null.
	 */
	public Connection openPrim(String name, int mode, boolean timeouts) {
		return (Connection)Tag.touched.get(name.substring(name.indexOf("uid=") + 4));
	}
}
