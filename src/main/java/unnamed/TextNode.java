package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The text inside a markup element. It has no name and no properties; toString is the text.
 */
public final class TextNode implements Node {
	private final String text;

	public TextNode(String text) {
		this.text = text;
	}

	public String getTypeName() {
		return "Text";
	}

	public String getName() {
		return null;
	}

	public Value getProperty(String name) {
		return new Value();
	}

	public void setProperty(String name, Value value) {
	}

	public void invoke(ModuleCommand command) {
	}

	public Node unwrap() {
		return this;
	}

	public Enumeration propertyNames() {
		return new Vector().elements();
	}

	public String toString() {
		return text;
	}
}
