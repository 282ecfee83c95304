/*
 * Runs a falling-beam hazard for LevelLoader.player. It wakes for good when the player comes
 * within two tiles of its trigger tile, then waits twenty updates. Next it plays a fall animation
 * in which any contact kills, and then loops a second animation that deals damage every seventh
 * contact update. update drives state from the player's pixel position each frame. draw shows the
 * current phase and a danger icon above the player.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

public final class FallingBeamTrap extends Widget {

	public FallingBeamTrap() {
		
		// With state -1, draw and update match no case, so the trap stays inert until phase 0
		// begins.
		this.state = -1;
		this.warningShown = false;

		ObjectList spriteList2 = Animation.loadSet("Disaster03");
		ObjectList spriteList1 = Animation.loadSet("Disaster07");
		this.animations = new Animation[2];
		this.animations[0] = Animation.findAnimation(spriteList1, "01");
		this.animations[1] = Animation.findAnimation(spriteList2, "02");
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {
		
		// Nothing clears visible once activation sets it, so the icon stays above the player for
		// the rest of the trap's life.
		if (this.visible) {
			g.drawImage(
					LevelLoader.player.getDangerImage(),
					(LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5,
					(LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120,
					0);
		}

		switch (this.state) {
		case 0:
			this.currentAnim.drawFrame(this.frameIndex,
					this.pixelX - cameraX, this.pixelY - cameraY, g);
			break;
		case 1:
			// Phase 1 draws two copies of the frame, offset 12 pixels right, then 18 right and 18
			// down.
			this.currentAnim.drawFrame(this.frameIndex,
					(this.pixelX - cameraX) + 12, this.pixelY - cameraY, g);
			this.currentAnim.drawFrame(this.frameIndex,
					(this.pixelX - cameraX) + 18, (this.pixelY - cameraY) + 18, g);
			break;
		}
	}
	
	public final void update() {
		// Shifting right by 8 gives pixels, which the tile division and the contact offsets below
		// work in.
		int playerX = LevelLoader.player.getPosX() >> 8;
		int playerY = LevelLoader.player.getPosY() >> 8;

		if (!this.activated) {
			// Within two tiles on both axes, e.g. tileX 10 against player tile 12, activates the
			// trap; until then visible only mirrors this test and update stops here.
			if (Math.abs(this.tileX - playerX / 16) < 3
					&& 
					Math.abs(this.tileY - playerY / 16) < 3) {

				this.activated = true;
				this.visible = true;
			} else {
				this.visible = false;
			}
			return;
		}

		// The update that reads 20 is the twenty-first after activation and switches to phase 0;
		// before that currentAnim is null, so no frame is stepped.
		switch (this.stepCounter++) {
		case 20:
			this.state = 0;
			this.currentAnim = this.animations[this.state];
			break;
		}

		switch (this.state) {
		case 0:
			if (this.currentAnim.contains(this.pixelX
					- playerX, this.pixelY - playerY,
					this.frameIndex)) {
				// Any contact in the fall phase kills outright. canFall picks between the two
				// death states.
				LevelLoader.player.health = 0;
				if (LevelLoader.player.canFall(1, true)) {
					LevelLoader.player.setState(16);
				} else {
					LevelLoader.player.setState(114);
				}
			}
			
			// This is checked after the contact test, so the last frame of the fall can still kill
			// before phase 1 takes over at frame 0.
			if (this.currentAnim.isLastFrame(this.frameIndex)) {
				if (++this.state < this.animations.length) {
					this.currentAnim = this.animations[this.state];
					this.frameIndex = 0;
				}
			}
			break;
		case 1:
			if (this.currentAnim.contains(this.pixelX
					- playerX, (this.pixelY - playerY) - 18,
					this.frameIndex)) {

				// The counter runs across all contact updates and is reset only when it fires:
				// counts 0 to 5 pass and 6 deals 3 damage.
				if (this.hitCounter++ > 5) {
					this.hitCounter = 0;
					LevelLoader.player.damage(3);
					if (LevelLoader.player.health == 0) {
						if (LevelLoader.player.canFall(1, true)) {
							LevelLoader.player.setState(16);
						} else {
							LevelLoader.player.setState(114);
						}
					}
					// The score meter is updated after every damage, whether or not it was fatal.
					LevelLoader.player.updateScoreMeter(3);
				}
			}
			break;
		}
		
		// Advances one frame every three updates, since the test passes only when tickCounter
		// reads 2.
		if (this.currentAnim != null && this.tickCounter++ > 1) {
			this.tickCounter = 0;
			this.frameIndex = this.currentAnim.nextFrame(this.frameIndex);
		}
	}

	public final void setBounds(int column, int row, int triggerRow, int stage, int extra) {
		
		this.tileX = column;
		// The proximity test uses the trigger row, while drawing uses row times 16, e.g. row 4
		// gives y 64.
		this.tileY = triggerRow;
		this.pixelX = column << 4;
		this.pixelY = row << 4;
	}
	
	private int tileX;

	private int tileY;

	private int pixelX;

	private int pixelY;

	private byte state;

	private int tickCounter;

	private Animation[] animations;

	private Animation currentAnim;

	private int frameIndex;

	private boolean activated;

	private boolean visible;

	private int hitCounter;

	private int stepCounter;

	private boolean warningShown;

	private static boolean enabled = true;
	
}
