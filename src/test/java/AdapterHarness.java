/*
 * Shared base for the adapter tests. The first call to start sets up the process: the emulator
 * server, a pipe that replaces System.in, and a copy of everything printed. Each call then
 * launches BtNfcAdapterRaw headless on a new emulated stack. Tests drive the MIDlet three ways:
 * touch writes a tag line into the pipe and waits for the tag's printout; press and field act on
 * the current Form; client and send connect over Bluetooth from another stack, using the URL that
 * findService locates. All helpers share the static state set by start, so start must run first,
 * and tests in one class share the running MIDlet and its queue.
 */
import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the MIDlet as MicroEmulator does, on BlueCove's emulated radio: tags are touched through the
 * NFC stand-in's standard input, and each client runs on an emulated device of its own.
 */
public class AdapterHarness {
	/**
	 * Write end of the pipe installed as System.in. It is null only before the first start, which
	 * is how start tells its first call from later ones.
	 */
	static PipedOutputStream tags;
	/**
	 * Everything printed to System.out since the first start. It only grows, so touch can search
	 * from the size it had before writing. ByteArrayOutputStream's synchronized methods let touch
	 * poll it while the NFC reader thread prints.
	 */
	static ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Address of the device the MIDlet was last started on. findService searches that device, so
	 * each start must refresh it.
	 */
	static String adapterAddress;

	// starts the MIDlet on a new emulated device; record stores are kept in files under a new home
	@BeforeClass
	public static void start() throws Exception {
		// This setup runs once per process. The NFC reader thread wraps System.in only once, when
		// it starts, so a second pipe installed later would never reach it.
		if (tags == null) {
			System.setProperty("bluecove.stack", "emulator");
			System.setProperty("java.awt.headless", "true");
			// A fresh home for each process, so record stores start empty, yet they stay in place
			// across restarts within the process, which the exit-and-start test relies on.
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
			EmulatorTestsHelper.startInProcessServer();
			PipedInputStream in = new PipedInputStream();
			tags = new PipedOutputStream(in);
			System.setIn(in);
			final PrintStream console = System.out;
			// Each byte goes to the real console and also into printed. Autoflush makes each
			// println visible to touch at once.
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					console.write(b);
					printed.write(b);
				}
			}, true));
		} else {
			// On later calls, detach this thread from the previous stack so that the next line
			// gives it a new emulated device with a new address.
			BlueCoveImpl.releaseThreadBluetoothStack();
		}
		EmulatorTestsHelper.useThreadLocalEmulator();
		// Made the default so that threads the MIDlet starts on its own, which never set a stack,
		// use this one.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		adapterAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "BtNfcAdapterRaw" });
		// Waits up to about 10 s (100 × 100 ms) for a MIDlet other than the previous one to show a
		// Form. The identity check keeps a restart from accepting the old MIDlet's Form. The loop
		// does not fail on timeout.
		for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == before || !(display().getCurrent() instanceof Form)); i++)
			Thread.sleep(100);
	}

	/**
	 * Looked up on every call, so the helpers follow whichever MIDlet is current after a restart.
	 */
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/**
	 * Returns the text of the TextField whose label equals label exactly, so "Card Type:" needs
	 * its colon. Returns null when no item has that label. Throws ClassCastException if the screen
	 * is not a Form or the matching item is not a TextField.
	 */
	static String field(String label) {
		Form form = (Form)display().getCurrent();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (label.equals(item.getLabel()))
				return ((TextField)item).getString();
		}
		return null;
	}

	// what the soft key of that command does
	static void press(String label) {
		// Fires every command with a matching label through the display's commandAction. An
		// unknown label does nothing and raises no error.
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI)commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label))
				display().commandAction(c, display().getCurrent());
		}
	}

	// holds a tag to the phone; returns the memory that the stand-in prints once the listeners return
	static String touch(String line) throws Exception {
		// For "simple 04A1 0102" the mark is "tag 04A1: ", the start of Tag.toString.
		// DiscoveryManager prints it only after the listeners have returned.
		String mark = "tag " + line.split(" ")[1] + ": ";
		// Only output after this write counts, so an earlier touch of the same UID cannot satisfy
		// the search.
		int from = printed.size();
		tags.write((line + "\n").getBytes());
		tags.flush();
		for (int i = 0; i < 100; i++) {
			String out = printed.toString();
			int at = out.indexOf(mark, from);
			// Waits for the newline as well, because the line may be only half written. For the
			// example above it returns "0102". Polling lasts about 5 s (100 × 50 ms).
			if (at >= 0 && out.indexOf('\n', at) > 0)
				return out.substring(at + mark.length(), out.indexOf('\n', at)).trim();
			Thread.sleep(50);
		}
		// Also reached when the line is not a valid tag, since the reader then prints "not a tag"
		// and never the mark.
		throw new AssertionError("tag not touched: " + line);
	}

	// a client on its own emulated device: finds the adapter's service, sends each command with its
	// length line, and returns the answers to ReadTag
	static String client(String... commands) throws Exception {
		String[] pieces = new String[commands.length];
		for (int i = 0; i < commands.length; i++)
			pieces[i] = commands[i].length() + "\n" + commands[i];
		return send(pieces);
	}

	// sends each piece as a write of its own, a moment after the one before, and reads an answer
	// after each piece that holds a ReadTag
	static String send(final String... pieces) throws Exception {
		// These carry results out of the client thread; the test thread reads them only after
		// join.
		final StringBuffer answers = new StringBuffer();
		final Exception[] failure = new Exception[1];
		// The client runs on a thread with its own emulated device, so the adapter sees a remote
		// device. The returned thread is joined for at most 30 s.
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					StreamConnection con = (StreamConnection)Connector.open(findService());
					OutputStream out = con.openOutputStream();
					DataInputStream in = con.openDataInputStream();
					for (int i = 0; i < pieces.length; i++) {
						// The pause lets each piece reach the adapter as a separate read, so a
						// frame can be split across reads.
						if (i > 0)
							Thread.sleep(100);
						out.write(pieces[i].getBytes());
						out.flush();
						// Only a piece containing ReadTag is answered. Its length line is read
						// byte by byte up to the newline, then that many bytes follow. The two are
						// stored together, for example "00019\nUID:04A1\nDATA:0102\n", or "0\n"
						// with no bytes after it.
						if (pieces[i].indexOf("ReadTag") >= 0) {
							String size = "";
							for (int c = in.read(); c != '\n'; c = in.read())
								size += (char)c;
							byte[] answer = new byte[Integer.parseInt(size)];
							in.readFully(answer);
							answers.append(size + "\n" + new String(answer));
						}
					}
					// Closing lets the adapter report the client as disconnected, which the loop
					// below waits for.
					out.close();
					in.close();
					con.close();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		}).join(30000);
		// A client-side failure is rethrown on the test thread so that JUnit reports it.
		if (failure[0] != null)
			throw failure[0];
		// the adapter is done with this client
		for (int i = 0; i < 100 && !field("Status").endsWith("client disconnected |"); i++)
			Thread.sleep(50);
		return answers.toString();
	}

	/**
	 * Returns the connection URL of the first record that offers the service UUID on the adapter's
	 * device. Makes up to 50 searches of at most 10 s each, and returns null if none finds the
	 * service.
	 */
	static String findService() throws Exception {
		final String[] url = new String[1];
		DiscoveryListener listener = new DiscoveryListener() {
			public void servicesDiscovered(int transID, ServiceRecord[] records) {
				// Asks for no authentication or encryption; false means this side need not be
				// master.
				url[0] = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			}
			public synchronized void serviceSearchCompleted(int transID, int respCode) {
				notifyAll();
			}
			public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {}
			public void inquiryCompleted(int discType) {}
		};
		// the service is there once the adapter's runner has opened it
		for (int i = 0; i < 50 && url[0] == null; i++) {
			// The lock is held from before the search until wait releases it. Because
			// serviceSearchCompleted is synchronized on the same listener, its notifyAll cannot
			// slip in before wait and be lost.
			synchronized (listener) {
				LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(null,
					new UUID[] { new UUID("AABBCCDDAABBCCDDAABBCCDDAABBCCDD", false) },
					new RemoteDevice(adapterAddress) {}, listener);
				listener.wait(10000);
			}
		}
		return url[0];
	}
}
