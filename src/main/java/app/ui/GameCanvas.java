/*
 * Runs the game loop on its own thread, started from the constructor, and routes painting and key
 * events to the current Screen. Each pass updates the screen, then advances KeyInput's per-frame
 * key states, then repaints and waits for the paint with serviceRepaints before sleeping out the
 * rest of a 50 ms frame. Platform key callbacks feed KeyInput between passes, so the next screen
 * update sees a new press as state 1. The screen field is replaced by setScreen and startGame,
 * extended by pushScreen, and trimmed by popScreen and resetScreen.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import logic.MainMenuScreen;

public final class GameCanvas extends Canvas implements Runnable {

    private Screen screen;
    private boolean running;
    private static short FRAME_DELAY_MILLIS = 50;
    private long millis;

    public GameCanvas() {
        running = true;
        setFullScreenMode(true);
        // The splash screen is set before the loop thread starts, so the first pass of run already
        // has a screen to update and paint.
        screen = new SplashScreen(this);
        // 启动游戏循环线程
        new Thread(this).start();
    }
    
    protected final void paint(Graphics g) {
        g.setFont(DrawUtil.font);
        screen.render(g);
    }
    
    public final void run() {
        millis = System.currentTimeMillis();
        while (running) {
            screen.updateScreen();
            KeyInput.update();
            repaint();
            serviceRepaints();
            // Frame timing example: if update and paint took 30 ms, the loop sleeps the remaining
            // 20 ms before timing the next frame.
            int takes = (int) (System.currentTimeMillis() - millis);
            
            if (takes < FRAME_DELAY_MILLIS) {
                try { // 每帧50毫秒，约20f/s
                    Thread.sleep(FRAME_DELAY_MILLIS - takes);
                    millis = System.currentTimeMillis();
                } catch (InterruptedException e) {
                }
            } else {
                // A frame of 50 ms or more skips the sleep and restarts timing from now, so lost
                // time is not made up by shorter later frames.
                millis = System.currentTimeMillis();
            }
        }
    }
    
    public final void setScreen(Screen nextScreen) {
        screen = nextScreen;
    }
    
    /**
     * A current screen gets the new one appended rather than replaced, so popScreen's
     * removeLast undoes the push.
     */
    public final void pushScreen(Screen nextScreen) {
        if (screen == null) {
            screen = nextScreen;
        } else {
            screen.append(nextScreen);
        }
    }
    
    protected final void keyPressed(int keyCode) {
        KeyInput.press(keyCode);
    }
    
    protected final void keyRepeated(int keyCode) {
        
    }
    
    protected final void keyReleased(int keyCode) {
        KeyInput.release(keyCode);
    }
    
    public final void startGame() {
        screen = new MainMenuScreen();
    }

    public final void popScreen() {
        screen.removeLast();
    }

    public final void resetScreen() {
        screen.nextScreen = null;
    }
}
