/*
 * Label component that wraps its text into lines with a TextRenderer and draws only the lines
 * visible in its container's scrolled area. onReady lays out in a fixed order: it rebuilds the
 * renderer if a font property changed, sizes the width from the text unless it was set, wraps to
 * that width, then sizes the height from the line count unless set. applyProperty and
 * getOwnProperty store and read the text, font, alignment, wrap and size values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextLabel extends UiComponent implements MessageListener {
	public char fontSize = 's';
	public char[] fontStyle = { 'p' };
	public String fontName = null;
	public int wrapWidth = 0;
	public boolean wrap = false;
	public int declaredWidth = -1;
	public int declaredHeight = -1;
	public byte align = 0;
	public String[] lines = { "" };
	public int lineHeight = 0;
	public boolean fontDirty = true;

	public TextLabel() {
		this.text = "";

		this.flags &= ~0x10;
	}

	public void paintContent(Graphics g, int x, int y) {
		drawBackground(g, x, y);

		int clipStartLine = 0;
		int clipEndLine = 0;
		int firstLine = 0;
		int lastLine = this.lines.length;

		if (this.lineHeight != 0) {
			if (this.container != null) {
				// Skips lines scrolled above the container's top, counted in whole lines and never
				// below zero; scrollY 50, y 10 and lineHeight 12 give firstLine 3.
				firstLine = Math.max((this.container.scrollY - this.y) / this.lineHeight, 0);

				// Becomes a count, not an end index: the lines fitting the container height plus
				// two, capped at the lines left after firstLine.
				lastLine = Math.min(this.container.height / this.lineHeight + 2, lastLine - firstLine);
			}
		}

		for (int i = firstLine; i < firstLine + lastLine; i++) {
			int startingX = 0;
			int lineY = i * this.lineHeight;
			int anchor;
			switch (this.align) {
			case 1:
				anchor = Graphics.TOP | Graphics.RIGHT;
				startingX = this.width;
				break;
			case 2:
				anchor = Graphics.TOP | Graphics.HCENTER;
				startingX = 0 + (this.width >> 1);
				break;
			default:
				anchor = Graphics.TOP | Graphics.LEFT;
				break;
			}
			if (this.renderer == null) {
				rebuildRenderer();
			}
			if (((i < this.lines.length - 1) && (lineY + 2 * this.lineHeight > this.height))) {
				String line = this.lines[i].substring(0, Math.max(this.lines[i].length() - 3, 0)) + "...";
				this.renderer.draw(g, line, x + startingX, lineY + y, anchor);
				return;
			}

			this.renderer.draw(g, this.lines[i], x + startingX, lineY + y, anchor);
		}
	}

	public synchronized void onReady() {
		if (this.layoutDeferred)
			return;
		if (this.fontDirty) {
			rebuildRenderer();
			this.fontDirty = true;
		}

		autoSizeWidth();

		this.wrapWidth = this.width;
		wrapLines(this.renderer);

		autoSizeHeight();
	}

	public void rebuildRenderer() {
		this.renderer = TextRenderer.create(this.fontName, this.fontSize, this.fontStyle);

		this.renderer.color = this.labelColor;
		this.lineHeight = this.renderer.lineHeight;
	}

	public void autoSizeHeight() {
		if (!this.heightSet)
			this.height = (this.renderer.lineHeight * this.lines.length);
	}

	public boolean applyProperty(String key, Value value) {
		if ("text".equals(key)) {
			this.text = value.toString();
			if (this.text == null)
				this.text = "";
			return true;
		}if ("fontstyle".equals(key)) {
			this.fontStyle = value.toString().toCharArray();
			this.fontDirty = true;
			return true;
		}if ("fontsize".equals(key)) {
			// Only the first character is kept, so "large" gives 'l'; empty text keeps the old
			// size but still marks the font dirty.
			char[] fsize = value.toString().toCharArray();
			if (fsize.length > 0) {
				this.fontSize = fsize[0];
			}
			this.fontDirty = true;
			return true;
		}if ("font".equals(key)) {
			this.fontName = value.toString();
			this.fontDirty = true;
			return true;
		}if ("align".equals(key)) {
			if ("center".equals(value.toString()))
				this.align = 2;
			else if ("right".equals(value.toString()))
				this.align = 1;
			else {
				this.align = 0;
			}
			return true;
		}if ("wrap".equals(key)) {
			this.wrap = value.toBoolean();
			return true;
		}if ("w".equals(key)) {
			setWidth(value);
			this.declaredWidth = this.width;
			this.widthSet = true;
			// A negative width from setWidth leaves the width unset, so autoSizeWidth measures the
			// text instead.
			if (this.declaredWidth < 0)
				this.widthSet = false;
			return true;
		}if ("h".equals(key)) {
			setHeight(value);
			this.declaredHeight = this.height;
			this.heightSet = true;
			// The same holds for height: a negative value lets autoSizeHeight use line count times
			// line height.
			if (this.declaredHeight < 0)
				this.heightSet = false;
			return true;
		}
		return false;
	}

	public boolean handleKey(int key) {
		return false;
	}

	public void autoSizeWidth() {
		if (!this.widthSet)
			this.width = this.renderer.measureWidth(this.text);
	}

	public final void wrapLines(TextRenderer layout) {
		this.lines = layout.wrapText(this.text, this.wrapWidth, this.wrap);
	}

	public void drawBackground(Graphics g, int x, int y) {
		if (this.bgColor != -1) {
			g.setColor(this.bgColor);
			g.fillRect(x, y, this.width, this.height);
		}
	}

	public Value getOwnProperty(String key) {
		if ("text".equals(key))
			return new Value(this.text);
		if ("wrap".equals(key))
			return this.wrap ? Value.TRUE : Value.FALSE;
		if ("fontstyle".equals(key))
			return new Value(new String(this.fontStyle));
		if ("fontsize".equals(key))
			return new Value(this.fontSize + "");
		if ("font".equals(key)) {
			return new Value(this.fontName);
		}
		// Unknown keys, including align, w and h, return null rather than asking the superclass.
		return null;
	}

	public String getTypeName() {
		return "Label";
	}

	public void dispatch(byte type, String url, Object arg) {
	}
}
