/*
 * Runs a trap that does not fall. update arms it when the trigger id matches the current stage and
 * the player shares its tile column, then waits ten updates and shows its single animation. On
 * that first shown update it hands itself to the player as the hazard, sets player state 103 and
 * adds 3 to the score meter. draw shows the danger marker while visible and not hit, and shows the
 * animation only in state 1.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

public final class DisasterTrap extends Widget {
   private int pixelX;
   private int pixelY;
   private int tileX;
   private int tileY;
   private byte state;
   private int frameIndex;
   private int tickCounter;
   private Animation currentAnim;
   private Animation[] animations;
   private int triggerId;
   private boolean activated;
   private boolean visible;
   private boolean hit = false;
   private int stepCounter;
   private static boolean warningPending = true;

   public DisasterTrap() {
      ObjectList set = Animation.loadSet("Disaster02");
      this.animations = new Animation[1];
      this.animations[0] = Animation.findAnimation(set, "01");
   }

   public final void draw(Graphics g, int offsetX, int offsetY) {
      if (!this.hit && this.visible) {
         g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5, (LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
      }

      switch(this.state) {
      case 1:
         if (this.currentAnim != null) {
            this.currentAnim.drawFrame(this.frameIndex, this.pixelX - offsetX, this.pixelY - offsetY, g);
         }
         break;
      }

   }

   public final void update() {
      Player2 player = LevelLoader.player;
      // Being 2 or more tiles across or 5 or more rows away clears visible on each update. Arming
      // never sets it again, so a player who leaves range once has escaped.
      if(Math.abs(this.tileX - (player.getPosX() >> 8) / 16) >= 2 || Math.abs(this.tileY - (player.getPosY() >> 8) / 16) >= 5) {
         this.visible = false;
      }

      if (!(this.activated)) {
        if (triggerId == RescueStage.currentStage) {
            int dx = Math.abs(tileX - (player.getPosX() >> 8) / 16);
            int dy = Math.abs(tileY - (player.getPosY() >> 8) / 16);
            if (dx <= 0 && dy < 5){
               this.currentAnim = this.animations[0];
               this.activated = true;
               this.visible = true;
            }
        }
      } else {
         switch(this.state) {
         case 0:
            // The pre-increment makes the 10th update after arming switch to state 1.
            if (++this.stepCounter == 10) {
               this.state = 1;
            }
            break;
         case 1:
            if (this.currentAnim.isLastFrame(this.frameIndex)) {
               ++this.state;
            }

            // The hit only lands if the player never left range during the wait.
            if(!hit && visible) {
               hit = true;
               visible = false;
               player.setHazard(this);
               player.setState(103);
               player.updateScoreMeter(3);
            }
            break;
         // State 2 moves to 3 only after a hit; state 3 has no case and does nothing.
         case 2:
            if(hit) {
               ++this.state;
            }
         }
      }

      // Frames advance every fifth update, and only once armed.
      if (this.currentAnim != null && this.tickCounter++ > 3 && this.activated) {
         this.tickCounter = 0;
         this.frameIndex = this.currentAnim.nextFrame(this.frameIndex);
      }

   }

   public final void setBounds(int tileX, int row, int tileY, int trigger, int reserved) {
      this.triggerId = trigger;
      this.tileX = tileX;
      this.tileY = tileY;
      this.pixelX = tileX << 4;
      this.pixelY = row << 4;
   }
}
