/*
 * Exercises the MIDlet's lifecycle by calling start again, which replaces the running MIDlet with
 * a new one on a new emulated device. Tags queued before Exit must be loaded by the next instance.
 * Destroying a server that is blocked on a connected client must not hang. Pausing and resuming
 * must keep the queue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.intel.bluetooth.EmulatorTestsHelper;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class RestartTest extends AdapterHarness {
	@Test
	public void exitSavesTheQueueAndTheNextStartLoadsIt() throws Exception {
		touch("simple 04A1 0102");
		touch("simple 04B2 0304");
		press("Exit");
		// The new instance shares the same temporary home, so it finds the record stores that Exit
		// left.
		start();
		assertEquals("2", field("No. Tags"));
		assertEquals("00019\nUID:04A1\nDATA:0102\n" + "00019\nUID:04B2\nDATA:0304\n" + "0\n",
			client("ReadTag\n", "ReadTag\n", "ReadTag\n"));
		assertEquals("0", field("No. Tags"));
	}

	// MicroEmulator destroys the running MIDlet when it starts another
	@Test(timeout = 60000)
	public void destroyEndsTheServerWhileItWaitsForAClientOrACommand() throws Exception {
		// A fresh instance with a new address, so the client below finds this MIDlet and not an
		// earlier one.
		start();
		// a client that connects and waits for an answer
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					((StreamConnection)Connector.open(findService())).openInputStream().read();
				} catch (Exception e) {}
			}
		});
		for (int i = 0; i < 100 && !field("Status").endsWith("wait for cmd |"); i++)
			Thread.sleep(50);
		assertTrue(field("Status").endsWith("wait for cmd |"));
		// If destroying the MIDlet blocked on the server waiting for this client's command, this
		// start would never return, and the 60 s timeout would fail the test.
		start();
	}

	// as when the window is iconified and restored
	@Test
	public void pauseAndResumeKeepTheQueue() throws Exception {
		// Empties anything earlier tests in this class left, so the single ReadTag below sees only
		// this tag.
		press("ClearTags");
		touch("simple 04C3 0506");
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		midlet.pauseApp();
		midlet.startApp();
		assertEquals("00019\nUID:04C3\nDATA:0506\n", client("ReadTag\n"));
	}
}
