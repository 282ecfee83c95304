/*
 * Runs the title screen in two phases, chosen by introPlaying. For 3 s after construction, paint
 * fills the screen white with two looping animations, and update ignores keys. Then update shrinks
 * a grid of black tiles by 3 pixels per update, and once they vanish the menu takes key input.
 * Left and right move selectedIndex and set a flash flag that paint consumes. Select either
 * replaces this screen with stage select or payment, or appends a settings, help, about or quit
 * box as a child. The quit box reports back through onScreenChanged.
 */
package logic;

import app.ui.Animation;
import app.ui.DialogScreen;
import app.ui.DrawUtil;
import app.ui.KeyInput;
import app.ui.MenuBox;
import app.ui.MessageBox;
import app.ui.ObjectList;
import app.ui.RecordStoreUtil;
import app.ui.Screen;
import app.ui.ScreenListener;
import app.ui.SkillPanel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import payment.PaymentScreen;

/**
 * Title screen: a 3 s intro and a tile reveal, then a menu showing one item at a time. Left and
 * right browse the items, and the select key chooses one.
 */
public final class MainMenuScreen extends Screen implements ScreenListener {
   public static Image backgroundImage;
   public static Image wordsImage;
   public static Image boxImage;
   /**
    * Matches menuItems by index; the select switch acts on the id at selectedIndex, not on the
    * label.
    */
   private short[] optionIds = new short[]{0, 1, 2, 3, 4};
   private String[] menuItems = new String[]{"开始游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
   private int selectedIndex;
   private int wordsX;
   private int wordsY;
   private int boxX;
   private int boxY;
   private int textX;
   private int textY;
   private long startTime;
   private int scrollX;
   private int scrollY;
   private int tileWidth;
   private int tileHeight;
   private ObjectList loadGroup;
   private ObjectList idleGroup;
   private Animation introAnim;
   private Animation idleAnim;
   private boolean introPlaying;
   /**
    * Set by update on a key press and cleared by paint after one frame drawn in white.
    */
   private boolean leftArrowFlash = false;
   private boolean rightArrowFlash = false;

   private int leftArrowX;
   private int rightArrowX;
   private int arrowY;
   private int arrowInset;

   public MainMenuScreen() {
      this.startTime = System.currentTimeMillis();
      this.introPlaying = true;
      this.tileWidth = 48;
      this.tileHeight = 48;
      this.textX = Screen.screenWidth >> 1;
      // The label sits 10 pixels above the box centre, which is three quarters of the way down the
      // screen.
      this.textY = Screen.screenHeight - (Screen.screenHeight >> 2) - 10;
      wordsImage = DrawUtil.loadImage("/mid/beginWords.png");
      backgroundImage = DrawUtil.loadImage("/mid/beginBG.png");
      boxImage = DrawUtil.loadImage("/mid/uibox01.png");
      this.boxX = Screen.screenWidth >> 1;
      this.boxY = Screen.screenHeight - (Screen.screenHeight >> 2);
      this.wordsX = Screen.screenWidth >> 1;
      this.wordsY = (Screen.screenHeight >> 3) + 15;
      this.loadGroup = Animation.loadSet("load");
      this.idleGroup = Animation.loadSet("r_01");
      this.introAnim = Animation.findAnimation(this.loadGroup, "动画01");
      this.idleAnim = Animation.findAnimation(this.idleGroup, "闲置");

      // The arrows sit one eighth of the box width inside its edges. With a 160-pixel box, the
      // inset is 20 and the left tip is 60 pixels left of boxX.
      this.arrowInset = boxImage.getWidth() >> 3;
      this.leftArrowX = this.boxX - (boxImage.getWidth() >> 1) + this.arrowInset;
      this.rightArrowX = this.boxX + (boxImage.getWidth() >> 1) - this.arrowInset;
      this.arrowY = this.boxY;
   }

   public final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
      // Each image is centred on its point. All three images are nulled together when the menu
      // is left.
      if (backgroundImage != null) {
         g.drawImage(backgroundImage, Screen.screenWidth >> 1, Screen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(wordsImage, this.wordsX, this.wordsY, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(boxImage, this.boxX, this.boxY, Graphics.HCENTER | Graphics.VCENTER);
      }

        // There is no left arrow on the first item and no right arrow on the last, matching the
        // clamps in update.
        if(this.selectedIndex != 0) {
            g.setColor(-9931424);
            if(this.leftArrowFlash) {
               g.setColor(16777215);
               this.leftArrowFlash = false;
            }

            // The tip is at leftArrowX, with the base 8 pixels to the right and 16 pixels tall, so
            // it points left; the right arrow mirrors it.
            g.fillTriangle(this.leftArrowX, this.arrowY, this.leftArrowX + 8, this.arrowY - 8, this.leftArrowX + 8, this.arrowY + 8);
        }

        if(this.selectedIndex != this.optionIds.length - 1) {
            g.setColor(-9931424);
            if(this.rightArrowFlash) {
               g.setColor(16777215);
               this.rightArrowFlash = false;
            }

            g.fillTriangle(this.rightArrowX, this.arrowY, this.rightArrowX - 8, this.arrowY - 8, this.rightArrowX - 8, this.arrowY + 8);
        }

      g.setColor(0);
      g.drawString(this.menuItems[this.selectedIndex], this.textX, this.textY, Graphics.HCENTER | Graphics.TOP);
      // Drawn last so that the intro and its tile overlay cover the menu.
      if (this.introPlaying) {
         if (System.currentTimeMillis() - this.startTime < 3000L) {
            g.setColor(16777215);
            g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (this.introAnim != null && this.idleAnim != null) {
               this.introAnim.advance(true);
               this.introAnim.draw(Screen.screenWidth >> 1, Screen.screenHeight >> 1, g);
               this.idleAnim.advance(true);
               // The idle animation is mirrored and drawn at a quarter of the width, beside the
               // centred intro animation.
               this.idleAnim.flip(true);
               this.idleAnim.draw(Screen.screenWidth >> 2, Screen.screenHeight >> 1, g);
            }
         } else {
            // shrinking black tiles that reveal the menu after the intro
            g.setColor(0);

            // Column and row counts use the current tile size, while positions keep a 48-pixel
            // stride, so the gaps widen as tiles shrink. At 240 pixels wide and tileWidth 48, that
            // is 240 / 48 + 1 = 6 columns.
            for(int col = 0; col < Screen.screenWidth / this.tileWidth + 1; ++col) {
               for(int row = 0; row < Screen.screenHeight / this.tileHeight + 1; ++row) {
                  g.fillRect(col * 48 + this.scrollX, row * 48 + this.scrollY, this.tileWidth, this.tileHeight);
               }
            }
         }
      }

   }

   public final void update() {
        // Tiles start at 48 and lose 3 per update, so the reveal ends after 16 updates. During the
        // first 3 s neither branch runs, so keys are ignored.
        if(System.currentTimeMillis() - this.startTime >= 3000L && this.introPlaying) {
            ++this.scrollX;
            ++this.scrollY;
            this.tileWidth -= 3;
            this.tileHeight -= 3;
            if(this.tileWidth <= 0 || this.tileHeight <= 0) {
               this.introPlaying = false;
               this.scrollX = 0;
               this.scrollY = 0;
               this.tileWidth = 48;
               this.tileHeight = 48;
            }
        } else if (!this.introPlaying) {
            if(KeyInput.isSelectPressed()) {
               switch(optionIds[this.selectedIndex]) {
               case 0:
                    // Each byte of the stage record marks one stage: 0 unlocks it and any other
                    // value locks it. With no record, unlocked is left as it was.
                    if(RecordStoreUtil.loadBytes("jhys_stageRec") == null) {
                        System.out.println("record is null--dev in MainMenuViewNew");
                    } else {
                        System.out.println("record is not null--dev in MainMenuViewNew");

                        for(int i = 0; i < RecordStoreUtil.loadBytes("jhys_stageRec").length; ++i) {
                            if(RecordStoreUtil.loadBytes("jhys_stageRec")[i] == 0) {
                                StageSelectScreen.unlocked[i] = true;
                            } else {
                                StageSelectScreen.unlocked[i] = false;
                            }
                        }
                    }

                    // Whether the pay record exists decides between stage select and the payment
                    // screen.
                    if (RecordStoreUtil.loadBytes("ldxn_pay") != null) {
                        Screen.display.setScreen(new StageSelectScreen());
                    } else {
                        Screen.display.setScreen(new PaymentScreen());
                    }

                    // Nulling the shared images makes paint skip them.
                    backgroundImage = null;
                    boxImage = null;
                    wordsImage = null;
                    StageSelectScreen.pending = true;
                    break;
               case 1: {
                    String[][] options = {{"音乐"}, {"开启", "关闭"}};
                    MenuBox menuBox = new MenuBox(18, null, options, -1, -1);
                    menuBox.setOffset(-1, 1);
                    this.append(menuBox);
                  break;
               }
               case 2: {
                  String[] lines = new String[]{"方向键←向左跑", "方向键→向右跑", "方向键↑向前跳", "方向键↓前滚翻"};
                  this.append(new SkillPanel(18, "动作列表", lines, 8));
                  break;
               }
               case 3: {
                   DialogScreen about = new DialogScreen(18, "游戏关于", "公司名称：示例软件工作室\n \n 公司地址：示例城示例大街100号\n \n 客服电话：000-00000000\n \n ", 8);
                   about.setOffset(-1, 1);
                   this.append(about);
                  break;
               }
               case 4: {
                    // 104 and 100 are the states that onScreenChanged reads back from this box.
                    Screen confirm = new MessageBox(18, "您确定要退出游戏吗", "是", "否", 104, 100);
                    confirm.setListener(this);
                    if(!MessageBox.visible) {
                        confirm.setOffset(0, 1);
                    }

                    this.append(confirm);
               }
               }
            } else if(KeyInput.isLeftPressed()) {
                this.leftArrowFlash = true;
                --this.selectedIndex;
                if(this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                    return;
                }
            } else if(KeyInput.isRightPressed()) {
                this.rightArrowFlash = true;
                // Stops at the last index; together with the left clamp, this keeps selectedIndex
                // inside optionIds.
                ++this.selectedIndex;
                if(this.selectedIndex > this.optionIds.length - 1) {
                    this.selectedIndex = this.optionIds.length - 1;
               }
            }
        }
   }

   /**
    * State 100 resets this screen's offset and calls resetScreen on the display; state 104 ends
    * the application through GameMIDlet.exit.
    */
   public final void onScreenChanged(Screen source) {
      switch(source.getState()) {
      case 100:
         setOffset(-1, -1);
         Screen.display.resetScreen();
         break;
      case 104:
         GameMIDlet.exit();
      }

   }
}
