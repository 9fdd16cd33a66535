/*
 * Builds a node tree from SKML XML through SAX callbacks. Each element becomes a node from
 * ParserLoader.createNode and receives its tag name and attributes as properties. A stack tracks
 * the open elements, and text goes to the current parent. parse is synchronized and resets all
 * per-parse state, so one instance can be reused. If the root element maps to something that is
 * neither a UI component nor a ReadOnlyNodeList, every later node is created in data-only mode.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class SkmlXmlParser extends DefaultHandler implements StreamParser {
    private SAXParserFactory parserFactory = null;
    private SAXParser parser = null;
    private final Stack nodeStack;
    private Group currentParent;
    private Group rootElement;
    private boolean dataOnly;
    private SimpleNodeList defaultNode;

    public SkmlXmlParser() throws ParserConfigurationException, SAXException {
        this.parserFactory = SAXParserFactory.newInstance();
        try {
            // Turns off external general and parameter entities using the standard SAX feature
            // names. A parser that rejects these features is still used.
            this.parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            this.parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // the parser does not support these features
        }
        this.parser = this.parserFactory.newSAXParser();
        this.nodeStack = new Stack();
    }

    /**
     * The root is known only once the outermost element closes; a document with no elements
     * returns null. SAX and I/O errors are both rethrown as a ScriptException with code 4.
     */
    public synchronized Group parse(InputStream stream) {
        this.nodeStack.removeAllElements();
        this.currentParent = null;
        this.dataOnly = false;
        this.rootElement = null;
        this.defaultNode = new SimpleNodeList();

        try {
            this.parser.parse(stream, this);
        } catch (SAXException e) {
            // SAX and I/O errors surface as ScriptException.
            throw new ScriptException(
                new ErrorInfo("Error parsing xml " + e.getMessage(),
                    "",
                    4)
            );
        }
        catch (IOException e) {
			throw new ScriptException(new ErrorInfo("Error parsing xml " + e.getMessage(), "", 4));
		}

        return this.rootElement;
    }

    public void characters(char[] chars, int start, int finish)
        throws SAXException {
        // SAX can deliver one run of text over several calls, so each non-blank chunk becomes its
        // own trimmed TextNode.
        String text = new String(chars, start, finish);

        if (text.trim().length() > 0) {
            TextNode textNode = new TextNode(text.trim());

            if (this.currentParent != null) {
                this.currentParent.add(textNode);
            }
        }
    }

    public void endDocument() throws SAXException {
        // do nothing
    }

    public void endElement(String namespaceURI, String localName, String name)
        throws SAXException {
        // Exactly one entry is pushed per start tag, so each end tag pops the matching one. When
        // the stack empties, the entry just closed becomes the result.
        this.nodeStack.pop();

        if (this.nodeStack.size() > 0) {
            this.currentParent = (Group) this.nodeStack.peek();
        } else {
            this.rootElement = this.currentParent;
            this.currentParent = null;
        }
    }

    public void error(SAXParseException e) throws SAXException {
        // do nothing
    }

    public void ignorableWhitespace(char[] chars, int start, int finish)
        throws SAXException {
        // do nothing
    }

    public void startDocument() throws SAXException {
        // do nothing
    }

    public void startElement(String namespaceURI, String localName, String name, Attributes attrs)
        throws SAXException {
        Node node = ParserLoader.createNode("system.skml", name, this.dataOnly);

        // Only the outermost element decides data-only mode, and it stays on for the rest of the
        // parse.
        if ((this.nodeStack.size() == 0) && !(node instanceof UiComponent) &&
                !(node instanceof ReadOnlyNodeList)) {
            this.dataOnly = true;
        }

        node.setProperty("nodeName", new Value(name));

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            node.setProperty(attrName, new Value(attrs.getValue(attrName)));
        }

        // unwrap may replace the node or yield null. In the null case, the element's children go
        // to the throwaway defaultNode.
        node = node.unwrap();

        if (node != null) {
            if (this.currentParent != null) {
                // The node joins its parent before becoming the new parent, so document order is
                // kept.
                this.currentParent.add(node);
            }

            if (node instanceof Group) {
                this.currentParent = (Group) node;
                this.nodeStack.push(node);
            } else {
                // Children of non-group elements are added to this parse's defaultNode, not to the
                // returned tree.
                this.currentParent = this.defaultNode;
                this.nodeStack.push(this.defaultNode);
            }
        } else {
            this.currentParent = this.defaultNode;
            this.nodeStack.push(this.defaultNode);
        }
    }
}
