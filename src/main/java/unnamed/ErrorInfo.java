package unnamed;

/**
 * Holds a message, where it happened and an integer kind, in that constructor order.
 */
public final class ErrorInfo {
	public String where;
	public String message;
	public int kind;

	public ErrorInfo(String message, String where, int kind) {
		this.where = where;
		this.message = message;
		this.kind = kind;
	}
}
