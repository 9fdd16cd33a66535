package unnamed;

import java.util.Vector;

/**
 * String interning pool that deduplicates equal strings
 * by returning a single canonical instance.
 */
public final class StringPool {

    // All interned strings
    private Vector strings;

    /**
     * Creates an empty string pool.
     */
    public StringPool() {
        strings = new Vector();
    }

    /**
     * Returns the interned version of the string, deduplicating equal strings.
     * @param str the string to intern
     * @return the canonical instance
     */
    public final String intern(String str) {
        // Look for an existing equal string
        int pos = strings.indexOf(str);
        // Vector.indexOf compares with equals in a linear scan. The first registered instance
        // stays canonical, and null is pooled like any other entry.
        if (pos > -1) {
            // Replace with the existing string instance
            return (String)strings.elementAt(pos);
        } else {
            // Register the new string instance
            strings.addElement(str);
            return str;
        }
    }

    /**
     * Clears all strings from the pool.
     */
    public final void clear() {
        // After clearing, equal strings interned later become new canonical instances.
        strings.removeAllElements();
    }
}
