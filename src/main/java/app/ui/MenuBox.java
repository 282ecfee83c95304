/*
 * A menu screen that sizes its box from a type code in the constructor, draws a title and two
 * columns of options in paint, and reacts to keys in update and getState. The static visible flag
 * chooses between a plain filled box and the main-menu background, title and box images. The left
 * column draws the entries of options[0], and the right column draws the entry of options[1]
 * picked by the static selectedOption, which update toggles while stopping or restarting the
 * music. getState turns OK or Cancel into the codes given at construction.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import logic.MainMenuScreen;
import logic.SoundPlayer;

public final class MenuBox extends Screen {

    // 文本框的记录
    private int boxX, boxY;
    private int boxWidth, boxHeight;
    private String[] titleLines;
    private short okCode, cancelCode; // 选项

    private String[][] options;
    private int leftOptionX, rightOptionX, optionY;
    private int inset;
    
    public static boolean visible = false;
	public static int selectedOption;
    private String title;
    private int centerX, centerY;

    public MenuBox(int type, String title, String[][] options, int okCode, int cancelCode) {
        this.options = options;
        this.title = title;
        this.okCode = (short)okCode;
        this.cancelCode = (short)cancelCode;
        // Type 10 centres a box three fifths of the screen wide; 18 takes the main-menu box image
        // width with a quarter of it as inset; other odd types take two fifths, shifted left with
        // no inset; the rest span the screen. Example on a 240-pixel screen: type 10 gives width
        // 144 at x 48, an odd type gives width 96 at x 26.
        if (type == 10) {
            inset = 12;
            boxWidth = ((screenWidth / 5) * 3);
            boxX = (screenWidth - boxWidth) >> 1;
        }
        else if (type == 18) {
	            inset = MainMenuScreen.boxImage.getWidth() >> 2;
	            boxWidth = MainMenuScreen.boxImage.getWidth();
	            boxX = ((screenWidth - boxWidth) >> 1);
	        }
        else if ((type & 1) > 0) {
            boxWidth = (screenWidth / 5) << 1;
            boxX = ((screenWidth - boxWidth) >> 3) + 8;
        } else {
            inset = 12;
            boxWidth = screenWidth;
        }
        // 对图写上标题
        if (title != null) {
            titleLines = DrawUtil.wrapText(title, boxWidth - 6);
        }
        // One font line per left option plus a spare; example: two options and a 16-pixel font
        // give 48, and the options row below adds 22 for 70.
        boxHeight = DrawUtil.font.getHeight() * (options[0].length + 1); //多留一行
        // 有选项时再多留一行
        if (options != null) {
            boxHeight += DrawUtil.font.getHeight() + 6; 
        }
        // Type 10 centres vertically, 18 starts at mid-screen, types with bit 0x10 sit 25 pixels
        // above centre, and the rest end exactly at mid-screen.
        if (type == 10)
            boxY = ((screenHeight - boxHeight) >> 1);
        else if (type == 18) {
            boxY = screenHeight - (screenHeight >> 1);
        }
        else if ((type & 0x10) > 0)
            boxY = ((screenHeight - boxHeight) >> 1) - 25;
        else
            boxY = (screenHeight >> 1) - boxHeight;
        // Left options are anchored at their left edge and the right option at its right edge,
        // each inset from the box side.
        leftOptionX = boxX + inset; // 由左向右画
        rightOptionX = boxX + boxWidth - inset;
        optionY = 0;
        // 标题图的中心坐标
        centerX = screenWidth >> 1;
        // Example: a 320-pixel screen height puts the title image centre at 40 + 15 = 55.
        centerY = (screenHeight >> 3) + 15;
        
    }

    public final void paint(Graphics g) {
        // 确保绘制的范围在区域内
        g.setClip(0, 0, screenWidth, screenHeight);
        if (MenuBox.visible) {
	        // 绘制文本框
	        g.setColor(0x4d, 0x3e, 0x37);
	        g.fillRect(boxX, boxY, boxWidth, boxHeight);
	        g.setColor(67, 63, 51);
	        g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
	        g.setColor(54, 46, 35);
	        g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
			// In the plain box the option row's bottom edge sits half a font line above the box
			// bottom.
			optionY = boxY + boxHeight - (DrawUtil.font.getHeight() >> 1);
        }
        else {
   			// With BOTTOM anchoring, half the box image height plus half a font line centres the
   			// option row vertically on the image.
   			optionY = boxY + (MainMenuScreen.boxImage.getHeight() >> 1)
   			+ (DrawUtil.font.getHeight() >> 1);
   			
   			// 否则画背景图、标题图与框图
            g.drawImage(MainMenuScreen.backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(MainMenuScreen.wordsImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(MainMenuScreen.boxImage, boxX, boxY, Graphics.TOP | Graphics.LEFT);
        }
        // 绘制标题中的所有行
        if (title != null) {
            // Title lines start 6 pixels below the box top, centred, one font height apart.
            int lineY = boxY + 6;
            g.setColor(0xffffff);
            int lineX = boxX + (boxWidth >> 1);
            for (int i = 0; i < titleLines.length; i++) {
                g.drawString(titleLines[i], lineX, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += DrawUtil.font.getHeight();
            }
        }    
        if (options != null) {
			for (int i=0; i < options[0].length; i++) {
       			g.drawString(options[0][i], leftOptionX, optionY, Graphics.BOTTOM | Graphics.LEFT);
			}
        }
        // options[1] is indexed by the shared selectedOption, which the select key toggles between
        // 0 and 1. It must therefore hold at least two entries.
        if (options[1] != null) {
        	g.drawString(options[1][MenuBox.selectedOption], rightOptionX, optionY, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * The select key toggles: 1 stops the sound, and 0 plays /mid/sound.mid again with -1. Cancel
     * removes the last screen and hides every MenuBox.
     */
    public final void update() {
        if (KeyInput.isSelectPressed()) {
        	if (MenuBox.selectedOption == 0) {
        		MenuBox.selectedOption = 1;
        		SoundPlayer.stop();
        	}
        	else {
        		MenuBox.selectedOption = 0;
				SoundPlayer.play("/mid/sound.mid", -1);
        	}
        }
        if (KeyInput.isCancelPressed()) {
            Screen.display.popScreen();
            MenuBox.visible = false;
        }
    }
    
    public final short getState() {
        // OK is tested first, so when OK and Cancel arrive in the same frame only OK is
        // considered; a code of 0 or less falls through to the base state.
        if (KeyInput.isOkPressed()) { // 处理快速按键
            if (okCode > 0)
                return okCode;
        } else if (KeyInput.isCancelPressed()) {
            if (cancelCode > 0)
                return cancelCode;
        }
        return super.getState();
    }
}
