/*
 * Stand-in for the phone's NFC API, see README: a Mifare key, of type A or B.
 */
package com.nokia.nfc.nxp.mfstd;

import java.util.Arrays;

public abstract class MFKey {
	private byte[] key;

	MFKey(byte[] key) {
		this.key = key;
	}

	// true when this key is of the same type as k and holds the same bytes
	public boolean matches(MFKey k) {
		return k != null && k.getClass() == this.getClass() && Arrays.equals(k.key, this.key);
	}

	public static class KeyA extends MFKey {
		public KeyA(byte[] key) {
			super(key);
		}
	}

	public static class KeyB extends MFKey {
		public KeyB(byte[] key) {
			super(key);
		}
	}
}
