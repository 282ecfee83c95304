/*
 * Gust that sweeps rightward across the level over and over and moves back any player it touches.
 * Once cycleCounter passes 200 (on the 202nd update), active becomes true; nothing here turns it
 * off, and the counter keeps cycling. While active, the gust moves 8 pixels per update and wraps
 * back to its start column once it is more than 95 tiles past tileX. On overlap it either shifts
 * the player left or sets state 16, depending on sideRushEnabled.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.Screen;
import app.ui.SpeechBox;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

/**
 * 狂风陷阱
 */
public final class WindTrap extends Widget {

	// 陷阱位置，像素坐标 x,y
	private int posX, posY;

	// 帧数
	private int frame;
	private int frameTimer;

	private Animation animation;

	// 资源
	private Animation[] animations;

	private int tileX, tileY;

	private boolean nearPlayer;

	private boolean hitPlayer = false;
	private int cycleCounter;

	/**
	 * Shared by all instances.
	 */
	private static boolean introPending = true;
	private String message = "前方有旋风刮过，硬冲是没有用的。";
	private boolean active;

	// 风的起始瓦片列
	private int startTile;

	public WindTrap() {
		ObjectList list = Animation.loadSet("Disaster06");
		animations = new Animation[3];
		animations[1] = Animation.findAnimation(list, "01");
		animation = animations[1];
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {

		if (!hitPlayer && nearPlayer) {
			g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5,
					(LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
		}
		if (active) {
			animation.drawFrame(frame, posX - cameraX, posY - cameraY, g);
		}
	}

	public final void update() {
		Player2 player = LevelLoader.player;

		// 进入陷阱前提示
		if (message != null && Math.abs(tileX - (player.getPosX() >> 8) / 16) < 3
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) < 10) {
			if (introPending) {
				introPending = false;
				Screen.display.pushScreen(new SpeechBox(19, null, message, 1));
				SpeechBox.visible = true;
			}
		}
		// True only in the same column and within 10 rows.
		if (Math.abs(tileX - (player.getPosX() >> 8) / 16) <= 0
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) < 10) {
			nearPlayer = true;
		} else {
			nearPlayer = false;
		}

		// 反复攻击主角
		if (cycleCounter++ > 200) {
			cycleCounter = 0;
			active = true;
		}
		if (active) {
			posX += 8;
			// 判断主角是否进入陷阱状态
			if (animation.contains(posX - (player.getPosX() >> 8), posY - (player.getPosY() >> 8) + 40, frame)) {
				hitPlayer = true;
			}

			// 风吹出范围后回到起点
			if (posX >> 4 > tileX + 95) {
				posX = startTile << 4;
			}

			// hitPlayer is cleared right away, so every overlapping update applies the effect
			// again.
			if (hitPlayer) {
				hitPlayer = false;
				player.setHazard(this);
				if (sideRushEnabled) {
					// Subtracts 10 pixels and then converts to a tile: x 100 gives 90 >> 4 = 5.
					player.placeAt(((player.getPosX() >> 8) - 10) >> 4, (player.getPosY() >> 8) >> 4); // 把玩家移到左侧瓦片位置
					player.updateScoreMeter(3); // 更新HUD分数槽
				} else {
					player.setState(16);
					player.updateScoreMeter(3); // 更新HUD分数槽
				}
			}

			// 更新帧动画
			if (animation != null && frameTimer++ > 1) {
				frameTimer = 0;
				frame = animation.nextFrame(frame);
			}
		}

	}

	/**
	 * Static, so one setting applies to every WindTrap.
	 */
	public static boolean sideRushEnabled;

	public final void setBounds(int column, int row, int triggerRow, int trigger, int extra) {
		// 风出现的初始位置
		tileX = column;
		// startTile keeps the column to reset to, while posX moves.
		startTile = column;
		tileY = triggerRow;
		posX = column << 4;
		posY = row << 4;
	}
}
