package unnamed;

/**
 * One module call. prev and next link commands into a list, and result stays UNDEFINED until a
 * handler sets it.
 */
public final class ModuleCommand {
	public String name;
	public String method;
	public Value[] args;
	public Value result = Value.UNDEFINED;
	public ModuleCommand prev, next;
	public Callback callback;

	public ModuleCommand(String name, String method, Value[] args) {
		this.name = name;
		this.method = method;
		this.args = args;
	}
}
