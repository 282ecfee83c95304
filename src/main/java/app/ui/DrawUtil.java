/*
 * Static drawing helpers shared by the screens. They provide one small bold system font that all
 * text measuring uses, image loading, bevelled boxes, shadowed and outlined text, two greedy line
 * wrappers, and sprite strips for soft-key signs and digits. The sign, time and number strips load
 * on first use and stay cached in static fields.
 */
package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
	public static final Font font = Font.getFont(
		Font.FACE_SYSTEM,
		Font.STYLE_BOLD,
		Font.SIZE_SMALL
	);

	private static Image signImage;
	private static Image timeImage;
	private static Image numberImage;

	/**
	 * On an IOException it prints the trace and returns null instead of throwing. Among these
	 * helpers, only drawImageRegion checks for null.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Paints a brown fill with a lighter top and left edge and a darker right and bottom edge. It
	 * then adds a black one-pixel ring just outside the rectangle, leaving the ring's four corner
	 * pixels undrawn.
	 */
	public static void drawBorderBox(Graphics graphics, int unused1, int unused2,
									 int x, int y, int width, int height) {
		graphics.setColor(0x523722);
		graphics.fillRect(x, y, width, height);

		graphics.setColor(0x684D38);
		graphics.drawLine(x, y, x + width - 1, y);
		graphics.drawLine(x, y, x, y + height - 1);

		graphics.setColor(0x3C210C);
		graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);

		graphics.setColor(0);
		graphics.drawLine(x, y - 1, x + width - 1, y - 1);
		graphics.drawLine(x - 1, y, x - 1, y + height - 1);
		graphics.drawLine(x + width, y, x + width, y + height - 1);
		graphics.drawLine(x, y + height, x + width - 1, y + height);
	}

	/**
	 * Four copies offset by one pixel in each direction form the shadow, and the text is drawn
	 * over them.
	 */
	public static void drawShadowedText(Graphics graphics, String text, int textColor,
										int shadowColor, int x, int y, int anchor) {
		graphics.setColor(shadowColor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Greedy wrap by the width of each character in font. A newline ends a line, even an empty
	 * one. A character that pushes the width past maxWidth starts the next line, which then begins
	 * at that character's width; for example, with 6-pixel characters and maxWidth 20, "abcd"
	 * becomes "abc" and "d". A trailing newline adds no empty last line.
	 */
	public static String[] wrapText(String text, int maxWidth) {
		int segmentStart = 0;
		int lineWidth = 0;

		ObjectList list = new ObjectList();
		int length = text.length();

		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				list.add(text.substring(segmentStart, i));
				lineWidth = 0;
				segmentStart = i + 1;
			} else {
				int charWidth = font.charWidth(c);
				lineWidth += charWidth;
				if (lineWidth > maxWidth) {
					// punctuation that overflows stays on the current line
					int end = i;
					// The exception does not apply to the text's last character, which wraps like
					// any other.
					if (i < text.length() - 1
							&& (c == ',' || c == '.' || c == '\uFF0C' || c == '\u3002')) {
						charWidth = 0;
						end++;
					}

					list.add(text.substring(segmentStart, end));
					segmentStart = end;
					lineWidth = charWidth;
				}
			}
		}

		if (segmentStart < text.length()) {
			list.add(text.substring(segmentStart));
		}

		String[] result = new String[list.size()];
		list.copyTo(result);
		return result;
	}

	/**
	 * The sign strip holds two frames side by side; index 0 or 1 picks one, and a negative index
	 * draws nothing. The frames are anchored 2 pixels inside the bottom-left and bottom-right
	 * corners.
	 */
	public static void drawSigns(Graphics graphics, byte leftIndex, byte rightIndex) {
		if (signImage == null) {
			signImage = loadImage("/mid/sign01.png");
		}

		if (leftIndex >= 0) {
			drawSign(graphics, leftIndex, 2, Screen.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (rightIndex >= 0) {
			drawSign(graphics, rightIndex, Screen.screenWidth - 2, Screen.screenHeight - 2,
				Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Each frame is half the strip's width, and index selects the half.
	 */
	private static void drawSign(Graphics graphics, byte index, int x, int y, int anchor) {
		graphics.drawRegion(signImage, index * (signImage.getWidth() >> 1), 0,
			signImage.getWidth() >> 1, signImage.getHeight(), 0, x, y, anchor);
	}

	public static void drawImageRegion(Graphics graphics, Image image, int x, int y,
									   int width, int height, int transform, int destX, int destY) {
		if (image != null) {
			graphics.drawRegion(image, x, y, width, height, transform, destX, destY, 0);
		}
	}

	/**
	 * Frame order in the strip is '1' to '9' at positions 0 to 8, '0' at 9 and ':' at 10; any
	 * other character uses frame 0. The height parameter is ignored in favour of the image height.
	 * It returns the x after the last glyph so calls can be chained; for example, "12:0" at width
	 * 10 uses offsets 0, 10, 100 and 90 and returns x + 40.
	 */
	public static final int drawTimeNumber(Graphics graphics, String text, int x, int y,
										   int width, int height) {
		if (timeImage == null) {
			timeImage = loadImage("/mid/timeNumber02.png");
		}

		int imgHeight = timeImage.getHeight();
		int length = text.length();

		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			int srcX = 0;
			if (c >= '1' && c <= '9') {
				srcX = (c - '1') * width;
			} else if (c == ':') {
				srcX = width * 10;
			} else if (c == '0') {
				srcX = width * 9;
			}

			graphics.drawRegion(timeImage, srcX, 0, width, imgHeight,
				0, x, y, 0);
			x += width;
		}

		return x;
	}

	/**
	 * Same frame mapping as drawTimeNumber, but the string is centred on (centerX, centerY). For
	 * example, "42" at width 8 around x = 100 starts at 92 and returns 108.
	 */
	public static final int drawNumber(Graphics graphics, String text, int centerX,
									   int centerY, int width, int height) {
		if (numberImage == null) {
			numberImage = loadImage("/mid/number02.png");
		}

		int imgHeight = numberImage.getHeight();
		int length = text.length();

		int startX = centerX - (length * width >> 1);
		int startY = centerY - (imgHeight >> 1);

		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);

			int srcX = 0;
			if (c >= '1' && c <= '9') {
				srcX = (c - '1') * width;
			} else if (c == ':') {
				srcX = width * 10;
			} else if (c == '0') {
				srcX = width * 9;
			}

			graphics.drawRegion(numberImage, srcX, 0, width, imgHeight,
				0, startX, startY, 0);
			startX += width;
		}

		return startX;
	}

	/**
	 * Wraps like wrapText, but an overflowing punctuation mark stays on its line even when it is
	 * the last character, and the result stays an ObjectList.
	 */
	public static ObjectList wrapLines(String text, int maxWidth) {
		ObjectList result = new ObjectList();

		int lineWidth = 0;
		int lineStart = 0;

		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);

			if (ch == '\n') {
				// A newline with no measured width since the line start adds an empty line.
				if (lineWidth == 0) {
					result.add("");
				} else {
					lineWidth = 0;
					result.add(text.substring(lineStart, i));
				}

				lineStart = i + 1;
			} else {
				int charWidth = font.charWidth(ch);
				lineWidth += charWidth;

				if (lineWidth > maxWidth) {
					if (ch == ',' || ch == '\uFF0C' || ch == '\u3002' || ch == '.') {
						result.add(text.substring(lineStart, i + 1));
						lineStart = i + 1;
						lineWidth = 0;
					} else {
						result.add(text.substring(lineStart, i));
						lineStart = i;
						lineWidth = charWidth;
					}
				}
			}
		}

		if (lineStart < text.length()) {
			result.add(text.substring(lineStart));
		}

		return result;
	}

	/**
	 * Black copies offset 1 and 2 pixels down, right and diagonally form a shadow toward the
	 * bottom-right, and white text goes on top. The text is always anchored top-left.
	 */
	public static void drawOutlinedText(String text, int x, int y, int unused, Graphics graphics) {
		graphics.setColor(0);
		graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 2, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawString(text, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);

		graphics.setColor(0xFFFFFF);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
