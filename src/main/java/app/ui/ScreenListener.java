/*
 * Callback with a single method that is handed a Screen on a change.
 */
package app.ui;

public interface ScreenListener {
    public void onScreenChanged(Screen screen);
}
