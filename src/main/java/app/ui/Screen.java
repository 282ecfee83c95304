/*
 * Base for screens linked into a chain through nextScreen. Only the last screen in the chain
 * receives updates and runs its listener, while every screen in the chain paints from first to
 * last, so later screens draw over earlier ones. All screens share the static screen size and
 * display. The last screen also draws the soft-key signs chosen by setOffset, which default to -1
 * (hidden).
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public static int screenWidth;
    public static int screenHeight;
    public static GameCanvas display;
    protected Screen nextScreen;
    protected ScreenListener listener;
    private byte offsetX = -1;
    private byte offsetY = -1;

    public Screen() {
    }

    Screen(GameCanvas canvas) {
        display = canvas;
    }

    /**
     * Recurses to the tail of the chain; earlier screens neither update nor notify.
     */
    public final void updateScreen() {
        if (nextScreen != null) {
            nextScreen.updateScreen();
        } else {
            update();
            if (listener != null) {
                listener.onScreenChanged(this);
            }

        }
    }

    /**
     * Each screen paints before handing on, which layers later screens on top.
     */
    public final void render(Graphics graphics) {
        paint(graphics);
        if (nextScreen != null) {
            nextScreen.render(graphics);
        } else {
            DrawUtil.drawSigns(graphics, offsetX, offsetY);
        }

    }

    /**
     * Walks to the tail and links the new screen there; the outer loop runs only once.
     */
    public final void append(Screen screen) {
        Screen current = nextScreen;
        Screen last = this;

        while (true) {
            while (current != null) {
                last = current;
                current = current.nextScreen;
            }
            last.nextScreen = screen;

            return;
        }
    }

    /**
     * Detaches the tail: for a chain A→B→C the loop stops with previous at B and clears
     * B.nextScreen. With no next screen, it clears its own null link.
     */
    public final void removeLast() {
        Screen previous = this;

        for (Screen current = this; current.nextScreen != null; current = current.nextScreen) {
            previous = current;
        }

        previous.nextScreen = null;
    }

    public final void setListener(ScreenListener screenListener) {
        listener = screenListener;
    }

    public abstract void update();

    public abstract void paint(Graphics graphics);

    public short getState() {
        return -1;
    }

    /**
     * Values are cast to byte, and drawSigns treats any negative value as hidden.
     */
    public final void setOffset(int x, int y) {
        offsetX = (byte)x;
        offsetY = (byte)y;
    }
}
