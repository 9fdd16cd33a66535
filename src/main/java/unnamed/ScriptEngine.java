package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script engine: parses script text into ParseNode trees (ScriptParser) and runs them over
 * Value. One instance serves the whole program; listener is the controller it reports to and
 * calls back. A run holds the engine's lock, which the same thread takes again when calls nest (a
 * handler calls navigator.next, which compiles the next page); what belongs to one run (its
 * variables, owner, page output) is kept in its Frame. Handlers run in order on a worker thread.
 * stopAll ends the runs and queued handlers begun before it, not those begun after.
 */
public final class ScriptEngine implements Runnable {
	private static ScriptEngine instance;
	public AppController listener;
	private final Hashtable globals = new Hashtable();
	private final Hashtable functions = new Hashtable();
	private final Vector handlers = new Vector();
	private Thread worker;
	private volatile int generation;

	/**
	 * One run, or one function call in it: the code, where it comes from (for error reports), its
	 * variables, the node "this" names, the page output (null outside compile) and the stopAll
	 * generation it belongs to. done is set by return and when the run is stopped.
	 */
	private final class Frame {
		ParseNode code;
		String where;
		Hashtable scope;
		Node owner;
		StringBuffer out;
		int generation = ScriptEngine.this.generation;
		Value result = Value.UNDEFINED;
		boolean done;

		Frame(ParseNode code, String where, Hashtable scope, Node owner, StringBuffer out) {
			this.code = code;
			this.where = where;
			this.scope = scope;
			this.owner = owner;
			this.out = out;
		}
	}

	/**
	 * Thrown for text that does not parse.
	 */
	public static class SyntaxException extends RuntimeException {
		public SyntaxException(String message) {
			super(message);
		}
	}

	public static synchronized ScriptEngine getInstance() {
		if (instance == null) {
			instance = new ScriptEngine();
		}
		return instance;
	}

	/**
	 * Throws when a module method gets fewer than min or more than max arguments; a null array
	 * counts as none.
	 */
	public static void checkArgs(Value[] args, int min, int max, ModuleCommand cmd) {
		int count = args == null ? 0 : args.length;
		if (count < min || count > max) {
			throw new ScriptException(new ErrorInfo("Error: wrong number of parameters in " + cmd.method, cmd.name + "." + cmd.method, 3));
		}
	}

	/**
	 * The same check for the built-in methods of script values.
	 */
	public static void checkArgs(Value[] params, int min, int max, String typeName, String method) {
		if (params.length < min || params.length > max) {
			throw new ScriptException(new ErrorInfo("Error: wrong number of parameters in " + method, typeName + "." + method, 3));
		}
	}

	/**
	 * A new table with the entries of base, the start of a function call's variables. A null base
	 * counts as empty.
	 */
	public static Hashtable copyTable(ScriptEngine owner, Hashtable base) {
		Hashtable copy = new Hashtable();
		if (base != null) {
			for (Enumeration e = base.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				copy.put(key, base.get(key));
			}
		}
		return copy;
	}

	public static ParseNode parse(String code) {
		return code == null ? null : ScriptParser.parse(code);
	}

	/**
	 * Runs a page template (or, with template false, plain script) and returns what it wrote with
	 * _i and _d as UTF-8. A syntax error, a failing run or a missing include is reported and
	 * gives null.
	 */
	public byte[] compile(Reader src, String url, boolean template) throws IOException {
		ParseNode code;
		try {
			code = parse(read(template ? new TemplateReader(src, listener.storage) : src));
		} catch (RuntimeException e) {
			report(e, url);
			return null;
		}
		Frame page = new Frame(code, url, globals, null, new StringBuffer());
		return runFrame(page, null) ? page.out.toString().getBytes("UTF-8") : null;
	}

	public void runScriptFile(String path, Hashtable vars) throws IOException {
		Reader in = listener.storage.openReader(path);
		String text = read(in);
		in.close();
		runFrame(new Frame(null, path, vars != null ? vars : globals, null, null), text);
	}

	/**
	 * Queues an event handler for the handler thread; owner is its "this".
	 */
	public void runHandler(ParseNode code, String src, Node owner) {
		synchronized (handlers) {
			handlers.addElement(new Frame(code, src, globals, owner, null));
			if (worker == null) {
				worker = new Thread(this);
				worker.start();
			}
		}
	}

	/**
	 * The handler thread: runs the queued handlers in order and ends when none is left.
	 */
	public void run() {
		while (true) {
			Frame handler;
			synchronized (handlers) {
				if (handlers.isEmpty()) {
					worker = null;
					return;
				}
				handler = (Frame) handlers.elementAt(0);
				handlers.removeElementAt(0);
			}
			runFrame(handler, null);
		}
	}

	public void runScript(ParseNode code, String src) {
		runFrame(new Frame(code, src, globals, null, null), null);
	}

	/**
	 * Parses and runs script text; a syntax error is reported like any other.
	 */
	public void runScript(String src) {
		runFrame(new Frame(null, src, globals, null, null), src);
	}

	public void execute(ParseNode code, String src, PageScreen page) {
		runFrame(new Frame(code, src, globals, page, null), null);
	}

	public boolean hasFunction(String name) {
		return functions.containsKey(name);
	}

	/**
	 * Calls a script function and gives its value; a name no script defined gives undefined.
	 */
	public synchronized Value callFunction(String name, Value[] args) {
		ScriptFunction function = (ScriptFunction) functions.get(name);
		if (function == null) {
			return Value.UNDEFINED;
		}
		Frame call = new Frame(function.node, name, function.apply(globals, args), null, null);
		runFrame(call, null);
		return call.result;
	}

	public void stopAll() {
		generation++;
	}

	/**
	 * Runs a frame's code, or text when given; errors are reported. False when the run failed.
	 */
	private synchronized boolean runFrame(Frame frame, String text) {
		try {
			exec(text != null ? parse(text) : frame.code, frame);
			return true;
		} catch (Throwable e) {
			// a script's runaway recursion must not end the thread that ran it
			report(e, frame.where);
			return false;
		}
	}

	private void report(Throwable e, String where) {
		ErrorInfo info;
		if (e instanceof ScriptException) {
			info = ((ScriptException) e).info;
		} else if (e instanceof SyntaxException) {
			info = new ErrorInfo(e.getMessage(), where, 4);
		} else {
			info = new ErrorInfo(e.toString(), where, 3);
		}
		listener.reportError(info);
	}

	private void exec(ParseNode node, Frame frame) {
		if (frame.generation != generation) {
			frame.done = true;
		}
		if (node == null || frame.done) {
			return;
		}
		switch (node.type) {
		case ScriptParser.LIST:
			for (; node != null && !frame.done; node = node.right) {
				exec(node.left, frame);
			}
			break;
		case ScriptParser.VAR:
			frame.scope.put(node.value.objectValue, new Value(node.left == null ? null : eval(node.left, frame)));
			break;
		case ScriptParser.IF:
			exec(eval(node.left, frame).toBoolean() ? node.right.left : node.right.right, frame);
			break;
		case ScriptParser.WHILE:
			while (!frame.done && (node.left == null || eval(node.left, frame).toBoolean())) {
				exec(node.right, frame);
			}
			break;
		case ScriptParser.FUNCTION:
			String[] names = new String[count(node.left)];
			ParseNode name = node.left;
			for (int i = 0; i < names.length; i++, name = name.right) {
				names[i] = name.left.value.toString();
			}
			functions.put(node.value.objectValue, new ScriptFunction(this, node.value.toString(), names, node.right));
			break;
		case ScriptParser.RETURN:
			frame.result = node.left == null ? Value.UNDEFINED : eval(node.left, frame);
			frame.done = true;
			break;
		default:
			eval(node, frame);
		}
	}

	/**
	 * The value of an expression, never null. It may be a variable's own Value or a literal of the
	 * tree, so whatever stores or changes it works on a copy.
	 */
	private Value eval(ParseNode node, Frame frame) {
		Value value;
		switch (node.type) {
		case ScriptParser.LITERAL:
			return node.value;
		case ScriptParser.NAME:
			value = (Value) frame.scope.get(node.value.objectValue);
			break;
		case ScriptParser.THIS:
			return frame.owner != null ? new Value(frame.owner) : new Value();
		case ScriptParser.RAW:
			write(frame, node.value);
			return Value.UNDEFINED;
		case ScriptParser.MEMBER:
			String path = uiPath(node, frame);
			UiComponent component = path != null ? GameScreen.getInstance().getScreen(path) : null;
			value = component != null ? new Value(component) : eval(node.left, frame).getProperty(node.value.toString());
			break;
		case ScriptParser.INDEX:
			value = eval(node.left, frame).getElement(eval(node.right, frame));
			break;
		case ScriptParser.CALL:
			return call(node, frame);
		case ScriptParser.NEW:
			if ("Array".equals(node.value.objectValue)) {
				return Value.newArray(node.left != null ? eval(node.left.left, frame).toInt() : 0);
			} else if ("Object".equals(node.value.objectValue)) {
				return new Value(new PropertyBag());
			}
			throw new ScriptException(new ErrorInfo("Error: unknown type " + node.value, "new " + node.value, 3));
		case ScriptParser.ASSIGN:
			return assign(node.left, new Value(eval(node.right, frame)), frame);
		case ScriptParser.AND:
			return eval(node.left, frame).toBoolean() && eval(node.right, frame).toBoolean() ? Value.TRUE : Value.FALSE;
		case ScriptParser.OR:
			return eval(node.left, frame).toBoolean() || eval(node.right, frame).toBoolean() ? Value.TRUE : Value.FALSE;
		case ScriptParser.NOT:
			return eval(node.left, frame).toBoolean() ? Value.FALSE : Value.TRUE;
		case ScriptParser.NEGATE:
			return new Value(0).binaryOp(eval(node.left, frame), 82);
		case 51:
		case 52:
		case 54:
		case 55:
			return eval(node.left, frame).compareOp(eval(node.right, frame), node.type);
		case 53:
		case 56:
			return eval(node.left, frame).looselyEquals(eval(node.right, frame), node.type) ? Value.TRUE : Value.FALSE;
		default:
			if (node.type >= 68 && node.type <= 79 && node.type != 75) {
				// a compound assignment works on a copy, then stores it as = does
				return assign(node.left, new Value(eval(node.left, frame)).binaryOp(eval(node.right, frame), node.type), frame);
			}
			return eval(node.left, frame).binaryOp(eval(node.right, frame), node.type);
		}
		return value != null ? value : new Value();
	}

	/**
	 * Stores a new Value: into a variable (in place, unless it is read-only, such as a parameter,
	 * which is rebound; a name no scope has becomes global), an array slot, or a property, which
	 * a component takes through applyAttribute.
	 */
	private Value assign(ParseNode target, Value value, Frame frame) {
		if (target.type == ScriptParser.INDEX) {
			eval(target.left, frame).setElement(eval(target.right, frame), value);
		} else if (target.type == ScriptParser.MEMBER) {
			Object object = eval(target.left, frame).objectValue;
			if (object instanceof UiComponent) {
				((UiComponent) object).applyAttribute(target.value.toString(), value);
			} else if (object instanceof Node) {
				((Node) object).setProperty(target.value.toString(), value);
			} else {
				throw new ScriptException(new ErrorInfo("Error: variable is not an object", target.value.toString(), 3));
			}
		} else {
			Value old = (Value) frame.scope.get(target.value.objectValue);
			if (old == null) {
				globals.put(target.value.objectValue, value);
				frame.scope.put(target.value.objectValue, value);
			} else if (old.isReadOnly()) {
				frame.scope.put(target.value.objectValue, value);
			} else {
				old.assign(value);
			}
		}
		return value;
	}

	/**
	 * Calls a script function or built-in (_d, formatdate), a method of a value, or a method of a
	 * named object as a ModuleCommand: navigator and contentserver go to the controller, connector
	 * to ConnectorController, any other name to its module.
	 */
	private Value call(ParseNode node, Frame frame) {
		ParseNode callee = node.left;
		String method = callee.value.toString();
		Value[] args = new Value[count(node.right)];
		ParseNode arg = node.right;
		for (int i = 0; i < args.length; i++, arg = arg.right) {
			args[i] = new Value(eval(arg.left, frame));
		}
		if (callee.type == ScriptParser.NAME) {
			ScriptFunction function = (ScriptFunction) functions.get(method);
			if (function != null) {
				Frame call = new Frame(function.node, method, function.apply(globals, args), frame.owner, frame.out);
				call.generation = frame.generation;
				exec(call.code, call);
				return call.result;
			} else if ("_d".equals(method)) {
				write(frame, args[0]);
				return Value.UNDEFINED;
			} else if ("formatdate".equals(method)) {
				return new DateFormatter().formatFunction(args);
			}
			throw new ScriptException(new ErrorInfo("Error: unknown function " + method, method, 3));
		}
		ParseNode target = callee.left;
		String name = target.type == ScriptParser.NAME ? target.value.toString() : null;
		if (name == null || "ui".equals(name) || frame.scope.get(name) != null) {
			Value result = eval(target, frame).invokeMethod(method, args);
			return result != null ? result : new Value();
		}
		ModuleCommand command = new ModuleCommand(name, method, args);
		if ("navigator".equals(name) || "contentserver".equals(name)) {
			listener.handleRequest(command);
		} else if ("connector".equals(name)) {
			ConnectorController.execute(command, listener);
		} else {
			CommandHandler module = listener.findModule(name);
			if (module == null) {
				throw new ScriptException(new ErrorInfo("Error: unknown object " + name, name + "." + method, 3));
			}
			module.dispatch(command, listener);
		}
		if (command.result == null) {
			throw new ScriptException(new ErrorInfo("Error: unknown method " + method, name + "." + method, 3));
		}
		return command.result;
	}

	/**
	 * "ui.page.name" for a chain of names that starts with ui (when no variable is called ui),
	 * else null.
	 */
	private static String uiPath(ParseNode node, Frame frame) {
		if (node.type == ScriptParser.NAME) {
			return "ui".equals(node.value.objectValue) && frame.scope.get("ui") == null ? "ui" : null;
		}
		String path = node.type == ScriptParser.MEMBER ? uiPath(node.left, frame) : null;
		return path != null ? path + "." + node.value : null;
	}

	private static void write(Frame frame, Value value) {
		String text = value.toString();
		if (frame.out != null && text != null) {
			frame.out.append(text);
		}
	}

	private static int count(ParseNode list) {
		int count = 0;
		for (; list != null; list = list.right) {
			count++;
		}
		return count;
	}

	private static String read(Reader in) throws IOException {
		StringBuffer text = new StringBuffer();
		char[] buffer = new char[256];
		for (int count; (count = in.read(buffer, 0, buffer.length)) != -1;) {
			text.append(buffer, 0, count);
		}
		return text.toString();
	}
}
