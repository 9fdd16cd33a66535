/*
 * Holds a script function's parameter names and body node, and builds its call scope from a copy
 * of the given table. The name argument is not stored.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptFunction {
	public String[] names;
	public ParseNode node;
	private final ScriptEngine owner;

	public ScriptFunction(ScriptEngine owner, String name, String[] names, ParseNode node) {
		this.owner = owner;
		this.names = names;
		this.node = node; 
	}
	
	/* Copies the table and binds each name to the matching argument, read-only. */
	public final Hashtable apply(Hashtable baseTable, Value[] args) {
		Hashtable copy = ScriptEngine.copyTable(owner, baseTable);
		
		int namesLength = names.length;

		if (args.length == namesLength) {
			int i = 0;
			while (i < namesLength) {
				Value value = new Value(args[i]);
				value.setReadOnly(true);
				copy.put(names[i], value);
				i++;
			}
		} else {
			// Missing arguments bind to a new empty Value, and extra arguments are ignored. With
			// names {a,b} and args {x}, a gets a copy of x and b an empty value.
			int argsLength = args.length;
			int i = 0;
			while (i < namesLength) {
				Value value = new Value();
				
				if (i < argsLength) {
					value = new Value(args[i]);
				}
				
				value.setReadOnly(true);
				copy.put(names[i], value);
				i++;
			}
		}
		
		return copy;
	}
}
