package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * A small XML reader for SkmlParser: it reports each start tag with its attributes, each run of
 * text that is not only white space, and each end tag. An empty element &lt;a/&gt; gives a start
 * and an end. Declarations, comments and DOCTYPE are skipped; CDATA is text; the five named
 * entities and character references are decoded.
 */
public final class XmlTokenizer {
	public SkmlParser handler;
	private Reader in;
	private int next;

	public void tokenize(Reader reader) throws IOException {
		in = reader;
		next = in.read();
		StringBuffer text = new StringBuffer();
		while (next != -1) {
			if (next != '<') {
				text.append(next == '&' ? readEntity() : (char) read());
				continue;
			}
			read();
			if (next == '!') {
				skipMarkup(text);
				continue;
			}
			flushText(text);
			if (next == '?') {
				skipPast("?>");
			} else if (next == '/') {
				skipPast(">");
				handler.onEndElement();
			} else {
				readStartTag();
			}
		}
		flushText(text);
	}

	private int read() throws IOException {
		int c = next;
		next = in.read();
		return c;
	}

	/**
	 * At "&lt;!": skips a comment or declaration, or appends a CDATA section to text.
	 */
	private void skipMarkup(StringBuffer text) throws IOException {
		read();
		if (next == '[') {
			skipPast("[CDATA[");
			text.append(readUntil("]]>"));
		} else {
			skipPast(next == '-' ? "-->" : ">");
		}
	}

	private void flushText(StringBuffer text) {
		if (text.toString().trim().length() > 0) {
			handler.onText(text.toString());
		}
		text.setLength(0);
	}

	private void readStartTag() throws IOException {
		String name = readName();
		Hashtable attributes = new Hashtable();
		skipSpace();
		while (next != '>' && next != '/' && next != -1) {
			String key = readName();
			skipSpace();
			read(); // '='
			skipSpace();
			int quote = read();
			StringBuffer value = new StringBuffer();
			while (next != quote && next != -1) {
				value.append(next == '&' ? readEntity() : (char) read());
			}
			read();
			attributes.put(key, value.toString());
			skipSpace();
		}
		boolean empty = next == '/';
		skipPast(">");
		handler.onStartElement(name, name, attributes);
		if (empty) {
			handler.onEndElement();
		}
	}

	private String readName() throws IOException {
		StringBuffer b = new StringBuffer();
		while (next != -1 && next != '=' && next != '>' && next != '/' && !Character.isWhitespace((char) next)) {
			b.append((char) read());
		}
		return b.toString();
	}

	private void skipSpace() throws IOException {
		while (next != -1 && Character.isWhitespace((char) next)) {
			read();
		}
	}

	private void skipPast(String end) throws IOException {
		readUntil(end);
	}

	private String readUntil(String end) throws IOException {
		StringBuffer b = new StringBuffer();
		while (next != -1) {
			b.append((char) read());
			if (b.length() >= end.length() && b.toString().endsWith(end)) {
				b.setLength(b.length() - end.length());
				break;
			}
		}
		return b.toString();
	}

	private char readEntity() throws IOException {
		read();
		String name = readUntil(";");
		if (name.startsWith("#x")) {
			return (char) Integer.parseInt(name.substring(2), 16);
		} else if (name.startsWith("#")) {
			return (char) Integer.parseInt(name.substring(1));
		} else if ("lt".equals(name)) {
			return '<';
		} else if ("gt".equals(name)) {
			return '>';
		} else if ("quot".equals(name)) {
			return '"';
		} else if ("apos".equals(name)) {
			return '\'';
		}
		return '&';
	}
}
