/* Stand-in for the phone's Sony Ericsson AMS API (com.sonyericsson.ams), which no registry serves: only the members this project calls. */
package com.sonyericsson.ams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * Keeps the suites installed in this run (in memory). installApplication reads the JAD and the JAR
 * through Connector.open, so file:/// and http:// URLs both work; the JAR is the given URL, else
 * the JAD's MIDlet-Jar-URL (relative to the JAD). A JAD without MIDlet-Name, MIDlet-Vendor or
 * MIDlet-1 (or with no JAR named) is an InvalidDescriptorException, a JAR without a manifest an
 * InvalidResourceException. A suite of the same name and vendor is replaced. start and stop only
 * mark the suite started: no second MIDlet runs in this emulator.
 */
public class ApplicationManager {
	private static ApplicationManager instance;

	private final Vector suites = new Vector();

	private ApplicationManager() {
	}

	public static synchronized ApplicationManager getApplicationManager() {
		if (instance == null)
			instance = new ApplicationManager();
		return instance;
	}

	public synchronized Application[] getApplications() {
		Application[] list = new Application[suites.size()];
		suites.copyInto(list);
		return list;
	}

	public synchronized Application getApplication(String name, String vendor) {
		for (int i = 0; i < suites.size(); i++) {
			Application app = (Application) suites.elementAt(i);
			if (app.getSuiteName().equals(name) && app.getVendor().equals(vendor))
				return app;
		}
		throw new NoSuchApplicationException("no application " + name + " by " + vendor);
	}

	public void installApplication(String jadUrl, String jarUrl, boolean replace)
			throws IOException, InvalidDescriptorException, InvalidResourceException {
		Hashtable jad = new Hashtable();
		String[] lines = new String(read(jadUrl), "UTF-8").split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				jad.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		if (jarUrl == null && jad.get("MIDlet-Jar-URL") != null) {
			jarUrl = (String) jad.get("MIDlet-Jar-URL");
			if (jarUrl.indexOf("://") < 0)
				jarUrl = jadUrl.substring(0, jadUrl.lastIndexOf('/') + 1) + jarUrl;
		}
		if (jad.get("MIDlet-Name") == null || jad.get("MIDlet-Vendor") == null || jad.get("MIDlet-1") == null || jarUrl == null)
			throw new InvalidDescriptorException(jadUrl + " lacks MIDlet-Name, MIDlet-Vendor, MIDlet-1 or the JAR URL");

		Hashtable entries = new Hashtable();
		ZipInputStream jar = new ZipInputStream(new ByteArrayInputStream(read(jarUrl)));
		for (ZipEntry entry; (entry = jar.getNextEntry()) != null;)
			entries.put(entry.getName(), readAll(jar));
		if (entries.get("META-INF/MANIFEST.MF") == null)
			throw new InvalidResourceException(jarUrl + " is not a MIDlet JAR");

		Suite suite = new Suite(jad, entries);
		synchronized (this) {
			try {
				deleteApplication(suite.getSuiteName(), suite.getVendor());
			} catch (NoSuchApplicationException e) {
			}
			suites.addElement(suite);
		}
	}

	public synchronized void deleteApplication(String name, String vendor) {
		suites.removeElement(getApplication(name, vendor));
	}

	private static byte[] read(String url) throws IOException {
		InputConnection connection = (InputConnection) Connector.open(url, Connector.READ);
		try {
			InputStream in = connection.openInputStream();
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} finally {
			connection.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** An installed suite: its JAD properties and JAR entries. */
	private static final class Suite implements Application {
		private final Hashtable jad;
		private final Hashtable entries;
		private boolean started;

		Suite(Hashtable jad, Hashtable entries) {
			this.jad = jad;
			this.entries = entries;
		}

		public String getSuiteName() {
			return (String) jad.get("MIDlet-Name");
		}

		public String getVendor() {
			return (String) jad.get("MIDlet-Vendor");
		}

		public String getProperty(String key) {
			return (String) jad.get(key);
		}

		/** The MIDlet-n entries, "name, icon, class". */
		public EntryPoint[] getEntryPoints() {
			Vector points = new Vector();
			for (int n = 1; jad.get("MIDlet-" + n) != null; n++) {
				String entry = (String) jad.get("MIDlet-" + n);
				points.addElement(new EntryPoint(entry.substring(entry.lastIndexOf(',') + 1).trim()));
			}
			EntryPoint[] list = new EntryPoint[points.size()];
			points.copyInto(list);
			return list;
		}

		public InputStream getResourceAsStream(String name) {
			byte[] data = (byte[]) entries.get(name.startsWith("/") ? name.substring(1) : name);
			return data == null ? null : new ByteArrayInputStream(data);
		}

		public boolean isStarted() {
			return started;
		}

		public void start() {
			started = true;
		}

		public void start(String className) {
			started = true;
		}

		public void stop() {
			started = false;
		}
	}
}
