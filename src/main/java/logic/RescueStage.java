/*
 * Runs a timed rescue level as a state machine driven by update and paint. It starts in the
 * loading state, where each update advances phase by one step to clear and load the tile map and
 * level view while paint shows a progress bar, and then it switches to play. During play, update
 * counts the timer down, applies items, rewards and health drain, and ends the run through
 * showResult or the rescue-result check. Both paths lead to the save state, which stores the
 * unlock flags and returns to stage select. Menus and dialogs appended on top report back through
 * onScreenChanged with numeric action ids.
 */
package logic;

import app.ui.Animation;
import app.ui.DrawUtil;
import app.ui.KeyInput;
import app.ui.ListMenu;
import app.ui.MenuBox;
import app.ui.MessageBox;
import app.ui.ObjectList;
import app.ui.RecordStoreUtil;
import app.ui.Screen;
import app.ui.ScreenListener;
import app.ui.SkillPanel;
import app.ui.SpeechBox;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 营救关卡屏幕
public final class RescueStage extends Screen implements ScreenListener {

	/**
	 * Values held by state. paint draws the play view for 0, 1, 3 and 13 and the loading view for
	 * 4 and 17, while update acts on 0, 4, 13 and 14.
	 */
	private static final int STATE_RESCUE = 0; 	// 游戏状态

	private static final int STATE_RESCUE_RESULT = 14;
	
	private static final int STATE_SAVE2RECORD = 13;
	
	private static final int STATE_LOADING = 4;	// 图源加载

	private static final int STATE_EXIT = 17;

	private String[] actionMenuItems = {"1", "2"};


	/**
	 * Static level view: it is created by the constructor, loaded in loading phase 3, updated each
	 * play frame and drawn over the tile map.
	 */
	private static LevelLoader stageView;
	
	private static Font font;	// 字体

	/**
	 * Counts loading updates. paint fills the progress bar by phase/40, and reaching 41 ends
	 * loading.
	 */
	private static int phase;	// 图片加载阶段

	/**
	 * Static, so the tile map outlives one RescueStage. Loading phase 1 clears its old images and
	 * indices, and phase 2 reuses it or creates it.
	 */
	private static TileMap loader;	// 砖块加载
		
	static int state;	// 游戏状态
	
	/**
	 * Level passed to loadLevel. Action 101 raises it, but not past 7.
	 */
	static int stageIndex;	// 关卡索引
	
	static int currentStage;

	// 地图坐标
	public static int scrollX, scrollY;
	
	// 右上时间
	private Image markImage;
	/**
	 * Half the mark image's size, so each drawn mark region is one quarter of the image.
	 */
	private int markHalfWidth, markHalfHeight;
	/**
	 * timeImage holds 11 glyph cells of equal width side by side.
	 */
	private int digitWidth;
	private Image timeImage;	// 钟表
	/**
	 * Set by showResult so the timeout check does not report a second time.
	 */
	private boolean resultShown;
	
	private int minutes;
	private int seconds;
	/**
	 * Hundredths-style field of the clock. Each play update subtracts 5, and it restarts at 99
	 * after dropping below 0, so 20 updates make one timer second (99, 94, ..., 4, then -1 wraps).
	 */
	private int frameTicks;
	/**
	 * Counts play updates up to 20, which is one timer second, before the periodic effects run.
	 */
	private int frameCount;
	/**
	 * Raised each time minutes rolls down. The result boxes print it after decrementing it by one.
	 */
	private int elapsedMinutes;
	/**
	 * Timer seconds counted toward the next health drain. Both health bands use it.
	 */
	private int drainTicks;

	private Image background;	// 背景

	/**
	 * Timer seconds since slowDrain was switched on. At 30 the effect ends.
	 */
	private int slowDrainTicks;

	private boolean slowDrain;
		
	/**
	 * Lookup from an item count to its digit string, indexed directly by itemCountA and
	 * itemCountB.
	 */
	private String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	
	private Image itemImage;

	private Image arrowsImage;
	
	private Sprite arrowSprite;
	
	/**
	 * Static and cleared by the save state, so only RescueStage instances built before the first
	 * save load and draw the guide arrows.
	 */
	private static boolean showArrows = true;
	
	/**
	 * Static and cleared after the first display, so the tutorial box appears once per program
	 * run.
	 */
	private static boolean showTutorial = true;

	/**
	 * Reset to 1 by each constructor. The star key spends A, the pound key spends B, and rewards 3
	 * and 6 add one of each.
	 */
	public static byte itemCountA, itemCountB;

	private ObjectList loadSheet;
	
	private ObjectList idleSheet;
	
	private ObjectList disasterSheet;
	
	private Animation animation;

	private Animation idleAnimation;
	
	private Animation effectAnimation;

	// 底部状态条

	private int godModeTicks;
	/**
	 * Timer seconds the power-up has lasted. At 30 it is switched off.
	 */
	private int powerUpTicks;

	private Image barImage;
	/**
	 * The bar image stacks two rows: the lower half is the empty track and the upper half is the
	 * score fill.
	 */
	private int barWidth, barHeight;

	private Image peopleImage;
	private int peopleWidth, peopleHeight;
	/**
	 * peopleImage holds two frames side by side, so each frame is half its width. The left frame
	 * marks a slot and the right frame marks a rescued person.
	 */
	private int peopleHalfWidth;
	private int peopleFrameHeight;
	private Image headImage;

	private Image numberImage;
	/**
	 * number02.png holds ten digit cells.
	 */
	private int numberWidth;

	/**
	 * Ten labels for the next reward, indexed by the player's current reward count.
	 */
	private String[] bonusNames = {"时间x10s", "时间x10s", "绷带x1", "时间x15s", "双倍得分x30s", "特效药x1", "时间x20s", "时间x20s", "无敌x30s", "双倍得分x30s"};

	public static Image goodImage;
	
	/**
	 * Set by showResult.
	 */
	public static boolean gameOver;
	
	/**
	 * Set when the rescue-result check passes and unlocks a stage.
	 */
	public static boolean stageCleared;

	/**
	 * Loads every image and sheet up front. It leaves state at loading, so paint shows the
	 * progress screen until update has built the tile map that the play view needs.
	 */
	public RescueStage() {
		// 初始化游戏
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		stageView = new LevelLoader(Screen.display);
		phase = 0;
		
		state = STATE_LOADING;

		loadSheet = Animation.loadSet("load");
		idleSheet = Animation.loadSet("r_01");
		disasterSheet = Animation.loadSet("Disaster09");
		// Effect played at the end of the score bar when the player's score flag is set.
		effectAnimation = Animation.findAnimation(disasterSheet, "01");

		markImage = DrawUtil.loadImage("/mid/mark.png");
		markHalfWidth = markImage.getWidth() / 2;
		markHalfHeight = markImage.getHeight() / 2;	

		timeImage = DrawUtil.loadImage("/mid/timeNumber02.png");
		digitWidth = timeImage.getWidth() / 11;
		
		// The background file is chosen by the first entry of StageSelectScreen.progress.
		background = DrawUtil.loadImage("/mid/stageBg0" + StageSelectScreen.progress[0] + ".png");
			
		itemImage = DrawUtil.loadImage("/mid/e01.png");
		itemCountA = 1;
		itemCountB = 1;
		
		if (showArrows) {
			// The arrow sprite is created only here, so later code touches it only while
			// showArrows is still true.
			arrowsImage = DrawUtil.loadImage("/mid/arrows.png");
			arrowSprite = new Sprite(arrowsImage);
		}
		
		barImage = DrawUtil.loadImage("/mid/bar01.png");
		barWidth = barImage.getWidth();
		barHeight = barImage.getHeight();
		
		peopleImage = DrawUtil.loadImage("/mid/people01.png");
		peopleWidth = peopleImage.getWidth();
		peopleHeight = peopleImage.getHeight();
		peopleHalfWidth = peopleWidth / 2;
		peopleFrameHeight = peopleHeight;		

		headImage = DrawUtil.loadImage("/mid/head01.png");	
	
		numberImage = DrawUtil.loadImage("/mid/number02.png");
		numberWidth = numberImage.getWidth() / 10;

		goodImage = DrawUtil.loadImage("/mid/good.png");
	}

	/**
	 * Draws by state. Play states need loader non-null, which holds once loading phase 2 has
	 * succeeded.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case STATE_RESCUE:
		case 1:
		case 3:
		case STATE_SAVE2RECORD:
			// 清空屏幕
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			
			g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			// Draws the tile map, then sets the clip back to the full screen before the overlays
			// are drawn.
			loader.drawLevel(g, scrollX, scrollY);
			g.setClip(0, 0, screenWidth, screenHeight);

			// Guide arrows sit at fixed world positions and are shifted by the scroll offset. One
			// sprite is reused, with its transform set before each paint.
			if (showArrows) {
				arrowSprite.setTransform(Sprite.TRANS_ROT270);
				arrowSprite.setPosition(400 - scrollX, 736 - scrollY);
				arrowSprite.paint(g);	
				arrowSprite.setTransform(Sprite.TRANS_NONE);
				arrowSprite.setPosition(448 - scrollX, 688 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT90);
				arrowSprite.setPosition(624 - scrollX, 688 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT270);
				arrowSprite.setPosition(800 - scrollX, 688 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT180);
				arrowSprite.setPosition(800 - scrollX, 448 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT90);
				arrowSprite.setPosition(992 - scrollX, 416 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT90);
				arrowSprite.setPosition(992 - scrollX, 464 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT90);
				arrowSprite.setPosition(1168 - scrollX, 544 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT90);
				arrowSprite.setPosition(1168 - scrollX, 592 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT90);
				arrowSprite.setPosition(1008 - scrollX, 704 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT90);
				arrowSprite.setPosition(1008 - scrollX, 752 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT270);
				arrowSprite.setPosition(1376 - scrollX, 800 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT180);
				arrowSprite.setPosition(1360 - scrollX, 720 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_NONE);
				arrowSprite.setPosition(1360 - scrollX, 688 - scrollY);
				arrowSprite.paint(g);
				arrowSprite.setTransform(Sprite.TRANS_ROT270);
				arrowSprite.setPosition(1376 - scrollX, 608 - scrollY);
				arrowSprite.paint(g);
			}
			
			stageView.draw(g, scrollX, scrollY);
			
			// 右上时间
			DrawUtil.drawImageRegion(g, markImage, markHalfWidth, markHalfHeight, markHalfWidth, markHalfHeight, Sprite.TRANS_NONE, screenWidth - markHalfWidth - (digitWidth << 2), 25);
			// The player's health is drawn next to the lower-right quarter of the mark image.
			DrawUtil.drawTimeNumber(g, LevelLoader.player.health+"", screenWidth - (digitWidth << 2), 33, digitWidth, Sprite.TRANS_NONE);
			DrawUtil.drawImageRegion(g, markImage, 0, 0, markHalfWidth, markHalfHeight, Sprite.TRANS_NONE, screenWidth - digitWidth * 9 - markHalfWidth, 2);
			// Clock text as mm:ss:ff with zero padding; for example, minutes 3, seconds 7 and
			// frameTicks 45 give "03:07:45".
			DrawUtil.drawTimeNumber(g, (minutes < 10 ? "0" + minutes : minutes + "") + ":" + (seconds < 10 ? "0"	+ seconds : seconds + "") + ":" + (frameTicks < 10 ? "0" + frameTicks : frameTicks + ""), screenWidth - digitWidth * 9, 10, digitWidth, Sprite.TRANS_NONE);
			
			// 底部状态条
			for (int i = 0; i < LevelLoader.entryCount - 1; ++i) {
				DrawUtil.drawImageRegion(g, peopleImage, 0, 0, peopleHalfWidth, peopleFrameHeight, Sprite.TRANS_NONE, ((screenWidth - barWidth) >> 1) + (peopleHalfWidth + 3) * i, screenHeight - 5 - barHeight - 8);
			}
			for (int i = 0; i < LevelLoader.player.rescuedCount; ++i) {
				DrawUtil.drawImageRegion(g, peopleImage, peopleHalfWidth, 0, peopleHalfWidth, peopleFrameHeight, Sprite.TRANS_NONE, ((screenWidth - barWidth) >> 1) + (peopleHalfWidth + 3) * i, screenHeight - 5 - barHeight - 8);
			}
			g.drawImage(headImage, 3, 3, Graphics.LEFT | Graphics.TOP);	

			// Left and right halves of the item image are the two item icons, drawn beside their
			// counts.
			DrawUtil.drawImageRegion(g, itemImage, itemImage.getWidth() >> 1, 0, itemImage.getWidth() >> 1, itemImage.getHeight(), Sprite.TRANS_NONE, 61, 16);
			DrawUtil.drawImageRegion(g, itemImage, 0, 0, itemImage.getWidth() >> 1, itemImage.getHeight(), Sprite.TRANS_NONE, 43, 37);
			// itemCountA and itemCountB index digits, so only counts 0 to 9 can be drawn.
			DrawUtil.drawNumber(g, digits[itemCountA], 79, 36, numberWidth, 3);
			DrawUtil.drawNumber(g, digits[itemCountB], 61, 56, numberWidth, 3);
			// Draws the full empty track, then crops the fill to scoreTotal/500 of the bar's
			// width; for example, barWidth 200 and scoreTotal 250 give a 100 px fill.
			g.drawRegion(barImage, 0, barHeight >> 1, barWidth, barHeight >> 1, Sprite.TRANS_NONE, ((screenWidth - barWidth) >> 1), screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
			g.drawRegion(barImage, 0, 0, barWidth * LevelLoader.player.scoreTotal / 500, barHeight >> 1, Sprite.TRANS_NONE, (screenWidth - barWidth) >> 1, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
			
			// bonusNames[k] names the effect that update applies when getRewardCount() reaches k+1,
			// so this labels the next reward. Values of 10 and up have no label.
			if (LevelLoader.player.getRewardCount() < 10) {
				DrawUtil.drawOutlinedText(bonusNames[LevelLoader.player.getRewardCount()], screenWidth - (screenWidth >> 2) - 22, screenHeight - 5 - barHeight - 8, -1, g);	
			}
			
			// Plays the effect at the fill's end, one frame per paint. When it finishes, the flag
			// is cleared and the animation is reset so the next trigger starts from its first
			// frame.
			if (LevelLoader.player.isScoreFlag()) {
				effectAnimation.draw(((screenWidth - barWidth) >> 1) + barWidth * LevelLoader.player.scoreTotal / 500 - 10, screenHeight, g);
				effectAnimation.advance(true);
				if (effectAnimation.isFinished()) {
					LevelLoader.player.clearScoreFlag(false);
					effectAnimation.reset();
				}
			}
			
			break;

		case STATE_LOADING:
		case STATE_EXIT:
			// Progress is phase out of 40; for example, phase 20 fills half the bar width.
			int progress = phase;
			int total = 40;
	
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);			

			// Both animations are looked up again and advanced on each paint of this view.
			animation = Animation.findAnimation(loadSheet, "动画01");
			animation.advance(true);
			animation.draw(screenWidth / 2, screenHeight / 2 - 10, g);
			
			idleAnimation = Animation.findAnimation(idleSheet, "闲置");
			idleAnimation.advance(true);
			idleAnimation.flip(true);
			idleAnimation.draw(screenWidth / 4, screenHeight / 2 - 10, g);			
					
			g.setColor(0x999999);
			int height = screenHeight / 2 - 3;
			int width = screenWidth - 32;
			g.drawRect(16, height, width, 5);
			// No fill is drawn at phase 0.
			if (progress > 0) {
				g.fillRect(16, height, width * progress / total, 5);
			}

			break;

		default:
			break;
		}
	}
	
	/**
	 * reason 0 means time ran out and 1 means the player died. Other values only set the flags
	 * and the state.
	 */
	private void showResult(int reason) {
		// Sets gameOver, pushes a failure box for reason 0 or 1, and moves to the save state.
		gameOver = true;
		SpeechBox resultBox;
		if (reason == 0) {
			resultBox = new SpeechBox(17, "营救失败", "时间    超时\n" + "技巧    "	+ LevelLoader.player.score + "\n" + "人数    " + LevelLoader.player.rescuedCount + "\n", 4);
			display.pushScreen(resultBox);
			SpeechBox.visible = true;
		} else if (reason == 1) {
			// Seconds used in the current minute, padded to two digits; for example, seconds 52
			// gives "08".
			String secondsUsed = 60 - seconds > 9 ? 60 - seconds + "" : "0"+ (60 - seconds);				
			resultBox = new SpeechBox(17, "营救失败", "时间    " + --elapsedMinutes + ":" + secondsUsed + "\n" + "技巧    " + LevelLoader.player.score + "\n" + "人数    " + LevelLoader.player.rescuedCount + "\n", 4);
			display.pushScreen(resultBox);
			SpeechBox.visible = true;
		}
		
		resultShown = true;
		// The next update saves the flags and leaves for stage select.
		state = STATE_SAVE2RECORD;
	}

	/**
	 * Play runs in this order: item keys, tutorial, menu keys (which return early and stop the
	 * clock for that update), timeout, fall-out, bonuses, clock tick, once-per-second effects,
	 * minute rollover or death check, and then the level view.
	 */
	public final void update() {
		long time = System.currentTimeMillis();


		switch (state) {
		case STATE_RESCUE:
			if (KeyInput.isStarPressed()) {
				// * spends one A item to start slowDrain. # spends one B item for 50 health.
				// Only one of them can act per update.
				if (itemCountA != 0) {
					slowDrain = true;
					--itemCountA;
				}
			} else if (KeyInput.isPoundPressed()) {
				if (itemCountB != 0) {
					LevelLoader.player.heal(50);
					--itemCountB;
				}
			}
			
			if (showTutorial) {
				SpeechBox speechBox = new SpeechBox(18, null, "辛：你没有忘记救援的技巧吧，还是温习下吧，小心送命。按左键（4键）是向左跑动，按右键（6）键是向右跑动。按上键（2）是跳跃，按下键（8）是滑铲。确认键（5键）是鱼跃前扑。学会这些足够保命的了。这是生存手册，里面有一些进阶技巧。你拿好，不过我想你也没有时间去看吧。", 2, 6, true);
				display.pushScreen(speechBox);
				SpeechBox.visible = true;
				showTutorial = false;
			}

			// Opens the pause menu. Its ids 100, 203, 204, 202 and 102 are handled in
			// onScreenChanged.
			if (KeyInput.isCancelPressed()) {
				ListMenu menu = new ListMenu(new String[] {"继续游戏", "游戏设置", "动作列表", "重新开始", "退出游戏"}, new short[] {100, 203, 204, 202, 102}, 200, 100);
				menu.setListener(this);
				append(menu);
				return;
			}
			if (KeyInput.isOkPressed()) {
				SkillPanel panel = new SkillPanel(10, "动作列表", actionMenuItems, 8);
				append(panel);
				SkillPanel.boxMode = true;
				return;
			}
			
			// Timeout is checked before the tick, so 0:00 is caught on the update after it is
			// reached.
			if (minutes == 0 && seconds == 0 && !resultShown) {
				frameTicks = 0;
				showResult(0);
				return;
			}
			
			// getPosY is shifted right by 8 before it is compared with the map's pixel height. A
			// player more than 100 below the map bottom gets health 0.
			if (((LevelLoader.player.getPosY() >> 8) - 100) > TileMap.pixelHeight) {
				LevelLoader.player.health = 0;
				LevelLoader.player.setState(114);
			}
			
			// A rescue sets the time bonus as a one-shot signal: it is cleared here and grants 15 s
			// each time it is set.
			if (LevelLoader.player.isTimeBonusPending()) {
				LevelLoader.player.setTimeBonusPending(false);
				// Adds 15 s with a carry into minutes; for example, seconds 50 becomes one more
				// minute and seconds 5.
				if (60 - seconds > 15) {			
					seconds += 15;
				} else {
					++minutes;
					seconds = seconds + 15 - 60;	
				}
			}
			
			// Applies the effect for the current reward count. Reward 10 also sets the count back
			// to 0, so the cycle starts over.
			if (LevelLoader.player.isBonusReady()) {
				switch (LevelLoader.player.getRewardCount()) {
				case 3:
					++itemCountA;
					break;
				case 6:
					++itemCountB; 
					break;
				case 2:
					// For example, seconds 55 plus 10 becomes one more minute and seconds 5.
					if (60 - seconds > 10) {
						seconds += 10;
					} else {
						++minutes;
						seconds = 10 + seconds - 60;
					}
					break;
				case 1:
					if (60 - seconds > 10) {
						seconds += 10;
					} else {
						++minutes;
						seconds = 10 + seconds - 60;
					}
					break;
				case 4:
					if (60 - seconds > 15) {
						seconds += 15;
					} else {
						++minutes;
						seconds = 15 + seconds - 60;
					}
					break;
				case 7:
					if (60 - seconds > 20) {
						seconds += 20;
					} else {
						++minutes;
						seconds = 20 + seconds - 60;
					}
					break;
				case 10:
					LevelLoader.player.setPowerUp(true);
					LevelLoader.player.clearRewardCount(0);
					break;
				case 5:
					LevelLoader.player.setPowerUp(true);
					break;
				case 9:
					LevelLoader.player.enableGodMode();
					break;	
				case 8:
					if (60 - seconds > 20) {
						seconds += 20;
					} else {
						++minutes;
						seconds = 20 + seconds - 60;
					}
					break;
				default:
					break;
				}
				// Clearing the flag lets each ready signal grant only one reward.
				LevelLoader.player.clearBonusReady(false);
			}
			frameTicks -= 5;
			if (frameTicks < 0) {
				frameTicks = 99;
				--seconds;
			}
			
			// Runs once per timer second, because frameCount reaches 20 after 20 updates.
			if (++frameCount == 20) {
				if (LevelLoader.player.isGodMode()) {
					// God mode, power-up and slowDrain each last 30 timer seconds.
					if (++godModeTicks == 30) {
						LevelLoader.player.clearGodMode(false);
						godModeTicks = 0;
					}
				}
				if (LevelLoader.player.isPowerUp()) {
					if (++powerUpTicks == 30) {
						LevelLoader.player.setPowerUp(false);
						powerUpTicks = 0;
					}
				}
				if (slowDrain) {
					if (++slowDrainTicks == 30) {
						slowDrain = false;
						slowDrainTicks = 0;
					}
				}
				// Drain depends on health: below 40, lose 6 every 10 s; below 80, lose 2 every 5
				// s. Both are halved while slowDrain is set. The two bands share drainTicks.
				if (LevelLoader.player.health < 40) {
					if (++drainTicks == 10) {
						if (slowDrain) {
							LevelLoader.player.damage(3);
						} else {
							LevelLoader.player.damage(6);
						}
						// If drain took health to 0, the next player state depends on canFall.
						if (LevelLoader.player.health == 0) {
							if (LevelLoader.player.canFall(1, true)) {
								LevelLoader.player.setState(16);
							} else {
								LevelLoader.player.setState(114);
							}
						}
						
						drainTicks = 0;
					}
				} else if (LevelLoader.player.health < 80) {
					if (++drainTicks == 5) {
						if (slowDrain) {
							LevelLoader.player.damage(1);
						} else {
							LevelLoader.player.damage(2);
						}
						
						drainTicks = 0;
					}
				}
				frameCount = 0;
			}
			// A rollover takes the else branch's place, so the death check waits until the next
			// update.
			if (seconds == -1) {
				--minutes;
				elapsedMinutes++;
				seconds = 59;					
			} else if (LevelLoader.player.isDead()) {
				// 游戏结束
				showResult(1);
				return;
			}
			
			// Reached only when no earlier step returned.
			stageView.update();
			break;

		case STATE_SAVE2RECORD:
			// Deletes any existing store before saving, so the store ends up holding only the
			// current unlock flags.
			if (RecordStoreUtil.loadBytes("jhys_stageRec") != null) {
				RecordStoreUtil.deleteStore("jhys_stageRec");
			}
			RecordStoreUtil.saveFlags("jhys_stageRec", StageSelectScreen.unlocked);
			showArrows = false;
			
			if (loader != null) {
				loader.clearImages();
			}

			// Drops the background and hands control to stage select, which is put in its state 1.
			background = null;
			display.setScreen(new StageSelectScreen());			
			StageSelectScreen.state = 1;
			break;
			
		case STATE_RESCUE_RESULT:
			// Passes when rescuedCount meets the target in progress[3]. If progress[0] indexes
			// unlocked, that stage is unlocked and a success box replaces the top screen;
			// otherwise the completion box is shown. If the target is not met, the check repeats
			// on each update.
			if (LevelLoader.player.rescuedCount >= StageSelectScreen.progress[3]) {
				if (StageSelectScreen.progress[0] < StageSelectScreen.unlocked.length) {
					StageSelectScreen.unlocked[StageSelectScreen.progress[0]] = true;
					
					String secondsUsed = 60 - seconds > 9 ? 60 - seconds + "" : "0"+ (60 - seconds);						
					
					display.popScreen();

					stageCleared = true;
					SpeechBox.visible = true;
					SpeechBox resultBox2;
					resultBox2 = new SpeechBox(17, "营救成功", "时间    " + --elapsedMinutes + ":" + secondsUsed + "\n" + "技巧    "	+ LevelLoader.player.score + "\n" + "人数    " + LevelLoader.player.rescuedCount + "\n", 4);
					display.pushScreen(resultBox2);
				} else {
					SpeechBox exitBox = new SpeechBox(20, null, "恭喜玩家顺利通过全部关卡", 1);
					display.pushScreen(exitBox);
				}
				state = STATE_SAVE2RECORD;
				return;
			}
				
			break;

		case STATE_LOADING:	// 加载
			// Phase 1 clears the old map, phase 2 loads the level, and phase 3 loads the view.
			// Phases 4 to 40 only advance the bar, and phase 41 sets the minutes from progress[1]
			// and starts play.
			++phase;				
			switch (phase) {
			case 1:
				if (loader != null) {
					loader.clearImages();
				}
				if (loader != null) {
					loader.clearIndices();
				}
				break;
			case 2:
				if (loader == null) {
					loader = new TileMap();
				}
				// A result of 0 resets loading, drops the map and hands control back through
				// display.startGame.
				if (loader.loadLevel(stageIndex) == 0) {
					phase = 0;
					loader = null;
					display.startGame();
				}
				break;							
			case 3:
				stageView.load();
				break;				
			case 41:
				minutes = StageSelectScreen.progress[1];
				
				phase = 0;
				nextScreen = null;
				state = STATE_RESCUE;
				
				break;
			default:
				break;
			}
			// Requests garbage collection after each loading step.
			System.gc();

			break;

		default:
			break;
		}
	}
	
	/**
	 * Reads the closing screen's state as an action id. Zero or negative ids do nothing.
	 */
	public final void onScreenChanged(Screen caller) {
		short actionId;
		if ((actionId = caller.getState()) > 0) {
			switch (actionId) {
			case 101:
				if (stageIndex < 7) {
					++stageIndex;
					setOffset(-1, -1);
					Screen.display.resetScreen();
					state = STATE_LOADING;
					return;
				}
				return;
			case 103:
				Screen.display.startGame();
				
				return;
				
			case 100:
				removeLast();
				
				return;
			
			// Restart builds a new RescueStage. Static fields such as showTutorial, showArrows and
			// stageIndex keep their values.
			case 105:
				Screen.display.setScreen(new RescueStage());
				break;
				
			case 99:
				append(LevelLoader.backdrop);
				return;
				
			case 102:
				// Asks for confirmation. The two buttons report 103 and 100, which lead to
				// startGame or to closing the dialog.
				Screen dialog = new MessageBox(17, "\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u5230\u4e3b\u83dc\u5355\u5417", "是", "否", 103, 100);
				MessageBox.visible = true;
				dialog.setListener(this);
				append(dialog);	
				
				return;
				
			case 202:
				// The two buttons report 105 (restart) or 100 (close).
				dialog = new MessageBox(17, "\u60a8\u786e\u5b9a\u8981\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5417", "是", "否", 105, 100);
				MessageBox.visible = true;
				dialog.setListener(this);
				append(dialog);				
				currentStage = 1;
				return;
				
			case 203:	// 显示游戏设置菜单
				String[][] settings = {{"音乐"}, {"开启", "关闭"}};
				MenuBox settingsMenu = new MenuBox(10, "游戏设置", settings, -1, -1);
				append(settingsMenu);
				MenuBox.visible = true;
				
				return;
			
			case 204: // 动作列表菜单
				SkillPanel panel = new SkillPanel(10, "动作列表", actionMenuItems, 8);
				append(panel);
				SkillPanel.boxMode = true;
				break;
			}
		}
	}
}
