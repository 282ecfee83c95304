/*
 * Stage-select menu driven by the static state. In state 0, update shrinks a grid of black squares
 * that paint draws over the menu, and then switches to state 1. State 1 takes input: left and
 * right change the stage within the unlocked range, and up and down scroll the stage description.
 * Select or OK copies that stage's table values into progress and the RescueStage statics, then
 * opens RescueStage. Cancel returns to the main menu.
 */
package logic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.DrawUtil;
import app.ui.KeyInput;
import app.ui.RichText;
import app.ui.Screen;
import app.ui.ScreenListener;

public final class StageSelectScreen
	extends Screen
	implements ScreenListener
{
	private int stage;
	/**
	 * These per-stage tables are indexed by stage - 1 and are copied into progress[1..3] when a
	 * stage starts.
	 */
	private int[] startMinutes = { 3, 3, 3, 3, 3 };
	private int[] wd_boxB = { 1, 1, 1, 1, 1 };
	private int[] rescuesNeeded = { 5, 5, 5, 5, 5 };
	public static boolean pending = false;
	private int scrollX;
	private int scrollY;
	private int cardW = 48;
	private int cardH = 48;
	/**
	 * Static and reset to 0 by the constructor, so each new instance replays the curtain before
	 * accepting input.
	 */
	public static int state = 0;
	private Image titleImage;
	private int titleW;
	private int titleH;
	private int titleX;
	private int titleY;
	/**
	 * [0] is the last stage started, and [1]..[3] are that stage's values copied on start: [1]
	 * the clock's minutes and [3] the rescues the guide (kind 5) waits for.
	 */
	public static int[] progress = { 0, 0, 0, 0 };
	/**
	 * Index i is stage i + 1, so with a 1-based stage, unlocked[stage] tells whether the next
	 * stage may be chosen.
	 */
	public static boolean[] unlocked = { true, false, false, false, false };
	private String[] descriptions = { "街区是这个城市的要道，尽管救援队已经将大部分的难民转移到了安全的地方。但是仍然有少数灾民不能逃脱。你的任务就是找出这些灾民，并且救他们出来。忘了说了，再过３分钟这里就会被灾难所淹没，所以要抓紧时间。你的前方将灾难重重。对了别忘了把救生手册带上，如果不仔细阅读可是无法活着离开的啊。", "海滨是这个城市最亮丽的风景线，却也不能幸免于灾难。尽快救出里面的难民吧。 小心这里的台风。", "这里是费顿市的码头，很多货轮停靠在这里，有消息称这里会发生地震，请尽快帮助这里的难民撤离。", "废旧的街道原本是工业区的建筑群，这里的地下充满了地下热能，很可能会爆发出来，请尽快帮助难民们逃走。", "城市中大部分的人已经撤离了，听说仓库中还有幸存者，请尽快将他们救出。小心里面的可燃物和爆破物。" };
	private Image bgImage;
	private Image roleImage;
	private Image boxImage;
	private Image infoBoxImage;
	private int roleW;
	private int roleH;
	private int boxW;
	private int boxH;
	private int infoH;
	private int boxX;
	private int boxY;
	private int infoX;
	private int infoY;
	private int infoW;
	private RichText text;
	private int cursor;
	/**
	 * Number of description lines drawn at once; cursor is the first of them and only moves while
	 * more lines remain below.
	 */
	private int visibleLines;
	/**
	 * Cycles 0..11; the scroll arrows show while blinkTimer % 6 is below 3, so they blink on and
	 * off every three frames.
	 */
	private int blinkTimer;
	private int textWidth;
	private boolean leftArrowLit = false;
	private boolean rightArrowLit = false;
	private int leftArrowX;
	private int rightArrowX;
	private int arrowY;
	private int arrowInset;
	
	public StageSelectScreen()
	{
		pending = false;
		state = 0;
		// Reopens on the last stage started; 0 means no stage has been started yet.
		if (progress[0] != 0) {
			stage = progress[0];
		} else {
			stage = 1;
		}
		bgImage = DrawUtil.loadImage("/mid/beginBG.png");
		roleImage = DrawUtil.loadImage("/mid/role01.png");
		roleW = roleImage.getWidth();
		roleH = roleImage.getHeight();
		boxImage = DrawUtil.loadImage("/mid/uibox02.png");
		boxW = boxImage.getWidth();
		boxH = boxImage.getHeight();
		infoBoxImage = DrawUtil.loadImage("/mid/uibox03.png");
		infoW = infoBoxImage.getWidth();
		infoH = infoBoxImage.getHeight();
		// Places the box so that role and box sit side by side, centred as a pair. For example,
		// width 240, role 100 and box 120 give a margin of 10 and boxX 110.
		boxX = screenWidth - boxW - (screenWidth - roleW - boxW >> 1);
		// The stage box and info box are stacked and centred vertically as a pair.
		boxY = (screenHeight - infoH - boxH >> 1);
		titleImage = DrawUtil.loadImage("/mid/stageName.png");
		titleW = titleImage.getWidth();
		titleH = titleImage.getHeight();
		// The name sheet's cell is half as wide and a third as tall as the image, and the title is
		// centred on that cell inside the box.
		titleX = screenWidth - boxW - (screenWidth - roleW - boxW >> 1) + (boxW - (titleW >> 1) >> 1);
		titleY = (screenHeight - infoH - boxH >> 1) + (boxH - titleH / 3 >> 1);
		textWidth = infoW;
		infoX = screenWidth - infoW - (screenWidth - roleW - infoW >> 1);
		infoY = screenHeight - infoH - (screenHeight - infoH - boxH >> 1);
		text = RichText.parse(descriptions[(this.stage - 1)], textWidth - (textWidth >> 3));
		
		arrowInset = (boxW >> 3);
		leftArrowX = (boxX + arrowInset);
		rightArrowX = (boxX + boxW - arrowInset);
		arrowY = (boxY + (boxH >> 1));
		cursor = 0;
		visibleLines = 9;
	}
	
	public final void onScreenChanged(Screen prev) {}
	
	public final void paint(Graphics g)
	{
		g.fillRect(0, 0, screenWidth, screenHeight);
		setOffset(0, 1);
		switch (state)
		{
		default: 
			break;
		case 0: 
			drawMenu(g);
			
			// closing curtain of shrinking black squares
			g.setColor(0);
			// Squares stay on a fixed 48-pixel grid while their size shrinks, so gaps widen until
			// they vanish; the + 1 covers partial cells at the right and bottom edges.
			for (int i = 0; i < screenWidth / cardW + 1; i++) {
				for (int j = 0; j < screenHeight / cardH + 1; j++) {
					g.fillRect(i * 48 + scrollX, j * 48 + scrollY, cardW, cardH);
				}
			}
			return;
		case 1: 
			drawMenu(g);
			if (blinkTimer % 6 < 3)
			{
				int cx = infoX + (textWidth >> 1);
				// Down marker: more lines exist below the visible window.
				if (cursor + visibleLines < text.lines.length)
				{
					g.setColor(16711680);
					int ty = infoY + infoH - DrawUtil.font.getHeight();
					g.fillTriangle(cx, ty, cx - 6, ty - 6, cx + 6, ty - 6);
				}
				cx = infoX + (textWidth >> 1);
				// Up marker: lines are scrolled off the top.
				if (cursor > 0)
				{
					g.setColor(16711680);
					int ty = infoY + DrawUtil.font.getHeight();
					g.fillTriangle(cx, ty, cx - 7, ty + 7, cx + 7, ty + 7);
				}
			}
			blinkTimer += 1;
			if (blinkTimer >= 12) {
				blinkTimer = 0;
			}
			break;
		}
	}
	
	private void drawMenu(Graphics g)
	{
		g.drawImage(bgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(boxImage, screenWidth - boxW - (screenWidth - roleW - boxW >> 1), screenHeight - infoH - boxH >> 1, 0);
		g.drawImage(infoBoxImage, screenWidth - infoW - (screenWidth - roleW - infoW >> 1), screenHeight - infoH - (screenHeight - infoH - boxH >> 1), 0);
		g.drawImage(roleImage, screenWidth - roleW - infoW >> 1, screenHeight - roleH >> 1, 0);
		// stage names sheet: two columns, three rows
		int tw = titleW >> 1;
		int th = titleH / 3;
		// Sheet layout: stages 1-3 use the left column, rows 0-2; stage 4 uses the right column,
		// row 0 (4 - 1 - 3 = 0); any stage above 4 uses the right column's bottom row.
		if (stage < 4) {
			DrawUtil.drawImageRegion(g, titleImage, 0, (stage - 1) * th, tw, th, 0, titleX, titleY);
		} else if (stage > 4) {
			DrawUtil.drawImageRegion(g, titleImage, tw, titleH - th, tw, th, 0, titleX, titleY);
		} else {
			DrawUtil.drawImageRegion(g, titleImage, tw, (stage - 1 - 3) * th, tw, th, 0, titleX, titleY);
		}
		// The lit flag is cleared after one paint, so a key press highlights the arrow for a
		// single frame.
		if (stage != 1)
		{
			g.setColor(-9931424);
			if (leftArrowLit)
			{
				g.setColor(-1);
				leftArrowLit = false;
			}
			g.fillTriangle(leftArrowX, arrowY, leftArrowX + 8, arrowY - 8, leftArrowX + 8, arrowY + 8);
		}
		// The right arrow only appears when the next stage is unlocked, which matches the check in
		// update.
		if ((stage < unlocked.length) && 
			(unlocked[stage]))
		{
			g.setColor(-9931424);
			if (rightArrowLit)
			{
				g.setColor(-1);
				rightArrowLit = false;
			}
			g.fillTriangle(rightArrowX, arrowY, rightArrowX - 8, arrowY - 8, rightArrowX - 8, arrowY + 8);
		}
		int y = infoY + (infoH >> 5);
		g.setColor(0);
		int currY = y + DrawUtil.font.getHeight();
		if (text != null) {
			text.drawLinesDark(g, cursor, visibleLines, infoX + (textWidth >> 3), currY);
		}
	}
	
	public final void update() {
		// Re-parsed on every tick from the current stage, so the text follows stage changes; this
		// wraps at three quarters of the width, not the constructor's seven eighths.
		text = RichText.parse(descriptions[(this.stage - 1)], textWidth - (textWidth >> 2));
		switch (state)
		{
		default: 
			break;
		case 0:
			scrollX += 1;
			scrollY += 1;
			// Shrinking by 3 from 48 reaches 0 after 16 ticks, then the curtain values are
			// restored for the next time state returns to 0.
			cardW -= 3;
			cardH -= 3;
			if ((cardW <= 0) || (cardH <= 0))
			{
				state = 1;
				scrollX = 0;
				scrollY = 0;
				cardW = 48;
				cardH = 48;
			}
			break;
		case 1:
			if ((KeyInput.isSelectPressed()) || (KeyInput.isOkPressed()))
			{
				RescueStage.stageIndex = this.stage;
				RescueStage.currentStage = 1;
				// Both item counters start at 1 for each new run.
				RescueStage.itemCountA = 1;
				RescueStage.itemCountB = 1;
				progress[0] = this.stage;
				progress[1] = startMinutes[(this.stage - 1)];
				progress[2] = wd_boxB[(this.stage - 1)];
				progress[3] = rescuesNeeded[(this.stage - 1)];
				display.setScreen(new RescueStage());
			}
			else if (KeyInput.isLeftPressed())
			{
				leftArrowLit = true;
				cursor = 0;
				stage -= 1;
				// Clamped so stage never drops below 1.
				if (stage <= 0) {
					stage = 1;
				}
			}
			else if (KeyInput.isRightPressed())
			{
				rightArrowLit = true;
				// Moves right only into an unlocked next stage; the cursor resets so the new
				// description starts at its first line.
				if ((stage < unlocked.length) && 
					(unlocked[stage]))
				{
					cursor = 0;
					stage += 1;
					if (stage > unlocked.length) {
						stage = unlocked.length;
					}
				}
			}
			else if (KeyInput.isDownPressed())
			{
				if (cursor + visibleLines < text.lines.length) {
					cursor += 1;
				}
			}
			else if (KeyInput.isUpPressed())
			{
				if (cursor > 0) {
					cursor -= 1;
				}
			}
			else if (KeyInput.isCancelPressed()) {
				// Both branches go to the main menu; only the pending flag is cleared here.
				if (pending)
				{
					display.setScreen(new MainMenuScreen());
					pending = false;
				}
				else
				{
					display.setScreen(new MainMenuScreen());
				}
			}
			break;
		}
	}
}
