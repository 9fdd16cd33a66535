/*
 * Holds an ordered list of child Nodes, an index from name to child and a map of script
 * properties, serving as a general Group container. add and insert record named children in byName
 * as well as items, and the remove methods take them out of both. Properties are free-form except
 * length, which always reports the item count, and name, which getName reads. invoke with getXML
 * serializes this group and its descendants as XML text through appendXml.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SimpleNodeList implements Group {
    public Vector items;
    /**
     * Keyed by each child's name at the time it was added; a later child with the same name
     * replaces the earlier one here, but both stay in items.
     */
    public Hashtable byName;
    public Hashtable props;
    public SimpleNodeList() {
        super();
        this.items = new Vector();
        this.byName = new Hashtable();
        this.props = new Hashtable();
    }
    public final void add(Node other) {
        this.items.addElement(other);
        final String name;
        if ((name = other.getName()) != null) {
            this.byName.put(name, other);
        }
    }
    /**
     * An index outside the list gives null instead of an exception.
     */
    public final Node getAt(int pos) {
        Node node;
        try {
            node = (Node)this.items.elementAt(pos);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            node = null;
        }
        return node;
    }
    public Node removeAt(int pos) {
        final Node n = this.getAt(pos);
        final String name = n.getName();
        this.items.removeElementAt(pos);
        this.byName.remove(name);
        return n;
    }
    public final int size() {
        return this.items.size();
    }
    /**
     * Only getXML is answered; any other method leaves command.result untouched.
     */
    public void invoke(ModuleCommand command) {
        if ("getXML".equals(command.method)) {
            command.result = this.toXml();
        }
    }
    /**
     * length is computed from items, so setProperty cannot override it; an unset property gives a
     * fresh undefined Value rather than null.
     */
    public Value getProperty(String property) {
        if ("length".equals(property)) {
            return new Value(this.size());
        }
        Value value;
        if ((value = (Value)this.props.get(property)) == null) {
            value = new Value();
        }
        return value;
    }
    public String getTypeName() {
        return "Collection";
    }
    public void setProperty(String property, Value value) {
        this.props.put(property, value);
    }
    /**
     * Empties items only; byName and props are left as they are.
     */
    public void clear() {
        this.items.removeAllElements();
    }
    public Node unwrap() {
        return this;
    }
    public String getName() {
        final Value val;
        if ((val = (Value)this.props.get("name")) == null) {
            return null;
        }
        return val.toString();
    }
    /**
     * pos may range from 0 to size(); beyond that Vector throws ArrayIndexOutOfBoundsException.
     */
    public final void insert(int pos, Node other) {
        this.items.insertElementAt(other, pos);
        final String name;
        if ((name = other.getName()) != null) {
            this.byName.put(name, other);
        }
    }
    public final Node getByName(String name) {
        return (Node)this.byName.get(name);
    }
    /**
     * removeElement drops the first entry in items that equals the named node.
     */
    public Node removeByName(String name) {
        final Node n = (Node)this.byName.get(name);
        this.byName.remove(name);
        this.items.removeElement(n);
        return n;
    }
    public final void addAll(Group other) {
        // Children are read with getAt, so other keeps them and both groups share the nodes.
        // The bound is taken once, so addAll(this) doubles the list and then stops.
        for (int s = other.size(), i = 0; i < s; ++i) {
            this.add(other.getAt(i));
        }
    }
    public final Enumeration propertyNames() {
        return this.props.keys();
    }
    private Value toXml() {
        final StringBuffer b = new StringBuffer();
        this.appendXml(this, b);
        return new Value(b.toString());
    }
    /**
     * Attributes follow the Hashtable's key order, and only their values are escaped; tag names
     * are not. Text children are appended as their toString without escaping. Example: a group
     * with nodeName list, a name property a and one SimpleNodeList child whose nodeName is item
     * yields <list name="a"><item/></list>.
     */
    private void appendXml(Node node, StringBuffer b) {
        String nodeName;
        // For a SimpleNodeList, an absent nodeName reads as an undefined Value whose toString is
        // null, so the tag falls back to object.
        if ((nodeName = node.getProperty("nodeName").toString()) == null) {
            nodeName = "object";
        }
        b.append('<');
        b.append(nodeName);
        final Enumeration propertyNames = node.propertyNames();
        while (propertyNames.hasMoreElements()) {
            final String propertyName = (String)propertyNames.nextElement();
            if (!"nodeName".equals(propertyName)) {
                final String propertyValue = node.getProperty(propertyName).toString();
                b.append(' ');
                b.append(propertyName);
                b.append('=');
                b.append('\"');
                b.append(XmlEscaper.escape(propertyValue));
                b.append('\"');
            }
        }
        // A non-Group node or an empty Group is written as a self-closing tag.
        if (node instanceof Group && ((Group)node).size() > 0) {
            b.append('>');
            final Group group = (Group)node;
            for (int i = 0; i < group.size(); ++i) {
                final Node child = group.getAt(i);
                if (child instanceof TextNode) {
                    b.append(child.toString());
                }
                else {
                    this.appendXml(child, b);
                }
            }
            b.append("</");
            b.append(nodeName);
            b.append('>');
        }
        else {
            b.append("/>");
        }
    }
}
