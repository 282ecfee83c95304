/*
 * A message screen that wraps its text to the box width, shows optional left and right labels, and
 * reports OK or Cancel as codes through getState. The constructor sizes and places the box from a
 * type code. paint uses the static visible flag to choose between a plain filled box with white
 * text and labels, and the main-menu background and box images with black text centred on the box.
 * update does nothing, so all key handling happens when getState is polled.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import logic.MainMenuScreen;

/**
 * 消息框：显示多行文本及左右选项
 */
public final class MessageBox extends Screen {

    // 文本框的记录
    private int boxX, boxY;
    private int boxWidth, boxHeight;
    private String[] lines;
    private String leftLabel, rightLabel;
    private short okCode, cancelCode; // 选项
    private int centerX, centerY; 
    
    public static boolean visible = false;

    public MessageBox(int type, String text, String leftOpt, String rightOpt, int okCode, int cancelCode) {
        this.leftLabel = leftOpt;
        this.rightLabel = rightOpt;
        this.okCode = (short)okCode;
        this.cancelCode = (short)cancelCode;
        // 确定文本框的大小与坐标
        if (type == 18) { // 特殊的
            // Type 18 matches the main-menu box image width; odd types take three quarters of the
            // width, centred (a 240-pixel screen gives 180 at x 30); other types span the screen
            // with x left at 0.
            boxWidth = MainMenuScreen.boxImage.getWidth();
            boxX = ((screenWidth - boxWidth) >> 1);
        }
        else if ((type & 1) > 0) {
            boxWidth = screenWidth - (screenWidth >> 2);
            boxX = ((screenWidth - boxWidth) >> 1);
        } else
            boxWidth = screenWidth;
        lines = DrawUtil.wrapText(text, boxWidth - 6); // 左右各留3个象素
        // One font line per wrapped line; example: 3 lines of a 16-pixel font give 48, and labels
        // add 22 for 70.
        boxHeight = DrawUtil.font.getHeight() * (lines.length);
        // 有选项时多留一行
        if (leftOpt != null || rightOpt != null)
            boxHeight += DrawUtil.font.getHeight() + 6;
        // Type 18 starts at mid-screen, types with bit 0x10 are centred, and the rest sit on the
        // bottom edge.
        if (type == 18) {
            boxY = screenHeight - (screenHeight >> 1);
        }
        else if ((type & 0x10) > 0)
            boxY = ((screenHeight - boxHeight) >> 1);
        else
            boxY = screenHeight - boxHeight;
        // 标题图的中心坐标
        centerX = screenWidth >> 1;
        centerY = (screenHeight >> 3) + 15;
    }

    public final void paint(Graphics g) {
        // 确保绘制的范围在区域内
        g.setClip(0, 0, screenWidth, screenHeight);
        if (MessageBox.visible) {
            // 绘制文本框
            g.setColor(0x4d, 0x3e, 0x37);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            g.setColor(67, 63, 51);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            g.setColor(54, 46, 35);
            g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
            // 绘制文本框中的所有行
            int lineY = boxY + 6;
            g.setColor(0xffffff);
            int lineX = boxX + (boxWidth >> 1);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], lineX, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += DrawUtil.font.getHeight();
            }
            // Labels sit 6 pixels in from each side and 2 above the bottom, inside the extra row
            // reserved in the constructor; the image layout shows no labels.
            if (leftLabel != null)
                g.drawString(leftLabel, boxX + 6, boxY + boxHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            if (rightLabel != null)
                g.drawString(rightLabel, boxX + boxWidth - 6, boxY + boxHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
        else {
            // 否则画背景图、标题图与框图，再画文本
            g.drawImage(MainMenuScreen.backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(MainMenuScreen.wordsImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(MainMenuScreen.boxImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            // 绘制文本框中的所有行
            // The lines are centred on the box image as a block, one font line apart.
            int lineX = boxX + (boxWidth >> 1);
            // Example: 3 lines of a 16-pixel font on a 100-pixel box image start at boxY + 50 - 8
            // - 16, that is boxY + 26.
            int lineY = boxY + (MainMenuScreen.boxImage.getHeight() >> 1) - (DrawUtil.font.getHeight() >> 1)
                        - ((lines.length - 1) * DrawUtil.font.getHeight() >> 1);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], lineX, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += DrawUtil.font.getHeight();
            }
        }
    }
    
    public final void update() {}
    
    public final short getState() {
        if (KeyInput.isOkPressed()) {
            // Only OK clears the visible flag; Cancel returns its code and leaves the flag as it
            // is.
            if (okCode > 0) { // 关闭该窗口，并发送命令
                visible = false;
                return okCode;
            }
        } else if (KeyInput.isCancelPressed()) {
            if (cancelCode > 0)
                return cancelCode;
        }
        return super.getState();
    }

}
