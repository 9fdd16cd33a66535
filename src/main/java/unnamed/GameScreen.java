/*
 * A single shared lcdui Canvas paints a background colour and tiled image, then a root page, and
 * routes key, pointer and menu-command input to the root panel or the current component.
 * Components report changes through handleEvent, which widens a pending repaint rectangle and sets
 * bits in dirtyFlags. A background thread created by start wakes every 70 ms, copies and clears
 * that rectangle under the instance lock and asks the canvas to repaint it. showNotify and
 * hideNotify pair start with stop. When the controller's qaTest is set, paint draws into an
 * offscreen buffer and then copies it to the screen.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements CommandListener, EventHandler, MessageListener {

    /**
     * Offscreen paint buffer.
     */
    public Image buffer = null;
    /**
     * Set by keyPressed, pointerPressed and pointerDragged; nothing in this class resets it.
     */
    public static boolean interacted = false; //signal to know if the user already touched the screen or pressed a key

    /* Rendering properties */
    public int backgroundColor = 16777215;
    /**
     * Bit set read across the class: 0x10 makes the next paint call sizeChanged, 0x20 lets
     * keyPressed and navigator commands through, 0x4 makes paint set the root panel's flag 0x1
     * once, and bit 1 is toggled by setRedrawNeeded.
     */
    public byte dirtyFlags;
    /**
     * Width and height stay -1 until start or sizeChanged fills them in; drawBackground,
     * drawLoadingBox and the qaTest buffer use these stored values, not getWidth and getHeight.
     */
    public int width = -1;
    public int height = -1;
    private Image backgroundImage = null;
    /**
     * dispatch installs a loaded image as the background only when its uri equals this key.
     */
    private String imageKey;
    /* Threading and eventing */
    /**
     * Synchronize on this object before changing the background image.
     */
    private Object lock = null;
    /**
     * The run loop compares itself with this field, so a thread that has been replaced or dropped
     * ends.
     */
    private Thread repaintThread;
    public boolean running;
    /**
     * Keep track of all menu commands added to this canvas
     */
    private Vector commandList;
    /**
     * Recorded by event 3; it receives keyReleased and non-BACK menu commands, and getScreenPath
     * reads it.
     */
    private UiComponent currentScreen;
    // The dirty part of the screen - valid if isViewportValid is true
    private int viewX, viewY, viewWidth, viewHeight;
    private boolean started = false;
    private AppController controller;
    public PageScreen rootPanel = null;
    /**
     * Refreshed on each thread pass from rootPanel.shouldRepeat; while true, the region is kept
     * after a repaint and paint does not request the onredraw script.
     */
    private boolean skipPaint = false;
    /**
     * Set by paint once the region has been consumed; the thread then clears it and runs the root
     * panel's onredraw script.
     */
    private boolean needsRedraw = false;
    public boolean fullScreen;
    private static GameScreen instance = null;

    /**
     * init runs before setRoot, so init's viewport calls still see a null root panel.
     */
    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
            instance.init();
            instance.setRoot(new PageScreen());
        }
        return instance;
    }

    private GameScreen() {
        // Reads AppController.instance, so the controller must exist before the first getInstance.
        this.controller = AppController.instance;
        this.commandList = new Vector();
        this.fullScreen = AppController.instance.fullScreen;
    }

    public final void init() {
        this.backgroundImage = null;
        // dispatch synchronizes on this object when it swaps the background image.
        this.lock = new Object();
        Hashtable eventListeners = new Hashtable();

        // Only commands recorded in commandList are removed, and addCommand records only
        // MenuCommand instances.
        this.removeAllCommands();

        this.setFullScreenMode(controller.fullScreen);


        // While rootPanel is still null, isViewportValid is false, so unionViewport copies the
        // given values unchanged.
        clearViewport();
        unionViewport(0, 0, width, height);
    }

    /**
     * Marks the whole canvas as pending; it holds the same instance lock as unionViewport and the
     * repaint thread's copy step.
     */
    private synchronized void resetViewport() {
        viewX = 0;
        viewY = 0;
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    private void clearViewport() {
        viewX = -1;
        viewY = -1;
        viewWidth = -1;
        viewHeight = -1;
    }

    /**
     * The region only counts as pending once a root panel exists and none of the four values is
     * the -1 sentinel.
     */
    private boolean isViewportValid() {
        return rootPanel != null && viewX != -1 && viewY != -1 && viewWidth != -1 && viewHeight != -1;
    }

    /**
     * A null target means the whole screen must be redrawn.
     */
    private void setViewportFor(UiComponent c) {
        if (c == null) {
            resetViewport();
        } else {
            unionViewport(c.x, c.y, c.width, c.height);
        }
    }

    /**
     * With a pending (10,10,20,20) and a new (0,25,5,10): x2 = max(5,30) = 30 and y2 = max(35,30)
     * = 35, so the region becomes (0,10,30,25).
     */
    private synchronized void unionViewport(int x, int y, int width, int height) {
        if (!isViewportValid()) {
            viewX = x;
            viewY = y;
            viewWidth = width;
            viewHeight = height;
        } else {
            int x2 = Math.max(x + width, viewX + viewWidth);
            int y2 = Math.max(y + height, viewY + viewHeight);
            viewX = Math.min(viewX, x);
            viewY = Math.min(viewY, y);
            viewWidth = x2 - viewX;
            viewHeight = y2 - viewY;
        }
    }

    /**
     * start runs first, so the repaint thread and initial focus exist before the page's show
     * handler runs.
     */
    public final void showNotify() {
        start();
        if (rootPanel != null) {
            rootPanel.runOnShow();
        }
    }

    /**
     * The stored size drives drawBackground and the loading box. The root panel, then the controller,
     * get event 119, and the whole screen becomes the pending region.
     */
    public final void sizeChanged(int width, int height) {
        this.width = width;
        this.height = height;

        if (rootPanel != null) {
            rootPanel.fitToDisplay();
            rootPanel.handleEvent(null, (byte) 119, this);
        }

        resetViewport();

        if (controller != null) {
            controller.handleEvent(null, (byte) 119, this);
        }
    }

    /**
     * Mirrors showNotify: the page's hide handler runs before the thread is told to stop.
     */
    public final void hideNotify() {
        if (rootPanel != null) {
            rootPanel.runOnHide();
        }
        stop();
    }

    public final void paint(Graphics g) {

        // start sets this bit, so the first paint after start applies the canvas's real size
        // through sizeChanged.
        if ((dirtyFlags & 0x10) != 0) {
            sizeChanged(getWidth(), getHeight());
            dirtyFlags &= ~0x10;
        }

        Graphics drawTo;
        // In qaTest mode nothing is drawn until start has created the buffer; drawing is clipped
        // to the caller's clip, and the whole buffer is copied out at the end.
        if (controller.qaTest) {
            if (buffer == null) {
                return;
            } else {
                drawTo = buffer.getGraphics();
                drawTo.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(),
                        g.getClipHeight());
            }
        } else {
            drawTo = g;
        }

        this.drawBackground(drawTo);

        if (rootPanel != null) {
            // Bit 4 is forwarded to the root panel as flag 0x1 and cleared after this one paint.
            if ((dirtyFlags & 4) != 0) {
                rootPanel.flags |= 0x1;
            }
            rootPanel.paintWithClip(drawTo, 0, 0);
        }

        dirtyFlags &= ~4;

        // The box appears only while the app is busy, a reason text exists and the busy dialog is
        // enabled.
        if (AppController.busy && AppController.busyReason != null && AppController.busyDialogEnabled) {
            //busy rectangle
            drawLoadingBox(drawTo);
        }
        //ensure that the graphic context is reset
        drawTo.drawString("", -1, -1, Graphics.LEFT + Graphics.BASELINE);

        if (controller.qaTest) {
            g.drawImage(buffer, 0, 0, Graphics.TOP + Graphics.LEFT);
        }
        // If the thread already cleared the region and the root is not repeating, the thread runs
        // the onredraw script on a later pass.
        if (!this.isViewportValid() && !skipPaint) {
            this.needsRedraw = true;
        }
    }

    private void drawLoadingBox(Graphics drawTo) {
        TextRenderer tr = TextRenderer.create(null, 's', new char[] { 'p' });
        tr.color = 16777215;
        // The box is the text width plus 5 px each side and the line height plus 2 px above and
        // below, centred on the stored size. With an 80 px text, 12 px lines and a 240x320 screen
        // it is 90x16 at (75,152).
        int busyWidth = tr.measureWidth(AppController.busyReason) + 10;
        int busyHeight = tr.lineHeight + 4;
        int busyX = (width - busyWidth) / 2;
        int busyY = (height - busyHeight) / 2;
        drawTo.setColor(0);
        drawTo.fillRect(busyX, busyY,
                busyWidth, busyHeight);
        drawTo.setColor(16777215);
        drawTo.drawRect(busyX, busyY, busyWidth, busyHeight);
        // The text is drawn only for some clock values, so it blinks across repaints while the box
        // stays.
        if ((System.currentTimeMillis() & 0x28L) != 0) {
            tr.draw(drawTo, AppController.busyReason,
                    busyX + 5, busyY + 2, Graphics.LEFT + Graphics.TOP);
        }
    }

    /**
     * Draw background color and then image over target graphics object.
     * @param g target graphics
     */
    private void drawBackground(Graphics g) {
        // The colour fills the full stored size first, so the tiled image can leave gaps without
        // stale pixels showing.
        g.setColor(backgroundColor);
        g.fillRect(0, 0, width, height);
        if (backgroundImage != null) {
            UiComponent.drawTiledImage(g, backgroundImage, 0, 0, width, height);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Commands are ignored while busy; c must be a MenuCommand or the cast throws.
        if (AppController.busy) {
            return;
        }
        MenuCommand menuCommand = (MenuCommand) c;
        if (c.getCommandType() == Command.BACK) {
            handleEvent(null, (byte) 118, menuCommand);
        } else {
            try {
                // If the current screen's handling throws, the command is sent again with no
                // target.
                handleEvent(currentScreen,
                        (byte) 118, menuCommand);
            } catch (Exception e) {
                handleEvent(null, (byte) 118, menuCommand);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Interaction is noted before the busy checks, so it counts even for a key that is then
        // ignored.
        interacted = true;
        if (AppController.busy || AppController.rendering || AppController.loadingPage) {
            return;
        }
        // Bit 0x20 is set by resumeUI and cleared by pauseUI.
        if ((dirtyFlags & 0x20) == 0) {
            return;
        }
        rootPanel.handleKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        if (currentScreen == null) {
            return;
        }
        // Goes straight to the current component, with no busy check and without the root panel.
        currentScreen.onSelect(keyCode);
    }

    public final void pointerReleased(int x, int y) {
        // These pointer handlers need a root panel; dispose sets it to null.
        rootPanel.pointerReleased();
    }

    public final void pointerPressed(int x, int y) {
        interacted = true;
        rootPanel.pointerPressed(x, y);
    }

    public final void pointerDragged(int x, int y) {
        interacted = true;
        rootPanel.pointerDragged(x, y);
    }

    public final UiComponent getFocusedComponent() {
        return rootPanel.getDeepestFocused();
    }

    /**
     * Pause the root panel and stop accepting key input.
     */
    private void pauseUI() {
        if (rootPanel != null) {
            rootPanel.hide();
        }
        // With 0x20 cleared, keyPressed and navigator commands are ignored until resumeUI.
        dirtyFlags &= ~0x20;
    }

    /**
     * Resume the root panel and mark the screen dirty.
     */
    private void resumeUI() {
        if (rootPanel != null) {
            rootPanel.show();
        }
        // 0x3E sets bits 0x2 to 0x20, re-enabling keys and scheduling the deferred size update and
        // the root-flag bit.
        dirtyFlags |= 0x3E;
    }

    private void removeAllCommands() {
        int nCommands = this.commandList.size();
        for (int i = 0; i < nCommands; i++) {
            super.removeCommand((Command) this.commandList.elementAt(i));
        }
        this.commandList.removeAllElements();
    }

    public final void addCommand(Command c) {
        super.addCommand(c);
        if (c instanceof MenuCommand) {
            this.commandList.addElement(c);
        }
    }

    public final void removeCommandsByType(int commandType) {
        Command c;
        // removeCommand drops a MenuCommand from commandList and shifts later entries down, so i--
        // revisits the same index. For two BACK entries [A,B], A is removed, i returns to 0 and
        // then B is removed.
        for (int i = 0; i < this.commandList.size(); i++) {
            c = (Command) this.commandList.elementAt(i);
            if (c.getCommandType() == commandType) {
                this.removeCommand(c);
                if (c instanceof MenuCommand) {
                    i--;
                }
            }
        }
    }

    public final void removeCommand(Command c) {
        super.removeCommand(c);
        if (c instanceof MenuCommand) {
            this.commandList.removeElement(c);
        }
    }

    private final synchronized void focusPageFromTop() {
        // NAV_DOWN focuses the page from its top; focusPageFromBottom uses NAV_UP.
        this.rootPanel.setFocused(true, UiComponent.NAV_DOWN);
    }

    private final void focusPageFromBottom() {
        this.rootPanel.setFocused(true, UiComponent.NAV_UP);
    }

    private UiComponent lookupScreen(String id) {
        return rootPanel.findComponent(id);
    }

    public final void dispatch(byte msg, String uri, Object message) {
        try {
            // Messages 3 and 5 carrying an Image for the background key replace the background
            // under lock and mark the whole screen pending. Images that Storage.isInvalid rejects
            // are ignored. A NullPointerException, such as one from a null uri, is swallowed.
            switch (msg) {
                case 3:
                case 5:
                    if (message instanceof Image) {
                        Image image = (Image) message;
                        if (uri.equals(imageKey)) {
                            if (Storage.isInvalid(image)) {
                                return;
                            }
                            synchronized (lock) {
                                backgroundImage = image;
                            }
                            resetViewport();
                        }
                    }
                    return;
                default:
                    return;
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Events 2, 4, 119 and 122 widen the region and set dirty bits. Event 3 records the current
     * screen, and 120 and 121 only widen the region. Ticker targets skip 5, 6 and 119. Events
     * 5 and 6 otherwise do nothing. Any other event goes to the controller.
     */
    public final void handleEvent(UiComponent target, byte eventType, Object data) {
        switch (eventType) {
            case 2:
                // 0xE sets bits 2, 4 and 8; bit 4 makes the next paint flag the root panel.
                dirtyFlags |= 0xE;
                setViewportFor(target);
                if (controller != null) {
                    controller.handleEvent(target, eventType, data);
                }
                break;

            case 3:
                // track which component is current now
                setViewportFor(target);
                currentScreen = target;
                return;

            case 4:
                setViewportFor(target);
                if (data != null) {
                    // data must be a Byte. NAV_UP focuses from the bottom, and any other direction
                    // focuses from the top.
                    byte direction = ((Byte) data).byteValue();
                    if (direction == UiComponent.NAV_UP) {
                        focusPageFromBottom();
                    } else {
                        focusPageFromTop();
                    }
                }
                dirtyFlags |= 0xE;
                return;

            case 5:
            case 6:
            case 119:
                if (target instanceof Ticker) {
                    return;
                }
                if (eventType == 119) {
                    setViewportFor(target);
                    dirtyFlags |= 0xE;
                    return;
                }
                break;

            case 120:
                setViewportFor(target);
                return;

            case 121:
                setViewportFor(target);
                return;

            case 122:
                setViewportFor(target);
                dirtyFlags |= 0xE;
                // Unlike event 2, event 122 is not forwarded to the controller.
                break;

            default:
                try {
                    // Commands whose onClick mentions "navigator" are dropped while keys are
                    // disabled. Non-MenuCommand data falls through to the controller.
                    if (data != null
                            && ((MenuCommand) data).onClick.indexOf("navigator") != -1
                            && (this.dirtyFlags & 0x20) == 0) {
                        return;
                    }
                } catch (ClassCastException e) {
                }
                if (controller != null) {
                    controller.handleEvent(target, eventType, data);
                }
                return;
        }
    }

    /**
     * Locate page by id.
     */
    private UiComponent lookupNamedScreen(String pageId) {
        return rootPanel.findChild(pageId);
    }

    public final void setRedrawNeeded(boolean isRedraw) {
        // true only sets bit 1; false clears it and sets bits 2, 4 and 8 instead.
        if (isRedraw) {
            dirtyFlags |= 1;
        } else {
            dirtyFlags &= ~1;
            dirtyFlags |= 0xE;
        }
    }

    public final String getScreenPath() {
        String screenPath;
        // Needs a current screen recorded by event 3; a ComponentSource contributes its focus
        // path, and any other component contributes its name.
        if (this.currentScreen instanceof ComponentSource) {
            screenPath = "ui." + ((ComponentSource) this.currentScreen).
                    getFocusPath();
        } else {
            screenPath = "ui." + this.currentScreen.componentName;
        }
        return screenPath;
    }

    /**
     * Start the UI and its background repaint thread.
     */
    public final void start() {
        // Only the first call after a stop does the full setup; later calls only restore focus
        // when nothing is focused.
        if (!this.started) {
            this.started = true;
            this.skipPaint = false;
            this.needsRedraw = false;
            // The root panel's full-screen setting overrides the stored one when a root is
            // present.
            fullScreen = rootPanel != null ? rootPanel.fullScreen : fullScreen;
            this.setFullScreenMode(fullScreen);
            this.setCommandListener(this);

            resetViewport();
            this.setRedrawNeeded(false);

            this.repaintThread = new Thread() {

                public final void run() {
                    // stop only clears running and drops the thread, so the thread may finish one
                    // more pass after it; a thread that a later start has replaced ends too.
                    while (running && repaintThread == this) {
                        try {
                            // Sets the roughly 70 ms pass period of the loop.
                            sleep(70);
                        } catch (InterruptedException _ex) {
                        }
                        long currentTimeMillis = System.currentTimeMillis();

                        if (rootPanel != null) {
                            try {
                                // If shouldRepeat throws, the error is reported and skipPaint
                                // keeps its previous value.
                                skipPaint = rootPanel.shouldRepeat(currentTimeMillis);
                            } catch (RuntimeException th) {
                                controller.reportError(new ErrorInfo(
                                        "UI state", th.toString(),
                                        1));
                            }
                        }

                        if (isViewportValid()) {
                            // Cleared before repaint is requested, so only a paint that follows
                            // this pass can request the onredraw script again.
                            setNeedsRedraw(GameScreen.this, false);

                            // The region is copied before clearing, so repaint gets the region
                            // that was pending. While skipPaint is set the region stays and is
                            // repainted again next pass. Copy and clear hold the lock that
                            // widening the region takes, so no region added between them is lost.
                            int vp_x, vp_y, vp_w, vp_h;
                            synchronized (GameScreen.this) {
                                vp_x = viewX;
                                vp_y = viewY;
                                vp_w = viewWidth;
                                vp_h = viewHeight;

                                if (!isSkipPaint(GameScreen.this)) {
                                    clearViewport();
                                }
                            }

                            repaint(vp_x, vp_y, vp_w, vp_h);
                        }

                        if (needsRedraw(GameScreen.this)) {
                            setNeedsRedraw(GameScreen.this, false);
                            // The script runs only when the root has both non-empty redraw code
                            // and a script object.
                            if (rootPanel != null
                                    && !rootPanel.onredrawCode.equals("")
                                    && rootPanel.onredrawScript != null) {
                                ScriptEngine.getInstance().runScript(
                                        rootPanel.onredrawScript,
                                        rootPanel.onredrawCode);
                            }
                        }
                    }
                }
            };
            try {
                this.running = true;
                repaintThread.start();
            } catch (IllegalStateException e) {
            }


            if (rootPanel != null) {
                if (rootPanel.focusedChild == null) {
                    focusPageFromTop();
                }
            }

            // Stored sizes left at -1 are filled from the canvas before the qaTest buffer is sized
            // from them.
            if (height == -1) {
                height = this.getHeight();
            }

            if (width == -1) {
                width = getWidth();
            }

            resumeUI();
            // Defers sizeChanged to the first paint, after resumeUI has set the other bits.
            dirtyFlags |= 0x10;

            if (controller.qaTest) {
                buffer = null;
                buffer = Image.createImage(width, height);
            }

        } else {
            if (rootPanel != null) {
                if (rootPanel.focusedChild == null) {
                    focusPageFromTop();
                }
            }
        }
    }

    /**
     * Stop UI. Signals the background repaint thread to end.
     */
    final public void stop() {
        // The thread is not joined; it sees running false or a changed repaintThread on its next
        // check.
        started = false;
        if (repaintThread != null) {
            running = false;

            repaintThread = null;
        }
        pauseUI();
    }

    final public void setRoot(PageScreen r) {
        rootPanel = r;
    }

    public final UiComponent getScreen(String pathName) {
        // A leading "ui." is stripped. For "ui.main.list.item", "main" is found through the root's
        // findChild, "list" through main's findChild, and "item" through list's findChild. A path
        // without dots is looked up with the root's findComponent. If a middle segment is not
        // found, the next segment is searched from the root again.
        if (pathName.substring(0, 3).equals("ui.")) {
            pathName = pathName.substring(3, pathName.length());
        }

        UiComponent foundPage = null;
        int nextIndex = pathName.indexOf(".");
        while (nextIndex > -1) {
            if (foundPage == null) { // Still locating a page
                foundPage = this.lookupNamedScreen(pathName.substring(0,
                        nextIndex));
            } else {
                foundPage = foundPage.findChild(pathName.substring(0,
                        nextIndex));
            }
            // Truncate path to read rest
            pathName = pathName.substring(nextIndex + 1, pathName.length());
            nextIndex = pathName.indexOf(".");
        }
        if (foundPage == null) {
            foundPage = this.lookupScreen(pathName);
        } else {
            foundPage = foundPage.findChild(pathName);
        }
        return foundPage;
    }

    /**
     * Release the root panel and drop the reference to it.
     */
    public final void dispose() {
        if (rootPanel != null) {
            // The root is cleared before the reference is dropped; the pointer and focus methods
            // then have no panel to use.
            rootPanel.clear();
            rootPanel = null;
        }
    }

    /**
     * These static accessors give the anonymous repaint thread and other code access to private
     * state.
     */
    public static PageScreen getRoot(GameScreen x0) {
        return x0.rootPanel;
    }

    public static boolean setSkipPaint(GameScreen x0, boolean x1) {
        x0.skipPaint = x1;
        return x1;
    }

    public static AppController getController(GameScreen x0) {
        return x0.controller;
    }

    public static boolean setNeedsRedraw(GameScreen g, boolean repaint) {
        // Returns the assigned value so the call can be used as an expression.
        return g.needsRedraw = repaint;
    }

    public static int getViewportX(GameScreen g) {
        return g.viewX;
    }

    public static int getViewportY(GameScreen g) {
        return g.viewY;
    }

    public static int getViewportWidth(GameScreen g) {
        return g.viewWidth;
    }

    public static int getViewportHeight(GameScreen g) {
        return g.viewHeight;
    }

    public static boolean isSkipPaint(GameScreen g) {
        return g.skipPaint;
    }

    public static boolean needsRedraw(GameScreen g) {
        return g.needsRedraw;
    }
}
