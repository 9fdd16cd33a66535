/*
 * A binary parse tree node holding a type byte, an optional value, and left and right children.
 */
package unnamed;

public final class ParseNode {
	public ParseNode left = null, right = null;
	public byte type;
	public Value value = null;

	/**
	 * The pos argument is accepted but not stored.
	 */
	public ParseNode(int pos, byte type, ParseNode left) {
		this(type);
		this.left = left;
	}

	public ParseNode(byte type) {
		this.type = type;
	}

	public ParseNode(int pos, byte type, ParseNode left, ParseNode right) {
		this(type);
		this.setChildren(left, right);
	}

	public final void setChildren(ParseNode left, ParseNode right) {
		this.left = left;
		this.right = right;
	}
}
