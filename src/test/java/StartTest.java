/*
 * Checks a freshly started adapter: an empty count and queue, a listener registered for ISO14443
 * cards, service to one client after another, and length lines split across writes or ended by a
 * carriage return.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AdapterHarness {
	@Test
	public void startsListeningForTagsAndServesAnEmptyQueue() throws Exception {
		assertEquals("0", field("No. Tags"));
		assertEquals("0\n", client("ReadTag\n"));
		// the target listener is registered: a touched tag reaches it
		touch("mf1k 04A1 A0A1A2A3A4A5 B0B1B2B3B4B5 0102");
		assertEquals("Mifare 1k (ISO14443 card)", field("Card Type:"));
	}

	@Test
	public void servesTheNextClientOnceOneDisconnects() throws Exception {
		assertEquals("0\n", client("ReadTag\n"));
		assertEquals("0\n0\n", client("ReadTag\n", "ReadTag\n"));
	}

	@Test
	public void readsALengthLineInPiecesAndLinesEndedByACarriageReturnAndANewline() throws Exception {
		// In the first call "8" and "\nReadTag\n" arrive 100 ms apart. In the second, 9 counts the
		// carriage return in "ReadTag\r\n".
		assertEquals("0\n", send("8", "\nReadTag\n"));
		assertEquals("0\n", send("9\r\nReadTag\r\n"));
	}
}
