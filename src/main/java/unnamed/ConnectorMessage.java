package unnamed;

import java.util.Vector;

/**
 * Keeps MessageFile entries in insertion order. Note that add takes path, name, mimeType in that
 * order.
 */
public final class ConnectorMessage extends Handle {
	public Vector files = new Vector();

	public static ConnectorMessage create() {
		return new ConnectorMessage();
	}

	public final void add(String path, String name, String mimeType) {
		MessageFile file = new MessageFile(path, name, mimeType);
		this.files.addElement(file);
	}

	private ConnectorMessage() {
		new Vector();
	}
}

class MessageFile {
	public String mimeType;
	public String name;
	public String path;

	public MessageFile(String path, String name, String mimeType) {
		this.path = path;
		this.name = name;
		this.mimeType = mimeType;
	}
}
