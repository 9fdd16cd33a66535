/*
 * Stand-in for MicroEmulator's push registry (microemu-javase ships this class, but it lists no
 * connection and refuses every alarm). javax.microedition.io.PushRegistry loads
 * "org.microemu.microedition.io.PushRegistryImpl" by name, so this class, coming first on the
 * class path, serves it.
 */
package org.microemu.microedition.io;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.microedition.Implementation;

/**
 * The connections are those the JAD attributes "MIDlet-Push-n: connection, MIDlet class, filter"
 * and registerConnection register; one has input waiting when the sms:// (or mms://) stand-in keeps
 * messages for its port. An alarm is only recorded: starting the MIDlet at its time is left to the user.
 */
public class PushRegistryImpl implements PushRegistryDelegate, Implementation {
	/** { MIDlet class, filter } by connection. */
	private final Hashtable connections = new Hashtable();
	/** The alarm times by MIDlet class. */
	private final Hashtable alarms = new Hashtable();

	public PushRegistryImpl() {
		String entry;
		for (int n = 1; (entry = MIDletBridge.getAppProperty("MIDlet-Push-" + n)) != null; n++) {
			String[] parts = (entry + ",,").split(",");
			connections.put(parts[0].trim(), new String[] { parts[1].trim(), parts[2].trim() });
		}
	}

	public void registerConnection(String connection, String midlet, String filter) {
		connections.put(connection, new String[] { midlet, filter });
	}

	public boolean unregisterConnection(String connection) {
		return connections.remove(connection) != null;
	}

	public String[] listConnections(boolean available) {
		Vector list = new Vector();
		for (Enumeration e = connections.keys(); e.hasMoreElements();) {
			String connection = (String) e.nextElement();
			if (!available || org.microemu.cldc.sms.Connection.keeps(connection))
				list.addElement(connection);
		}
		String[] array = new String[list.size()];
		list.copyInto(array);
		return array;
	}

	public String getMIDlet(String connection) {
		String[] entry = (String[]) connections.get(connection);
		return entry == null ? null : entry[0];
	}

	public String getFilter(String connection) {
		String[] entry = (String[]) connections.get(connection);
		return entry == null ? null : entry[1];
	}

	public long registerAlarm(String midlet, long time) {
		Long previous = (Long) alarms.put(midlet, new Long(time));
		return previous == null ? 0 : previous.longValue();
	}
}
