/*
 * Stand-in for the phone's NFC reader (JSR 257), see README: each line on standard input is one
 * tag held to the phone; the listeners registered for its type are told, then its memory is printed.
 */
package javax.microedition.contactless;

import com.sun.cdc.io.j2me.nfc.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class DiscoveryManager implements Runnable {
	private static DiscoveryManager instance;

	private Vector listeners = new Vector();
	private Vector types = new Vector();

	public static synchronized DiscoveryManager getInstance() {
		if (instance == null) {
			instance = new DiscoveryManager();
			Thread reader = new Thread(instance, "NFC reader");
			reader.setDaemon(true);
			reader.start();
		}
		return instance;
	}

	/**
	 * Any type is accepted, and the same listener may be added more than once. This stub has no
	 * removeTargetListener, unlike JSR 257, so a listener stays registered for the life of the
	 * process.
	 */
	public void addTargetListener(TargetListener listener, TargetType type) throws ContactlessException {
		this.listeners.addElement(listener);
		this.types.addElement(type);
	}

	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				Tag tag;
				try {
					tag = new Tag(line.trim());
				} catch (RuntimeException e) {
					System.out.println("not a tag: " + line);
					continue;
				}
				TargetProperties[] prop = { tag };
				for (int i = 0; i < this.listeners.size(); i++) {
					if (this.types.elementAt(i) == tag.getTargetTypes()[0])
						((TargetListener)this.listeners.elementAt(i)).targetDetected(prop);
				}
				System.out.println(tag);
			}
		} catch (IOException e) {}
	}
}
