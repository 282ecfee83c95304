/*
 * Boots the game: the constructor publishes the instance in a static field, startApp builds one
 * GameCanvas on first call and makes it current, and exit notifies destruction and clears both
 * statics.
 */
package logic;

import app.ui.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
  extends MIDlet
{
  public static MIDlet midlet;
  private static GameCanvas screen = null;
  
  public GameMIDlet()
  {
    midlet = this;
  }
  
  protected void startApp()
  {
    if (screen == null) {
      screen = new GameCanvas();
    }
    Display.getDisplay(this).setCurrent(screen);
  }
  
  protected void pauseApp() {}
  
  protected void destroyApp(boolean unconditional) {}
  
  public static void exit()
  {
    midlet.notifyDestroyed();
    midlet = null;
    screen = null;
  }
}
