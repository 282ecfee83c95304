/*
 * Declares draw and startGame hooks whose bodies are empty, so calling them does nothing.
 */
package logic;

import javax.microedition.lcdui.Graphics;

public class Actor {
	public void draw(Graphics g, int mapX, int mapY) {}

	public void startGame() {}
}
