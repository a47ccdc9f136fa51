/*
 * Checks the read path. Touched tags are counted on the Form and queued, and a client's ReadTag
 * takes them out oldest first, each with a five-digit length line. An empty queue answers "0", and
 * a Mifare tag is queued only when the key the client set matches one of the card's keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReadTest extends AdapterHarness {
	@Test
	public void queuesTouchedSimpleTagsAndServesThemOldestFirst() throws Exception {
		touch("simple 04A1 0102");
		assertEquals("1", field("No. Tags"));
		assertEquals(" (RFID tag)", field("Card Type:"));
		assertTrue(field("Status").endsWith("tag read |"));
		touch("simple 04B2C3 A0B0C0");
		assertEquals("2", field("No. Tags"));
		// 19 is the length of "UID:04A1\nDATA:0102\n" and 23 the length of the second entry; the
		// third ReadTag meets an empty queue.
		assertEquals("00019\nUID:04A1\nDATA:0102\n" + "00023\nUID:04B2C3\nDATA:A0B0C0\n" + "0\n",
			client("ReadTag\n", "ReadTag\n", "ReadTag\n"));
		assertEquals("0", field("No. Tags"));
	}

	@Test
	public void readsMifareTagsOnlyWithTheKeyTheClientSet() throws Exception {
		String tag = " 0411 A0A1A2A3A4A5 B0B1B2B3B4B5 00112233";
		touch("mf1k" + tag);
		// No key matching this card has been set yet, so the tag is not queued.
		assertTrue(field("Status").endsWith("authentication failed |"));
		// key B's bytes sent as key A
		client("SetReadAKey   B0B1B2B3B4B5\n", "ReadTag\n");
		touch("mf1k" + tag);
		assertTrue(field("Status").endsWith("authentication failed |"));
		assertEquals("0", field("No. Tags"));

		// The same bytes now match key B. Touching it as mf4k shows that Card Type follows the
		// kind on the tag line.
		client("SetReadBKey   B0B1B2B3B4B5\n", "ReadTag\n");
		touch("mf4k" + tag);
		assertEquals("1", field("No. Tags"));
		assertEquals("Mifare 4k (ISO14443 card)", field("Card Type:"));
		// The reply carries the UID and the data, never the keys: "UID:0411\nDATA:00112233\n" is
		// 23 characters.
		assertEquals("00023\nUID:0411\nDATA:00112233\n", client("ReadTag\n"));
	}

	@Test
	public void clearTagsEmptiesTheQueue() throws Exception {
		touch("simple 04A1 0102");
		press("ClearTags");
		assertEquals("0", field("No. Tags"));
		assertTrue(field("Status").endsWith("tag cache cleared|"));
		assertEquals("0\n", client("ReadTag\n"));
	}
}
