/*
 * Draws the ellipse inscribed in the box, filling it in bgColor and then drawing the outline in
 * outlineColor so the outline lies on top. Property handling is ColorBox's; only the type name
 * "Ellipse" differs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EllipseItem extends ColorBox {
	/* A color of -1 disables the fill or the outline. */
	public final void paintContent(Graphics g, int x, int y) {
		if (bgColor != -1) {
			g.setColor(bgColor);
			g.fillArc(x, y, width - 1, height - 1, 0, 360);
		}
		
		if (outlineColor != -1) {
			g.setColor(outlineColor);
			// drawArc covers one pixel more than the given size, so width - 1 keeps the outline
			// inside the box.
			g.drawArc(x, y, width - 1, height - 1, 0, 360);
		}
	}

	public final boolean applyProperty(String name, Value value) {
		return super.applyProperty(name, value);
	}

	public final Value getOwnProperty(String name) {
		return super.getOwnProperty(name);
	}

	public final String getTypeName() {
		return "Ellipse";
	}
}
