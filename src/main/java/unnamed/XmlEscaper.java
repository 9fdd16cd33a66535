package unnamed;

/**
 * Escapes text for an XML attribute value.
 */
public final class XmlEscaper {

	/**
	 * Replaces &amp; &lt; &gt; &quot; and &apos; with their entities; null stays null.
	 */
	public static String escape(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				b.append("&amp;");
			} else if (c == '<') {
				b.append("&lt;");
			} else if (c == '>') {
				b.append("&gt;");
			} else if (c == '"') {
				b.append("&quot;");
			} else if (c == '\'') {
				b.append("&apos;");
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
