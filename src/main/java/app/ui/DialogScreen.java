/*
 * Shows a scrollable dialog made of a background image, a portrait on the left and two stacked box
 * images, with the body text parsed into coloured lines by RichText. The constructor works out
 * every position once, from the image sizes and the static screen size, so Screen.screenWidth and
 * screenHeight must already be set. paint redraws the whole dialog on each call and advances a
 * blink counter. update scrolls one line per call while up or down is held, and calls
 * display.popScreen() on cancel when no listener is attached.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import logic.MainMenuScreen;

public final class DialogScreen extends Screen {
	private int textX;
	private int bottomY;
	private int boxWidth;
	private int boxHeight;
	private RichText text;
	private int scrollIndex;
	private int visibleLines;
	private String title;
	/**
	 * Blink counter that runs from 0 to 11; the scroll arrows show while frame % 6 < 3, so they
	 * are on for three paints and off for three.
	 */
	private byte frame;
	private static boolean dialogOpen = false;
	private Image roleImage;
	private Image boxImage;
	private Image titleBoxImage;
	private int roleWidth;
	private int roleHeight;
	private int boxImageWidth;
	private int boxImageHeight;
	private int titleBoxWidth;
	private int titleBoxHeight;
	private int titleY;

	public DialogScreen(int gender, String title, String body, int unused) {
		this.title = title;
		roleImage = DrawUtil.loadImage("/mid/role01.png");
		roleWidth = roleImage.getWidth();
		roleHeight = roleImage.getHeight();

		boxImage = DrawUtil.loadImage("/mid/uibox02.png");
		boxImageWidth = boxImage.getWidth();
		boxImageHeight = boxImage.getHeight();

		titleBoxImage = DrawUtil.loadImage("/mid/uibox03.png");
		titleBoxWidth = titleBoxImage.getWidth();
		titleBoxHeight = titleBoxImage.getHeight();

		// The text area takes the title box image's width, so the text wraps to that image.
		boxWidth = titleBoxWidth;

		// Centres the portrait and the box as one group. With m = (screenWidth - roleWidth -
		// titleBoxWidth) / 2, the portrait starts at m and the box ends at screenWidth - m. For
		// example, with screen 240, role 80 and box 140, m is 10, the portrait covers 10..90 and
		// textX is 90.
		textX = Screen.screenWidth - titleBoxWidth
			- (Screen.screenWidth - roleWidth - titleBoxWidth >> 1);

		// Wraps to three quarters of the box width. paint indents the text by an eighth, so the
		// margins on both sides are equal; a 140-pixel box gives a wrap width of 105.
		text = RichText.parse(body, boxWidth - (titleBoxWidth >> 2));

		visibleLines = 8;
		// boxHeight is used only to place the down arrow. It allows for the eight visible lines, 6
		// more pixels when the text overflows, and one more font line for a title.
		boxHeight = 12 + visibleLines * DrawUtil.font.getHeight();
		if (visibleLines < text.lines.length) {
			boxHeight += 6;
		}

		if (title != null) {
			boxHeight += DrawUtil.font.getHeight();
		}

		// The two box images sit stacked and centred vertically. titleY is 3 pixels above the
		// middle of the upper image; for example, with height 320, a lower image of 200 and an
		// upper image of 40, the margin is 40 and titleY is 57.
		titleY = (Screen.screenHeight - titleBoxHeight - boxImageHeight >> 1)
			+ (boxImageHeight - 6 >> 1);

		// Top edge of the lower image, directly under the upper one; the same numbers give 320 -
		// 200 - 40 = 80.
		bottomY = Screen.screenHeight - titleBoxHeight - (Screen.screenHeight
			- titleBoxHeight - boxImageHeight >> 1);

	}

	public final void paint(Graphics graphics) {
		// Fills the screen with whatever colour is current before the background image covers it.
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(MainMenuScreen.backgroundImage, screenWidth >> 1,
			screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

		// Uses the same horizontal formula as textX, but with the upper image's own width, and
		// puts the image at the top of the stacked pair.
		graphics.drawImage(boxImage, screenWidth - boxImageWidth
				- (screenWidth - roleWidth - boxImageWidth >> 1),
			screenHeight - titleBoxHeight - boxImageHeight >> 1,
			0);

		graphics.drawImage(titleBoxImage, screenWidth - titleBoxWidth
				- (screenWidth - roleWidth - titleBoxWidth >> 1),
			screenHeight - titleBoxHeight - (screenHeight - titleBoxHeight - boxImageHeight >> 1),
			0);

		graphics.drawImage(roleImage, screenWidth - roleWidth - titleBoxWidth >> 1,
			screenHeight - roleHeight >> 1, 0);

		// Body text starts 6 pixels inside the lower box, and one font line lower when a title is
		// shown.
		int textY = bottomY + 6;
		graphics.setColor(0);
		if (title != null) {
			// The title is centred over the box, with its bottom edge at titleY + 12.
			graphics.drawString(title, textX + (boxWidth >> 1), titleY + 12,
				Graphics.BOTTOM | Graphics.HCENTER);
			textY += graphics.getFont().getHeight();
		}

		text.drawLinesDark(graphics, scrollIndex, visibleLines, textX + (titleBoxWidth >> 3), textY);

		// blinking scroll arrows
		if (frame % 6 < 3) {
			int arrowX = textX + (boxWidth >> 1);

			// The down arrow shows only while lines remain below the visible window.
			if (scrollIndex + visibleLines < text.lines.length) {
				graphics.setColor(0xFF0000);
				// A downward triangle whose tip is 4 pixels above the bottom of the computed box
				// height.
				int bottomArrowY = bottomY + boxHeight - 4;
				graphics.fillTriangle(arrowX, bottomArrowY, arrowX - 6,
					bottomArrowY - 6, arrowX + 6, bottomArrowY - 6);
			}

			int topArrowY, topArrowX = textX + (boxWidth >> 1);
			// The up arrow shows only after scrolling, placed below the title line when there is
			// one.
			if (scrollIndex > 0) {
				graphics.setColor(0xFF0000);
				if (title == null) {
					topArrowY = bottomY + 1;
				} else {
					topArrowY = bottomY + DrawUtil.font.getHeight() + 6;
				}

				graphics.fillTriangle(topArrowX, topArrowY, topArrowX - 7,
					topArrowY + 7, topArrowX + 7, topArrowY + 7);
			}
		}

		// Wrapping at 12 keeps the byte counter inside the 0..11 cycle that the blink test
		// expects.
		if (++frame >= 12) {
			frame = 0;
		}

	}

	public final void update() {
		// The checks run on every update while a key is held, so scrolling repeats each tick. Down
		// wins over up, and either wins over cancel.
		if (KeyInput.isDownHeld()) {
			// Keeps scrollIndex between 0 and lines.length - visibleLines, which is the range
			// drawLinesDark expects.
			if (scrollIndex + visibleLines < text.lines.length) {
				++scrollIndex;
			}
		} else if (KeyInput.isUpHeld()) {
			if (scrollIndex > 0) {
				--scrollIndex;
			}
		} else if (KeyInput.isCancelPressed()) {
			// When a listener is set, cancel does nothing here.
			if (listener == null) {
				display.popScreen();
				dialogOpen = false;
			}
		}
	}

	public final short getState() {
		return super.getState();
	}
}
