/*
 * Hosts the game display: one full-screen canvas that shows either a Screen or, for screen id 5, a
 * BubbleGame, never both after a switch. start() launches a thread whose loop repaints and waits
 * about frameDelay milliseconds per frame, and ends once stop() or a new start() replaces
 * gameThread. The first paint does setup: it reads the layout size from the parameter bytes, loads
 * the overlay banks, builds the first screen and computes the offsets that place the 176x208 play
 * area. Each later paint asks the active screen for its next id, switches if needed, and redraws
 * the overlay only while redrawCount is positive. Key and touch events are turned into play-area
 * coordinates and passed to whichever screen is active.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set by loadOverlay when the first overlay bank has images, and selects the four-corner
     * layout in paintOverlay.
     */
    public static boolean hasFrameAssets = false;
    /**
     * Set on the first paint when either fixed offset is non-zero, so offsets come from the fixed
     * values instead of centring.
     */
    public static boolean overrideLayout = false;
    /**
     * Read as unsigned bytes from the parameter data, so each lies in 0 to 255.
     */
    public static final int fixedOffsetX;
    public static final int fixedOffsetY;
    /**
     * Key codes that pointerReleased injects for touches on the left and right soft keys; these
     * are signed byte values.
     */
    public static final int actionCodeOk;
    public static final int actionCodeBack;
    /**
     * Caps GameMidlet.sSlideLevel at this value plus one when progress is saved.
     */
    public static final int levelPictureCount;
    public static final int menuBackgroundPicture;
    /**
     * Shifts the overlay up and left when it is painted; the defaults 32 and 56 are replaced by
     * the fixed offsets when overrideLayout is set.
     */
    public static int overlayOffsetX;
    public static int overlayOffsetY;
    /**
     * Number of coming paints that still redraw the overlay. Each such paint takes one off;
     * setScreen adds 2, sizeChanged adds 3 and GameMidlet.SetPaused sets it to 3.
     */
    public int redrawCount;
    private boolean firstPaint;
    public boolean pointerDown;
    private int screenId;
    public ImageBank overlayImage;
    public ImageBank overlayTopRight;
    public ImageBank overlayBottomLeft;
    public ImageBank overlayBottomRight;

    /**
     * At most one of bubbleGame and screen is non-null, because setScreen clears both before
     * building the new one.
     */
    private BubbleGame bubbleGame;

    private Screen screen;
    /**
     * Translation from device pixels to the play area; pointer coordinates subtract it so touches
     * and hit areas share one coordinate space.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Taken from parameter shorts 36 and 38, or from the device when the width is 0, and used only
     * to clip the overlay.
     */
    private int canvasHeight;
    private int canvasWidth;
    public boolean pointerInLeftKey;
    /**
     * Left soft key hit area in play-area coordinates, refreshed each paint by
     * GameMidlet.PaintLeftSoftKey.
     */
    public int hitWidth;
    public int hitHeight;
    public int hitY;
    public int hitX;
    public boolean pointerInRightKey;
    /**
     * Right soft key hit area, refreshed each paint by GameMidlet.PaintRightSoftKey.
     */
    public int hitX2;
    public int hitY2;
    public int hitWidth2;
    public int hitHeight2;
    public int pointerX;
    public int pointerY;
    private boolean needsInit;
    /**
     * Stamped once per loop pass; a gap of more than 2500 ms between passes pauses the game.
     */
    private long currentTime;
    private long lastTime;
    /**
     * The loop runs only while this equals the running thread, which is why it is volatile: stop()
     * and start() change it from other threads.
     */
    private volatile Thread gameThread;
    public boolean pointerReleasedFlag;
    /**
     * Target milliseconds per frame; setScreen puts it back to 25 on every switch.
     */
    private static int frameDelay;
    public static byte[] resourceBytes;

    static {
        // Calling readResourceByte here loads the parameter bytes through
        // GameMidlet.ReadParameters, which uses GameMidlet.sMain, so this class must first be
        // touched after that field is set.
        fixedOffsetX = readResourceByte(34) & 0xff;
        fixedOffsetY = readResourceByte(35) & 0xff;
        overlayOffsetX = 32;
        overlayOffsetY = 56;
        actionCodeOk = readResourceByte(20);
        actionCodeBack = readResourceByte(21);
        levelPictureCount = readResourceByte(30);
        menuBackgroundPicture = readResourceByte(29);
        frameDelay = 25;
    }

    /**
     * Stores the id only; the screen itself is built on the first paint, once the layout is known.
     */
    public GameCanvas(int screenid) {
        gameThread = null;
        screen = null;
        bubbleGame = null;
        currentTime = 0;
        lastTime = 0;
        needsInit = true;
        canvasHeight = 0;
        canvasWidth = 0;
        redrawCount = 1;
        firstPaint = true;
        offsetX = 0;
        offsetY = 0;
        pointerX = 0;
        pointerY = 0;
        pointerInLeftKey = false;
        hitY = 0;
        hitX = 0;
        hitHeight = 0;
        hitWidth = 0;
        pointerInRightKey = false;
        hitX2 = 0;
        hitY2 = 0;
        hitWidth2 = 0;
        hitHeight2 = 0;
        pointerDown = false;
        pointerReleasedFlag = false;
        screenId = screenid;
        setFullScreenMode(true);
    }

    /**
     * Example: with hitX 10 and hitWidth 40, only pointerX values 11 to 49 count as inside.
     */
    protected void updateHitFlags() {
        // Bounds are exclusive on all sides.
        pointerInLeftKey = pointerX > hitX && pointerY > hitY && pointerX < hitX + hitWidth && pointerY < hitY + hitHeight;
        pointerInRightKey = (pointerX > hitX2 && pointerY > hitY2 && pointerX < hitX2 + hitWidth2 && pointerY < hitY2 + hitHeight2);
    }

    /**
     * Both targets get the event when both exist; a press goes to the key handlers and a release
     * to the release handlers.
     */
    private void dispatchKey(boolean pressed, int keycode, int action) {
        if (bubbleGame != null) {
            if (pressed) {
                bubbleGame.handleKey(keycode, action);
            } else {
                bubbleGame.releaseKey(keycode, action);
            }
        }
        if (screen != null) {
            if (pressed) {
                screen.onKey(keycode, action);
            } else {
                screen.onKeyReleased(keycode, action);
            }
        }
    }

    public static int getFrameDelay() {
        return frameDelay;
    }

    /**
     * Builds an unsigned big-endian 16-bit value: bytes 0x01 and 0x2C give 300. Indices past the
     * data read as 0.
     */
    public static int readShortAt(int index) {
        return ((readResourceByte(index) & 0xff) << 8) + ((readResourceByte(index + 1) & 0xff));
    }

    /**
     * Returns the signed byte (-128 to 127), so callers mask with 0xff when they need it unsigned.
     * Any index beyond the data gives 0.
     */
    public static int readResourceByte(int index) {
        if (resourceBytes == null) {
            resourceBytes = GameMidlet.ReadParameters();
        }
        if (index < resourceBytes.length) {
            return resourceBytes[index];
        }
        return 0;
    }

    /**
     * If getGameAction throws, action stays 0 and the raw key code is still dispatched.
     */
    private void handleKey(boolean pressed, int keycode) {
        int action = 0;
        try {
            action = getGameAction(keycode);
        } catch (Exception exception) {
        }

        dispatchKey(pressed, keycode, action);
    }

    /**
     * The other three banks load only when the first bank has images. Otherwise they keep their
     * earlier values, and paint replaces them.
     */
    private void loadOverlay() {
        overlayImage = new ImageBank(0, "/k78.hex");
        if (overlayImage.getImageCount() > 0) {
            hasFrameAssets = true;
            overlayTopRight = new ImageBank(0, "/k79.hex");
            overlayBottomLeft = new ImageBank(0, "/k80.hex");
            overlayBottomRight = new ImageBank(0, "/k81.hex");
        }
    }

    /**
     * Requires the banks set up by the first paint. In the four-corner layout, each bank's frame 0
     * sits at a corner, offset by the first bank's getWidth2 and getHeight2. In the other layout,
     * each bank paints frames 0 and 1 at fixed positions.
     */
    public void paintOverlay(Graphics graphics) {
        if (overlayImage.getImage(0) != null) {
            if (overrideLayout || hasFrameAssets) {
                overlayImage.paintFrame(graphics, 0, 0 - overlayOffsetX, 0 - overlayOffsetY);
                overlayTopRight.paintFrame(graphics, 0, overlayImage.getWidth2() - overlayOffsetX, 0 - overlayOffsetY);
                overlayBottomLeft.paintFrame(graphics, 0, 0 - overlayOffsetX, overlayImage.getHeight2() - overlayOffsetY);
                overlayBottomRight.paintFrame(graphics, 0, overlayImage.getWidth2() - overlayOffsetX, overlayImage.getHeight2() - overlayOffsetY);
                return;
            }

            overlayImage.paintFrame(graphics, 0, -overlayOffsetX, -overlayOffsetY);
            overlayImage.paintFrame(graphics, 1, -overlayOffsetX, -overlayOffsetY);
            overlayTopRight.paintFrame(graphics, 0, 88, -overlayOffsetY);
            overlayTopRight.paintFrame(graphics, 1, 88, -overlayOffsetY);
            overlayBottomLeft.paintFrame(graphics, 0, -overlayOffsetX, 104);
            overlayBottomLeft.paintFrame(graphics, 1, -overlayOffsetX, 104);
            overlayBottomRight.paintFrame(graphics, 0, 88, 104);
            overlayBottomRight.paintFrame(graphics, 1, 88, 104);
        }
    }

    
    public static void setFrameDelay(int delay) {
        frameDelay = delay;
    }

    /**
     * Stored rather than checked; updateHitFlags tests the pointer against it on the next press or
     * drag.
     */
    protected void setHitArea(int hitx, int hity, int hitwidth, int hitheight) {
        hitX = hitx;
        hitY = hity;
        hitHeight = hitheight;
        hitWidth = hitwidth;
    }

    protected void setHitArea2(int hitx2, int hity2, int hitwidth2, int hitheight2) {
        hitX2 = hitx2;
        hitY2 = hity2;
        hitWidth2 = hitwidth2;
        hitHeight2 = hitheight2;
    }

    /**
     * An id of 0 means "stay"; any other id rebuilds the screen even if it is the current one. The
     * cache is flushed and the old screen dropped before the gc call, so the new one is built with
     * that memory free. The two extra overlay redraws repaint the border after the switch.
     */
    protected void setScreen(int nextScreenId) {
        if (nextScreenId != 0) {
            GameMidlet.FlushCache();
            bubbleGame = null;
            screen = null;
            System.gc();
            setFrameDelay(25);
            screenId = nextScreenId;
            if (screenId == 5) {
                bubbleGame = new BubbleGame();
            } else {
                screen = new Screen(screenId);
            }
            currentTime = System.currentTimeMillis();
            redrawCount += 2;
        }
    }

    /**
     * The platform calls this when the canvas is hidden, so the game pauses and the overlay is
     * marked for redraw.
     */
    protected void hideNotify() {
        GameMidlet.SetPaused();
    }

    protected void keyPressed(int event) {
        handleKey(true, event);
    }

    protected void keyReleased(int event) {
        handleKey(false, event);
    }

    /**
     * The whole-screen black fill runs once, before any setup, so no stale pixels remain outside
     * the play area.
     */
    protected void paint(Graphics graphics) {
        if (firstPaint) {
            firstPaint = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 1024, 1024);
        }

        int nextScreenId = 0;
        // Runs once. The offsets are computed after setScreen and are based on the layout size.
        // Example: a 240x320 canvas gives offsetX = (240-176)>>1 = 32 and offsetY = (320-208)>>1 =
        // 56; the subtraction binds before the shift.
        if (needsInit) {
            needsInit = false;
            canvasWidth = readShortAt(36);
            canvasHeight = readShortAt(38);
            if (canvasWidth == 0) {
                canvasWidth = getWidth();
                canvasHeight = getHeight();
            }
            if (fixedOffsetX > 0 || fixedOffsetY > 0) {
                overrideLayout = true;
                overlayOffsetX = fixedOffsetX;
                overlayOffsetY = fixedOffsetY;
                loadOverlay();
            } else {
                loadOverlay();
                if (!hasFrameAssets) {
                    overlayImage = new ImageBank(0, "/k81.hex");
                    overlayTopRight = new ImageBank(32, "/k81.hex");
                    overlayBottomLeft = new ImageBank(1024, "/k81.hex");
                    overlayBottomRight = new ImageBank(1056, "/k81.hex");
                }

            }
            setScreen(screenId);
            if (overrideLayout) {
                offsetX = fixedOffsetX;
                offsetY = fixedOffsetY;
            } else {
                offsetX = canvasWidth - 176 >> 1;
                offsetY = canvasHeight - 208 >> 1;
            }
        }

        // From here on, drawing is in play-area coordinates; exceptions are caught inside, so the
        // matching translate back always runs.
        graphics.translate(offsetX, offsetY);
        try {
            if (screen != null) {
                screen.frame++;
            }
            if (screen != null) {
                nextScreenId = screen.getNextScreen();
            }
            // If a BubbleGame is active, its stage is the next id, and it replaces the value taken
            // from the screen.
            if (bubbleGame != null) {
                nextScreenId = bubbleGame.getStage();
            }
            setScreen(nextScreenId);

            if (redrawCount > 0) {
                redrawCount--;
                // The clip is set to the whole canvas in device space, expressed through the
                // current translation, so the overlay may draw outside the play area.
                graphics.setClip(-offsetX, -offsetY, canvasWidth, canvasHeight);
                paintOverlay(graphics);
            }

            // Screen content is confined to the 176x208 play area.
            graphics.setClip(0, 0, 176, 208);
            if (screen != null) {
                screen.paint(graphics);
            }
            if (bubbleGame != null) {
                bubbleGame.paint(graphics);
            }

        } catch (Exception e2) {
        }
        graphics.translate(-offsetX, -offsetY);
    }

    protected void pointerDragged(int px, int py) {
        updatePointer(px, py);
    }

    /**
     * Recomputes the hit flags on a drag, so sliding off a soft key cancels its touch action.
     */
    protected void updatePointer(int px, int py) {
        pointerX = px - offsetX;
        pointerY = py - offsetY;
        updateHitFlags();
    }

    /**
     * The flags are computed before the touch is recorded, so BubbleGame learns whether the press
     * landed on a soft key.
     */
    protected void pointerPressed(int px, int py) {
        pointerX = px - offsetX;
        pointerY = py - offsetY;
        updateHitFlags();
        if (bubbleGame != null) {
            bubbleGame.recordTouch(pointerX, pointerY, pointerInLeftKey || pointerInRightKey);
        }
        pointerDown = true;
    }

    /**
     * The hit flags are not recomputed here; they come from the last press or drag.
     */
    protected void pointerReleased(int px, int py) {
        pointerX = px - offsetX;
        pointerY = py - offsetY;
        // Touches on the soft keys turn into press/release of the ok or back key codes. For a
        // level this happens only when it did not consume the touch itself.
        if (bubbleGame != null && !bubbleGame.handlePointer(pointerX, pointerY, pointerInLeftKey || pointerInRightKey)) {
            if (pointerInLeftKey) {
                keyPressed(actionCodeOk);
                keyReleased(actionCodeOk);
            } else if (pointerInRightKey) {
                keyPressed(actionCodeBack);
                keyReleased(actionCodeBack);
            }
        }
        if (screen != null) {
            if (pointerInLeftKey) {
                keyPressed(actionCodeOk);
                keyReleased(actionCodeOk);
            } else if (pointerInRightKey) {
                keyPressed(actionCodeBack);
                keyReleased(actionCodeBack);
            }
        }


        // Clearing pointerDown makes the soft keys draw unpressed again on the next paint.
        pointerDown = false;
        pointerReleasedFlag = true;
    }

    /**
     * serviceRepaints blocks until paint has run, so each pass does one full frame before waiting.
     * The wait is for whatever remains of frameDelay after the frame; a frame that overran waits 2
     * ms instead. After at least one pass, leaving the loop (through stop, start or an exception)
     * exits the application.
     */
    public void run() {
        boolean ran = false;

        long endTime = 0;

        try {
            while (Thread.currentThread() == gameThread) {
                ran = true;
                currentTime = System.currentTimeMillis();
                if (lastTime != 0 && currentTime - lastTime > 2500)
                    GameMidlet.SetPaused();
                lastTime = currentTime;

                if (gameThread != null) {
                    repaint();
                    serviceRepaints();
                }
                endTime = currentTime + frameDelay;
                long delay = endTime - System.currentTimeMillis();
                if (delay <= 0)
                    delay = 2;
                // wait needs the canvas monitor; using wait rather than sleep lets a notify on
                // this object cut the pause short.
                synchronized (this) {
                    wait(delay);
                }
            }
        } catch (Exception exception) {
        }
        if (ran && GameMidlet.sMain != null)
            GameMidlet.sMain.Exit();
    }

    /**
     * A size change redraws the overlay for three more paints and pauses the game.
     */
    protected void sizeChanged(int w, int h) {
        redrawCount += 3;
        GameMidlet.SetPaused();
    }

    /**
     * Replacing gameThread makes any older loop fail its identity check and end.
     */
    public synchronized void start() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Lets the bubble game idle first, ignoring any failure there, then nulls the thread so the
     * loop ends at its next check.
     */
    public synchronized void stop() {
        try {
            if (bubbleGame != null)
                bubbleGame.idle();
        } catch (Exception exception) {
        }
        gameThread = null;
    }

}
