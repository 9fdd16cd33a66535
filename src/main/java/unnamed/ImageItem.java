package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image element. Loads its image through the storage, aligns it
 * within its bounds and takes the image's size where no width or
 * height is set.
 */
public final class ImageItem extends UiComponent 
        implements MessageListener {

    // Path of the image to load
    private String source;

    // The currently loaded image, or null while loading
    private Image image;

    // Horizontal alignment: 0=left, 1=right, 2=center
    public byte halign;

    // Vertical alignment: 0=top, 1=middle, 2=bottom
    public byte valign;

    // Anchor flags for drawImage derived from alignment properties
    private int anchorFlags;

    // Computed horizontal offset of the image after alignment
    private int imageOffsetX;

    // Computed vertical offset of the image after alignment
    private int imageOffsetY;

    /**
     * Creates an image element with default alignment.
     */
    public ImageItem() {
        this.source = null;
        this.image = null;
        this.halign = 0;
        this.valign = 0;
        // Matches the default halign 0 and valign 0.
        this.anchorFlags = Graphics.LEFT | Graphics.TOP;
        this.imageOffsetX = 0;
        this.imageOffsetY = 0;
        this.flags &= ~0x10;
    }

    /**
     * Fills the background if a color is set and paints the loaded
     * image at the content origin. Applies alignment-derived drawing
     * offsets so the image is positioned correctly within the
     * element's bounds.
     * @param r the graphics context
     * @param cx the content origin X
     * @param cy the content origin Y
     */
    public final void paintContent(Graphics r, int cx, int cy) {
        // A bgColor of -1 means no background fill.
        if (this.bgColor != -1) {
            r.setColor(this.bgColor);
            r.fillRect(cx, cy, width, height);
        }
        if (this.image != null) {
            // The offsets and anchor place the image's aligned edge or centre at the matching
            // point of the bounds.
            r.drawImage(this.image, 
                    this.imageOffsetX + cx, this.imageOffsetY + cy, 
                    this.anchorFlags);
        }
    }

    /**
     * Computes the drawing anchor and offsets from halign and valign.
     */
    private void updateAlignment() {
        // Defaults
        int ax = Graphics.LEFT, ay = Graphics.TOP;
        this.imageOffsetX = 0;
        this.imageOffsetY = 0;

        // Adjust for vertical alignment
        switch (this.valign) {
            case 1: // Middle
                ay = Graphics.VCENTER;
                // With VCENTER, a 50 px tall item gets an offset of 25, centring the image
                // vertically.
                this.imageOffsetY = height >> 1;
                break;
            case 2: // Bottom
                ay = Graphics.BOTTOM;
                // With the BOTTOM anchor, the image's lower edge meets the bottom of the item.
                this.imageOffsetY = height;
                break;
            case 0: // Top
                // Do nothing
                break;
        }

        // Adjust for horizontal alignment
        switch (this.halign) {
            case 0: // Left
                // Do nothing
                break;
            case 1: // Right
                ax = Graphics.RIGHT;
                // With the RIGHT anchor, the image's right edge meets the item's right side.
                this.imageOffsetX = width;
                break;
            case 2: // Center
                ax = Graphics.HCENTER;
                // With HCENTER, an 80 px wide item gets an offset of 40.
                this.imageOffsetX = width >> 1;
                break;
        }

        // OR the drawImage anchor flags
        this.anchorFlags = ax | ay;
    }

    /**
     * Takes the image's size where width or height is not set,
     * then recomputes the alignment.
     */
    public final synchronized void onReady() {
        // While layout is deferred, neither size nor alignment is updated.
        if (this.layoutDeferred) {
            return;
        }
        if (this.image != null) {
            // Stretch size to the image as needed
            if (!heightSet) {
                // Explicitly set dimensions are kept; only unset ones take the image's size.
                height = this.image.getHeight();
            }
            if (!widthSet) {
                width = this.image.getWidth();
            }
        }
        // Offsets depend on the final width and height, so they are recomputed after sizing.
        this.updateAlignment();
    }

    /**
     * Handles "src" to load the image, "align" for horizontal alignment,
     * "valign" for vertical alignment.
     */
    public final boolean applyProperty(String key, Value p) {
        if ("src".equals(key)) {
            this.source = p.toString();

            if (this.source != null) {
                // Mark the image as loading while it is fetched
                if (AppController.instance.asyncImages) {
                    // Bit 0 of status marks loadImage as running. dispatch waits for it to
                    // clear, so an image delivered asynchronously replaces the value assigned from
                    // loadImage.
                    this.status |= 1;
                }
                // Fetch the image
                this.image = AppController.instance.storage.loadImage(
                        this.source, this, 1);
                // Clear the loading mark
                this.status &= ~1;
            }
            return true;
        } else if ("align".equals(key)) {
            // Values other than "center" and "right" reset to left. Offsets change only on the
            // next onReady.
            this.halign = "center".equals(p.toString()) ? (byte)2 : 
                    "right".equals(p.toString()) ? (byte)1 : (byte)0;
            return true;
        } else if ("valign".equals(key)) {
            // Other values leave the alignment unchanged
            if ("middle".equals(p.toString())) {
                this.valign = (byte)1;
            } else if ("bottom".equals(p.toString())) {
                this.valign = (byte)2;
            } else if ("top".equals(p.toString())) {
                this.valign = (byte)0;
            }
            return true;
        }

        return false;
    }

    /**
     * Handles a loaded image: stores it, recomputes the layout
     * and notifies listeners.
     */
    public final void dispatch(byte type, String url, Object value) {
        switch (type) {
            case 3:
                // Images for any other path are dropped, but the layout and events below still
                // run.
                if (url.equals(this.source)) {
                    // Wait for the image to be set fully
                    while ((this.status & 1) != 0) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception ie) {
                        }
                    }

                    this.image = (Image)value;
                }
                int pw = this.width;
                int ph = this.height;
                this.onReady();
                // Event 119 fires only when onReady changed the size; 121 follows every type-3
                // notification.
                if (pw != this.width || ph != this.height) {
                    // Size changed
                    this.fireEvent((byte) 119, this);
                }

                this.fireEvent((byte) 121, this);
                break;
        }
    }

    public final boolean handleKey(int keyCode) {
        return false;
    }

    public final Value getOwnProperty(String key) {
        return null;
    }

    public final String getTypeName() {
        return "Image";
    }
}
