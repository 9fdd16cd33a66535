/* Stand-in for the phone's JSR-75 PIM API, which no registry serves: the contact list behind PIM.openPIMList. */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A contact list read from a UTF-8 text file: one contact a block of lines, blocks separated by
 * a blank line. Each line is FIELD[;ATTR...]:value with the vCard names
 *   N:family;given;other;prefix;suffix
 *   ORG:company
 *   TEL;WORK:+46... (TEL and EMAIL take WORK, HOME, MOBILE, OTHER, FAX, or none)
 *   EMAIL;HOME:a@b.c
 */
final class ContactFile implements ContactList {
	private final Vector contacts = new Vector();

	static ContactFile read(String path) throws PIMException {
		ContactFile list = new ContactFile();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				Item contact = null;
				for (String line; (line = in.readLine()) != null;) {
					line = line.trim();
					int colon = line.indexOf(':');
					if (colon < 0) {
						contact = null;
						continue;
					}
					if (contact == null) {
						contact = new Item();
						list.contacts.addElement(contact);
					}
					String[] head = line.substring(0, colon).toUpperCase().split(";");
					String value = line.substring(colon + 1);
					int attributes = 0;
					for (int i = 1; i < head.length; i++)
						attributes |= attribute(head[i]);
					if (head[0].equals("N"))
						contact.addStringArray(Contact.NAME, attributes, (value + ";;;;").split(";", -1));
					else if (head[0].equals("ORG"))
						contact.addString(Contact.ORG, attributes, value);
					else if (head[0].equals("TEL"))
						contact.addString(Contact.TEL, attributes, value);
					else if (head[0].equals("EMAIL"))
						contact.addString(Contact.EMAIL, attributes, value);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PIMException("contact list " + path + " cannot be read: " + e.getMessage());
		}
		return list;
	}

	private static int attribute(String name) {
		return name.equals("WORK") ? Contact.ATTR_WORK : name.equals("HOME") ? Contact.ATTR_HOME
				: name.equals("MOBILE") ? Contact.ATTR_MOBILE : name.equals("OTHER") ? Contact.ATTR_OTHER
				: name.equals("FAX") ? Contact.ATTR_FAX : 0;
	}

	public Contact createContact() {
		return new Item();
	}

	public Enumeration items() {
		return contacts.elements();
	}

	/** The contacts that match every value set in the template (see Item.matches). */
	public Enumeration items(PIMItem matching) {
		Vector found = new Vector();
		for (int i = 0; i < contacts.size(); i++) {
			if (((Item) contacts.elementAt(i)).matches((Item) matching))
				found.addElement(contacts.elementAt(i));
		}
		return found.elements();
	}

	public boolean isSupportedField(int field) {
		return field == Contact.NAME || field == Contact.ORG || field == Contact.TEL || field == Contact.EMAIL;
	}

	public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
		return stringArrayField == Contact.NAME && arrayElement >= 0 && arrayElement < 5;
	}

	public int stringArraySize(int stringArrayField) {
		return stringArrayField == Contact.NAME ? 5 : 0;
	}

	public void close() {
	}

	/** One contact: for each field, its values (String or String[]) with their attributes. */
	static final class Item implements Contact {
		private final Vector fields = new Vector();
		private final Vector values = new Vector();
		private final Vector attributes = new Vector();

		private void add(int field, int attrs, Object value) {
			fields.addElement(new Integer(field));
			values.addElement(value);
			attributes.addElement(new Integer(attrs));
		}

		/** The position in the vectors of the index-th value of field. */
		private int find(int field, int index) {
			for (int i = 0, n = 0; i < fields.size(); i++) {
				if (((Integer) fields.elementAt(i)).intValue() == field && n++ == index)
					return i;
			}
			throw new IndexOutOfBoundsException("no value " + index + " in field " + field);
		}

		public int countValues(int field) {
			int count = 0;
			for (int i = 0; i < fields.size(); i++) {
				if (((Integer) fields.elementAt(i)).intValue() == field)
					count++;
			}
			return count;
		}

		public int getAttributes(int field, int index) {
			return ((Integer) attributes.elementAt(find(field, index))).intValue();
		}

		public String getString(int field, int index) {
			return (String) values.elementAt(find(field, index));
		}

		public void addString(int field, int attrs, String value) {
			add(field, attrs, value);
		}

		public String[] getStringArray(int field, int index) {
			return (String[]) values.elementAt(find(field, index));
		}

		public void addStringArray(int field, int attrs, String[] value) {
			String[] copy = new String[5];
			for (int i = 0; i < 5; i++)
				copy[i] = value[i] == null || value[i].length() == 0 ? null : value[i];
			add(field, attrs, copy);
		}

		/**
		 * As PIM matches: every value of the template must match some value of the same field here
		 * with at least the template's attributes; a string matches when it contains the template's
		 * string, case ignored; a string array when each element the template sets matches.
		 */
		boolean matches(Item template) {
			for (int t = 0; t < template.fields.size(); t++) {
				boolean found = false;
				for (int i = 0; i < fields.size() && !found; i++) {
					int attrs = ((Integer) template.attributes.elementAt(t)).intValue();
					found = fields.elementAt(i).equals(template.fields.elementAt(t))
							&& (((Integer) attributes.elementAt(i)).intValue() & attrs) == attrs
							&& matches(values.elementAt(i), template.values.elementAt(t));
				}
				if (!found)
					return false;
			}
			return true;
		}

		private static boolean matches(Object value, Object wanted) {
			if (wanted instanceof String)
				return contains((String) value, (String) wanted);
			for (int i = 0; i < 5; i++) {
				if (((String[]) wanted)[i] != null && !contains(((String[]) value)[i], ((String[]) wanted)[i]))
					return false;
			}
			return true;
		}

		private static boolean contains(String value, String wanted) {
			return value != null && value.toLowerCase().indexOf(wanted.toLowerCase()) >= 0;
		}
	}
}
