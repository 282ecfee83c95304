/*
 * Runs one falling hazard through a state byte. On each update it checks the player's position: it
 * may show a hint once (the flag is shared by every instance), then it arms, releases, drops onto
 * solid tiles and steps through the landing animations. draw renders the animation chosen by the
 * state, plus a danger marker over the player. setBounds must run before the first update, since
 * the proximity tests and the fall start from the tile and pixel fields it sets.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.Screen;
import app.ui.SpeechBox;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

/**
 * Falls once its trigger id matches RescueStage.currentStage and the player stands in its tile
 * column. It kills the player on contact, then plays animations 1 and 2 after landing. Player
 * positions are shifted right by 8 to get pixels and divided by 16 to get tiles.
 */
public final class CollapseHazard extends Widget {
   private int pixelX;
   private int pixelY;
   private int tileX;
   private int tileY;
   /**
    * 0 while falling, 1 and 2 while animations 1 and 2 play after landing, 3 once both have
    * finished.
    */
   private byte state;
   private int frameIndex;
   private int tickCounter;
   private Animation currentAnim;
   private Animation[] animations;
   private int triggerId;
   private boolean activated;
   private boolean visible;
   /**
    * Set when the player is killed; it hides the danger marker and stops further contact checks.
    */
   private boolean hit = false;
   private boolean triggered;
   private int waitCounter;
   private static boolean warningPending = true;
   private String warningText = "警觉到了灾难的来临就要尽快冲过去，犹豫只会带来死亡。";
   private int originY;
   private int startTileY;

   public CollapseHazard() {
      ObjectList set = Animation.loadSet("Disaster01");
      this.animations = new Animation[3];
      this.animations[0] = Animation.findAnimation(set, "01");
      this.animations[1] = Animation.findAnimation(set, "02");
      this.animations[2] = Animation.findAnimation(set, "03");
      this.currentAnim = this.animations[0];
   }

   public final void draw(Graphics g, int offsetX, int offsetY) {
      if (!this.hit && this.visible) {
         g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5, (LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
      }

      if(activated){
          switch (state){
              case 2:
                  // The third animation is drawn 60 pixels higher than the first two.
                  currentAnim.drawFrame(frameIndex, pixelX - offsetX, pixelY - offsetY - 60, g);
                  break;
              case 1:
              case 0:
                  currentAnim.drawFrame(frameIndex, pixelX - offsetX, pixelY - offsetY, g);
                  break;
          }
      }
   }

   public final void update() {
      Player2 player = LevelLoader.player;
      // the warning flag is shared by all instances, so the hint is only shown once
      if(this.warningText != null && Math.abs(this.tileX - (player.getPosX() >> 8) / 16) < 3 && Math.abs(this.tileY - (player.getPosY() >> 8) / 16) <= 0 && warningPending) {
         warningPending = false;
         Screen.display.pushScreen(new SpeechBox(19, null, this.warningText, 1));
         SpeechBox.visible = true;
      }

      // Once triggered, activation is immediate when startTileY - originY >= 10. Otherwise
      // waitCounter holds it back: the post-increment first exceeds 10 on the 12th update.
      if(triggered && (startTileY - originY >= 10 || waitCounter++ > 10)){
         activated = true;
      }
      if (!(activated)) {
        if (triggerId == RescueStage.currentStage) {
            int dx = Math.abs(tileX - (player.getPosX() >> 8) / 16);
            int dy = Math.abs(tileY - (player.getPosY() >> 8) / 16);
            // dx <= 0 means the player is in this exact tile column; dy < 5 allows up to 4 rows
            // above or below.
            if (dx <= 0 && dy < 5){
                triggered = true;
                visible = true;
            }
        }
      } else {
         switch(this.state) {
         case 0: {
             // look for solid ground (tile value 3) under the falling sprite
             int left = this.pixelX + this.currentAnim.getLeft(0) >> 4;
             int right = this.pixelX + this.currentAnim.getRight(0) >> 4;
             int row = this.pixelY + 7 + 1 >> 4;
             int falling = 1;
             for(int i = left; i <= right; ++i) {
                if (TileMap.cellAt(i, row) == 3) {
                   this.pixelY = (row << 4) - 8;
                   falling = 0;
                   break;
                }
             }
             
            if (falling == 0) {
                state = (byte)(state + 1);
                this.currentAnim = this.animations[1];
                this.frameIndex = 0;
                this.visible = false;
            } else {
                // No ground yet, so the hazard drops 11 pixels and tests the player's pixel
                // position, shifted 40 pixels up, against the current frame.
                pixelY += 11;
                 if (!(hit)) {
                    if (this.currentAnim.contains(this.pixelX - (player.getPosX() >> 8), (pixelY) - (player.getPosY() >> 8) - 40, this.frameIndex)) {
                       player.health = 0;
                       hit = true;
                       player.setState(110);
                    }
                 }
            }
                   
            break;
         }
         case 1: 
         case 2:
             // At the last frame of animations[1], state 2 loads animations[2]. After that, state
             // 3 leaves animations[2] as the current one.
             if(this.currentAnim.isLastFrame(this.frameIndex)) {
                 ++this.state;
                 if (state < animations.length){
                    this.currentAnim = this.animations[this.state];
                    this.frameIndex = 0;
                 }
             }

            break;
         case 3:
             // State 3 runs on every later update but only acts if the player was hit.
             if(hit) {
                   player.setState(119);
             }
         }
      }

      // Because of the post-increment, frames advance on every sixth update. This also runs before
      // activation, so the frame index keeps cycling while idle.
      if (this.currentAnim != null && this.tickCounter++ > 4) {
         this.tickCounter = 0;
         this.frameIndex = this.currentAnim.nextFrame(this.frameIndex);
      }
   }

   /**
    * Tile coordinates become pixels at 16 per tile. row sets only the starting vertical pixel,
    * tileY is kept for proximity tests and the delay check, and reserved is unused.
    */
   public final void setBounds(int tileX, int row, int tileY, int trigger, int reserved) {
      this.triggerId = trigger;
      this.tileX = tileX;
      this.tileY = tileY;
      this.pixelX = tileX << 4;
      this.pixelY = row << 4;
      originY = row << 4;
      startTileY = tileY;
   }
}
