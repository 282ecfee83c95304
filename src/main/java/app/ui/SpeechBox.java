/*
 * A dialogue screen with two drawing modes chosen by faceType. For faceType 2, 3 or 4, paint draws
 * a speech bubble of wrapped text above and left of the player, using the player's fixed-point
 * position and the stage scroll offsets. Otherwise it draws a box chosen by kind and the static
 * visible flag, or a sliding result banner while RescueStage reports a cleared stage or game over,
 * then the RichText lines in a scrollable window, an optional portrait, option labels and blinking
 * arrows. update slides the banner, clearing both stage flags once it passes mid-screen, scrolls
 * the text with Up and Down, and closes on select, Cancel or OK.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import logic.LevelLoader;
import logic.Player2;
import logic.RescueStage;

/**
 * 对话框：可滚动的文本与头像，或跟随玩家的提示气泡
 */
public final class SpeechBox extends Screen {

    // 文本框的记录
    private int boxX, boxY;
    private int boxWidth, boxHeight;
    private RichText list;
    /**
     * firstVisible is the index of the top line shown; visibleCount is how many lines fit in the
     * window at once.
     */
    private int firstVisible, visibleCount;
    private String title;

    // 闪烁时间
    private byte blinkTimer;
    
    private String leftLabel, rightLabel;
    private Image portrait;
    /**
     * Values 1, 5 and 6 load a portrait image; 2, 3 and 4 switch paint to the bubble mode.
     */
    private int faceType;
    private String text;
    /**
     * When true the portrait is drawn at the left and the text is shifted right past it; otherwise
     * the portrait is at the right.
     */
    private boolean portraitFirst;
    private Image frameImage;
    private Image barImage;
    private Image scrollImage;
    private int scrollImageWidth, scrollImageHeight;
    /**
     * Horizontal centre of the result banner, advanced 8 pixels per update.
     */
    private int scrollX;
    private int kind;
    
    public static boolean visible = false;

    public SpeechBox(int kind, String title, String text, int lineCount) {
        // No option labels, no portrait (faceType -1) and the portrait-first flag off.
        this(kind, title, text, lineCount, null, null, -1, false);
    }

    // 固定为底部对话框，显示两行并带头像
    public SpeechBox(int kind, String title, String text, int lineCount, int faceType, boolean portraitFirst) {
        this(18, null, text, 2, null, null, faceType, portraitFirst);
    }
    
    private SpeechBox(int kind, String title, String text, int lineCount,
            String leftOpt, String rightOpt, int faceType, boolean portraitFirst) {
        this.title = title;
        this.leftLabel = null;
        this.rightLabel = null;
        this.portraitFirst = portraitFirst;
        this.faceType = faceType;
        this.text = text;
        this.kind = kind;
        // The frame image sets the kind 18 width and the text margin for every kind.
        frameImage = DrawUtil.loadImage("/mid/uibox04.png");
        barImage = DrawUtil.loadImage("/mid/bar02.png");
        scrollImage = DrawUtil.loadImage("/mid/wf.png");
        scrollImageWidth = scrollImage.getWidth();
        scrollImageHeight = scrollImage.getHeight();
        // The banner is half the image wide, so centring it a quarter width left of 0 puts its
        // right edge exactly at x 0, fully off screen.
        scrollX = -(scrollImageWidth >> 2);
        // 确定文本框的大小与坐标
        if (kind == 18) {
            // Kind 18 takes the frame image width, centred; 19 and 20 span the screen, 20 also
            // starting at x equal to the screen width; other odd kinds take three quarters,
            // centred; kinds with bit 2 or 8 take half the width at an eighth of the spare space
            // (240 gives 120 at x 15); the rest span the screen.
            boxWidth = frameImage.getWidth();
            boxX = ((screenWidth - boxWidth) >> 1);
        }
        else if (kind == 19) {
            // 占满屏宽
            boxWidth = screenWidth;
        }
        else if (kind == 20) {
            // 占满屏宽
            boxWidth = screenWidth;
            boxX = screenWidth;
        }
        else if ((kind & 1) > 0) {
            boxWidth = screenWidth - (screenWidth >> 2);
            boxX = ((screenWidth - boxWidth) >> 1);
        }
        else if ((kind & 0xa) > 0) {
            boxWidth = (screenWidth >> 3) * 4;
            boxX = ((screenWidth - boxWidth) >> 3);
        } 
        else
            boxWidth = screenWidth;
        // 实现文本转换,有无头像的情况下，窗的大小不一样
        if (faceType == 1 || faceType == 5 || faceType == 6) {
            portrait = DrawUtil.loadImage("/mid/roleface0" + faceType + ".png");
        }
        // Example: a 240-pixel box, a 160-pixel frame image and a 40-pixel portrait leave 240 - 20
        // - 40 = 180 pixels for each line.
        list = RichText.parse(text, boxWidth - (frameImage.getWidth() >> 3) - // 边距为框图宽度的1/8
                                    (portrait == null ? 0 : portrait.getWidth()));
        // A lineCount of 0 or less makes the window show every line.
        visibleCount = lineCount > 0 ? lineCount : list.lines.length;
        // Example: 2 lines of a 16-pixel font give 44, then 6 more when the text has more lines
        // than that, and 16 more for a title.
        boxHeight = lineCount * DrawUtil.font.getHeight() + 12;
        // 内容超出可见行数时多留出空间
        if (lineCount < list.lines.length) {
            boxHeight += 6;
        }
        // 标题相对位置在内容的高度之上
        if (title != null) {
            boxHeight += DrawUtil.font.getHeight();
        }
        // Kind 18 sits on the bottom edge, 19 a third of the way down the spare space, 20 becomes
        // screen-high with y at the screen height, bit 0x10 centres, bits 2 or 8 centre 10 pixels
        // higher, and the rest sit on the bottom.
        if (kind == 18) {
            boxY = screenHeight - boxHeight;
        }
        else if (kind == 19) {
            boxY = (screenHeight - boxHeight) / 3;
        }
        else if (kind == 20) {
            boxHeight = screenHeight;
            boxY = screenHeight;
        }
        else if ((kind & 0x10) > 0)
            boxY = ((screenHeight - boxHeight) >> 1);
        else if ((kind & 0xa) > 0)
            boxY = ((screenHeight - boxHeight) >> 1) - 10;
        else
            boxY = screenHeight - boxHeight;
        
    }

    public final void paint(Graphics g) {
        // Bubble mode does not look at visible, kind or the stage flags and does not reset the
        // clip.
        if (faceType == 2 || faceType == 3 || faceType == 4) {
            // Lines wrap at 182 pixels inside the 192-pixel bubble, leaving 5 pixels of padding on
            // the left.
            ObjectList lines = DrawUtil.wrapLines(text, 182);
            Player2 player = LevelLoader.player;
            // 玩家在屏幕上的位置
            int x = (player.getPosX() >> 8) - RescueStage.scrollX;
            int y = (player.getPosY() >> 8) - RescueStage.scrollY;
        
            int wordPaneWidth = 192;
            int wordPaneHeight = lines.size();
            
            // 气泡位于玩家的左上方
            int wordX = x - 90;
            // The bubble's top-left is 90 pixels left of and 130 above the player's screen point,
            // and its height is one font line per wrapped line plus 8.
            int wordY = y - 100 - 30;
        
            g.setColor(231, 231, 214);
            g.fillRect(wordX, wordY, wordPaneWidth, (g.getFont().getHeight() * wordPaneHeight) + 8);
            g.setColor(0);
            // 绘制气泡中的所有行
            int lineY = wordY + 4;
            for (int j = 0; j < wordPaneHeight; j++) {
                g.drawString((String)lines.get(j), wordX + 5, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += g.getFont().getHeight();
            }
        } else {
            
            // 确保绘制的范围在区域内
            g.setClip(0, 0, screenWidth, screenHeight);
            // Visible: kind 18 draws the frame image 8 pixels below flush with the bottom edge,
            // kind 19 tiles the bar image in two rows, and other kinds show the banner or a plain
            // framed box.
            if (SpeechBox.visible) {
                // 绘制文本框
                if (kind == 18) 
                    g.drawImage(frameImage, boxX, screenHeight - frameImage.getHeight() + 8, Graphics.LEFT | Graphics.TOP);
                else if (kind == 19) {
                    int w = barImage.getWidth();
                    int h = barImage.getHeight();
                    // One column more than fits whole, so a partial tile covers the right edge;
                    // example: a 240-pixel screen with 50-pixel tiles draws 5 columns.
                    for (int ii=0, jj=screenWidth / w + 1; ii < jj; ii++) {
                        for (int i=0; i < 2; i++) {
                            g.drawImage(barImage, ii * w, this.boxY + h * i, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                else if (RescueStage.stageCleared) {
                    // The left half of the banner image marks a cleared stage and the right half
                    // game over, each centred at scrollX and mid-height.
                    g.drawRegion(scrollImage, 0, 0, scrollImageWidth >> 1, scrollImageHeight, 0, scrollX, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (RescueStage.gameOver) {
                    g.drawRegion(scrollImage, scrollImageWidth >> 1, 0, scrollImageWidth >> 1, scrollImageHeight, 0, scrollX, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    g.setColor(0x4d, 0x3e, 0x37);
                    g.fillRect(boxX, boxY, boxWidth, boxHeight);
                    g.setColor(67, 63, 51);
                    g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
                    g.setColor(54, 46, 35);
                    g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);
                }
            } else {
                // Not visible: kind 20 fills black from the origin over its screen-wide,
                // screen-high box, regardless of boxY.
                if (kind == 20) {
                    g.setColor(0);
                    g.fillRect(0, 0, boxWidth, boxHeight);
                }
                else if (RescueStage.stageCleared) {
                    g.drawRegion(scrollImage, 0, 0, scrollImageWidth >> 1, scrollImageHeight, 0, scrollX, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                else if (RescueStage.gameOver) {
                    g.drawRegion(scrollImage, scrollImageWidth >> 1, 0, scrollImageWidth >> 1, scrollImageHeight, 0, scrollX, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                else {
                    g.setColor(336699);
                    g.fillRect(boxX, boxY, boxWidth, boxHeight);
                    g.setColor(23423);
                    g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
                    g.setColor(534345);
                    g.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);                
                }
            }
            // 绘制文本框中的所有行
            int lineY = boxY + 6;
            // While a banner shows, the title and text are skipped; the portrait, labels and
            // arrows below are still drawn.
            if (!RescueStage.stageCleared && !RescueStage.gameOver) {
                if (title != null) {
                    g.setColor(0xffffff);
                    g.drawString(title, boxX + (boxWidth >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
                    lineY += g.getFont().getHeight();
                }
                if (kind == 18) {
                    // Kind 18 text starts 3 pixels in plus the portrait width when the portrait
                    // leads, or 12 otherwise, and is raised 6 pixels when the portrait is on the
                    // right.
                    int lineX = boxX + 3 + //头像
                            (portrait != null && portraitFirst ? portrait.getWidth() : 12);
                    // 绘制可见的行
                    list.drawLinesDark(g, firstVisible, visibleCount, 
                            lineX, lineY + (portraitFirst ? 0 : -6));
                }
                else if (kind == 20) {
                    // Kind 20 text starts at x 40 and at half of boxY, which is half the screen
                    // height.
                    list.drawLines(g, firstVisible, visibleCount, 40, boxY >> 1);
                }
                else {
                    // 绘制可见的行
                    list.drawLines(g, firstVisible, visibleCount, 
                            boxX + 6 + (portrait != null && portraitFirst ? portrait.getWidth() : 0), lineY);
                }
            }
            // 绘制文本框的头像
            if (portrait != null) {
                // A faceType 1 portrait is drawn unmirrored on the right and mirrored on the left;
                // other portraits are the reverse.
                if (faceType == 1 && !portraitFirst) {
                    g.drawRegion(portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), Sprite.TRANS_NONE, 
                            boxX + boxWidth, boxY + boxHeight, Graphics.RIGHT | Graphics.BOTTOM);
                }
                else if (faceType == 1 && portraitFirst) {
                    g.drawRegion(portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), Sprite.TRANS_MIRROR, 
                            boxX, boxY + boxHeight, Graphics.LEFT | Graphics.BOTTOM);
                } else if (portraitFirst) {
                    g.drawRegion(portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), Sprite.TRANS_NONE, 
                            boxX, boxY + boxHeight, Graphics.LEFT | Graphics.BOTTOM);
                }
                else
                    g.drawRegion(portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), Sprite.TRANS_MIRROR, 
                            boxX + boxWidth, boxY + boxHeight, Graphics.RIGHT | Graphics.BOTTOM);
            
            }
            // 绘制对话框选项
            if (leftLabel != null || rightLabel != null) {
                if (leftLabel != null)
                    g.drawString(leftLabel, boxX + 6, boxY + boxHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                if (rightLabel != null)
                    g.drawString(rightLabel, boxX + boxWidth - 6, boxY + boxHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }
            // 绘制下一行指示器
            int arrowY;
            int centerBoxX; 
            
            // blinkTimer counts 0 to 11 and wraps, so the arrows show at values 0 to 2 and 6 to 8,
            // three of every six painted frames.
            if (blinkTimer % 6 < 3) {
                centerBoxX = boxX + (boxWidth >> 1);
                // The down arrow shows while lines remain below the window; example: 5 lines with
                // 2 visible starting at index 3 show none, since 3 + 2 = 5.
                if (firstVisible + visibleCount < list.lines.length) {
                    g.setColor(0xff0000);
                    if (kind == 18) {
                        arrowY = boxY + boxHeight - 6;
                        g.fillTriangle(centerBoxX, arrowY, centerBoxX - 6, arrowY - 6, 
                            centerBoxX + 6, arrowY - 6);
                    } else {
                        arrowY = boxY + boxHeight - 4;
                        g.fillTriangle(centerBoxX, arrowY, centerBoxX - 6, arrowY - 6, 
                            centerBoxX + 6, arrowY - 6);
                    }
                }
                // 绘制上一行指示器
                if (firstVisible > 0) {
                    g.setColor(0xff0000);
                    if (title == null) {
                        // The up arrow points up from just above the box top for kind 18, from
                        // just inside it for other kinds, or from below the title row.
                        arrowY = (kind == 18 ? boxY - 2 : boxY + 1);
                    }
                    else { 
                        arrowY = boxY + DrawUtil.font.getHeight() + 6;
                    }
                    g.fillTriangle(centerBoxX, arrowY, centerBoxX - 7, arrowY + 7, 
                            centerBoxX + 7, arrowY + 7);
                }
            }
            // 闪烁计时
            if (++blinkTimer >= 6 * 2) {
                blinkTimer = 0;
            }
        }
    }
    
    public final void update() {
        // The banner position advances on every update, shown or not. Example: a 200-pixel image
        // starts at -50, and on a 240-pixel screen scrollX reaches 126 > 120 after 22 updates, so
        // the 23rd update clears both stage flags and resets it.
        if (scrollX > (screenWidth >> 1)) {
            RescueStage.gameOver = false;
            RescueStage.stageCleared = false;
            scrollX = -(scrollImageWidth >> 2);
        } else {
            scrollX += 8;
        }
        // While a banner shows, no keys are handled.
        if (RescueStage.stageCleared || RescueStage.gameOver)
            return ;
        // 对话框的滚动支持
        if (KeyInput.isDownPressed()) {
            // Down and Up move the window one line, kept within the text; only the first of Down,
            // Up or a closing key is handled each frame, in that order.
            if (firstVisible + visibleCount < list.lines.length) {
                firstVisible ++;
            }
        }
        else if (KeyInput.isUpPressed()) {
            if (firstVisible > 0) {
                firstVisible --;
            }
        }
        else if (KeyInput.isSelectPressed() || KeyInput.isCancelPressed() || KeyInput.isOkPressed()) {
            // With no listener, select, cancel or OK removes the last screen and hides every
            // SpeechBox. With a listener, nothing happens here.
            if (this.listener == null) { // 没有侦听器时直接关闭
                Screen.display.popScreen();
                SpeechBox.visible = false;
            }
        }
    }
    
    /**
     * Returns the base state unchanged, so unlike MenuBox and MessageBox, OK and Cancel produce no
     * codes here.
     */
    public final short getState() {
            return super.getState();
    }
}
