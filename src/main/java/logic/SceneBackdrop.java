/*
 * Screen that paints a scaled-down view of the level. paint tiles the upper half of the screen
 * using the image size, places a centered picture, then positions a marker for the player and one
 * for each (xs[i], ys[i]) pair. The divisor of 15 or 17 and the vertical offset come from
 * RescueStage.stageIndex. update closes the screen on cancel when no listener is set.
 */
package logic;

import app.ui.DrawUtil;
import app.ui.KeyInput;
import app.ui.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *    场景
 */

public final class SceneBackdrop extends Screen {
	
	private Image backdrop;
	/**
	 * The loops run over xs.length and read ys[i], so ys must be at least as long as xs; xs is in
	 * tile columns and ys is a pixel offset from mid-screen.
	 */
	private int[] xs, ys;
	
	public SceneBackdrop(int[] xs, int[] ys) {
		this.xs = xs;
		this.ys = ys;
	}
	
	public final void paint(Graphics g) {
		
		// Loaded again on every paint call.
		backdrop = DrawUtil.loadImage("/mid/vip00.png");
		int imageWidth = ((Image) null).getWidth();
		int imageHeight = ((Image) null).getHeight();

		// One extra column covers the partial tile at the right edge; the rows fill only the upper
		// half.
		int colCount = Screen.screenWidth / imageWidth + 1;
		int rowCount = (Screen.screenHeight >> 1) / imageHeight;

		// 平铺绘制上半屏
		for (int x = 0; x < colCount; x++) {
			for (int y = 0; y < rowCount; y++) {
				g.drawImage(null, x * imageWidth, 0 + y * imageHeight, 0);
			}
		}
		g.drawImage(null, Screen.screenWidth >> 1, Screen.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		
		// 按玩家位置绘制
		switch(RescueStage.stageIndex) {
		case 1:
			// The player pixel position is divided by 17 for stage 1 and by 15 for the other
			// stages; for example, x 340 at stage 1 gives 20.
			g.drawImage(null, ((LevelLoader.player.getPosX() >> 8)) / 17,
					(Screen.screenHeight >> 1) - 6 + ((LevelLoader.player.getPosY()>>8))/16, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 2:
			g.drawImage(null, ((LevelLoader.player.getPosX() >> 8)) / 15,
					(Screen.screenHeight >> 1) - 4 + ((LevelLoader.player.getPosY()>>8))/15, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 3:
			g.drawImage(null, ((LevelLoader.player.getPosX() >> 8)) / 15,
					(Screen.screenHeight >> 1) - 2 + ((LevelLoader.player.getPosY()>>8))/15, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 4:
			g.drawImage(null, ((LevelLoader.player.getPosX() >> 8)) / 15,
					(Screen.screenHeight >> 1) - 1 + ((LevelLoader.player.getPosY()>>8))/16, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 5:
			g.drawImage(null, ((LevelLoader.player.getPosX() >> 8)) / 15,
					(Screen.screenHeight >> 1) - 2 + ((LevelLoader.player.getPosY()>>8))/15, Graphics.VCENTER | Graphics.HCENTER);
			break;
		}
			
		// 在各个坐标处绘制图像
		switch(RescueStage.stageIndex) {
		case 1:
			for (int i = 0; i < xs.length; i++) {
				// column * tileWidth + 8 is the pixel center of the column; column 10 gives 168 /
				// 17 = 9.
				g.drawImage(backdrop, (xs[i] * TileMap.tileWidth + 8) / 17,
						(Screen.screenHeight >> 1) - 8 + ys[i],
						Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 2:
			for (int i = 0; i < xs.length; i++) {
				g.drawImage(backdrop, (xs[i] * TileMap.tileWidth + 8) / 15,
						(Screen.screenHeight >> 1) - 2 + ys[i],
						Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 3:
			for (int i = 0; i < xs.length; i++) {
				g.drawImage(backdrop, (xs[i] * TileMap.tileWidth + 8) / 15,
						(Screen.screenHeight >> 1)  + ys[i],
						Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		case 4:
			for (int i = 0; i < xs.length; i++) {
				g.drawImage(backdrop, (xs[i] * TileMap.tileWidth + 8) / 15,
						(Screen.screenHeight >> 1)  + ys[i],
						Graphics.VCENTER | Graphics.HCENTER);
			}
			break;
		}
	}

	public final void update() {

		// listener comes from Screen.
		if (KeyInput.isCancelPressed() && listener == null) {
			Screen.display.resetScreen();
		}
	}
}
