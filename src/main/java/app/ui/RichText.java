/*
 * Turns marked-up text into wrapped lines of coloured segments and draws a window of them. parse
 * builds two parallel arrays, with colors[i][j] holding the colour of the segment lines[i][j].
 * Both draw methods draw each line's segments left to right, 20 pixels apart. drawLines shows
 * colour 0 as white, while drawLinesDark draws it as black.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class RichText {
	/**
	 * DialogScreen reads lines.length to limit scrolling.
	 */
	public String[][] lines;
	private int[][] colors;

	public final void drawLines(Graphics graphics, int startLine, int numLines, int startX, int startY) {
		graphics.setColor(0xFFFFFF);
		int textColor = 0;
		int y = startY;

		// Only the end is clamped to the number of lines, so callers must keep startLine within
		// range.
		int endLine = startLine + numLines > lines.length ? lines.length : startLine + numLines;

		for(int i = startLine; i < endLine; ++i) {
			int x = startX;

			for(int j = 0; j < lines[i].length; ++j) {
				// The colour is set only when it changes, and textColor carries across lines;
				// starting it at 0 matches the colour set on entry.
				if (colors[i][j] != textColor) {
					textColor = colors[i][j];
					// Plain text (colour 0) is drawn in this method's white default.
					graphics.setColor(textColor == 0 ? 0xFFFFFF : textColor);
				}

				graphics.drawString(lines[i][j], x, y, 0);
				// parse measured widths with DrawUtil.font, so segments line up as wrapped only
				// when graphics uses that font.
				x += graphics.getFont().stringWidth(lines[i][j]);
			}

			// Line spacing is a fixed 20 pixels, whatever the font height.
			y += 20;
		}
	}

	public final void drawLinesDark(Graphics graphics, int startLine, int numLines, int startX, int startY) {
		graphics.setColor(0);
		int textColor = 0;
		int y = startY;

		int endLine = startLine + numLines > lines.length ? lines.length : startLine + numLines;

		for(int i = startLine; i < endLine; ++i) {
			int x = startX;

			for(int j = 0; j < lines[i].length; ++j) {
				if (colors[i][j] != textColor) {
					textColor = colors[i][j];
					graphics.setColor(textColor);
				}

				graphics.drawString(lines[i][j], x, y, 0);
				x += graphics.getFont().stringWidth(lines[i][j]);
			}

			y += 20;
		}
	}

	public static RichText parse(String string, int maxWidth) {
		// Every '^' becomes a space before parsing.
		string = string.replace('^', ' ');

		int segmentStart = 0;

		int lineWidth = 0;
		int color = 0;

		ObjectList segments = new ObjectList();
		IntList colorList = new IntList();

		ObjectList lines = new ObjectList();
		boolean inColorTag = false;

		int i;
		for(i = 0; i < string.length(); ++i) {
			char ch = string.charAt(i);

			// A newline closes the current segment, even an empty one, and finishes the line. The
			// lines list alternates String[] and int[] entries, two per line.
			if (ch == '\n') {
				segments.add(string.substring(segmentStart, i));
				colorList.add(color);
				segmentStart = i + 1;
				lineWidth = 0;

				String[] segArray = new String[segments.size()];
				lines.add(segments.copyTo(segArray));
				lines.add(colorList.toArray());

				segments.clear();
				colorList.clear();
			} else if (ch == '#') {
				// "#b", "#g" or "#r" opens a colored span, the next '#' closes it
				if (inColorTag) {
					segments.add(string.substring(segmentStart, i));
					colorList.add(color);
					color = 0;
					segmentStart = i + 1;
				} else {
					segments.add(string.substring(segmentStart, i));
					colorList.add(color);
					// Skips the '#' and its letter, so tags add no width. Any other letter leaves
					// the colour at 0. For example, "#rHi# there" yields "", then "Hi" in red,
					// then " there" in colour 0.
					segmentStart = i + 2;
					++i;

					ch = string.charAt(i);
					if (ch == 'b') {
						color = 0x0000FF;
					} else if (ch == 'g') {
						color = 0x00FF00;
					} else if (ch == 'r') {
						color = 0xFF0000;
					}
				}

				inColorTag = !inColorTag;
			} else {
				int charWidth = DrawUtil.font.charWidth(ch);
				lineWidth += charWidth;
				// Breaks the line the way DrawUtil.wrapText does, and the current colour carries
				// over into the next line.
				if (lineWidth > maxWidth) {
					int end = i;
					if (i < string.length() - 1
							&& (ch == ',' || ch == '.' || ch == '\uFF0C' || ch == '\u3002')) {
						charWidth = 0;
						++end;
					}

					segments.add(string.substring(segmentStart, end));
					colorList.add(color);
					lineWidth = charWidth;
					segmentStart = end;

					String[] segArray = new String[segments.size()];
					lines.add(segments.copyTo(segArray));
					lines.add(colorList.toArray());

					segments.clear();
					colorList.clear();
				}
			}
		}

		// Text after the last break becomes the final segment; a trailing newline adds no empty
		// line.
		if (segmentStart < string.length()) {
			segments.add(string.substring(segmentStart));
			colorList.add(color);
		}

		if (segments.size() > 0) {
			String[] segArray = new String[segments.size()];
			lines.add(segments.copyTo(segArray));
			lines.add(colorList.toArray());
		}

		// Halving works because each line contributes exactly two list entries.
		String[][] finalLines = new String[lines.size() >> 1][];
		int[][] finalColors = new int[finalLines.length][];

		i = 0;

		for(int j = 0; i < lines.size(); ++j) {
			finalLines[j] = (String[])lines.get(i);
			finalColors[j] = (int[])lines.get(i + 1);
			i += 2;
		}

		RichText richText = new RichText();
		richText.lines = finalLines;
		richText.colors = finalColors;
		return richText;
	}
}
