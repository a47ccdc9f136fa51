import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		AdapterHarness.start();
	}

	@Test
	public void startsListeningForTagsAndServesAnEmptyQueue() throws Exception {
		assertEquals("0", AdapterHarness.field("No. Tags"));
		assertEquals("0\n", AdapterHarness.client(new String[] { "ReadTag\n" }));
		// the target listener is registered: a touched tag reaches it
		AdapterHarness.touch("mf1k 04A1 A0A1A2A3A4A5 B0B1B2B3B4B5 0102");
		assertEquals("Mifare 1k (ISO14443 card)", AdapterHarness.field("Card Type:"));
	}

	@Test
	public void servesTheNextClientOnceOneDisconnects() throws Exception {
		assertEquals("0\n", AdapterHarness.client(new String[] { "ReadTag\n" }));
		assertEquals("0\n0\n", AdapterHarness.client(new String[] { "ReadTag\n", "ReadTag\n" }));
	}
}
