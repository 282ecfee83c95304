/*
 * Loads a level's tile images, two drawing layers and a collision grid from a binary resource,
 * then draws the visible part and answers collision queries. loadLevel must run first, because it
 * fills the static map sizes and the cellTypes array that cellAt reads, and the instance arrays
 * that drawLevel uses. clearIndices and clearImages drop those arrays.
 */
package logic;

import java.io.IOException;
import java.io.InputStream;

import app.ui.Screen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 地图与地形图索引类
public final class TileMap {
	// 地图宽度，高度
	private static int mapWidthTiles, mapHeightTiles;

	// 瓦片图像的宽度和高度
	static int tileWidth = 16, tileHeight = 16;

	// 地图像素的宽度和高度
	static int pixelWidth, pixelHeight;

	private Image[] tileImages;

	// 瓦片图集索引数组
	private int[][][] tileIndices;

	// 碰撞单元
	private static byte[][] cellTypes;

	/**
	 * Reads in this order: the image count, that many image ids (each loading /sc/t_<id>.png), the
	 * height and then the width, two layers of cells (one byte 255 for empty, otherwise three
	 * bytes), and then one collision byte per cell. Returns 1 on success and 0 on IOException.
	 */
	public final int loadLevel(int level) {
		// 从 /sc/<关卡>.m 中获取文件数据流
		InputStream is = getClass().getResourceAsStream("/sc/" + level + ".m");
		try {
			tileImages = new Image[is.read()];
			for (int n = 0; n < tileImages.length; n++) {
				tileImages[n] = Image.createImage("/sc/t_" + is.read() + ".png");
			}

			// 地图高度
			mapHeightTiles = is.read() & 255;
			// 地图宽度
			mapWidthTiles = is.read() & 255;

			pixelWidth = mapWidthTiles * tileWidth;
			pixelHeight = mapHeightTiles * tileHeight;

			tileIndices = new int[2][mapHeightTiles][TileMap.mapWidthTiles];

			// 遍历两个索引层
			for (int i = 0; i < 2; i++) {
				tileIndices[i] = new int[mapHeightTiles][TileMap.mapWidthTiles];
				// 遍历索引
				for (int y = 0; y < mapHeightTiles; y++) {
					for (int x = 0; x < TileMap.mapWidthTiles; x++) {
						int b;
						if ((b = is.read() & 255) == 255) {
							tileIndices[i][y][x] = -1;
						} else {
							// 位图ID
							// 瓦片ID
							// 变化形状 0 原图,1 水平翻转,2 垂直翻转,3 旋转180°
							tileIndices[i][y][x] = (b << 16) + ((is.read() & 255) << 8) + (is.read() & 255);
						}
					}
				}
			}

			// 将碰撞单元类型信息读入
			cellTypes = new byte[mapHeightTiles][TileMap.mapWidthTiles];

			for (int y = 0; y < mapHeightTiles; y++) {
				for (int x = 0; x < TileMap.mapWidthTiles; x++) {
					cellTypes[y][x] = (byte) is.read();
				}
			}
			return 1;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

	}

	// 清除瓦片图像索引
	public final void clearIndices() {
		tileIndices = null;
		cellTypes = null;
	}

	// 清除瓦片图像
	public final void clearImages() {
		tileImages = null;
	}

	/*
	 * 地图中的每一个瓦片由图像索引、瓦片索引和变化形状 3 个字节构成
	 */
	final void drawLevel(Graphics g, int cameraX, int cameraY) {
		// 计算出要绘制的瓦片索引
		int startCol = cameraX / tileWidth;
		// The +1 covers a partly visible tile; the end index is clamped to the last map index
		// below.
		int endCol = startCol + Screen.screenWidth / tileWidth + 1;

		int startRow = cameraY / tileHeight;
		int endRow = startRow + Screen.screenHeight / tileHeight + 1;

		// 处理超出地图范围情况
		if (endRow > mapHeightTiles - 1)
			endRow = mapHeightTiles - 1;
		if (endCol > mapWidthTiles - 1)
			endCol = mapWidthTiles - 1;

		// 设置绘图颜色为白色
		g.setColor(0xFFFFFFFF);

		// Pixel offset of the first tile: cameraX 37 gives startCol 2 and posX -5, because column
		// 2 starts at pixel 32.
		int posX = -cameraX % tileWidth;
		int posY = -cameraY % tileHeight;

		// 循环绘制地面瓦片
		for (int n = 0; n < tileIndices.length; n++) {
			for (int y = startRow, ypos = posY; y <= endRow; y++, ypos += tileHeight) {
				for (int x = startCol, xpos = posX; x <= endCol; x++, xpos += tileWidth) {
					// The clip keeps drawRegion inside one 16x16 cell.
					g.setClip(xpos, ypos, tileWidth, tileHeight);
					int t = tileIndices[n][y][x];
					if (t != -1) {
						int ti = t >> 16;
						int tile = ((t >> 8) & 255);
						int trans = (t & 255);

						// The number of tiles per image row; tile 5 in a 64-pixel-wide image sits
						// at (16, 16).
						int colCount = tileImages[ti].getWidth() >> 4;
						int tileSrcX = (tile % colCount) << 4;
						int tileSrcY = (tile / colCount) << 4;
						g.drawRegion(tileImages[ti], tileSrcX, tileSrcY, 16, 16,
								trans == 1 ? Sprite.TRANS_MIRROR
										: (trans == 2 ? Sprite.TRANS_MIRROR_ROT180
												: (trans == 3 ? Sprite.TRANS_ROT180
														: trans)),
								xpos, ypos, 0);
					}
				}
			}
		}
	}

	// 碰撞单元
	public static byte cellAt(int x, int y) {
		// Coordinates outside the map return -1; the collision bytes are signed.
		return ((x < 0) || (x >= mapWidthTiles) || (y < 0) || (y >= mapHeightTiles)) ? -1 : cellTypes[y][x];

	}
}
