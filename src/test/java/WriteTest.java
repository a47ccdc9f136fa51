/*
 * Checks the write path. WriteSimpleTag and WriteMFTag data is written over the start of the next
 * tag touched, with the tag's printed memory showing the result. A Mifare write needs a key the
 * card accepts. "Write to External Tag" moves the oldest queued tag's data onto the next tag
 * touched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WriteTest extends AdapterHarness {
	@Test
	public void writesTheClientsDataToTheNextSimpleTag() throws Exception {
		// and a ReadTag in the same write
		assertEquals("0\n", send("25\nWriteSimpleTag\nDATA:0A0B\n8\nReadTag\n"));
		assertEquals("10", field("Write Size"));
		// Only the first bytes change: 0A0B replaces 0102, and 0304 is kept.
		assertEquals("0A0B0304", touch("simple 04A1 01020304"));
		assertTrue(field("Status").endsWith("tag written |"));
		assertEquals("0", field("No. Tags"));
		// lines ended by a carriage return and a newline
		send("27\r\nWriteSimpleTag\r\nDATA:0C0D\r\n");
		assertEquals("0C0D0304", touch("simple 04A1 01020304"));
	}

	@Test
	public void writesMifareTagsOnlyWithTheKeyTheClientSet() throws Exception {
		String tag = "mf1k 0411 A0A1A2A3A4A5 B0B1B2B3B4B5 00112233";
		// key B's bytes sent as key A
		client("SetWriteAKey  B0B1B2B3B4B5\n", "WriteMFTag\nDATA:CAFE\n");
		// The memory prints unchanged because the card refused the key.
		assertEquals("00112233", touch(tag));
		assertTrue(field("Status").endsWith("authentication failed |"));

		client("SetWriteBKey  B0B1B2B3B4B5\n", "WriteMFTag\nDATA:CAFE\n");
		assertEquals("CAFE2233", touch(tag));
		assertTrue(field("Status").endsWith("tag written |"));
	}

	@Test
	public void writeToExternalTagWritesTheOldestQueuedTag() throws Exception {
		touch("simple 04A1 0102");
		press("Write to External Tag");
		assertEquals("0", field("No. Tags"));
		assertEquals("4", field("Write Size"));
		// The queued tag's 0102 is written over the start of the blank tag, and the rest stays
		// zero.
		assertEquals("01020000", touch("simple 04B2 00000000"));
	}
}
