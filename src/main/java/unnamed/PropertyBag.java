/*
 * Generic script object whose properties are Values in a Hashtable keyed by name. Reads never add
 * entries. setProperty creates a read-only Value the first time a name is set and assigns into it
 * on every set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyBag implements Node {
  private Hashtable properties;

  public PropertyBag() {
    this.properties = new Hashtable();
  }

  /**
   * Commands are ignored.
   */
  public final void invoke(ModuleCommand command) {}

  public String getTypeName() {
    return "Object";
  }

  /**
   * A missing name gives a fresh empty Value that is not stored, so a later setProperty creates a
   * different object.
   */
  public Value getProperty(String name) {
    Value value = (Value) this.properties.get(name);
    if (value == null) {
      value = new Value();
    }
    return value;
  }

  /**
   * Existing entries are assigned in place, so Values returned earlier by getProperty see later sets.
   */
  public final void setProperty(String name, Value value) {
    Hashtable table = this.properties;
    Value stored = (Value) table.get(name);
    if (stored == null) {
      stored = new Value();
      stored.setReadOnly(true);
      table.put(name, stored);
    }
    stored.assign(value);
  }

  public final Node unwrap() {
    return this;
  }

  public final String getName() {
    // Uses the "name" property's string form, or null when it was never set.
    Object name = this.properties.get("name");
    if (name != null) {
      return name.toString();
    }
    else {
      return null;
    }
  }

  public final Enumeration propertyNames() {
    return this.properties.keys();
  }

}
