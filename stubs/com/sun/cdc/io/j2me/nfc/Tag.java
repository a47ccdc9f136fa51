/*
 * Stand-in for an NFC tag (a device), see README: made from a line on standard input,
 * "simple <UID> <HEXDATA>" or "mf1k|mf4k <UID> <KEYA> <KEYB> <HEXDATA>", it holds the tag's
 * memory and is the connection that Protocol opens for its URL.
 */
package com.sun.cdc.io.j2me.nfc;

import com.nokia.nfc.nxp.mfstd.MFDataArea;
import com.nokia.nfc.nxp.mfstd.MFKey;
import com.nokia.nfc.nxp.mfstd.MFStandardConnection;
import com.nokia.nfc.nxp.simpletag.SimpleTagConnection;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.microedition.contactless.ContactlessException;
import javax.microedition.contactless.TargetProperties;
import javax.microedition.contactless.TargetType;

public class Tag implements TargetProperties, SimpleTagConnection, MFStandardConnection, MFDataArea {
	// the tags touched so far, by UID
	static Hashtable touched = new Hashtable();

	private String kind;
	private String uid;
	private MFKey keyA;
	private MFKey keyB;
	private byte[] memory;

	public Tag(String line) {
		StringTokenizer st = new StringTokenizer(line);
		this.kind = st.nextToken();
		this.uid = st.nextToken();
		if (this.kind.equals("mf1k") || this.kind.equals("mf4k")) {
			this.keyA = new MFKey.KeyA(fromHex(st.nextToken()));
			this.keyB = new MFKey.KeyB(fromHex(st.nextToken()));
		} else if (!this.kind.equals("simple")) {
			throw new IllegalArgumentException(this.kind);
		}
		this.memory = fromHex(st.nextToken());
		touched.put(this.uid, this);
	}

	public String getMapping() {
		return this.kind;
	}

	public String getUid() {
		return this.uid;
	}

	public String getUrl() {
		return "nfc:" + this.kind + ";uid=" + this.uid;
	}

	public String getUrl(Class connection) {
		return getUrl();
	}

	public TargetType[] getTargetTypes() {
		return new TargetType[] { (this.keyA == null) ? TargetType.RFID_TAG : TargetType.ISO14443_CARD };
	}

	public Class[] getConnectionNames() {
		return new Class[] { (this.keyA == null) ? SimpleTagConnection.class : MFStandardConnection.class };
	}

	public int getUserDataSize() {
		return this.memory.length;
	}

	public byte[] readLogical(int offset, int length) throws ContactlessException {
		byte[] b = new byte[length];
		copy(this.memory, offset, b, 0, length);
		return b;
	}

	public void writeLogical(int offset, byte[] data) throws ContactlessException {
		copy(data, 0, this.memory, offset, data.length);
	}

	public int size() {
		return this.memory.length;
	}

	public void read(MFKey key, byte[] dest, int destOffset, int offset, int length) throws ContactlessException {
		checkKey(key);
		copy(this.memory, offset, dest, destOffset, length);
	}

	public void write(MFKey key, byte[] src, int srcOffset, int offset, int length) throws ContactlessException {
		checkKey(key);
		copy(src, srcOffset, this.memory, offset, length);
	}

	/**
	 * Closing does nothing in this stub, so reads and writes still work afterwards, unlike a
	 * Generic Connection Framework connection, where I/O after close throws IOException.
	 */
	public void close() {
	}

	private void checkKey(MFKey key) throws ContactlessException {
		if (this.keyA == null || !(this.keyA.matches(key) || this.keyB.matches(key)))
			throw new ContactlessException("authentication failed");
	}

	private static void copy(byte[] from, int fromOffset, byte[] to, int toOffset, int length) throws ContactlessException {
		try {
			System.arraycopy(from, fromOffset, to, toOffset, length);
		} catch (IndexOutOfBoundsException e) {
			throw new ContactlessException("out of the tag's memory");
		}
	}

	private static byte[] fromHex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(hex.substring(i*2, i*2+2), 16);
		return b;
	}

	public String toString() {
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < this.memory.length; i++)
			hex.append(Integer.toHexString((this.memory[i] & 0xff) | 0x100).substring(1).toUpperCase());
		return "tag " + this.uid + ": " + hex;
	}
}
