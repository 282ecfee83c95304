/*
 * Repeats a falling-stone cycle with no stage trigger. update counts timer up, and once it passes
 * 80 the stone drops 9 pixels per update and checks contact with the player. When it reaches a
 * tile of value 3, it returns to its starting height with timer at 0. draw shows the stone only
 * while timer exceeds 80, and shows the danger marker while the player is close and not yet hit. A
 * static flag shows the warning hint once across all instances.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.Screen;
import app.ui.SpeechBox;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

public final class HouseCollapse extends Widget {
   private int pixelX;
   private int pixelY;
   private int tileX;
   private int tileY;
   private int frameIndex;
   private int tickCounter;
   private Animation currentAnim;
   private Animation[] animations;
   private boolean inRange;
   private boolean hit = false;
   /**
    * Falling starts on the 82nd update, when the post-increment first reads 81.
    */
   private int timer;
   private int originY;
   private static boolean warningPending = true;
   private String warningText = "这里的房屋不太结实，小心上方掉落的石头。";

   public HouseCollapse() {
      ObjectList set = Animation.loadSet("Disaster08");
      // Only slot 1 is filled, and currentAnim stays animations[1] throughout.
      this.animations = new Animation[3];
      this.animations[1] = Animation.findAnimation(set, "01");
      this.currentAnim = this.animations[1];
   }

   public final void draw(Graphics g, int offsetX, int offsetY) {
      if (!this.hit && this.inRange) {
         g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5, (LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
      }

      if(timer > 80){
         this.currentAnim.drawFrame(this.frameIndex, this.pixelX - offsetX, this.pixelY - offsetY, g);
      }
   }

   public final void update() {
      Player2 player = LevelLoader.player;
      // the warning flag is shared by all instances, so the hint is only shown once
      if(this.warningText != null && Math.abs(this.tileX - (player.getPosX() >> 8) / 16) < 4 && Math.abs(this.tileY - (player.getPosY() >> 8) / 16) <= 0 && warningPending) {
         warningPending = false;
         Screen.display.pushScreen(new SpeechBox(19, null, this.warningText, 1));
         SpeechBox.visible = true;
      }

      // Close means fewer than 3 tiles across and fewer than 5 rows up or down.
      if(Math.abs(tileX - (player.getPosX() >> 8) / 16) < 3 && Math.abs(tileY - (player.getPosY() >> 8) / 16) < 5) {
         this.inRange = true;
      } else {
         this.inRange = false;
      }

      if(timer++ > 80){
          // look for solid ground (tile value 3) under the falling stone
          int left = this.pixelX + this.currentAnim.getLeft(0) >> 4;
          int right = this.pixelX + this.currentAnim.getRight(0) >> 4;
          int row = this.pixelY + 7 + 1 >> 4;
          int falling;
          falling = 1;
          for(int i = left; i <= right; ++i) {
             if (TileMap.cellAt(i, row) == 3) {
                this.pixelY = (row << 4) - 8;
                falling = 0;
                break;
             }
          }
          // on landing the stone starts over from its original height
          if (falling == 0) {
             // Clearing hit lets the next drop strike the player again.
             this.hit = false;
             this.pixelY = originY;
             this.timer = 0;
          }
          // This also runs on the landing update, so the restarted stone sits at originY + 9 while
          // timer 0 keeps it hidden.
          pixelY += 9;
          if(!hit) {
               // The player's pixel position, shifted 18 pixels down, is tested against the
               // current frame. A hit registers the stone as the player's hazard, sets state 103
               // and adds 3 to the score meter.
               if (this.currentAnim.contains(this.pixelX - (player.getPosX() >> 8), (pixelY) - (player.getPosY() >> 8) + 18, this.frameIndex)) {
                  hit = true;
                  player.setHazard(this);
                  player.setState(103);
                  player.updateScoreMeter(3);
               }
          }
          // Frames advance every third update, and only while the stone is falling.
          if (this.currentAnim != null && this.tickCounter++ > 1) {
             this.tickCounter = 0;
             this.frameIndex = this.currentAnim.nextFrame(this.frameIndex);
          }
      }

   }

   /**
    * trigger and reserved are not used, so this hazard runs regardless of stage.
    */
   public final void setBounds(int tileX, int row, int tileY, int trigger, int reserved) {
      this.tileX = tileX;
      this.tileY = tileY;
      this.pixelX = tileX << 4;
      this.pixelY = row << 4;
      this.originY = row << 4;
   }
}
