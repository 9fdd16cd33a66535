package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The script engine: parses script text into ParseNode trees and runs them. One instance serves
 * the whole program; listener is the controller it reports to and calls back.
 * The parser and interpreter are written under issue #3; until then their entry points throw.
 */
public final class ArgChecker {
	private static ArgChecker instance;
	public AppController listener;

	/**
	 * Thrown for text that does not parse.
	 */
	public static class ScriptException extends RuntimeException {
		public ScriptException(String message) {
			super(message);
		}
	}

	public static synchronized ArgChecker getInstance() {
		if (instance == null) {
			instance = new ArgChecker();
		}
		return instance;
	}

	/**
	 * Throws when a module method gets fewer than min or more than max arguments; a null array
	 * counts as none.
	 */
	public static void checkArgs(Value[] args, int min, int max, MediaCommand cmd) {
		int count = args == null ? 0 : args.length;
		if (count < min || count > max) {
			throw new unnamed.ScriptException(new KeyValue("Error: wrong number of parameters in " + cmd.method, cmd.name + "." + cmd.method, 3));
		}
	}

	/**
	 * The same check for the built-in methods of script values.
	 */
	public static void checkArgs(Value[] params, int min, int max, String typeName, String method) {
		if (params.length < min || params.length > max) {
			throw new unnamed.ScriptException(new KeyValue("Error: wrong number of parameters in " + method, typeName + "." + method, 3));
		}
	}

	/**
	 * A new table with the entries of base, the start of a function call's variables. A null base
	 * counts as empty.
	 */
	public static Hashtable copyTable(ArgChecker owner, Hashtable base) {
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
		throw new UnsupportedOperationException("script parser: issue #3");
	}

	public byte[] compile(Reader src, String url, boolean template) throws IOException {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void runScriptFile(String path, Hashtable vars) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void runHandler(ParseNode code, String src, Node owner) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void runScript(ParseNode code, String src) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void runScript(String src) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void execute(ParseNode code, String src, PageScreen page) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public boolean hasFunction(String name) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public Value callFunction(String name, Value[] args) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void invokeFunction(String name, Value[] args) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void evaluate(String src) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void print(String src) {
		throw new UnsupportedOperationException("script engine: issue #3");
	}

	public void stopAll() {
		throw new UnsupportedOperationException("script engine: issue #3");
	}
}
