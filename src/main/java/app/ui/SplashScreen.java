/*
 * Shows a logo centred on white for about one second. It then stores the display size in Screen's
 * static fields and switches to MusicPrompt.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen {
	private Image logoImage = DrawUtil.loadImage("/mid/logo_ldxn.png");
	/**
	 * The splash ends one second after construction.
	 */
	private long deadline = System.currentTimeMillis() + 1000L;

	public SplashScreen(GameCanvas canvas) {
		super(canvas);
	}

	public final void paint(Graphics graphics) {
		// -1 sets all colour bits, which gives white.
		graphics.setColor(-1);
		// Reads the size from display directly, because screenWidth and screenHeight are set only
		// when the splash ends.
		int width = display.getWidth();
		int height = display.getHeight();
		graphics.fillRect(0, 0, width, height);
		graphics.drawImage(this.logoImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}

	public final void update() {
		if (System.currentTimeMillis() > this.deadline) {
			// Stores the size before the next screen is built, since later screens lay themselves
			// out from these fields.
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			display.setScreen(new MusicPrompt(display));
		}
	}
}
