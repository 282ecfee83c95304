/*
 * Moss patch that makes the player roll for a slip. Standing exactly on the trap tile resets stage
 * to 0 and sets triggered, so stages 1 and 2 only run once the player leaves that tile. Stage 1
 * follows on the next update, the roll happens at stage 2, and stage 3 matches no case until the
 * player steps on the tile again. The tip shows once, when the player is within 2 columns on the
 * trap row.
 */
package logic;

import java.util.Random;

import app.ui.Screen;
import app.ui.SpeechBox;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

/*
 * 苔藓陷阱
 */
public final class MossTrap extends Widget {

	// 触发位置 tile 横纵坐标
	private int tileX, tileY;

	private byte stage;

	private boolean triggered;

	private boolean flag = false;

	private int count = 5;
	private int[] results = new int[count];

	/**
	 * Shared by all MossTrap instances, so the tip appears at most once while it stays false.
	 */
	private static boolean armed = true;
	private String message = "地面上长有苔藓，不注意是会滑倒的。";

	public MossTrap() {

	}

	public final void draw(Graphics g, int cameraX, int cameraY) {

		if (triggered) { // 绘制叹号
			g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5,
					(LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
		}
	}
	public final void update() {
		Player2 player = LevelLoader.player;
		// A distance of at most 0 means exactly the same tile column and row.
		if (Math.abs(tileX - (player.getPosX() >> 8) / 16) <= 0
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) <= 0) {
			stage = 0;
			triggered = true;
		} else {
			triggered = false;
		}

		// 显示苔藓提示
		if (message != null && Math.abs(tileX - (player.getPosX() >> 8) / 16) < 3
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) <= 0) {
			if (armed) {
				armed = false;
				Screen.display.pushScreen(new SpeechBox(19, null, message, 1));
				SpeechBox.visible = true;
			}
		}

		switch (stage) {
		case 0:
			if (triggered) {
				stage = 1;
				flag = true;
				triggered = false;
			}
			break;

		case 1:
			if (flag) {
				flag = false;
				stage++;
			}
			break;

		case 2: // 检测会不会滑倒
			if (count > 0) {
				// The roll gives 0 to 8; with count 5, the values 0 to 4 (5 of 9) pick state 109
				// and the others pick state 103.
				results[0] = Math.abs((new Random()).nextInt()) % 9;

				if (results[0] <= count - 1) {
					player.setHazard(this);
					player.setState(109);
				} else {
					player.setHazard(this);
					player.setState(103);
				}
			}
			player.updateScoreMeter(3); // 更新HUD分数槽
			stage++;
			break;
		}
	}

	/**
	 * Only the column and triggerRow are kept; draw uses no trap position, so row is not needed.
	 */
	public final void setBounds(int column, int row, int triggerRow, int trigger, int extra) {
		tileX = column; // 目标位置 tile 横坐标
		tileY = triggerRow; // 目标位置 tile 纵坐标
	}
}
