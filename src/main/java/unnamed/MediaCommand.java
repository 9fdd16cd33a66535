package unnamed;

/**
 * One media call. prev and next link commands into a list, and result stays UNDEFINED until a
 * handler sets it.
 */
public final class MediaCommand {
	public String name;
	public String method;
	public Value[] args;
	public Value result = Value.UNDEFINED;
	public MediaCommand prev, next;
	public Callback callback;

	public MediaCommand(String name, String method, Value[] args) {
		this.name = name;
		this.method = method;
		this.args = args;
	}
}
