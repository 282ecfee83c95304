/*
 * Shows a text prompt on black with two halves of the music.png image in the bottom corners. OK
 * switches to the main menu, sets MenuBox.selectedOption to 0 and calls SoundPlayer.play. Cancel
 * also switches to the main menu but sets option 1 and plays nothing.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import logic.MainMenuScreen;
import logic.SoundPlayer;

public final class MusicPrompt extends Screen {
	private Image musicImage = DrawUtil.loadImage("/mid/music.png");
	/**
	 * music.png holds two equal halves; the left half goes bottom-left and the right half
	 * bottom-right.
	 */
	private int musicWidth = musicImage.getWidth() >> 1;
	private int musicHeight = musicImage.getHeight();

	public MusicPrompt(GameCanvas canvas) {
		super(canvas);
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xF0E0A8);
		// Subtraction binds tighter than >>, so the y is (screenHeight - fontHeight) / 2, which
		// centres the line vertically.
		graphics.drawString("是否打开声音", screenWidth >> 1, screenHeight - graphics.getFont().getHeight() >> 1,
				Graphics.TOP | Graphics.HCENTER);
		
		DrawUtil.drawImageRegion(graphics, this.musicImage, 0, 0,
				this.musicWidth, this.musicHeight, 0, 0, screenHeight - this.musicHeight);
		DrawUtil.drawImageRegion(graphics, this.musicImage, this.musicWidth, 0,
				this.musicWidth, this.musicHeight, 0, screenWidth - this.musicWidth, screenHeight - this.musicHeight);
	}

	public final void update() {
		if (KeyInput.isOkPressed()) {
			// MainMenuScreen is constructed before selectedOption is assigned, so its constructor sees
			// the previous mode.
			display.setScreen(new MainMenuScreen());
			MenuBox.selectedOption = 0;
			SoundPlayer.play("/mid/sound.mid", -1);
		}
		else if (KeyInput.isCancelPressed()) {
			display.setScreen(new MainMenuScreen());
			MenuBox.selectedOption = 1;
		}
	}
}
