/*
 * Stand-in for MicroEmulator's sms:// connection (microemu-jsr-120 ships this class, but its open
 * returns no connection and nothing is delivered), and through mms.Connection for mms://, which
 * MicroEmulator lacks. MicroEmulator's Connector.open loads "org.microemu.cldc.<scheme>.Connection"
 * by name, so this class, coming first on the class path, serves sms://.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Messages go to this machine only. "sms://:port" (or "mms://:application-id") listens on that
 * port; "sms://number:port" sends to whichever connection of this JVM listens on the port,
 * whatever the number. A message for a port nobody listens on is kept until a connection opens that
 * port, as the network keeps it for a phone that is off. A received message carries the sender's
 * address "sms://localhost" (or mms://).
 */
public class Connection implements MessageConnection, ClosedConnection {
	/** The listening connections, and the messages kept for ports nobody listens on, by "scheme:port". */
	private static final Hashtable listening = new Hashtable();
	private static final Hashtable kept = new Hashtable();

	private String scheme;
	private String address;
	private String port;
	private final Vector received = new Vector();
	private MessageListener listener;
	private boolean closed;

	public Connection open(String name) throws IOException {
		int colon = name.indexOf(':');
		int portColon = name.indexOf(':', colon + 1);
		scheme = name.substring(0, colon);
		address = name;
		if (name.startsWith(scheme + "://:")) {
			port = name.substring(portColon + 1);
			synchronized (listening) {
				if (port.length() == 0 || listening.get(scheme + ":" + port) != null)
					throw new IOException(name + ": no port, or the port is in use");
				listening.put(scheme + ":" + port, this);
				Vector waiting = (Vector) kept.remove(scheme + ":" + port);
				if (waiting != null)
					received.addAll(waiting);
			}
		}
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, port == null ? address : null);
	}

	public Message newMessage(String type, String address) {
		Message message;
		if (TEXT_MESSAGE.equals(type))
			message = new Text();
		else if (BINARY_MESSAGE.equals(type))
			message = new Binary();
		else if ("multipart".equals(type))
			message = new Multipart();
		else
			throw new IllegalArgumentException("no message type " + type);
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public void send(Message message) throws IOException, InterruptedIOException {
		String to = message.getAddress();
		int colon = to == null ? -1 : to.indexOf(':', to.indexOf("://") + 3);
		if (colon < 0)
			throw new IOException("no port in " + to);
		String key = scheme + ":" + to.substring(colon + 1);
		Sent copy = ((Sent) message).copy();
		copy.setAddress(scheme + "://localhost");
		copy.timestamp = new Date();
		Connection target;
		synchronized (listening) {
			target = (Connection) listening.get(key);
			if (target == null) {
				Vector waiting = (Vector) kept.get(key);
				if (waiting == null)
					kept.put(key, waiting = new Vector());
				waiting.addElement(copy);
				return;
			}
		}
		MessageListener listener;
		synchronized (target.received) {
			target.received.addElement(copy);
			target.received.notifyAll();
			listener = target.listener;
		}
		if (listener != null)
			listener.notifyIncomingMessage(target);
	}

	/** Whether messages are kept for the port of this "sms://:port" (PushRegistryImpl asks). */
	public static boolean keeps(String connection) {
		return kept.get(connection.substring(0, connection.indexOf(':')) + connection.substring(connection.lastIndexOf(':'))) != null;
	}

	public Message receive() throws IOException, InterruptedIOException {
		if (port == null)
			throw new IOException(address + " does not listen");
		synchronized (received) {
			while (received.isEmpty()) {
				if (closed)
					throw new InterruptedIOException(address + " is closed");
				try {
					received.wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			Message message = (Message) received.elementAt(0);
			received.removeElementAt(0);
			return message;
		}
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		if (port == null)
			throw new IOException(address + " does not listen");
		boolean waiting;
		synchronized (received) {
			this.listener = listener;
			waiting = !received.isEmpty();
		}
		if (listener != null && waiting)
			listener.notifyIncomingMessage(this);
	}

	public void close() throws IOException {
		if (port != null)
			listening.remove(scheme + ":" + port);
		synchronized (received) {
			closed = true;
			received.notifyAll();
		}
	}

	/** A message with its address and time; copy() is what the receiver gets. */
	abstract static class Sent implements Message, Cloneable {
		private String address;
		Date timestamp;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		Sent copy() {
			try {
				return (Sent) clone();
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static final class Text extends Sent implements TextMessage {
		private String text;

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	static final class Binary extends Sent implements BinaryMessage {
		private byte[] data;

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}

	static final class Multipart extends Sent implements MultipartMessage {
		private Vector parts = new Vector();
		private String subject;

		public void addMessagePart(MessagePart part) {
			parts.addElement(part);
		}

		public MessagePart[] getMessageParts() {
			MessagePart[] list = new MessagePart[parts.size()];
			parts.copyInto(list);
			return list;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}
	}
}
