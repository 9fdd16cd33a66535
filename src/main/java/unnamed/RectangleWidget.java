/*
 * A rectangle component paints an optional fill and then an optional outline, each skipped when
 * its colour is -1, and uses rounded-corner drawing when cornerSize is positive. The "cornersize"
 * property sets the corner size; all other properties go to ColorBox.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a filled and/or bordered rectangle, optionally with round corners.
 */
public final class RectangleWidget extends ColorBox {

    public int cornerSize = 0;

    public final void paintContent(Graphics g, int startX, int startY) {

        // fill colour
        if (bgColor != -1) {
            g.setColor(bgColor);
            // The rounded fill uses width-1 by height-1 to match the rounded outline, while the
            // square fill covers the full width and height.
            if (cornerSize > 0) {
                g.fillRoundRect(startX,
                        startY, this.width - 1,
                        this.height - 1, this.cornerSize, this.cornerSize);
            } else {
                g.fillRect(startX,
                        startY, this.width, this.height);
            }
        }

        // border colour
        if (outlineColor != -1) {
            g.setColor(outlineColor);
            if (cornerSize > 0) {
                g.drawRoundRect(startX,
                        startY, this.width - 1,
                        this.height - 1, this.cornerSize, this.cornerSize);
            } else {
                g.drawRect(startX,
                        startY, this.width - 1,
                        this.height - 1);
            }
        }
    }

    public final boolean applyProperty(String name, Value v) {
        boolean result = false;
        if ("cornersize".equals(name)) {
            // The script value is doubled because lcdui takes arc width and height as diameters; a
            // cornersize of 4 gives 8 px arcs.
            this.cornerSize = v.toInt() << 1;
            result = true;
        } else {
            result = super.applyProperty(name, v);
        }
        return result;
    }

    public final Value getOwnProperty(String name) {
        // Only delegates; cornersize is not readable through this method.
        return super.getOwnProperty(name);
    }

    public final String getTypeName() {
        return "Rectangle";
    }
}
