package unnamed;

import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash/loading canvas that displays "One moment" with an animated sprite strip.
 * Sets repaint task. Shows splash.png if present, otherwise the animated
 * wait.png strip.
 */
public final class LoadingCanvas extends Canvas {

    // Sprite strip splash image or fallback
    private Image splashImage;

    // Frame timing task for splash animation
    private TimerTask repaintTask;

    // Whether to load the images and fill the background
    private boolean showSplash;

    // Center coordinates for image placement
    public int centerX, centerY;

    // Canvas screen dimensions
    public int width, height;

    // Current frame index for the splash animation
    public int spinFrame;

    // Width of each sprite frame slice
    public int sliceWidth;

    // Whether the splash.png full image is being used
    public boolean fullImage;

    /**
     * Creates a loading canvas with the specified display configuration.
     * @param fullscreen whether to fill the entire screen
     * @param showWait whether to display the splash/wait image
     */
    public LoadingCanvas(boolean fullscreen, boolean showWait) {
        // Apply fullscreen mode
        setFullScreenMode(fullscreen);

        // Store splash visibility flag
        showSplash = showWait;
        // Zero means the size is not yet known; paint() reads it on the first call.
        width = 0;
        height = 0;
        fullImage = false;
    }

    /**
     * Called when the canvas becomes visible.
     * Sets up a periodic repaint task for splash animation.
     */
    public final void showNotify() {
        // Schedule repaint timer at 250ms intervals
        repaintTask = new TimerTask() {
            private final LoadingCanvas owner = LoadingCanvas.this;

            public final void run() {
                owner.repaint();
            }
        };

        // The first repaint comes after 30 ms, then one every 250 ms, so the four-frame strip
        // cycles about once a second.
        AppController.timer.schedule(repaintTask, 30L, 250L);
    }

    /**
     * Called when the canvas is hidden.
     * Cancels the repaint timer task.
     */
    public final void hideNotify() {
        // Cancel the timer task if it exists
        if (repaintTask != null) {
            // A cancelled TimerTask cannot be scheduled again, so showNotify always creates a new
            // one.
            repaintTask.cancel();
        }

        repaintTask = null;
    }

    /**
     * Renders the loading canvas with "One moment" text.
     * Lazy-loads splash/wait images, draws background, then
     * the splash image (full or animated sprite) or fallback text.
     * Advances frame index for animation.
     * @param g the graphics context to paint on
     */
    public final void paint(Graphics g) {
        // Compute dimensions and center on first paint
        if (height == 0 || width == 0) {
            // The size is read only while a dimension is zero, so later size changes are not
            // picked up.
            height = getHeight();
            width = getWidth();
            centerX = width / 2;
            centerY = height / 2;
        }

        // Lazy-load splash image resources
        if (splashImage == null && showSplash) {
            try {
                splashImage = Image.createImage("/splash.png");
                // splash.png takes precedence over wait.png and is drawn without animation.
                fullImage = true;
            } catch (IOException e) {
                try {
                    // Animated strip of four frames
                    splashImage = Image.createImage("/wait.png");
                    // The strip holds four equal frames side by side; a 160 px wide strip gives 40
                    // px slices.
                    sliceWidth = (splashImage.getWidth() / 4);
                } catch (IOException ex) {
                    // With neither image loaded, splashImage stays null, the fallback text is
                    // drawn, and loading is retried on every paint.
                    sliceWidth = 10;
                }
            }
        }

        // Draw background fill
        if (showSplash) {
            g.setColor(0x00000000);
            g.fillRect(0, 0, width, height);
        }

        g.setColor(0x00ffffff);

        // Render splash image if loaded, otherwise fallback text
        try {
            // In strip mode, the clip shows one slice at the centre point. The strip is shifted
            // left by spinFrame * sliceWidth, so frame 2 of 40 px slices is drawn at centerX - 80.
            if (splashImage != null) {
                if (fullImage) {
                    // Centred horizontally, anchored to the top edge.
                    g.drawImage(splashImage, 
                            centerX - splashImage.getWidth() / 2, 0, 
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    // Set clip to image area for
                    // sprite animation
                    g.setClip(centerX, centerY, 
                            sliceWidth, splashImage.getHeight());

                    // Draw current frame offset horizontally
                    g.drawImage(splashImage, 
                            centerX - this.spinFrame * sliceWidth, 
                            centerY, Graphics.TOP | Graphics.LEFT);

                    // Reset clip to full screen
                    g.setClip(0, 0, width, height);

                    // Draw "One moment" below the sprite
                    g.drawString(Strings.get("one_moment"), 
                            centerX, centerY + splashImage.getHeight() + 4, 
                            Graphics.HCENTER | Graphics.TOP);
                }
            } else {
                // Fallback: draw text in the lower quarter
                g.drawString(Strings.get("one_moment"), 
                        centerX, height - (height / 4), 
                        Graphics.HCENTER | Graphics.BASELINE);
            }
        } catch (Exception e) {
            // Suppress drawing exceptions
        }

        // Advance animation frame for sprite strip
        if (!fullImage) {
            // Advances on every paint, not only on timer ticks, and wraps through 0..3 to match
            // the four slices.
            this.spinFrame++;
            this.spinFrame %= 4;
        }
    }
}
