/*
 * Falling-rock hazard run as a staged state machine. Until it is armed, it waits for
 * RescueStage.currentStage to equal the trigger from setBounds and for the player to be within 3
 * columns and 5 rows; this sets started, and triggered follows on a later update. Stage 0 drops
 * the rock 13 pixels per update, tests a hit on the player and lands on a collision cell of type
 * 3. Stages 1 to 3 play animations 1 to 3 in turn, and stage 4 sets startedFalling, which turns on
 * the proximity check that runs after landing.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.Screen;
import app.ui.SpeechBox;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

/*
 * 落石陷阱
 */
public final class RockFallTrap extends Widget {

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

	private int triggerValue;

	// 是否触发
	private boolean triggered;
	private boolean warningShown;

	// 落石只砸一遍
	private boolean hit = false;
	private boolean startedFalling;

	private int fallCounter;

	private int waitCounter;

	// 是否开始下落计时
	private boolean started;

	private static boolean armed = true;
	private String message = "警觉到了灾难的来临就要尽快冲过去，犹豫只会带来死亡。";

	private int startY;
	private int startTileY;

	public RockFallTrap() {

		ObjectList list = Animation.loadSet("Disaster01");
		animations = new Animation[4];
		animations[0] = Animation.findAnimation(list, "04");
		animations[1] = Animation.findAnimation(list, "02");
		animations[2] = Animation.findAnimation(list, "03");
		animations[3] = Animation.findAnimation(list, "05");
		// Index 0 is used while the rock falls; indexes 1 to 3 are played in stages 1 to 3.
		animation = animations[0];
	}

	/*
	 * 绘制岩石下落的过程
	 */
	public final void draw(Graphics g, int cameraX, int cameraY) {

		// 绘制警告图标
		if (!hit && warningShown) {
			g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5,
					(LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
		}

		if (triggered) { // 绘制岩石逐渐下落的过程
			switch (stage) {
			case 0:
			case 1: // 显示岩石状态
				animation.drawFrame(frame, posX - cameraX, posY - cameraY, g);
				break;
			case 2:
				// Stage 2 is drawn 60 pixels higher, and stages 3 and 4 are drawn 111 pixels
				// lower, each offset tied to its animation.
				animation.drawFrame(frame, posX - cameraX, posY - cameraY - 60, g);
				break;
			case 3:
			case 4:
				animation.drawFrame(frame, posX - cameraX, posY - cameraY + 111, g);
				break;
			}
		}
	}

	/**
	 * 检测判断玩家是否进入陷阱范围
	 */
	public final void update() {
		Player2 player = LevelLoader.player;

		// 进入陷阱前提示
		if (message != null && Math.abs(tileX - (player.getPosX() >> 8) / 16) < 6
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) <= 0) {
			if (armed) {
				armed = false;
				Screen.display.pushScreen(new SpeechBox(19, null, message, 1));
				SpeechBox.visible = true;
			}
		}

		// 落石落地后检测主角是否靠近
		if (startedFalling) {

			if (Math.abs(tileX - (player.getPosX() >> 8) / 16) < 3
					&& Math.abs(tileY - (player.getPosY() >> 8) / 16) <= 0) {
				warningShown = true;
				// On the first three close updates (counter 0, 1 and 2) this sets health to 0,
				// moves the player to column tileX and a row 2 lower, and sets state 16; later
				// updates set state 114. The tileY += 2 also moves the trap's own row, so the next
				// row check compares against it.
				if (fallCounter++ > 2) {
					player.setState(114);
				} else {
					player.health = 0;
					player.placeAt(tileX, tileY += 2);
					player.setState(16);

				}
			} else {
				warningShown = false;
			}
		}

		// 控制下落物逐渐下落的过程
		if (started) { // 停留一定时间，也会触发
			// startY and startTileY are fixed in setBounds, so the first test never changes after
			// that. For example, row 0 and triggerRow 12 give 12 - 0 >= 10, which triggers at
			// once; otherwise triggering comes on the 22nd update.
			if (startTileY - startY >= 10 || waitCounter++ > 20) {
				triggered = true;
			}
		}

		if (!triggered) { // 还未触发
			if (triggerValue == RescueStage.currentStage) { // 与 RescueStage.currentStage 进行匹配，值相同则执行if中的代码，实现触发
				if (Math.abs(tileX - (player.getPosX() >> 8) / 16) < 3
						&& Math.abs(tileY - (player.getPosY() >> 8) / 16) < 5) {
					started = true;
					warningShown = true;
				}
			}
		} else {
			// 触发后
			switch (stage) { // 判断动画逻辑上的进行到了哪一步
			case 0: // 检测落石是否砸地
				// The shift binds after the addition, so (posX + left) >> 4 gives the first tile
				// column the rock covers.
				int startX = this.posX + animation.getLeft(0) >> 4;
				int endX = this.posX + animation.getRight(0) >> 4;
				// The row just under the rock: posY 100 gives (100 + 8) >> 4 = 6.
				int row = this.posY + 7 + 1 >> 4;

				// 判断是否 Tile 碰撞
				int i;
				for (i = startX; i <= endX; i++) {
					if (TileMap.cellAt(i, row) == 3) {
						// Snaps the rock 8 pixels above the top of that row, so row 6 gives posY
						// 88.
						this.posY = (row << 4) - 8;
						break;
					}
				}

				// The loop leaves i at endX + 1 when no cell of type 3 is found.
				boolean landed = (i <= endX);
				if (landed) { // 当落石碰撞到地面时
					// 进入下个阶段
					stage = 1;
					animation = animations[1];
					frame = 0;
					warningShown = false;
					break; // break case 0
				}
				this.posY += 13;

				if (!hit) {
					// 判断主角是否进入陷阱状态
					if (animation.contains(posX - (player.getPosX() >> 8), posY - (player.getPosY() >> 8) - 40,
							frame)) {
						player.setHazard(this);
						player.health = 0;
						// Keeping hit true means the rock can strike the player only once.
						hit = true;
						player.setState(110); // 落石砸中
					}
				}
				break;

			case 1:
			case 2:
			case 3: // 依次播放后续动画
				if (animation.isLastFrame(frame)) {
					// 进入下个阶段
					stage++;
					// At stage 4 the value 4 is not below length 4, so animations[3] stays in use.
					if (stage < animations.length) {
						animation = animations[stage];
						frame = 0;
					}
				}
				break;

			case 4: // 在落石后续切换帧
				// If the rock never hit, startedFalling is set at once; after a hit it waits for
				// the last frame.
				if (!hit || animation.isLastFrame(frame)) {
					startedFalling = true;
				}
				break;
			}
		}

		// 更新帧动画
		if (animation != null && frameTimer++ > 4) {
			frameTimer = 0;
			frame = animation.nextFrame(frame);
		}
	}

	/**
	 * tileY and startTileY come from triggerRow, posY from row, and triggerValue from trigger.
	 */
	public final void setBounds(int column, int row, int triggerRow, int trigger, int extra) {

		// 触发条件
		triggerValue = trigger;
		tileX = column;
		tileY = triggerRow;
		posX = column << 4;
		posY = row << 4;

		startY = row << 4;
		startTileY = triggerRow;
	}
}
