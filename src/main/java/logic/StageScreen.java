package logic;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import app.ui.Animation;
import app.ui.KeyInput;
import app.ui.ObjectList;
import app.ui.Screen;
import app.ui.SpeechBox;

/**
 * A rescuable character placed on a stage tile. The player talks to it by pressing the select key
 * nearby, and it grants a score and possibly an item when the dialogue ends.
 */
public final class StageScreen
	extends Actor
{
	private ObjectList animationSet;
	private Animation animation;
	private int kind;
	private int animFrame;
	private int animTick;
	private int screenX;
	private int screenY;
	private int tileX;
	private int tileY;
	private boolean fromLeft;
	private String[] messages;
	private int messageCount;
	private int messageIndex;
	private boolean finished;
	private int leftSide;
	private int rightSide;
	private boolean waiting;
	private int type;
	private int needed;
	private int[] counts;
	private boolean found;
	private int lastType;
	private String[] items = { "绷带", "特效药", "祝福石" };
	private int flashTimer;
	private boolean showFlash;
	private static boolean firstVisit = true;
	private String hintText = "看这边还有一个难民，赶快把他带走吧。注：救助难民不仅能够得到更多的分数，还可以延长关卡的时间。";
	private boolean showSign;
	private int signTimer;
	
	public StageScreen(int kind, String imgName, int tx, int ty, boolean fromLeft, boolean flip, String[] msgs, boolean facingRight, int type, int needed)
	{
		this.kind = kind;
		// Asset set names are padded to two digits: kind 3 loads "r_03" and kind 12 loads
		// "r_12".
		if (kind < 10) {
			animationSet = Animation.loadSet("r_0" + kind);
		}else {
			animationSet = Animation.loadSet("r_" + kind);
		}
		animation = Animation.findAnimation(animationSet, imgName);
		// This is a pixel position with an 8-pixel offset. With 16-pixel tiles, tile (2,1) becomes
		// (40,24).
		screenX = (tx * TileMap.tileWidth + 8);
		screenY = (ty * TileMap.tileHeight + 8);
		animation.flip(flip);
		tileX = tx;
		tileY = ty;
		this.fromLeft = fromLeft;
		messages = msgs;
		messageCount = msgs.length;
		if (facingRight)
		{
			leftSide = kind;
			rightSide = 1;
		}
		else
		{
			leftSide = 1;
			rightSide = kind;
		}
		this.type = type;
		this.needed = needed;
		// Each of the `needed` entries is a roll, normally in the range 0..8.
		counts = new int[needed];
		Random rng = new Random();
		for (int i = 0; i < counts.length; i++) {
			counts[i] = (Math.abs(rng.nextInt()) % 9);
		}
	}
	
	public final void startGame()
	{
		// Runs once all messages have been shown. An item is granted if any roll is below
		// `needed`. With needed=3, each roll hits 3 times in 9, so the chance of a grant is
		// 1-(6/9)^3, about 70%. With needed=0 an item is never granted.
		if (messageIndex == messageCount)
		{
			finished = true;
			for (int i = 0; i < needed; i++) {
				if (counts[i] <= needed - 1)
				{
					found = true;
					break;
				}
			}
			if (found) {
				switch (type)
				{
				default: 
					break;
				case 1: 
					// Both item counters stop at 9.
					if (RescueStage.itemCountA != 9)
					{
						RescueStage.itemCountA += 1;
						lastType = 1;
						showFlash = true;
					}
					break;
				case 2: 
					if (RescueStage.itemCountB != 9)
					{
						RescueStage.itemCountB += 1;
						lastType = 2;
						showFlash = true;
					}
					break;
				}
			}
			// Kind 5 stays unfinished so the character keeps drawing and can be spoken to again.
			if (kind == 5) {
				finished = false;
			}
			// The increment is undone for kinds 5 and 6, so only other kinds count toward
			// rescuedCount and award points. The award is 200 points with a power-up and 100
			// without.
			LevelLoader.player.rescuedCount += 1;
			if ((kind == 5) || (kind == 6))
			{
				LevelLoader.player.rescuedCount -= 1;
			}
			else
			{
				showSign = true;
				LevelLoader.player.setTimeBonusPending(true);
				LevelLoader.player.score += (LevelLoader.player.isPowerUp() ? 200 : 100);
				LevelLoader.player.pointsGained = (LevelLoader.player.isPowerUp() ? 200 : 100);
				LevelLoader.player.updateScoreMeter(1);
				LevelLoader.player.enableScoreText(true);
			}
			messageIndex = 0;
		}
		if (!finished)
		{
			// The post-increment check advances the animation frame on every 8th call.
			if ((animation != null) && (animTick++ > 6))
			{
				animTick = 0;
				animFrame = animation.nextFrame(animFrame);
			}
			Player2 p = LevelLoader.player;
			// player position is 8.8 fixed point, tiles are 16 pixels wide
			if (hintText != null) {
				// Shown once per run, because firstVisit is static. It triggers when the player is
				// on the same tile row and within 2 columns.
				if ((Math.abs(tileX - (p.getPosX() >> 8) / 16) < 3) && (Math.abs(tileY - (p.getPosY() >> 8) / 16) <= 0) && (firstVisit))
				{
					firstVisit = false;
					Screen.display.pushScreen(new SpeechBox(19, null, hintText, 1));
					SpeechBox.visible = true;
				}
			}
			// The first line needs the same row, a distance of 2 columns or fewer, and a press of
			// the select key. `waiting` drives the "5" badge in draw.
			if (messageIndex == 0)
			{
				if ((p.getPosY() >> 8) / 16 != tileY)
				{
					return;
				}
				if (fromLeft)
				{
					if (Math.abs((p.getPosX() >> 8) / 16 - tileX) >= 3)
					{
						waiting = false;
						return;
					}
					waiting = true;
					if (!KeyInput.isSelectPressed())
					{
						return;
					}
					waiting = false;
					p.facingRight = false;
					p.setState(0);
					// Kind 5 shows messages[0] until rescuedCount reaches progress[3], then shows
					// messages[1] and changes the rescue state. That state is 13 from this side
					// and 14 from the other. Kind 5 therefore needs at least two messages.
					if ((kind == 5) && (LevelLoader.player.rescuedCount < StageSelectScreen.progress[3]))
					{
						Screen.display.pushScreen(new SpeechBox(18, null, messages[0], 2, leftSide, fromLeft));
						
						SpeechBox.visible = true;
						return;
					}
					if ((kind == 5) && (LevelLoader.player.rescuedCount >= StageSelectScreen.progress[3]))
					{
						Screen.display.pushScreen(new SpeechBox(18, null, messages[1], 2, leftSide, fromLeft));
						
						SpeechBox.visible = true;
						RescueStage.state = 13;
						return;
					}
					// Kinds other than 6 skip messages[0] and only advance. Kind 6 shows it and
					// then falls through to the increment at the end.
					if (kind != 6) {
						messageIndex += 1;
						return;
					} else {
						Screen.display.pushScreen(new SpeechBox(18, null, messages[messageIndex], 2, leftSide, fromLeft));
						
						SpeechBox.visible = true;
					}
				}
				else
				{
					if ((Math.abs(tileX - (p.getPosX() >> 8) / 16) >= 3) || ((p.getPosY() >> 8) / 16 != tileY))
					{
						waiting = false;
						return;
					}
					waiting = true;
					if (!KeyInput.isSelectPressed())
					{
						return;
					}
					waiting = false;
					p.facingRight = true;
					p.setState(0);
					if ((kind == 5) && (LevelLoader.player.rescuedCount < StageSelectScreen.progress[3]))
					{
						Screen.display.pushScreen(new SpeechBox(18, null, messages[0], 2, leftSide, false));
						
						SpeechBox.visible = true;
						return;
					}
					if ((kind == 5) && (LevelLoader.player.rescuedCount >= StageSelectScreen.progress[3]))
					{
						Screen.display.pushScreen(new SpeechBox(18, null, messages[1], 2, leftSide, false));
						
						SpeechBox.visible = true;
						RescueStage.state = 14;
						return;
					}
					if (kind != 6) {
						messageIndex += 1;
						return;
					} else {
						Screen.display.pushScreen(new SpeechBox(18, null, messages[messageIndex], 2, leftSide, fromLeft));
						
						SpeechBox.visible = true;
					}
				}
			}
			else if ((messageIndex < messageCount) && (messageIndex % 2 == 1))
			{
				if (!messages[messageIndex].equals(""))
				{
					if (fromLeft)
					{
						p.facingRight = false;
						p.setState(0);
						Screen.display.pushScreen(new SpeechBox(18, null, messages[messageIndex], 2, rightSide, false));
						
						SpeechBox.visible = true;
					}
					else
					{
						p.facingRight = true;
						p.setState(0);
						Screen.display.pushScreen(new SpeechBox(18, null, messages[messageIndex], 2, rightSide, true));
						
						SpeechBox.visible = true;
					}
				}
				// This branch returns after its own increment so that the shared increment below
				// does not advance the index twice.
				messageIndex += 1;
				return;
			}
			else if ((messageIndex < messageCount) && (messageIndex % 2 == 0))
			{
				if (!messages[messageIndex].equals(""))
				{
					if (fromLeft)
					{
						p.facingRight = false;
						p.setState(0);
						Screen.display.pushScreen(new SpeechBox(18, null, messages[messageIndex], 2, leftSide, true));
						
						SpeechBox.visible = true;
					}
					else
					{
						p.facingRight = true;
						p.setState(0);
						Screen.display.pushScreen(new SpeechBox(18, null, messages[messageIndex], 2, leftSide, false));
						
						SpeechBox.visible = true;
					}
				}
			}
			else
			{
				return;
			}
			messageIndex += 1;
		}
	}
	
	public final void draw(Graphics g, int loffx, int loffy)
	{
		if (!finished)
		{
			animation.drawFrame(animFrame, screenX - loffx, screenY - loffy, g);
		}
		else if (showFlash)
		{
			Player2 p = LevelLoader.player;
			g.setColor(255, 0, 0);
			// The label rises one pixel per frame for 31 frames. lastType is 1 or 2, which selects
			// items[0] or items[1].
			g.drawString(items[(lastType - 1)] + "x1", (p.getPosX() >> 8) - loffx - 16, (p.getPosY() >> 8) - loffy - 80 - flashTimer, 0);
			flashTimer += 1;
			if (flashTimer > 30)
			{
				flashTimer = 0;
				showFlash = false;
			}
		}
		if (showSign)
		{
			g.drawImage(RescueStage.goodImage, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - signTimer, Graphics.HCENTER | Graphics.VCENTER);
			signTimer += 1;
			if (signTimer > 30)
			{
				showSign = false;
				signTimer = 0;
			}
		}
		if ((waiting) && (!finished))
		{
			Player2 p = LevelLoader.player;
			g.setColor(0);
			g.fillArc((p.getPosX() >> 8) - loffx - 10, (p.getPosY() >> 8) - loffy - 100, 20, 20, 0, 360);
			// -1 is white, because setColor uses only the low 24 bits.
			g.setColor(-1);
			g.drawString("5", (p.getPosX() >> 8) - loffx - 3, (p.getPosY() >> 8) - loffy - 98, 0);
		}
	}
}
