/*
 * Fire hazard that warns the player, shows a danger icon near them and damages them while they
 * overlap its animation. Each update converts the player position to pixels (shift right by 8) and
 * then to tiles (divide by 16), and compares it with tileX/tileY from setBounds. It then shows the
 * speech tip once, sets nearPlayer for the icon that draw paints, tests overlap with the current
 * frame and advances the animation. setBounds must run before update and draw so that the tile and
 * pixel positions are set.
 */
package logic;

import app.ui.Animation;
import app.ui.ObjectList;
import app.ui.Screen;
import app.ui.SpeechBox;
import app.ui.Widget;
import javax.microedition.lcdui.Graphics;

/*
 * 关卡中的火陷阱类
 */
public final class FireTrap extends Widget {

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

	// 是否已碰到火焰
	private boolean hitOnce = false;
	
	/**
	 * Static, so every FireTrap shares it: once any instance shows the tip, no instance shows it
	 * again while this stays false.
	 */
	private static boolean armed = true;
	private String message = "注意前面燃烧的火焰，过于接近是会被烧伤的。";

	public FireTrap() {
		// Only slot 1 of the array is filled, and animation points at it.
		ObjectList list = Animation.loadSet("Disaster03");
		animations = new Animation[3];
		animations[1] = Animation.findAnimation(list, "01");
		animation = animations[1];
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {

		if (!hitOnce && nearPlayer) {
			g.drawImage(LevelLoader.player.getDangerImage(), (LevelLoader.player.getPosX() >> 8) - RescueStage.scrollX - 5,
					(LevelLoader.player.getPosY() >> 8) - RescueStage.scrollY - 120, 0);
		}
		// 绘制火焰
		animation.drawFrame(frame, posX - cameraX + 5, posY - cameraY, g);
	}

	private int hitCounter;
	
	public final void update() {
		Player2 player = LevelLoader.player;
		
		// 进入陷阱前提示
		if (message != null && Math.abs(tileX - (player.getPosX() >> 8) / 16) < 8
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) < 10) {
			if (armed) {
				armed = false;
				Screen.display.pushScreen(new SpeechBox(19, null, message, 1));
				SpeechBox.visible = true;
			}
		}
		
		if (Math.abs(tileX - (player.getPosX() >> 8) / 16) < 3
				&& Math.abs(tileY - (player.getPosY() >> 8) / 16) < 3) {
			nearPlayer = true;
		} else {
			nearPlayer = false;
		}

		// 判断主角是否进入陷阱状态
		// hitOnce is never cleared, so after the first touch the icon stays hidden.
		if (animation.contains(posX - (player.getPosX() >> 8), posY - (player.getPosY() >> 8) - 18, frame)) {
			hitOnce = true;
			// Damage lands only on every seventh overlapping update: the post-increment lets
			// counter values 0 to 5 pass, and at 6 it deals 3 and resets to 0.
			if (hitCounter++ > 5) {
				hitCounter = 0;
				player.damage(3); // 减去血量
				// At zero health, canFall picks between state 16 and state 114.
				if (player.health == 0) {
					if (player.canFall(1, true)) {
						player.setState(16);
					} else {
						player.setState(114);
					}
				}
				player.updateScoreMeter(3); // 更新HUD分数槽	
			}
		}

		// 更新帧动画
		if (animation != null && frameTimer++ > 1) {
			frameTimer = 0;
			frame = animation.nextFrame(frame);
		}

	}

	public final void setBounds(int column, int row, int triggerRow, int trigger, int extra) {
		tileX = column;
		tileY = triggerRow;
		// The column times 16 gives the pixel x, for example column 5 gives 80; posY uses row
		// while tileY uses triggerRow.
		posX = column << 4;
		posY = row << 4;
	}
}
