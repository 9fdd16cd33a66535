package unnamed;

import java.util.Enumeration;

/**
 * An object that scripts can reach: named properties, methods called through a ModuleCommand.
 */
public interface Node {
    String getTypeName();

    String getName();

    Value getProperty(String name);

    void setProperty(String name, Value value);

    void invoke(ModuleCommand command);

    /**
     * Called by the markup parsers once an element's attributes are set; the result is added to
     * the parent.
     */
    Node unwrap();

    Enumeration propertyNames();
}
