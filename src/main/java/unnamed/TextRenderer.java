package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures, wraps and draws text in one size and style of the phone's system font, in one colour.
 */
public final class TextRenderer {
	/** When set, runs of right-to-left letters are drawn in reverse order. */
	public static boolean supportArabic;
	public int color;
	public int lineHeight;
	/** Right margin that InputField keeps clear for its caret. */
	public int rightInset;
	private final Font font;

	private TextRenderer(Font font) {
		this.font = font;
		lineHeight = font.getHeight();
		rightInset = font.charWidth('W');
	}

	/**
	 * size is 's', 'm' or 'l'; style holds 'p', 'b', 'i' and 'u' characters. There are no font
	 * files, so every fontName gives the system font.
	 */
	public static TextRenderer create(String fontName, char size, char[] style) {
		int fontStyle = Font.STYLE_PLAIN;
		for (int i = 0; i < style.length; i++) {
			if (style[i] == 'b') {
				fontStyle |= Font.STYLE_BOLD;
			} else if (style[i] == 'i') {
				fontStyle |= Font.STYLE_ITALIC;
			} else if (style[i] == 'u') {
				fontStyle |= Font.STYLE_UNDERLINED;
			}
		}
		int fontSize = size == 'l' ? Font.SIZE_LARGE : size == 'm' ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
		return new TextRenderer(Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize));
	}

	/**
	 * An anchor of 0 means TOP|LEFT.
	 */
	public void draw(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(supportArabic ? reverseRightToLeft(text) : text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	private static boolean isRightToLeft(char c) {
		return c >= 0x0590 && c <= 0x08FF;
	}

	private static String reverseRightToLeft(String text) {
		StringBuffer b = new StringBuffer(text);
		for (int start = 0; start < b.length(); start++) {
			if (isRightToLeft(b.charAt(start))) {
				int end = start;
				for (int i = start; i < b.length() && (isRightToLeft(b.charAt(i)) || b.charAt(i) == ' '); i++) {
					if (b.charAt(i) != ' ') {
						end = i;
					}
				}
				for (int i = start, j = end; i < j; i++, j--) {
					char c = b.charAt(i);
					b.setCharAt(i, b.charAt(j));
					b.setCharAt(j, c);
				}
				start = end;
			}
		}
		return b.toString();
	}

	public int measureWidth(String text) {
		return font.stringWidth(text);
	}

	/**
	 * The lines of text: one a '\n', and with wrap and a width above 0, broken between words (or
	 * inside a word wider than the line) so that each fits the width. Never empty.
	 */
	public String[] wrapText(String text, int width, boolean wrap) {
		Vector lines = new Vector();
		int start = 0;
		do {
			int end = text.indexOf('\n', start);
			String paragraph = text.substring(start, end < 0 ? text.length() : end);
			while (wrap && width > 0 && font.stringWidth(paragraph) > width) {
				int cut = 1;
				while (cut < paragraph.length() && font.substringWidth(paragraph, 0, cut + 1) <= width) {
					cut++;
				}
				int space = paragraph.lastIndexOf(' ', cut);
				if (space > 0) {
					cut = space;
				}
				lines.addElement(paragraph.substring(0, cut));
				paragraph = paragraph.substring(space > 0 ? cut + 1 : cut);
			}
			lines.addElement(paragraph);
			start = end + 1;
		} while (start > 0);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
