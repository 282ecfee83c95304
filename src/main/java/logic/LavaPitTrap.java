/*
 * Runs a lava pit that kills LevelLoader.player once they stand on its trigger row close to it.
 * While active, it draws four looping flame sprites. It shows a one-time warning speech box when
 * the player first comes near. There is no activation delay: update recomputes proximity every
 * frame and moves a state machine from armed (0) to firing (1) to spent (2). draw reads the hit
 * flag to decide whether to show the danger icon.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.SpeechBox;
import app.ui.Screen;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

public final class LavaPitTrap extends Widget {

	public LavaPitTrap() {

		// Both flame animations come from one sprite set and are drawn with the shared frameIndex.
		ObjectList spriteList1 = Animation.loadSet("Disaster05");
		this.leftFlame = Animation.findAnimation(spriteList1, "01");
		this.rightFlame = Animation.findAnimation(spriteList1, "02");
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {
		// hit is true while the player is in the kill zone, except on the update that fires the
		// trap, which clears it.
		if (this.hit) {
			g.drawImage(
					LevelLoader.player.getDangerImage(),
					(LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5,
					(LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120,
					0);
		}

		// Four copies in two rows: the upper pair at 10 pixels either side of the anchor and 10
		// up, the lower pair at 5 and 25 pixels right and 10 down.
		this.leftFlame.drawFrame(this.frameIndex,
				(this.pixelX - cameraX) - 10, (this.pixelY - cameraY) - 10,
				g);
		this.rightFlame.drawFrame(this.frameIndex,
				(this.pixelX - cameraX) + 10, (this.pixelY - cameraY) - 10,
				g);
		this.leftFlame.drawFrame(this.frameIndex,
				(this.pixelX - cameraX) + 5, (this.pixelY - cameraY) + 10, g);
		this.rightFlame.drawFrame(this.frameIndex,
				(this.pixelX - cameraX) + 20 + 5,
				(this.pixelY - cameraY) + 10, g);
	}

	public final void update() {
		int playerX = LevelLoader.player.getPosX() >> 8;
		int playerY = LevelLoader.player.getPosY() >> 8;

		// The kill zone is within five tiles horizontally and exactly on the trigger row, because
		// an absolute value is never below zero.
		if (Math.abs(this.tileX - playerX / 16) < 6
				&& 
				Math.abs(this.tileY - playerY / 16) <= 0) {
			this.hit = true;
		} else {
			this.hit = false;
		}

		// The warning message is shown only once
		if (this.message != null
				&& Math.abs(this.tileX - playerX / 16) < 8
				&& Math.abs(this.tileY - playerY / 16) < 10
				&& messagePending) {
			// messagePending is static, so the first trap to show the warning stops every other
			// instance from showing it.
			messagePending = false;
			Screen.display.pushScreen(new SpeechBox(
					19, null, this.message, 1));
			SpeechBox.visible = true;
		}

		switch (this.state) {
		case 0:
			if (this.hit) {
				// Firing is split over two updates: this one sets triggered, and the next update,
				// in state 1, kills the player.
				this.state = 1;
				this.triggered = true;
				this.hit = false;
			}
			break;
		case 1:
			if (this.triggered) {
				this.triggered = false;
				LevelLoader.player.health = 0;
				LevelLoader.player.setState(114);
				LevelLoader.player.updateScoreMeter(3);
				// State 2 matches no case, so the kill and the score update happen only once per
				// trap.
				this.state++;
			}
			break;
		}

		// tickCounter has to pass 5 before frameIndex moves on, which slows the flames well below
		// the update rate.
		if (this.leftFlame != null && this.tickCounter++ > 5) {
			this.tickCounter = 0;
			this.frameIndex = this.leftFlame.nextFrame(this.frameIndex);
		}

		if (this.rightFlame != null && this.tickCounter++ > 5) {
			this.tickCounter = 0;
			this.frameIndex = this.leftFlame.nextFrame(this.frameIndex);
		}
	}

	public final void setBounds(int column, int row, int triggerRow, int stage, int extra) {
		
		this.tileX = column;
		// The trigger row, not the drawing row, sets the row the kill zone demands; pixels are
		// tiles times 16.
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

	private Animation leftFlame;

	private Animation rightFlame;

	private int frameIndex;

	private boolean hit;

	private boolean triggered = false;

	private int cooldown = 2;

	private static boolean messagePending = true;

	private String message = "\u5E95\u4E0B\u7684\u5CA9\u6D46\u6E29\u5EA6\u5F88\u9AD8\u3002";

}
