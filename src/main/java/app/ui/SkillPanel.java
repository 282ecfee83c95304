/*
 * Move tutorial screen that pages through eleven moves, showing a looping animation from the
 * "r_01" set, a label and a scrolling description for the current one. The constructor lays out
 * the panel from displayHints and loads the images and the animation set. update handles left and
 * right paging, scrolls the description and pops the screen on cancel, while paint advances the
 * animation and draws everything. The static boxMode switches between a plain bordered box and the
 * full framed background, and it is cleared when the panel closes.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import logic.MainMenuScreen;

/**
 * 介绍性框架
 */
public final class SkillPanel extends Screen {

    private RichText textBlock;

    private String title;

    private Animation animation;

    private ObjectList animSet;

    /**
     * Animation names looked up in animSet by index; moveLabels and moveDescs are parallel arrays
     * of the same length with the text shown for that index.
     */
    private String[] moveNames = { "跑动", "跳跃", "侧滑", "着陆", "鱼跃前扑01",
            "攀爬向上", "滑动向下", "攀援", "下墙", "蹬墙转向", "前空翻" };

    private int x, y, width, height, frame;

    private String[] moveLabels = { "跑动", "跳跃", "侧滑", "着陆", "鱼跃前扑", "攀爬向上",
            "滑动向下", "攀援", "下墙", "蹬墙转向", "前空翻" };

    private String[] moveDescs = {
            "按左右键或４＼６键可以控制角色的跑动",
            "按上键或２键可以控制角色做出跳跃动作",
            "按下键或８键可以控制角色贴近地面侧身滑行",
            "当角色自空中下落到地面的过程中，按下键或８键可控制角色落地时的缓冲动作。这样可以减少角色的损伤",
            "按确认键或５键可操作角色以鱼跃的舒展姿势向前扑出",
            "当角色在梯子上的时候，可以按上键或２键可控制角色向上攀爬",
            "当角色在梯子上的时候，可以按下键或８键客控制角色向下滑动",
            "角色攀爬到物体的边缘后按上键或2键即可爬上物体",
            "在建筑的边缘按下下键或８键，角色会做出以双臂为支点腾空跃下的动作",
            "当角色跳向墙壁的时候，可以按下与角色朝向相反的方向，使其蹬墙向反方向跳跃。如果两栋建筑墙壁间隔较短，则可以操作角色往复蹬墙跳跃，从而跃上楼顶",
            "角色跳起或于空中按前方向键或对应的数字键则可作出前空翻的动作" };
    /**
     * Shared by every panel: true draws a plain filled box with white text, false draws the
     * background, frame and role images with black text.
     */
    public static boolean boxMode=false;
    private Image roleImage, boxImage, frameImage;
    private int roleWidth, roleHeight;
    private int boxWidth, boxHeight;
    private int frameWidth, frameHeight;
    private int titleY, textY;

    private Image signImage;

    public SkillPanel(int displayHints, String title, String[] text, int size) {
        this.title = title;
        signImage = DrawUtil.loadImage("/mid/sign01.png");
        roleImage = DrawUtil.loadImage("/mid/role01.png");
        roleWidth = roleImage.getWidth();
        roleHeight = roleImage.getHeight();
        boxImage = DrawUtil.loadImage("/mid/uibox02.png");
        boxWidth = boxImage.getWidth();
        boxHeight = boxImage.getHeight();
        frameImage = DrawUtil.loadImage("/mid/uibox03.png");
        frameWidth = frameImage.getWidth();
        frameHeight = frameImage.getHeight();
        // 18 sizes the panel to the frame image and centres it in the space right of the role
        // image, 10 uses seven ninths of the width, other odd values about half, and everything
        // else the full width. Shifts bind looser than minus, so x = (screenWidth - width) >> 1;
        // e.g. a 240-pixel screen gives width 182 and x 29.
        if (displayHints == 18) {
            arrowInset = frameWidth >> 3;
            width = frameWidth;
            x = screenWidth - width - ((screenWidth - roleWidth - width) >> 1);
        } else if (displayHints == 10) {
            arrowInset = 12;
            width = (screenWidth / 9) * 7;
            x = screenWidth - width >> 1;
        } else if ((displayHints & 1) > 0) {
            arrowInset = 12;
            width = 4 * (screenWidth >> 3);
            x = screenWidth - width >> 3;
        } else {
            arrowInset = 12;
            width = screenWidth;
        }
        // Text is wrapped to the panel width less 8, and its line count adds 6 pixels of height
        // when it exceeds eight lines.
        textBlock = RichText.parse(text[0], width - 8);

        height = 8 * DrawUtil.font.getHeight() + 12;
        if (8 < textBlock.lines.length) {
            height += 6;
        }
        if (title != null) {
            height += DrawUtil.font.getHeight();
        }

        // 18 centres the box and frame stack and places the panel at the frame's top, 10 centres
        // the panel and lifts it 10 pixels, 16 starts it a fifth of the way down, and other values
        // start it at the top.
        if (displayHints == 18) {
            titleY = (screenHeight - frameHeight - boxHeight >> 1)
                    + (boxHeight - 6 >> 1);
            y = screenHeight - frameHeight
                    - ((screenHeight - frameHeight - boxHeight) >> 1);

        } else if (displayHints == 10) {
            y = (screenHeight - height >> 1) - 10;
        } else if (displayHints == 16) {
            y = screenHeight / 5;
        } else {
            titleY = screenHeight >> 4;

            y = 0;
        }

        // The set must be loaded before loadAnimation looks up the first move; index is already 0
        // because field initialisers run before the constructor body.
        animSet = Animation.loadSet("r_01");
        loadAnimation(moveNames[index]);
        // Arrows sit arrowInset inside each panel edge at half the frame height; descX starts just
        // inside the right edge so the description scrolls in from there.
        leftArrowX = x + arrowInset;
        rightArrowX = x + width - arrowInset;
        arrowY = y + (frameHeight >> 1);
        descX = x + width - 8;
    }

    private int index = 0;
    private int leftArrowX, arrowY, rightArrowX;
    private int arrowInset;
    private boolean leftFlash = false;
    private boolean rightFlash = false;

    private int descX;

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (boxMode) {
            g.setColor(0x4d3e37);
            g.fillRect(x, y, width, height);
            g.setColor(0x433f33);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(0x362e23);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
        } else {
            // Clears with the current colour, then draws the centred background, the box and frame
            // right of the role image, the role image, and the right half of the sign image in the
            // bottom-right corner.
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(MainMenuScreen.backgroundImage, screenWidth >> 1,
                    screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

            g.drawImage(boxImage, screenWidth
                    - boxWidth
                    - ((screenWidth - roleWidth - boxWidth) >> 1), screenHeight
                    - frameHeight - boxHeight >> 1, 0);
            g.drawImage(frameImage, screenWidth
                    - frameWidth
                    - ((screenWidth - roleWidth - frameWidth) >> 1), screenHeight
                    - frameHeight
                    - ((screenHeight - frameHeight - boxHeight) >> 1), 0);

            g.drawImage(roleImage, screenWidth - roleWidth - frameWidth >> 1,
                    screenHeight - roleHeight >> 1, 0);
            g.drawRegion(signImage, signImage.getWidth() >> 1, 0,
                    signImage.getWidth() >> 1, signImage.getHeight(), 0,
                    screenWidth - (signImage.getWidth() >> 1), screenHeight
                            - signImage.getHeight(), 0);
        }
        int oy = y + 6;
        if (boxMode) {
            // The animation anchor textY is 126 below y in box mode, and half the frame height
            // plus 32 below y otherwise.
            textY = oy + (120);
            if (title != null) {
                g.setColor(0x00FFFFFF);
                g.drawString(title, x + (width >> 1), oy,
                             Graphics.HCENTER | Graphics.TOP);
                oy += g.getFont().getHeight();
            }
            g.drawString(moveLabels[index], x + (width >> 1), oy,
                         Graphics.HCENTER | Graphics.TOP);
        } else {
            textY = y + frameHeight - (frameHeight >> 1) + 32;
            if (title != null) {
                g.setColor(0x00);
                g.drawString(title, x + (width >> 1), titleY + 12,
                             Graphics.HCENTER | Graphics.BOTTOM);
            }
            g.drawString(moveLabels[index], x + (width >> 1), y + (frameHeight >> 3),
                         Graphics.HCENTER | Graphics.TOP);
        }
        // Advancing here ties animation speed to the paint rate; repeat mode makes the move loop.
        animation.advance(true);
        animation.draw(x + (width >> 1), textY, g);
        // There is no left arrow on the first move and no right arrow on the last; a pressed arrow
        // is drawn white for one paint, then its flash flag clears.
        if (index != 0) {
            g.setColor(0x687560);
            if (leftFlash) {
                g.setColor(0xFFFFFF);
                leftFlash = false;
            }
            g.fillTriangle(leftArrowX, arrowY, leftArrowX + 8, arrowY - 8,
                           leftArrowX + 8, arrowY + 8);
        }
        if (index != moveNames.length - 1) {
            g.setColor(0x687560);
            if (rightFlash) {
                g.setColor(0xFFFFFF);
                rightFlash = false;
            }
            g.fillTriangle(rightArrowX, arrowY, rightArrowX - 8,
                                 arrowY - 8, rightArrowX - 8, arrowY + 8);
        }
        if (boxMode) {
            g.setColor(0xFFFFFF);
            // The clip keeps the scrolling description inside the panel's side margins.
            g.setClip(x + 8, 0, width - 16, screenHeight);
            g.drawString(moveDescs[index], descX, y + height - 22, 0);
        } else {
            g.setColor(0x000000);
            g.setClip(x + 12, 0, width - 22, screenHeight);
            g.drawString(moveDescs[index], descX, y + height + 22, 0);
        }
        // frame counts 0 to 11, one step per paint.
        frame++;
        if (frame >= 12) {
            frame = 0;
        }
    }

    /**
     * 按指定名字读入动画
     * 
     * @param name String
     */
    private void loadAnimation(String name) {
        // Finds the named animation in animSet and resets it to unmirrored facing.
        animation = Animation.findAnimation(animSet, name);
        if (animation == null) {
            System.err.println(" animation is null : " + name);
        }
        animation.flip(false);
    }

    public final void update() {
        if (KeyInput.isRightPressed()) {
            // A page key restarts the description scroll from the right edge; index stops at both
            // ends, and the flash is dropped there because that arrow is hidden.
            descX = x + width - 8;
            rightFlash = true;
            if (index == moveNames.length - 1) {
                index = moveNames.length - 1;
            } else {
                loadAnimation(moveNames[++index]);
            }
            if (index == moveNames.length - 1) {
                rightFlash = false;
            }
        } else if (KeyInput.isLeftPressed()) {
            descX = x + width - 8;
            leftFlash = true;
            if (index == 0) {
                index = 0;
            } else {
                loadAnimation(moveNames[--index]);
            }
            if (index == 0) {
                leftFlash = false;
            }
        }
        // 描述文字向左滚动，滚出后回到右侧重新开始
        descX -= 2;
        // Text width is estimated as character count times font height; once descX falls below
        // -(width - 100) it wraps, e.g. 18 characters at height 16 give 288, so it restarts below
        // -188.
        int length = moveDescs[index].length();
        length *= DrawUtil.font.getHeight();
        if (descX < -(length - 100)) {
            descX = x + width - 8;
        }
        if (KeyInput.isCancelPressed()) {
            // Cancel closes the panel only when no next screen is set, and resets boxMode so the
            // next panel starts in framed mode.
            if (nextScreen == null) {
                display.popScreen();
                boxMode=false;
            }
        }

    }

    public final short getState() {

        return super.getState();
    }

}
