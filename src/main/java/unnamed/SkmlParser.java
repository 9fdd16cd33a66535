/*
 * Builds a node tree from an XML stream. XmlTokenizer calls back onStartElement, onText and
 * onEndElement, and these keep a stack of open elements in step with the document. current is the
 * Group that receives new children, and root is set when the outermost element closes; parse
 * returns root. Parse state lives in fields that are reset at each start, and parse is
 * synchronized, so one instance serves one caller at a time.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public final class SkmlParser implements StreamParser {
    private XmlTokenizer parser = new XmlTokenizer();
    public Stack stack = new Stack();
    public Group current;
    public Group root;
    public boolean dataOnly;
    public String sourceName;
    public SimpleNodeList leafPlaceholder;
    /**
     * UTF-8 is tried first, and the platform default encoding is the fallback.
     */
    public synchronized Group parse(InputStream is) {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(is, "UTF-8");
        }
        catch (UnsupportedEncodingException e1) {
            reader = new InputStreamReader(is);
        }
        return this.parseStream(reader, is);
    }
    private Group parseStream(InputStreamReader reader, InputStream is) {
        this.parser.handler = this;
        // Resetting every field first lets one instance be reused; a stream with no completed
        // top-level element leaves root null.
        this.stack.removeAllElements();
        this.current = null;
        this.root = null;
        this.dataOnly = false;
        this.sourceName = "system.skml";
        this.leafPlaceholder = new SimpleNodeList();
        try {
            // An IOException ends parsing with a ScriptException, as in SkmlXmlParser.
            this.parser.tokenize(reader);
        }
        catch (IOException ioe) {
            throw new ScriptException(new ErrorInfo("Error parsing xml " + ioe.getMessage(), "", 4));
        }
        finally {
            // Both reader and stream are closed on every path, and failures while closing are
            // ignored.
            try {
                reader.close();
            }
            catch (Exception ex) {}
            try {
                is.close();
            }
            catch (Exception ex2) {}
        }
        return this.root;
    }
    /**
     * Text is trimmed, and text outside any element, while current is null, is dropped.
     */
    public void onText(String s) {
        final TextNode t = new TextNode(s.trim());
        if (this.current != null) {
            this.current.add(t);
        }
    }
    public void onEndElement() {
        this.stack.pop();
        Group node = null;
        if (this.stack.size() > 0) {
            node = (Group)this.stack.peek();
        }
        else {
            // When the outermost element closes, current holds that element, or the placeholder if
            // it was a leaf, and it becomes root.
            this.root = this.current;
        }
        this.current = node;
    }
    public void onStartElement(String ns, String elementName, Hashtable attributes) {
        final Node element = ParserLoader.createNode(this.sourceName, ns, this.dataOnly);
        if (this.stack.size() == 0 && !(element instanceof UiComponent) && !(element instanceof ReadOnlyNodeList)) {
            // Only a first top-level element that is neither UiComponent nor ReadOnlyNodeList sets
            // dataOnly, which later createNode calls receive.
            this.dataOnly = true;
        }
        // nodeName is set before the attributes, so an attribute called nodeName replaces the tag
        // name.
        element.setProperty("nodeName", new Value(elementName));
        final Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            final String key = e.nextElement().toString();
            final Value value = new Value(attributes.get(key).toString());
            element.setProperty(key, value);
        }
        final Node node;
        if ((node = element.unwrap()) != null) {
            // A top-level element has no current group, so it is attached nowhere and is reachable
            // afterwards only as root.
            if (this.current != null) {
                this.current.add(node);
            }
            if (node instanceof Group) {
                this.current = (Group)node;
                this.stack.push(node);
            }
            else {
                // Each start pushes exactly one entry so each end can pop one. Leaves and
                // null-unwrapping elements push this parse's leafPlaceholder, which collects any
                // children given to them.
                this.current = this.leafPlaceholder;
                this.stack.push(this.leafPlaceholder);
            }
        }
        else {
            this.current = this.leafPlaceholder;
            this.stack.push(this.leafPlaceholder);
        }
    }
}
