/* Stand-in for the phone's JSR-75 PIM API, which no registry serves: only the members this project calls. */
package javax.microedition.pim;

public interface PIMItem {
	int ATTR_NONE = 0;

	int countValues(int field);

	int getAttributes(int field, int index);

	String getString(int field, int index);

	void addString(int field, int attributes, String value);

	String[] getStringArray(int field, int index);

	void addStringArray(int field, int attributes, String[] value);
}
