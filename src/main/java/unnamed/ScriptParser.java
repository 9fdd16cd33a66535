/*
 * Turns script text into ParseNode trees by recursive descent. next() always holds one token of
 * lookahead in kind, token and literal, and the parse methods consume it through is, expect and
 * name. Binary operators are grouped by precedence climbing, with right-associative assignment on
 * top. Each parser is used once: parse creates it, reads the first token and collects statements
 * up to END. Any error throws SyntaxException carrying the line of the current position.
 */
package unnamed;

/**
 * Tokenizer and parser of the script language: turns text into a ParseNode tree for ScriptEngine.
 * Operator nodes carry the codes Value uses (51-55 comparisons and equality, 56 for !=, 61-85
 * arithmetic, bitwise and compound assignment); the other node types are the constants below.
 * Statements, arguments and parameters are chains of LIST nodes: left holds the item, right the
 * rest. "_i(" starts raw page text that runs to the next "_)", even inside a name or a comment.
 */
final class ScriptParser {
	static final byte LITERAL = 1, NAME = 2, MEMBER = 3, INDEX = 4, CALL = 5, LIST = 6, ASSIGN = 7, AND = 8, OR = 9, NOT = 10,
			NEGATE = 11, VAR = 12, IF = 13, ELSE = 14, WHILE = 15, FUNCTION = 16, RETURN = 17, RAW = 18, NEW = 19, THIS = 20;

	/**
	 * Longer signs come before their prefixes because the first match wins, so ">>>=" is tried
	 * before ">>>" and ">>=". Any sign not listed is read as a single character, such as "=", "<"
	 * or "!".
	 */
	private static final String[] OPERATORS = { ">>>=", ">>>", "<<=", ">>=", "==", "!=", "<=", ">=", "&&", "||", "+=", "-=", "*=",
			"/=", "%=", "&=", "|=", "^=", "<<", ">>" };
	private static final String[] BINARY = { "||", "&&", "|", "^", "&", "==", "!=", "<", ">", "<=", ">=", "<<", ">>", ">>>", "+", "-",
			"*", "/", "%" };
	/**
	 * BINARY, BINARY_CODES and LEVELS are parallel by index; LEVELS runs from 1 for || up to 10
	 * for * / %, so a higher level binds tighter.
	 */
	private static final byte[] BINARY_CODES = { OR, AND, 62, 75, 61, 53, 56, 55, 54, 52, 51, 63, 64, 65, 81, 82, 85, 83, 84 };
	private static final int[] LEVELS = { 1, 2, 3, 4, 5, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 10, 10, 10 };
	private static final String[] ASSIGNMENTS = { "=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=", ">>=", ">>>=" };
	/**
	 * These codes skip 75, the code BINARY_CODES gives "^", which matches the range ScriptEngine
	 * treats as compound assignment.
	 */
	private static final byte[] ASSIGNMENT_CODES = { ASSIGN, 68, 69, 70, 71, 72, 73, 74, 76, 77, 78, 79 };

	// token kinds
	private static final int END = 0, WORD = 1, VALUE = 2, TEXT = 3, SIGN = 4;

	private final String text;
	private final StringPool names = new StringPool();
	/**
	 * Points just past the lookahead token, so node positions and error lines refer to where that
	 * token ends.
	 */
	private int pos;
	private int kind;
	private String token;
	/**
	 * Set for VALUE and TEXT tokens, whose token stays "", so is() must exclude those kinds or it
	 * would match "".
	 */
	private Value literal;

	private ScriptParser(String text) {
		this.text = text;
	}

	/**
	 * The tree of the statements in text; null when there are none.
	 */
	static ParseNode parse(String text) {
		ScriptParser parser = new ScriptParser(text);
		parser.next();
		return parser.statements("");
	}

	private ParseNode statements(String end) {
		ParseNode first = null, last = null;
		// With end "" the loop stops at END, whose token is ""; for "}" reaching END fails
		// instead. A bare ";" yields null and adds no link.
		while (!is(end)) {
			if (kind == END) {
				fail("missing " + end);
			}
			ParseNode item = statement();
			if (item != null) {
				ParseNode link = new ParseNode(pos, LIST, item);
				if (last == null) {
					first = link;
				} else {
					last.right = link;
				}
				last = link;
			}
		}
		return first;
	}

	private ParseNode statement() {
		ParseNode node;
		if (is("{")) {
			next();
			// statements stops on "}" without consuming it, so next() skips the brace; an empty
			// block gives null.
			node = statements("}");
			next();
		} else if (is(";")) {
			next();
			node = null;
		} else if (is("if")) {
			next();
			node = new ParseNode(pos, IF, condition());
			// The ELSE node holds the then-branch in left and the else-branch in right, as exec
			// reads them; an inner if takes the else first, so else binds to the nearest if.
			node.right = new ParseNode(pos, ELSE, statement());
			if (is("else")) {
				next();
				node.right.right = statement();
			}
		} else if (is("while")) {
			next();
			node = new ParseNode(pos, WHILE, condition(), statement());
		} else if (is("for")) {
			// for (init; test; step) body runs as { init; while (test) { body; step } }
			next();
			expect("(");
			ParseNode init = is(";") ? null : simple();
			expect(";");
			ParseNode test = is(";") ? null : expression();
			expect(";");
			ParseNode step = is(")") ? null : expression();
			expect(")");
			// "for (var i = 0; i < 3; i = i + 1) f(i)" becomes LIST(var i, LIST(WHILE(i < 3,
			// LIST(f(i), LIST(i = i + 1))))). A missing test stays null, which the engine's WHILE
			// treats as true.
			ParseNode body = new ParseNode(pos, LIST, statement(), new ParseNode(pos, LIST, step));
			node = new ParseNode(pos, LIST, init, new ParseNode(pos, LIST, new ParseNode(pos, WHILE, test, body)));
		} else if (is("function")) {
			next();
			node = new ParseNode(pos, FUNCTION, null);
			node.value = new Value(name());
			expect("(");
			node.left = arguments();
			// Parameters are parsed as expressions and then checked, so "function f(a.b)" fails
			// here.
			for (ParseNode p = node.left; p != null; p = p.right) {
				if (p.left.type != NAME) {
					fail("parameter name expected");
				}
			}
			expect("{");
			node.right = statements("}");
			next();
		} else {
			if (is("return")) {
				next();
				// A bare return is allowed before ";", "}" or the end; the "}" is left for the
				// enclosing block.
				node = new ParseNode(pos, RETURN, is(";") || is("}") || kind == END ? null : expression());
			} else {
				node = simple();
			}
			// The ";" after a simple statement is optional.
			if (is(";")) {
				next();
			}
		}
		return node;
	}

	/**
	 * A var declaration (one or more names) or an expression.
	 */
	private ParseNode simple() {
		if (!is("var")) {
			return expression();
		}
		// The first link starts empty; a new link is chained only once the current one holds a
		// VAR. "var a = 1, b" gives LIST(VAR a = 1, LIST(VAR b)).
		ParseNode first = new ParseNode(LIST), last = first;
		do {
			next();
			if (last.left != null) {
				last = last.right = new ParseNode(LIST);
			}
			last.left = new ParseNode(VAR);
			last.left.value = new Value(name());
			if (is("=")) {
				next();
				last.left.left = expression();
			}
		} while (is(","));
		return first;
	}

	private ParseNode condition() {
		expect("(");
		ParseNode node = expression();
		expect(")");
		return node;
	}

	private ParseNode expression() {
		ParseNode node = binary(1);
		// The right side recurses into expression, so "a = b = 1" parses as a = (b = 1); only
		// names, members and indexes can be assigned.
		int i = kind == SIGN ? indexOf(ASSIGNMENTS, token) : -1;
		if (i < 0) {
			return node;
		}
		if (node.type != NAME && node.type != MEMBER && node.type != INDEX) {
			fail("cannot assign to the left of " + token);
		}
		next();
		return new ParseNode(pos, ASSIGNMENT_CODES[i], node, expression());
	}

	private ParseNode binary(int level) {
		ParseNode node = unary();
		int i;
		while (kind == SIGN && (i = indexOf(BINARY, token)) >= 0 && LEVELS[i] >= level) {
			next();
			// The right operand is parsed at the next level, so equal-level operators group
			// leftwards: for "a - b - c", binary(10) stops at the second "-" (9 < 10) and the loop
			// builds (a - b) - c.
			node = new ParseNode(pos, BINARY_CODES[i], node, binary(LEVELS[i] + 1));
		}
		return node;
	}

	private ParseNode unary() {
		// Prefix operators wrap a full unary, so "-a.b" is -(a.b) and "-a * b" is (-a) * b.
		if (is("!") || is("-")) {
			byte type = is("!") ? NOT : NEGATE;
			next();
			return new ParseNode(pos, type, unary());
		}
		ParseNode node = primary();
		while (true) {
			if (is(".")) {
				next();
				node = new ParseNode(pos, MEMBER, node);
				node.value = new Value(name());
			} else if (is("[")) {
				next();
				node = new ParseNode(pos, INDEX, node, expression());
				expect("]");
			} else if (is("(")) {
				// The engine takes the method name from the callee's value, so only a name or
				// member may be called; "a[0]()" fails.
				if (node.type != NAME && node.type != MEMBER) {
					fail("not a function before (");
				}
				next();
				node = new ParseNode(pos, CALL, node, arguments());
			} else {
				return node;
			}
		}
	}

	private ParseNode arguments() {
		ParseNode first = null, last = null;
		while (!is(")")) {
			if (last != null) {
				expect(",");
			}
			ParseNode link = new ParseNode(pos, LIST, expression());
			if (last == null) {
				first = link;
			} else {
				last.right = link;
			}
			last = link;
		}
		next();
		return first;
	}

	private ParseNode primary() {
		ParseNode node;
		if (kind == VALUE || kind == TEXT) {
			// Raw page text becomes a RAW node, which the engine writes to the page output.
			node = new ParseNode(kind == VALUE ? LITERAL : RAW);
			node.value = literal;
			next();
		} else if (is("(")) {
			next();
			node = expression();
			expect(")");
		} else if (is("true") || is("false")) {
			node = new ParseNode(LITERAL);
			node.value = new Value(is("true"));
			next();
		} else if (is("this")) {
			node = new ParseNode(THIS);
			next();
		} else if (is("new")) {
			// new Object() or new Array([length])
			next();
			node = new ParseNode(NEW);
			node.value = new Value(name());
			if (is("(")) {
				next();
				// The parentheses are optional; for Array the engine uses only the first argument
				// as the length.
				node.left = arguments();
			}
		} else if (kind == WORD) {
			node = new ParseNode(NAME);
			node.value = new Value(name());
		} else {
			fail("unexpected " + (kind == END ? "end" : token));
			return null;
		}
		return node;
	}

	private String name() {
		String word = token;
		if (kind != WORD) {
			fail("name expected before " + (kind == END ? "end" : token));
		}
		next();
		return word;
	}

	private boolean is(String s) {
		return kind != VALUE && kind != TEXT && token.equals(s);
	}

	private void expect(String s) {
		if (!is(s)) {
			fail(s + " expected before " + (kind == END ? "end" : token));
		}
		next();
	}

	private static int indexOf(String[] list, String s) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	private void fail(String message) {
		int line = 1;
		// Lines are counted from 1 by the newlines before pos.
		for (int i = 0; i < pos && i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		throw new ScriptEngine.SyntaxException("Error: " + message + " (line " + line + ")");
	}

	private void next() {
		int length = text.length();
		// white space and comments; a comment ends at the end of its line or at raw page text
		while (pos < length) {
			char c = text.charAt(pos);
			if (c <= ' ') {
				pos++;
			} else if (text.startsWith("//", pos)) {
				// A line comment stops at "_i(", so raw page text inside a comment still becomes a
				// TEXT token.
				while (pos < length && text.charAt(pos) != '\n' && !text.startsWith("_i(", pos)) {
					pos++;
				}
			} else if (text.startsWith("/*", pos)) {
				int end = text.indexOf("*/", pos + 2);
				// An unclosed block comment silently consumes the rest of the text.
				pos = end < 0 ? length : end + 2;
			} else {
				break;
			}
		}
		token = "";
		if (pos >= length) {
			kind = END;
			return;
		}
		char c = text.charAt(pos);
		int start = pos;
		// Tested before names because "_" can start a name; "_i(abc_)" gives TEXT "abc" with pos
		// after "_)".
		if (text.startsWith("_i(", pos)) {
			int end = text.indexOf("_)", pos + 3);
			if (end < 0) {
				fail("missing _)");
			}
			kind = TEXT;
			literal = new Value(text.substring(pos + 3, end));
			pos = end + 2;
		} else if (c >= '0' && c <= '9') {
			// Only decimal integers: "1.5" reads 1, then "." wants a name and fails at 5; values
			// above Integer.MAX_VALUE fail here.
			while (pos < length && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
				pos++;
			}
			kind = VALUE;
			token = text.substring(start, pos);
			try {
				literal = new Value(Integer.parseInt(token));
			} catch (NumberFormatException e) {
				fail("number too large: " + token);
			}
		} else if (c == '_' || c == '$' || Character.isUpperCase(c) || Character.isLowerCase(c)) {
			while (pos < length && !text.startsWith("_i(", pos) && ((c = text.charAt(pos)) == '_' || c == '$' || Character.isUpperCase(c)
					|| Character.isLowerCase(c) || Character.isDigit(c))) {
				pos++;
			}
			kind = WORD;
			token = names.intern(text.substring(start, pos));
		} else if (c == '"' || c == '\'') {
			StringBuffer s = new StringBuffer();
			for (pos++; pos < length && text.charAt(pos) != c; pos++) {
				char d = text.charAt(pos);
				if (d == '\\' && pos + 1 < length) {
					d = text.charAt(++pos);
					// \n, \t and \r are translated; any other escaped character is taken as it is,
					// so \" gives a quote.
					d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d;
				}
				s.append(d);
			}
			// Reaching the end without the closing quote leaves pos at length, which this test
			// catches.
			if (pos++ >= length) {
				fail("unterminated string");
			}
			kind = VALUE;
			literal = new Value(s.toString());
		} else {
			kind = SIGN;
			// The loop ends at the first match, as token is no longer empty.
			for (int i = 0; i < OPERATORS.length && token.length() == 0; i++) {
				if (text.startsWith(OPERATORS[i], pos)) {
					token = OPERATORS[i];
				}
			}
			if (token.length() == 0) {
				token = text.substring(pos, pos + 1);
			}
			pos += token.length();
		}
	}
}
