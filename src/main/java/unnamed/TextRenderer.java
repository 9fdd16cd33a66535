package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Measures, wraps and draws text in one font, size, style and colour.
 * Written under issue #5; until then its operations throw.
 */
public final class TextRenderer {
	/** When set, right-to-left runs are reordered before drawing. */
	public static boolean supportArabic;
	public int color;
	public int lineHeight;
	/** Right margin that InputField keeps clear for its caret. */
	public int rightInset;

	/**
	 * size is 's', 'm' or 'l'; style holds 'p', 'b', 'i' and 'u' characters.
	 */
	public static TextRenderer create(String fontName, char size, char[] style) {
		throw new UnsupportedOperationException("text renderer: issue #5");
	}

	public void draw(Graphics g, String text, int x, int y, int anchor) {
		throw new UnsupportedOperationException("text renderer: issue #5");
	}

	public int measureWidth(String text) {
		throw new UnsupportedOperationException("text renderer: issue #5");
	}

	public String[] wrapText(String text, int width, boolean wrap) {
		throw new UnsupportedOperationException("text renderer: issue #5");
	}
}
