/*
 * Water pit that makes the player roll for a slip while they stand near it. Being within 2 columns
 * on the trap row sets triggered, and leaving resets stage to 0. While the player stays in range,
 * stage goes from 0 to 1 to 2 on successive updates, rolls at stage 2, and then rests at stage 3
 * until the player leaves and comes back. The tip shows once, within 5 columns.
 */
package logic;

import java.util.Random;

import app.ui.Screen;
import app.ui.SpeechBox;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

public final class WaterPitTrap extends Widget {

	// 触发位置 tile 横纵坐标
	private int tileX, tileY;

	private byte stage;

	private boolean triggered;

	private boolean flag = false;

	// 随机出 0-8 的点数，不大于 count-1 时取第一种结果，概率为 count/9
	private int count = 2;
	private int[] results = new int[count]; // 随机结果

	/**
	 * Shared by all instances.
	 */
	private static boolean armed = true;
	private String message = "注意前面的水坑，不小心踩上去可是会滑倒的。";

	public WaterPitTrap() {

	}

	public final void draw(Graphics g, int cameraX, int cameraY) {

		// 绘制叹号
		if (triggered) {
			g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5,
					(LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
		}
	}

	/**
	 * 检测判断玩家是否进入陷阱范围
	 */
	public final void update() {
		Player2 player = LevelLoader.player;
		// 触发水坑
		if (Math.abs(tileX - (player.getPosX() >> 8) / 16) < 2
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) <= 0) {
			triggered = true;
		} else {
			stage = 0;
			triggered = false;
		}
		// 显示水坑提示
		if (message != null && Math.abs(tileX - (player.getPosX() >> 8) / 16) < 5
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
				// The roll gives 0 to 8; with count 2, the values 0 and 1 give state 109, and 2 to
				// 8 give state 103.
				results[0] = Math.abs((new Random()).nextInt()) % 9;

				if (results[0] <= count - 1) {
					player.setHazard(this);
					player.setState(109);
				} else {
					player.setHazard(this);
					player.setState(103);
				}
			}
			// The score meter updates on every pass through stage 2, whatever the roll gave.
			player.updateScoreMeter(3); // 更新HUD分数槽
			stage++;
			break;
		}
	}

	/**
	 * row is ignored, and tileY comes from triggerRow.
	 */
	public final void setBounds(int column, int row, int triggerRow, int trigger, int extra) {
		tileX = column;
		tileY = triggerRow;
	}
}
