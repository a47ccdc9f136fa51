import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestartTest extends AdapterHarness {
	@Test
	public void exitSavesTheQueueAndTheNextStartLoadsIt() throws Exception {
		touch("simple 04A1 0102");
		touch("simple 04B2 0304");
		press("Exit");
		start();
		assertEquals("2", field("No. Tags"));
		assertEquals("00019\nUID:04A1\nDATA:0102\n" + "00019\nUID:04B2\nDATA:0304\n" + "0\n",
			client("ReadTag\n", "ReadTag\n", "ReadTag\n"));
		assertEquals("0", field("No. Tags"));
	}
}
