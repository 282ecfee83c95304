/*
 * Disaster warning that plays an animation after the player comes near, then deals damage if the
 * player was still close when it started. Arming needs RescueStage.currentStage to equal the
 * trigger from setBounds and the player to be within 2 columns on the trap row. After that, stage
 * 0 waits 10 updates, stage 1 draws and plays the animation to its last frame, and stage 2 applies
 * 30 damage once. warningDone gates the damage: it is set only if warningShown is still true
 * during a stage 1 update.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.Screen;
import app.ui.SpeechBox;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

/**
 * 灾难警告陷阱
 */
public final class WarningTrap extends Widget {

	// 陷阱位置，像素坐标 x,y
	private int posX, posY;

	// 当前阶段
	private byte stage;

	// 帧数
	private int frame;
	private int frameTimer;

	private Animation animation;

	// 资源
	private Animation[] animations;

	private int tileX, tileY;
	// 触发条件
	private int triggerValue;

	// 是否触发
	private boolean triggered;
	private boolean warningShown;
	private boolean warningDone = false;
	private int waitCounter;

	// 是否还需显示提示
	private static boolean introPending = true;

	private String message = "警觉到了灾难的来临就要尽快冲过去，犹豫只会带来死亡。";

	public WarningTrap() {
		ObjectList list = Animation.loadSet("Disaster04");
		animations = new Animation[1];
		animations[0] = Animation.findAnimation(list, "01");
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {

		if (!warningDone && warningShown) {
			g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5,
					(LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
		}

		switch (stage) {
		case 1:
			if (animation != null) { // 绘制动画
				animation.drawFrame(frame, posX - cameraX, posY - cameraY, g);
			}
			break;
		}
	}

	public final void update() {
		Player2 player = LevelLoader.player;

		// 进入陷阱前提示
		if (message != null && Math.abs(tileX - (player.getPosX() >> 8) / 16) < 4
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) <= 0) {
			if (introPending) {
				introPending = false;
				Screen.display.pushScreen(new SpeechBox(19, null, message, 1));
				SpeechBox.visible = true;
			}
		}

		// The empty branch leaves warningShown unchanged inside the range; outside the range it is
		// cleared, which can keep warningDone from being set.
		if (Math.abs(tileX - (player.getPosX() >> 8) / 16) < 2 && Math.abs(tileY - (player.getPosY() >> 8) / 16) <= 0) {
		} else {
			warningShown = false;
		}

		if (!triggered) { // 还未触发
			// The trap arms only while RescueStage.currentStage equals the trigger passed to
			// setBounds.
			if (triggerValue == RescueStage.currentStage) { // 与 RescueStage.currentStage 进行匹配，值相同则执行if中的代码，实现触发
				if (Math.abs(tileX - (player.getPosX() >> 8) / 16) < 2
						&& Math.abs(tileY - (player.getPosY() >> 8) / 16) <= 0) {
					// animation stays null until this point, so neither draw nor the frame step
					// uses it before arming.
					animation = animations[0];
					triggered = true;
					warningShown = true;
				}
			}
		} else {
			// 触发后
			switch (stage) { // 判断动画逻辑上的进行到了哪一步
			case 0: // 等待计时
				// With the pre-increment, stage 1 starts on the 10th update after arming.
				if (++waitCounter == 10)
					stage = 1;
				break;

			case 1: // 播放动画
				// 动画播放完毕
				if (animation.isLastFrame(frame)) {
					// 进入下个阶段
					stage++;
				}
				if (!warningDone && warningShown) {
					warningDone = true;
					warningShown = false;
				}
				break;

			case 2:
				// 判断主角是否进入陷阱状态
				if (warningDone) {
					player.setHazard(this);
					player.damage(30); // 减去血量
					player.updateScoreMeter(3); // 更新HUD分数槽
					// Stage 3 matches no case, so the damage is applied only once.
					stage++;
				}
				break;
			}
		}
		// 更新帧动画
		if (animation != null && frameTimer++ > 7) {
			if (triggered) {
				frameTimer = 0;
				frame = animation.nextFrame(frame);
			}
		}
	}

	/**
	 * tileY comes from triggerRow, posY from row, so the proximity row and the drawing row can
	 * differ. extra is unused.
	 */
	public final void setBounds(int column, int row, int triggerRow, int trigger, int extra) {
		triggerValue = trigger;
		tileX = column;
		tileY = triggerRow;
		posX = column << 4;
		posY = row << 4;
	}
}
