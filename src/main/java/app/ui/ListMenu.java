/*
 * Pop-up list menu anchored in the bottom-right corner of the screen and sized to its widest item.
 * update moves the highlight with up and down, paint draws the rows, and getState turns a select,
 * OK or cancel key press into the short value for the result.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class ListMenu extends Screen {
    private String[] items;
    private short[] values;
    private int selected;
    private int width;
    private int height;
    private int x, y;
    private short okValue;
    private short cancelValue;

    /**
     * items and values are parallel: values[i] is returned when item i is chosen, so values needs
     * at least items.length entries.
     */
    public ListMenu(String[] items, short[] values, int hintX, int hintY) {
        this.items = items;
        this.values = values;
        int tmp;

        for (int i = 0; i < items.length; i++) {
            if ((tmp = DrawUtil.font.stringWidth(items[i])) > width) {
                width = tmp;
            }
        }
        // Width is the widest item plus 20 pixels of margin; height is one font line per item plus
        // 5.
        width += 20;
        height = DrawUtil.font.getHeight() * items.length + 5;
        x = screenWidth - width;
        y = screenHeight - height;

        // With these settings, OK yields the selected item's value and cancel yields 100.
        okValue = 200;
        cancelValue = 100;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        DrawUtil.drawBorderBox(g, 0x523722, 0, x, y, width, height);

        // Items are drawn centred on this x.
        int ox = x + (width >> 1);
        int oy = y;
        int h = g.getFont().getHeight();
        for (int i = 0; i < items.length; i++) {
            int bgColor = 0x381808;
            int fontColor = 0xCAA856;
            if (i == selected) {
                bgColor = 0xFFF335;
                fontColor = 0x9A7604;
            }
            // Each row's text sits a quarter line below the row top, centred on ox.
            DrawUtil.drawShadowedText(g, items[i], bgColor, fontColor, ox, oy
                    + (h >> 2), Graphics.HCENTER | Graphics.TOP);
            oy += h;
        }
    }

    public final void update() {
        if (KeyInput.isUpPressed()) {
            // Selection wraps at both ends, e.g. up from row 0 goes to the last row.
            selected = selected > 0 ? selected - 1 : items.length - 1;
        } else if (KeyInput.isDownPressed()) {
            selected = selected < items.length - 1 ? selected + 1 : 0;
        }
    }

    public final short getState() {
        if (KeyInput.isSelectPressed()) {
            return values[selected];
        } else if (KeyInput.isOkPressed()) {
            // 200 means return the selected item's value, any other non-negative value is returned
            // as is, and a negative one falls through to the superclass state.
            if (okValue == 200) {
                return values[selected];
            } else if (okValue >= 0) {
                return okValue;
            }
        } else if (KeyInput.isCancelPressed()) {
            if (cancelValue == 200) {
                return values[selected];
            } else if (cancelValue >= 0) {
                return cancelValue;
            }
        }
        return super.getState();
    }

}
