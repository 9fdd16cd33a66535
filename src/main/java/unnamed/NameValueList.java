package unnamed;

import java.util.Vector;

/**
 * Keeps NameValue entries in insertion order. Note that add takes value, name, flags in that
 * order.
 */
public final class NameValueList extends Handle {
	public Vector items = new Vector();

	public static NameValueList create() {
		return new NameValueList();
	}

	public final void add(String value, String name, String flags) {
		NameValue nv = new NameValue(value, name, flags);
		this.items.addElement(nv);
	}

	private NameValueList() {
		new Vector();
	}
}

class NameValue {
	public String flags;
	public String name;
	public String value;

	public NameValue(String value, String name, String flags) {
		this.value = value;
		this.name = name;
		this.flags = flags;
	}
}
