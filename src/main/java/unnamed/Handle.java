package unnamed;

import java.util.Hashtable;

/**
 * Base class for objects that hold string-keyed attributes.
 */
public abstract class Handle {

    /** Hash table storing key-value pairs. */
    public final Hashtable attributes;

    public int index;

    /**
     * Constructs a new Handle with an empty attribute table.
     */
    public Handle() {
        // Initialize the attributes table
        attributes = new Hashtable();
    }

    /**
     * Associates the given attribute value with the specified key.
     * @param key the attribute name
     * @param value the attribute value
     */
    public void setAttribute(String key, String value) {
        // Associate the value with the key
        attributes.put(key, value);
    }

    /**
     * Retrieves the value associated with the given key, or null.
     * @param key the attribute name to look up
     * @return the attribute value, or null if not set
     */
    public final String getAttribute(String key) {
        // Returns null for unset keys. Hashtable rejects null keys, and null values in
        // setAttribute. A non-String value put directly into attributes fails this cast.
        return (String)attributes.get(key);
    }
}
