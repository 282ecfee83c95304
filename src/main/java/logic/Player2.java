/*
 * Simulates one player body on a grid of 16-pixel TileMap cells, as every >> 4 and << 4 here
 * assumes, keeping position and speed in 1/256-pixel fixed point. It turns key input into running,
 * jumping, ledge, ladder and wall moves, falls, rolls and crashes. Each state's branch asks probe
 * helpers about the cells around the current animation's box, and several probes also snap posX or
 * posY against the cell they hit, so a probe can move the body even when it reports a block.
 * setState swaps and resets the animation and then re-snaps the body, so any change of state can
 * also shift position. placeAt must run before anything else because it loads the animation set
 * that every probe and draw reads.
 */
package logic;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.ui.Animation;
import app.ui.DrawUtil;
import app.ui.KeyInput;
import app.ui.ObjectList;
import app.ui.Screen;
import app.ui.Widget;

/**
 * Player actor driven by a per-frame state machine on plain int states. startGame runs once per
 * frame: the current state's branch reads keys and moves the body, then the camera follows, the
 * animation advances and big is refreshed.
 */
public final class Player2
extends Actor {
    // position in 1/256 pixel units
    private int posX;
    private int posY;
    /**
     * Loaded by placeAt. playAnimation looks up each state's animation in it, so placeAt must come
     * before setState, startGame or draw.
     */
    private ObjectList animSet;
    /**
     * The playing animation. Its edge offsets are the collision box for every tile probe, so
     * switching animation also changes the box.
     */
    private Animation animation;
    /**
     * Only state 102 reads it, to give a larger pull-back when the grab started from climbing
     * (10).
     */
    private int prevState = -1;
    private int state = -1;
    boolean facingRight = true;
    /**
     * Frame counter shared by state 0, which switches animation at 60, and state 121, which falls
     * off after 11 frames.
     */
    private int idleTimer;
    /**
     * Velocities use the same 1/256-pixel units, per frame. >> 8 turns them into the whole-pixel
     * step the probes test.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Passed to advance each frame. setState turns it on, and states with one-shot animations turn
     * it off so isFinished can end them.
     */
    private boolean animLoop;
    /**
     * Set by playAnimation so that startGame skips one advance and the first frame of a new
     * animation is shown.
     */
    private boolean animDirty;
    private int ledgeRow;
    private int ledgeColumn;
    /**
     * Set by Down during a jump or fall. A hard landing then rolls (7) instead of entering 103.
     */
    private boolean rollRequested;
    /**
     * Run speed: 1500 / 256 is about 5.9 px per frame.
     */
    private short maxRunSpeed = 1500;
    /**
     * damage and heal keep it between 0 and 100. At 0, the next landing or crash end leads to
     * state 114.
     */
    int health = 100;
    int score;
    int rescuedCount;
    private boolean timeBonusPending;
    private boolean dead;
    private String popupText = "+";
    private int popupY = 85;
    private int popupX;
    private int popupBaseY;
    private boolean godMode;
    /**
     * posY at the moment state 16 was entered. States 5 and 122 measure fall distance from it.
     */
    private int fallStartY;
    private boolean showScoreText;
    private int scoreTextTimer;
    public int pointsGained;
    private boolean powerUp;
    /**
     * Counts each time the meter passes 500, until clearRewardCount resets it.
     */
    private int rewardCount;
    private boolean bonusReady;
    private boolean showBonusImage;
    private Image bonusImage;
    private int bonusImageTimer;
    private Image dangerImage = DrawUtil.loadImage("/mid/dangerous1.png");
    /**
     * Set with setHazard. The crash, hard-landing and end-of-frame code test its type and set it
     * back to null.
     */
    private Widget hazard;
    /**
     * While true, ledge, ladder and pull-up offsets use the larger values.
     */
    private boolean big;
    private int bigStage = 5;
    private boolean scoreFlag;
    /**
     * Score meter. updateScoreMeter keeps it between 0 and 500.
     */
    public int scoreTotal;

    public final boolean isScoreFlag() {
        return this.scoreFlag;
    }

    /**
     * The argument is not read, and the flag is cleared either way. The same holds for the other
     * clear methods that take an ignored value.
     */
    public final void clearScoreFlag(boolean ignored) {
        this.scoreFlag = false;
    }

    public final Image getDangerImage() {
        return this.dangerImage;
    }

    public final int getRewardCount() {
        return this.rewardCount;
    }

    public final void clearRewardCount(int ignored) {
        this.rewardCount = 0;
    }

    public final boolean isPowerUp() {
        return this.powerUp;
    }

    public final void setPowerUp(boolean powerUp) {
        this.powerUp = powerUp;
    }

    public final void enableScoreText(boolean ignored) {
        this.showScoreText = true;
    }

    public final boolean isTimeBonusPending() {
        return this.timeBonusPending;
    }

    public final void setTimeBonusPending(boolean timeBonusPending) {
        this.timeBonusPending = timeBonusPending;
    }

    public final boolean isGodMode() {
        return this.godMode;
    }

    public final void clearGodMode(boolean ignored) {
        this.godMode = false;
    }

    public final boolean isBonusReady() {
        return this.bonusReady;
    }

    public final void clearBonusReady(boolean ignored) {
        this.bonusReady = false;
    }

    public final void setHazard(Widget widget) {
        this.hazard = widget;
    }

    /**
     * Only images are loaded here. animation stays null until placeAt.
     */
    public Player2() {
        this.bonusImage = DrawUtil.loadImage("/mid/cool.png");
    }

    /**
     * Places the origin inside a tile and loads the animation set. It then enters the fall state,
     * so the body settles onto the floor below over the next frames, and sets the camera at once.
     */
    public final void placeAt(int column, int row) {
        // Column 3 with a tile width of 16 gives (48 + 8) << 8 = 14336, 8 px inside the cell.
        this.posX = column * TileMap.tileWidth + 8 << 8;
        this.posY = row * TileMap.tileHeight + 8 << 8;
        this.animSet = Animation.loadSet("r_01");
        this.setState(16);
        this.updateCamera(0);
    }

    /**
     * Finds the animation by name and mirrors it when facing left. animDirty makes the next
     * startGame skip one advance.
     */
    private void playAnimation(String name) {
        this.animation = Animation.findAnimation(this.animSet, name);
        if (this.animation == null) {
            System.err.println(" animation is null : " + name);
        }
        this.animation.flip(!this.facingRight);
        this.animDirty = true;
    }

    /**
     * Setting the current state again is ignored. Callers that must replay a state's animation
     * therefore set state to -1 first. prevState records the state being left.
     */
    public final void setState(int newState) {
        if (this.state == newState) {
            return;
        }
        this.prevState = this.state;
        this.state = newState;
        this.animLoop = true;
        switch (this.state) {
            // Standing clears vertical speed and idleTimer, so the idle count starts again on
            // every return to state 0.
            case 0: {
                this.velocityY = 0;
                this.playAnimation("\u7ad9\u7acb");
                this.idleTimer = 0;
                break;
            }
            case 1: {
                this.playAnimation("\u8dd1\u52a8");
                break;
            }
            // Jump launch: -2816 is 11 px per frame upward and 1280 is 5 px per frame toward the
            // facing side. With startGame adding 256 per frame, the rise lasts 11 frames.
            case 2: {
                this.animLoop = false;
                this.rollRequested = false;
                this.playAnimation("\u8df3\u8dc3");
                this.velocityY = -2816;
                this.velocityX = this.facingRight ? 1280 : -1280;
                break;
            }
            case 22: {
                this.animLoop = false;
                this.rollRequested = false;
                this.playAnimation("\u8df3\u8dc3");
                this.velocityY = -2816;
                this.velocityX = this.facingRight ? 1280 : -1280;
                break;
            }
            case 104: {
                this.animLoop = false;
                this.playAnimation("\u9c7c\u8dc3\u524d\u625101");
                break;
            }
            // A rising or resting body starts falling at 2 px per frame, while one already falling
            // keeps its speed.
            case 16: {
                this.fallStartY = this.posY;
                if (this.velocityY <= 0) {
                    this.velocityY = 512;
                }
                this.rollRequested = false;
                this.playAnimation("\u4e0b\u843d");
                break;
            }
            case 5: {
                this.animLoop = false;
                this.playAnimation("\u7740\u5730");
                break;
            }
            // The roll halves horizontal speed by an arithmetic shift, so 1280 becomes 640 and
            // -1280 becomes -640.
            case 7: {
                this.animLoop = false;
                this.velocityX >>= 1;
                this.playAnimation("\u7740\u9646");
                break;
            }
            case 121: {
                this.playAnimation("\u5e73\u8861");
                break;
            }
            case 122: {
                this.animLoop = false;
                this.playAnimation("\u9ad8\u7a7a\u7740\u5730");
                break;
            }
            case 10: {
                this.velocityY = 0;
                this.playAnimation("\u6500\u722c\u5411\u4e0a");
                break;
            }
            case 100: {
                this.playAnimation("\u4e0a\u5899");
                break;
            }
            // Climb beside a type 3 cell starts at 8 px per frame upward. startGame slows it by
            // 256 per frame, so the rise lasts 8 frames unless a ledge is grabbed.
            case 117: {
                this.velocityY = -2048;
                this.playAnimation("\u6500\u722c\u5411\u4e0a");
                break;
            }
            case 118: {
                this.playAnimation("\u628a\u68af");
                break;
            }
            case 102: {
                this.animLoop = false;
                this.playAnimation("\u6500\u63f4");
                // tryGrabLedge stores the ledge's row and column, and both are scaled to pixels
                // here. Row 5 with the normal body gives posY = (80 + 36) << 8 = 29696. fromClimb
                // selects a larger pull-back when the grab comes from state 10.
                boolean fromClimb = this.prevState == 10;
                if (this.big) {
                    this.posY = (this.ledgeRow << 4) + 32 + 8 << 8;
                } else {
                    this.posY = (this.ledgeRow << 4) + 32 + 4 << 8;
                }
                if (this.facingRight) {
                    if (this.big) {
                        this.posX = (this.ledgeColumn << 4) + 8 - (fromClimb ? 8 : 0) << 8;
                        break;
                    }
                    this.posX = (this.ledgeColumn << 4) + 8 - (fromClimb ? 16 : 0) << 8;
                    break;
                }
                // Facing left ignores big and places the body 48 px below the ledge row's top. Row
                // 5 gives (80 + 48) << 8 = 32768, and column 10 from a climb gives x = 160 - 16 =
                // 144 px.
                this.posY = (this.ledgeRow << 4) + 48 << 8;
                this.posX = (this.ledgeColumn << 4) - (fromClimb ? 16 : 0) << 8;
                break;
            }
            case 105: {
                this.velocityY = 512;
                this.playAnimation("\u6ed1\u52a8\u5411\u4e0b");
                break;
            }
            // Keeps a quarter of the horizontal speed: 1500 >> 2 is 375 and -1500 >> 2 is -375.
            case 103: {
                this.velocityX = this.velocityX == -1 ? 1 : this.velocityX >> 2;
                this.animLoop = false;
                this.playAnimation("\u8e09\u8dc4");
                break;
            }
            case 106: {
                this.animLoop = false;
                this.playAnimation("\u8e6c\u5899\u8f6c\u5411");
                break;
            }
            case 107: {
                this.animLoop = false;
                this.playAnimation("\u524d\u7a7a\u7ffb");
                break;
            }
            // Starts at 1 px per frame toward the facing side. startGame's branch for 108 moves
            // only horizontally until the animation ends.
            case 108: {
                this.animLoop = false;
                this.velocityY = 150;
                this.velocityX = (this.facingRight ? 1 : -1) << 8;
                this.playAnimation("\u4e0b\u5899");
                break;
            }
            case 109: {
                this.velocityX >>= 2;
                this.animLoop = false;
                this.playAnimation("\u6454\u501201");
                break;
            }
            case 110: {
                this.animLoop = false;
                this.playAnimation("\u6454\u501202");
                break;
            }
            case 111: {
                this.playAnimation("\u8d77\u8eab01");
                break;
            }
            case 112: {
                this.animLoop = false;
                this.playAnimation("\u8d77\u8eab02");
                break;
            }
            case 101: {
                this.playAnimation("\u8f6c\u8eab");
                break;
            }
            // The hop starts at 4 px per frame upward, and startGame ends it after 8 frames.
            case 113: {
                this.velocityY = -1024;
                this.animLoop = false;
                this.playAnimation("\u8df3\u4e0b");
                break;
            }
            case 114: {
                this.animLoop = false;
                this.playAnimation("\u6b7b\u4ea1");
                break;
            }
            case 115: {
                this.animLoop = false;
                this.playAnimation("\u4fa7\u6ed102");
                break;
            }
            case 116: {
                this.animLoop = false;
                this.playAnimation("\u4fa7\u6ed1\u8d77\u8eab");
                break;
            }
            case 119: {
                this.animLoop = false;
                this.playAnimation("\u6b7b\u4ea102");
                break;
            }
            case 120: {
                this.animLoop = false;
                this.playAnimation("\u5355\u81c2\u4fa7\u7ffb");
                break;
            }
        }
        // reset restarts the new animation. The two step-0 snapping probes then push the body out
        // of any wall or floor that the new animation's box overlaps, because each animation can
        // have different offsets.
        this.animation.reset();
        this.canMoveHorizontally(0, true);
        this.canFall(0, true);
    }

    /**
     * Many branches call setState and keep running the rest of their case. Code after a transition
     * therefore works with the new animation's box and with any position that setState snapped.
     */
    public final void startGame() {
        switch (this.state) {
            case 0: {
                int direction = 0;
                if (KeyInput.isLeftHeld()) {
                    direction = 4;
                    this.facingRight = false;
                } else if (KeyInput.isRightHeld()) {
                    direction = 8;
                    this.facingRight = true;
                } else {
                    // With no horizontal key, Up first tries to hang on a type 2 cell at the
                    // leading edge and jumps only if none is found. The break skips the idle count
                    // for that frame.
                    if (KeyInput.isUpPressed()) {
                        if (!this.tryGrabLadder()) {
                            this.setState(2);
                        }
                        break;
                    }
                    if (KeyInput.isDownPressed()) {
                        // drop down over the edge when the tile ahead is free and the row below has a gap
                        int row = (this.posY >> 8) + 7 + 1 >> 4;
                        int fromColumn;
                        int toColumn;
                        boolean clearAhead;
                        if (this.facingRight) {
                            fromColumn = this.posX >> 8 >> 4;
                            // Throughout this class getLeft(0) and getRight(0) are the x offsets of
                            // the left and right edges, getTop(0) and getBottom(0) the upper and
                            // lower y offsets, and posY + 7 is the lowest body pixel.
                            toColumn = ((this.posX >> 8) + this.animation.getRight(0) >> 4) + 1;
                            clearAhead = TileMap.cellAt(toColumn - 1, row - 1) == 0;
                        } else {
                            fromColumn = ((this.posX >> 8) + this.animation.getLeft(0) >> 4) - 1;
                            toColumn = this.posX >> 8 >> 4;
                            clearAhead = TileMap.cellAt(fromColumn + 1, row - 1) == 0;
                        }
                        // Example facing right with the origin at x = 100 and a right offset of 6:
                        // fromColumn is 6 and toColumn is 7. clearAhead tests column 6 at the feet
                        // row, and a drop (108) needs column 6 or 7 empty in the row below.
                        // Otherwise Down starts state 115.
                        boolean canDrop = false;
                        if (clearAhead) {
                            for (int column = fromColumn; column <= toColumn; ++column) {
                                if (TileMap.cellAt(column, row) == 0) {
                                    canDrop = true;
                                    break;
                                }
                            }
                        }
                        if (canDrop) {
                            this.setState(108);
                        } else {
                            this.setState(115);
                        }
                    } else if (KeyInput.isSelectPressed()) {
                        this.setState(104);
                    }
                }
                // A direction key sets facingRight to match, gives full run speed, snaps against
                // any wall one run step ahead and enters state 1.
                if (direction > 0) {
                    if (this.facingRight == (direction == 8)) {
                        this.velocityX = this.facingRight ? this.maxRunSpeed : -this.maxRunSpeed;
                        this.canMoveHorizontally(this.velocityX >> 8, true);
                        this.setState(1);
                        break;
                    }
                    this.facingRight = !this.facingRight;
                    this.state = -1;
                    this.setState(0);
                    break;
                }
                // The post-increment compares the old count, so the animation switch happens on
                // the frame where the count was 60. The count keeps rising afterwards, and only
                // setState(0) clears it.
                if (this.idleTimer++ != 60) break;
                this.playAnimation("\u95f2\u7f6e");
                break;
            }
            case 1: {
                if (!KeyInput.isLeftHeld() && !KeyInput.isRightHeld()) {
                    this.setState(0);
                    break;
                }
                // Holding the key opposite to the facing side enters state 101. When that ends,
                // the run resumes facing the other way.
                if (this.facingRight ? KeyInput.isLeftHeld() : KeyInput.isRightHeld()) {
                    this.setState(101);
                    break;
                }
                if (KeyInput.isSelectPressed()) {
                    this.setState(104);
                    break;
                }
                // When blocked, the probe has already snapped the body against the wall and the
                // state stays 1. Otherwise the body moves a full run step, then checks whether the
                // floor ends ahead.
                if (!this.canMoveHorizontally(this.velocityX >> 8, true)) break;
                this.posX += this.velocityX;
                this.checkLedgeDrop();
                break;
            }
            case 2: {
                // A ledge grab is tried on every airborne frame. It reaches one horizontal step
                // ahead, or 1 px toward the facing side when there is no horizontal speed.
                int stepX = this.velocityX >> 8;
                if (this.tryGrabLedge(stepX == 0 ? (this.facingRight ? 1 : -1) : stepX)) break;
                // canMoveAhead stops at types 3 and -1 and snaps against them, after which speed
                // is zeroed. With no horizontal speed, holding the opposite key tries a wall kick
                // off a type 3 cell.
                if (this.velocityX != 0) {
                    if (this.canMoveAhead(this.velocityX >> 8, true)) {
                        this.posX += this.velocityX;
                    } else {
                        this.velocityX = 0;
                        // With Up held against the wall, a type 3 cell just past the leading edge,
                        // at the origin's row, starts the climb (117).
                        if (KeyInput.isUpHeld()) {
                            int column = this.facingRight ? (this.posX >> 8) + this.animation.getRight(0) + 1 >> 4 : (this.posX >> 8) + this.animation.getLeft(0) - 1 >> 4;
                            if (TileMap.cellAt(column, this.posY >> 8 >> 4) == 3) {
                                this.setState(117);
                                break;
                            }
                        }
                    }
                } else if ((this.facingRight ? KeyInput.isLeftHeld() : KeyInput.isRightHeld()) && this.tryWallTurn()) {
                    break;
                }
                // When descending, a type 4 cell under the feet takes priority and starts state
                // 121. Otherwise the body falls freely, or lands on a type 3 or 5 cell, onto which
                // canFall has already snapped the feet.
                if (this.velocityY > 0) {
                    if (this.landOnBeam(this.velocityY >> 8, true)) {
                        this.idleTimer = 0;
                        this.setState(121);
                    } else if (this.canFall(this.velocityY >> 8, true)) {
                        this.posY += this.velocityY;
                        if (KeyInput.isDownPressed()) {
                            this.rollRequested = true;
                        }
                    } else {
                        // A landing at the 4096 cap (16 px per frame) is hard. Starting from -2816
                        // and adding 256 per frame, the cap is reached 27 frames after take-off,
                        // so short jumps land softly in state 5.
                        if (this.velocityY >= 4096) {
                            if (this.rollRequested) {
                                this.setState(7);
                            } else {
                                this.setState(103);
                            }
                        } else {
                            this.setState(5);
                        }
                        // When the feet rest on ground, vertical speed is cleared so the new state
                        // starts from rest.
                        if (!this.canFall(1, true)) {
                            this.velocityY = 0;
                        }
                    }
                } else if (this.velocityY < 0) {
                    // A type 3 cell above stops the rise, and canMoveUp has already put the head
                    // just below it.
                    if (this.canMoveUp(this.velocityY >> 8)) {
                        this.posY += this.velocityY;
                    } else {
                        this.velocityY = 0;
                    }
                }
                // Gravity of 256 per frame, capped at 16 px per frame, is skipped on the frame a
                // type 2 cell is grabbed.
                if (!this.tryGrabLadder()) {
                    this.velocityY += 256;
                    if (this.velocityY > 4096) {
                        this.velocityY = 4096;
                    }
                }
                // This check is reached on every frame of state 2 that did not break out earlier,
                // including the landing frame. Holding the facing direction then switches to 107.
                if (this.facingRight ? KeyInput.isRightHeld() : KeyInput.isLeftHeld()) {
                    this.setState(107);
                    break;
                }
                break;
            }
            case 7: {
                // When the roll finishes it scores 20, or 40 with powerUp. The body then falls if
                // nothing solid is 1 px below, or else lands in state 5 and snaps against any wall
                // ahead.
                if (this.animation.isFinished()) {
                    this.score += this.powerUp ? 40 : 20;
                    this.pointsGained = this.powerUp ? 40 : 20;
                    this.updateScoreMeter(1);
                    this.showScoreText = true;
                    if (this.canFall(1, false)) {
                        this.setState(16);
                        break;
                    }
                    this.setState(5);
                    this.canMoveHorizontally(this.velocityX >> 8, true);
                    break;
                }
                if (this.canMoveHorizontally(this.velocityX >> 8, true)) {
                    this.posX += this.velocityX;
                }
                // A roll started on the ground has no vertical speed and only checks for lost
                // support. One started in the air keeps falling until it lands.
                if (this.velocityY == 0) {
                    if (this.canFall(1, false)) {
                        this.setState(16);
                        break;
                    }
                    break;
                }
                if (this.applyFallGravity()) break;
                this.velocityY = 0;
                break;
            }
            case 16: {
                // While falling, horizontal drift continues until the feet reach the map's bottom
                // edge or a wall, and Down asks for a roll.
                if (this.applyFallGravity()) {
                    if ((this.posY >> 8) + 8 < TileMap.pixelHeight && this.canMoveHorizontally(this.velocityX >> 8, true)) {
                        this.posX += this.velocityX;
                    } else {
                        this.velocityX = 0;
                    }
                    if (KeyInput.isDownPressed()) {
                        this.rollRequested = true;
                    }
                    break;
                }
                if (this.health == 0) {
                    this.setState(114);
                    break;
                }
                if (this.rollRequested || this.velocityX < 4096) {
                    this.setState(122);
                    break;
                }
                this.setState(103);
                break;
            }
            case 10: {
                // The big body reaches 8 px to the right for a ledge, whichever way it faces. It
                // climbs by key only while the pixel just past the leading edge is free. Otherwise
                // it moves by velocityY without Up.
                if (this.big) {
                    if (this.tryGrabLedge(8)) break;
                    if (this.canMoveHorizontally(1, false)) {
                        if (this.velocityY < 0) {
                            // Each climbed frame moves 2 px and scores 1, or 2 with powerUp.
                            // Releasing Up hangs (118) unless the opposite key finds a type 3 cell
                            // to kick off.
                            if (KeyInput.isUpHeld()) {
                                this.score += this.powerUp ? 2 : 1;
                                this.pointsGained = this.powerUp ? 2 : 1;
                                this.updateScoreMeter(1);
                                this.posY += this.velocityY;
                            } else if (!(this.facingRight ? KeyInput.isLeftHeld() : KeyInput.isRightHeld()) || !this.tryWallTurn()) {
                                this.setState(118);
                            }
                        }
                        if (KeyInput.isDownPressed()) {
                            this.setState(105);
                        }
                    } else {
                        this.posY += this.velocityY;
                    }
                    // Climb speed is reset every frame to 2 px up. It is applied only on frames
                    // where Up is held.
                    this.velocityY = -512;
                    break;
                }
                // The normal body looks 24 px ahead for a ledge to pull onto.
                if (this.tryGrabLedge(this.facingRight ? 24 : -24)) break;
                if (this.velocityY < 0) {
                    if (KeyInput.isUpHeld()) {
                        this.score += this.powerUp ? 2 : 1;
                        this.pointsGained = this.powerUp ? 2 : 1;
                        this.updateScoreMeter(1);
                        this.posY += this.velocityY;
                    } else if (!(this.facingRight ? KeyInput.isLeftHeld() : KeyInput.isRightHeld()) || !this.tryWallTurn()) {
                        this.setState(118);
                    }
                }
                this.velocityY = -512;
                if (KeyInput.isDownPressed()) {
                    this.setState(105);
                    break;
                }
                break;
            }
            case 121: {
                int direction = 0;
                // idleTimer counts frames here, and after 11 of them the body falls off. It is
                // cleared by landing on the beam, by a forward step here or by entering state 0.
                if (this.idleTimer > 10) {
                    this.velocityY = 512;
                    this.setState(16);
                } else if (KeyInput.isLeftHeld()) {
                    direction = 4;
                } else if (KeyInput.isRightHeld()) {
                    direction = 8;
                } else if (KeyInput.isUpPressed()) {
                    this.setState(2);
                }
                // A forward step moves 400/256, about 1.6 px, scores 1 or 2 and resets the timer.
                // landOnBeam re-snaps onto the beam, and with no type 4 cell under the feet the
                // body falls at 2 px per frame.
                if (direction > 0) {
                    if (this.facingRight == (direction == 8)) {
                        this.idleTimer = 0;
                        this.posX += this.facingRight ? 400 : -400;
                        this.score += this.powerUp ? 2 : 1;
                        this.pointsGained = this.powerUp ? 2 : 1;
                        this.updateScoreMeter(1);
                        if (!this.landOnBeam(this.velocityY >> 8, true)) {
                            this.velocityY = 512;
                            this.setState(16);
                        }
                        break;
                    }
                    // The opposite key turns in place. Setting state to -1 lets setState(121)
                    // replay the animation mirrored, and idleTimer is not reset.
                    this.facingRight = !this.facingRight;
                    this.state = -1;
                    this.setState(121);
                    break;
                }
                ++this.idleTimer;
                break;
            }
            case 5: {
                // Only a landing at the cap checks the distance from fallStartY. Over 480 px it
                // crashes with 40 damage, over 320 px with 20, over 160 px with none here. State
                // 109 deals 10 more when it ends, or 5 with a WaterPitTrap or MossTrap hazard, so
                // a 500 px fall costs 50. From 512 plus 300 per frame, the cap takes 12 frames,
                // about 101 px.
                if (this.velocityY >= 4096) {
                    if (this.posY - this.fallStartY > 122880) {
                        this.setState(109);
                        this.damage(40);
                    } else if (this.posY - this.fallStartY > 81920) {
                        this.setState(109);
                        this.damage(20);
                    } else if (this.posY - this.fallStartY > 40960) {
                        this.setState(109);
                    } else if (this.rollRequested) {
                        this.setState(7);
                    } else {
                        this.setState(103);
                    }
                } else {
                    this.setState(5);
                    if (this.animation.isFinished()) {
                        this.setState(0);
                    }
                }
                // During the landing the body moves 1 px per frame toward the facing side, stops
                // at walls, and may hop or fall at a ledge.
                int stepX = this.facingRight ? 256 : -256;
                if (this.canMoveHorizontally(stepX >> 8, true)) {
                    this.posX += stepX;
                }
                this.checkLedgeDrop();
                break;
            }
            case 122: {
                // Same fall-distance rules as state 5, for the landing entered from state 16.
                if (this.velocityY >= 4096) {
                    if (this.posY - this.fallStartY > 122880) {
                        this.setState(109);
                        this.damage(40);
                    } else if (this.posY - this.fallStartY > 81920) {
                        this.setState(109);
                        this.damage(20);
                    } else if (this.posY - this.fallStartY > 40960) {
                        this.setState(109);
                    } else if (this.rollRequested) {
                        this.setState(7);
                    } else {
                        this.setState(103);
                    }
                } else {
                    this.setState(122);
                    if (this.animation.isFinished()) {
                        this.setState(0);
                    }
                }
                int stepX = this.facingRight ? 256 : -256;
                if (this.canMoveHorizontally(stepX >> 8, true)) {
                    this.posX += stepX;
                }
                this.checkLedgeDrop();
                break;
            }
            case 115: {
                // The slide moves 3 px per frame while the way ahead is open. At its end it scores
                // 15, or 30 with powerUp; an unsupported body then falls at 2 px per frame, and a
                // supported one enters state 116.
                if (this.canMoveHorizontally(this.facingRight ? 3 : -3, true)) {
                    this.posX += (this.facingRight ? 3 : -3) << 8;
                    if (this.animation.isFinished()) {
                        this.score += this.powerUp ? 30 : 15;
                        this.pointsGained = this.powerUp ? 30 : 15;
                        this.updateScoreMeter(1);
                        this.showScoreText = true;
                        if (this.canFall(1, true)) {
                            this.velocityX = (this.facingRight ? 2 : -2) << 8;
                            this.setState(16);
                            break;
                        }
                        this.setState(116);
                        this.checkLedgeDrop();
                    }
                    break;
                }
                // Against a wall the slide holds still until its animation ends, then scores and
                // enters state 116.
                if (!this.animation.isFinished()) break;
                this.score += this.powerUp ? 30 : 15;
                this.pointsGained = this.powerUp ? 30 : 15;
                this.updateScoreMeter(1);
                this.showScoreText = true;
                this.setState(116);
                this.checkLedgeDrop();
                break;
            }
            case 116: {
                if (this.animation.isFinished()) {
                    this.setState(0);
                    break;
                }
                break;
            }
            case 117: {
                // grabbing a ledge here skips the rest of the frame update
                if (this.tryGrabLedge(this.facingRight ? 4 : -4)) {
                    return;
                }
                // Each rising frame scores 1 or 2 and slows by 256. A type 3 cell above, or the
                // speed reaching zero, ends the climb in a fall.
                if (this.velocityY < 0) {
                    if (this.canMoveUp(this.velocityY >> 8)) {
                        this.posY += this.velocityY;
                        this.velocityY += 256;
                        this.score += this.powerUp ? 2 : 1;
                        this.pointsGained = this.powerUp ? 2 : 1;
                        this.updateScoreMeter(1);
                        break;
                    }
                    this.setState(16);
                    break;
                }
                this.setState(16);
                break;
            }
            case 118: {
                // Up resumes climbing, and the normal body moves 5 px right as it does. Down
                // slides (105), and the opposite key tries a wall kick.
                if (KeyInput.isUpPressed()) {
                    this.setState(10);
                    if (this.big) break;
                    this.posX += 1280;
                    break;
                }
                if (KeyInput.isDownPressed()) {
                    this.setState(105);
                    break;
                }
                if (this.facingRight ? KeyInput.isLeftHeld() : KeyInput.isRightHeld()) {
                    this.tryWallTurn();
                }
                break;
            }
            case 105: {
                // The slide becomes a fall once a solid cell lies under the next step or the
                // leading edge no longer touches a type 2 cell.
                if (!this.canFall(this.velocityY >> 8, true) || !this.isOnLadder()) {
                    this.setState(16);
                    this.canMoveHorizontally(0, true);
                    break;
                }
                if (KeyInput.isDownHeld()) {
                    this.posY += this.velocityY;
                    // Sliding down gains 300 per frame and is capped at 16 px per frame. It moves
                    // only while Down is held.
                    this.velocityY += 300;
                    if (this.velocityY > 4096) {
                        this.velocityY = 4096;
                    }
                    this.score += this.powerUp ? 2 : 1;
                    this.pointsGained = this.powerUp ? 2 : 1;
                    this.updateScoreMeter(1);
                    break;
                }
                if (KeyInput.isUpPressed()) {
                    this.setState(10);
                    break;
                }
                this.setState(118);
                break;
            }
            case 102: {
                // The pull-up completes when its animation ends. The body moves 32 px forward and
                // 30 px up (36 when big) facing right, or 48 px up facing left, and stands.
                if (!this.animation.isFinished()) break;
                if (this.big) {
                    this.posX += (this.facingRight ? 32 : -32) << 8;
                    this.posY -= (this.facingRight ? 36 : 48) << 8;
                } else {
                    this.posX += (this.facingRight ? 32 : -32) << 8;
                    this.posY -= (this.facingRight ? 30 : 48) << 8;
                }
                this.setState(0);
                // The row holding the pixel just under the feet is scanned across the box. A type
                // 3 cell there puts the feet on top of that row.
                int fromColumn = (this.posX >> 8) + this.animation.getLeft(0) >> 4;
                int toColumn = (this.posX >> 8) + this.animation.getRight(0) >> 4;
                int row = (this.posY >> 8) + 8 >> 4;
                for (int column = fromColumn; column <= toColumn; ++column) {
                    if (TileMap.cellAt(column, row) != 3) continue;
                    this.posY = (row << 4) - 8 << 8;
                    break;
                }
                this.score += this.powerUp ? 20 : 10;
                this.pointsGained = this.powerUp ? 20 : 10;
                this.updateScoreMeter(1);
                this.showScoreText = true;
                break;
            }
            case 101: {
                // The turn completes: facing flips and the run restarts at full speed the other
                // way, with playAnimation mirroring the run animation.
                if (this.animation.isFinished()) {
                    this.facingRight = !this.facingRight;
                    this.velocityX = this.facingRight ? this.maxRunSpeed : -this.maxRunSpeed;
                    this.setState(1);
                    break;
                }
                break;
            }
            case 106: {
                // When the kick animation ends it scores 20 or 40, flips facing and starts a fresh
                // jump away from the wall.
                if (this.animation.isFinished()) {
                    this.score += this.powerUp ? 40 : 20;
                    this.pointsGained = this.powerUp ? 40 : 20;
                    this.updateScoreMeter(1);
                    this.showScoreText = true;
                    this.facingRight = !this.facingRight;
                    this.setState(2);
                    break;
                }
                break;
            }
            case 120: {
                // When it finishes, the vault scores 125, or 250 with powerUp. Until then it moves
                // at 5/3 of velocityX with the division done first: 1280 / 3 = 426, times 5 =
                // 2130, about 8.3 px per frame.
                if (this.animation.isFinished()) {
                    this.score += this.powerUp ? 250 : 125;
                    this.pointsGained = this.powerUp ? 250 : 125;
                    this.updateScoreMeter(1);
                    this.showScoreText = true;
                    if (this.canFall(1, false)) {
                        this.setState(16);
                        break;
                    }
                    this.setState(5);
                    this.canMoveHorizontally(this.velocityX >> 8, true);
                    break;
                }
                if (this.canMoveAhead(this.velocityX >> 8, true)) {
                    this.posX += this.velocityX / 3 * 5;
                }
                break;
            }
            case 107: {
                // A type 3 cell overhead stops the rise. Reaching ground mid-animation crashes
                // (109) and a wall ahead crashes (110); finishing in the air scores 50 or 100 and
                // falls.
                if (this.canMoveUp(this.velocityY >> 8)) {
                    this.posY += this.velocityY;
                } else {
                    this.velocityY = 0;
                }
                if (!this.canFall(1, false)) {
                    this.setState(109);
                    if (this.canMoveHorizontally(this.velocityX >> 8, true)) {
                        this.posX += this.velocityX;
                    }
                    break;
                }
                if (!this.canMoveHorizontally(this.velocityX >> 8, true)) {
                    this.setState(110);
                }
                if (this.animation.isFinished()) {
                    this.score += this.powerUp ? 100 : 50;
                    this.pointsGained = this.powerUp ? 100 : 50;
                    this.updateScoreMeter(1);
                    this.showScoreText = true;
                    this.setState(16);
                    break;
                }
                this.applyFallGravity();
                if (!this.canMoveHorizontally(this.velocityX >> 8, true)) break;
                this.posX += this.velocityX;
                break;
            }
            case 104: {
                // Moves 3 px per frame toward the facing side. canMoveAhead stops only at types 3
                // and -1, so type 5 cells are handled by the Up check below.
                if (this.canMoveAhead(this.facingRight ? 3 : -3, true)) {
                    this.posX += (this.facingRight ? 3 : -3) << 8;
                    if (KeyInput.isUpPressed()) {
                        // a tile of type 5 ahead turns the dive into a one-arm vault
                        boolean vault = false;
                        // Up scans the leading-edge column from the head row to the feet row. The
                        // first type 5 cell snaps the body against it and starts the vault (120).
                        int column = (this.posX >> 8) + (this.facingRight ? this.animation.getRight(0) : this.animation.getLeft(0)) >> 4;
                        int fromRow = (this.posY >> 8) + this.animation.getTop(0) >> 4;
                        int toRow = (this.posY >> 8) + 7 >> 4;
                        for (int row = fromRow; row <= toRow; ++row) {
                            if (TileMap.cellAt(column, row) != 5) continue;
                            this.posX = (column << 4) + (this.facingRight ? -this.animation.getRight(0) - 1 : 16 - this.animation.getLeft(0)) << 8;
                            vault = true;
                            break;
                        }
                        if (vault) {
                            this.setState(120);
                            break;
                        }
                    }
                    // Losing support switches to a fall without a break, so the rest of this
                    // branch still runs in the same frame.
                    if (this.canFall(1, false)) {
                        this.setState(16);
                    }
                    // Finishing scores 50 or 100 and rolls (7), with a downward start speed only
                    // when unsupported.
                    if (this.animation.isFinished()) {
                        this.score += this.powerUp ? 100 : 50;
                        this.pointsGained = this.powerUp ? 100 : 50;
                        this.updateScoreMeter(1);
                        this.showScoreText = true;
                        if (this.canFall(1, false)) {
                            this.velocityY = 512;
                        } else {
                            this.velocityY = 0;
                        }
                        this.setState(7);
                        break;
                    }
                    break;
                }
                // A wall ahead has already snapped the body. If even 1 px further is blocked,
                // horizontal speed is cleared and the body crashes (110).
                if (this.canMoveHorizontally(this.facingRight ? 1 : -1, true)) break;
                this.velocityX = 0;
                this.setState(110);
                break;
            }
            case 108: {
                // At the end the body moves by fixed amounts without tile checks: 8000/256 is
                // about 31 px forward and 5000/256 about 19.5 px down. setState(16) then runs its
                // step-0 probes from there.
                if (this.animation.isFinished()) {
                    this.posX += this.facingRight ? 8000 : -8000;
                    this.posY += 5000;
                    this.score += this.powerUp ? 30 : 15;
                    this.pointsGained = this.powerUp ? 30 : 15;
                    this.updateScoreMeter(1);
                    this.showScoreText = true;
                    this.setState(16);
                    break;
                }
                if (this.canMoveHorizontally(this.velocityX >> 8, true)) {
                    this.posX += this.velocityX;
                }
                break;
            }
            case 109: {
                if (this.animation.isFinished()) {
                    // A finished crash costs 5 health with a WaterPitTrap or MossTrap hazard,
                    // which it consumes. Otherwise it costs 10 health and a third of the meter. A
                    // body with no health still falls first and dies after landing.
                    if (this.hazard instanceof WaterPitTrap) {
                        this.hazard = null;
                        this.damage(5);
                    } else if (this.hazard instanceof MossTrap) {
                        this.hazard = null;
                        this.damage(5);
                    } else {
                        this.damage(10);
                        this.updateScoreMeter(2);
                    }
                    if (this.health == 0) {
                        if (this.canFall(1, true)) {
                            this.setState(16);
                            break;
                        }
                        this.setState(114);
                        break;
                    }
                    if (this.canFall(1, true)) {
                        this.setState(16);
                        break;
                    }
                    this.setState(111);
                    break;
                }
                this.applyFallGravity();
                if (this.canMoveHorizontally(this.velocityX >> 8, true)) {
                    this.posX += this.velocityX;
                }
                break;
            }
            case 110: {
                // This crash costs 10 health and a third of the meter. A RockFallTrap hazard is
                // consumed with no extra cost.
                if (this.animation.isFinished()) {
                    this.damage(10);
                    this.updateScoreMeter(2);
                    if (this.hazard instanceof RockFallTrap) {
                        this.hazard = null;
                    }
                    if (this.health == 0) {
                        if (this.canFall(1, true)) {
                            this.setState(16);
                            break;
                        }
                        this.setState(114);
                        break;
                    }
                    if (this.canFall(1, true)) {
                        this.setState(16);
                        break;
                    }
                    this.setState(112);
                    break;
                }
                // The probe's result is unused, so it only snaps the body out of a wall, and
                // horizontal position does not advance here.
                this.applyFallGravity();
                this.canMoveHorizontally(this.velocityX >> 8, true);
                break;
            }
            case 111:
            case 112: {
                if (!this.animation.isFinished()) break;
                this.setState(0);
                break;
            }
            case 113: {
                // The hop moves 4 px forward per frame, with speed rising by 256 and no tile
                // probes until the speed passes 768. That takes 8 frames: 32 px forward and a net
                // 4 px up (-1024 - 768 - 512 - 256 + 0 + 256 + 512 + 768 = -1024).
                this.posX += (this.facingRight ? 4 : -4) << 8;
                this.posY += this.velocityY;
                this.velocityY += 256;
                if (!(this.velocityY > 768)) break;
                if (this.canFall(1, true)) {
                    this.velocityX = (this.facingRight ? 2 : -2) << 8;
                    this.setState(16);
                    break;
                }
                this.setState(0);
                this.canMoveHorizontally(0, true);
                if (!this.canFall(1, true)) break;
                this.setState(16);
                break;
            }
            case 103: {
                if (this.animation.isFinished()) {
                    // By hazard: WaterPitTrap and MossTrap cost nothing, HouseCollapse costs 10
                    // and DisasterTrap 15, and each is consumed. Without one of these, the landing
                    // costs 5 health and a fifth of the meter.
                    if (this.hazard instanceof WaterPitTrap) {
                        this.hazard = null;
                    } else if (this.hazard instanceof MossTrap) {
                        this.hazard = null;
                    } else if (this.hazard instanceof HouseCollapse) {
                        this.hazard = null;
                        this.damage(10);
                    } else if (this.hazard instanceof DisasterTrap) {
                        this.hazard = null;
                        this.damage(15);
                    } else {
                        this.damage(5);
                        this.updateScoreMeter(2);
                    }
                    if (this.health == 0) {
                        if (this.canFall(1, true)) {
                            this.setState(16);
                            break;
                        }
                        this.setState(114);
                        break;
                    }
                    if (this.canFall(1, true)) {
                        this.setState(16);
                        break;
                    }
                    this.setState(0);
                    break;
                }
                this.applyFallGravity();
                if (this.canMoveHorizontally(this.velocityX >> 8, true)) {
                    this.posX += this.velocityX;
                }
                break;
            }
            case 114:
            case 119: {
                // dead becomes true when the animation ends, and isDead reports it.
                if (!this.animation.isFinished()) break;
                this.dead = true;
                break;
            }
        }
        this.updateCamera(0);
        // A state change this frame set animDirty, so the freshly reset animation is shown once
        // before advancing. advance loops only when the state left animLoop on.
        if (!this.animDirty) {
            this.animation.advance(this.animLoop);
        } else {
            this.animDirty = false;
        }
        // big is set at the end of the frame, from the stage progress matching bigStage, so a
        // change affects probes from the next frame.
        if (StageSelectScreen.progress[0] == this.bigStage) {
            this.big = true;
        } else {
            this.big = false;
        }
        // A WindTrap hazard is consumed on the first frame it is seen. It enables
        // WindTrap.sideRushEnabled unless a type 2 cell is at the leading edge.
        if (this.hazard instanceof WindTrap) {
            this.hazard = null;
            if (!this.isOnLadder()) {
                WindTrap.sideRushEnabled = true;
            }
        }
    }

    public final boolean isDead() {
        return this.dead;
    }

    /**
     * Falling step shared by several states. It moves when no solid cell is in the way and adds
     * 300 per frame, capped at 16 px per frame. On contact canFall snaps the feet and this returns
     * false with velocityY unchanged, which the landing states then read.
     */
    private boolean applyFallGravity() {
        if (this.canFall(this.velocityY >> 8, true)) {
            this.posY += this.velocityY;
            this.velocityY += 300;
            if (this.velocityY > 4096) {
                this.velocityY = 4096;
            }
            return true;
        }
        return false;
    }

    /**
     * Checks one column past the leading-edge column, at the origin's row. Facing right at x = 100
     * with a right offset of 6, it checks column 7.
     */
    private boolean tryWallTurn() {
        int column = (this.posX >> 8) + (this.facingRight ? this.animation.getRight(0) : this.animation.getLeft(0)) >> 4;
        if (this.facingRight) {
            ++column;
        } else {
            --column;
        }
        if (TileMap.cellAt(column, this.posY >> 8 >> 4) == 3) {
            this.setState(106);
            return true;
        }
        return false;
    }

    /**
     * The box span is widened by stepX on the moving side, and column is the end column on that
     * side. Rows are scanned from head to bottom, and the first type 3 cell decides. Example:
     * origin (100, 130), right offset 6, stepX 24 gives column (106 + 24) >> 4 = 8, and a ledge in
     * row 6 passes because 130 <= 96 + 38.
     */
    private boolean tryGrabLedge(int stepX) {
        int fromColumn = (this.posX >> 8) + this.animation.getLeft(0) + (stepX < 0 ? stepX : 0) >> 4;
        int toColumn = (this.posX >> 8) + this.animation.getRight(0) + (stepX > 0 ? stepX : 0) >> 4;
        int column = stepX < 0 ? fromColumn : toColumn;
        int fromRow = (this.posY >> 8) + this.animation.getTop(0) >> 4;
        int toRow = (this.posY >> 8) + this.animation.getBottom(0) >> 4;
        for (int row = fromRow; row <= toRow; ++row) {
            if (TileMap.cellAt(column, row) != 3) continue;
            if (this.posY >> 8 > (row << 4) + 38) {
                return false;
            }
            // the row above the ledge must be free
            for (int above = fromColumn; above <= toColumn; ++above) {
                if (TileMap.cellAt(above, row - 1) == 0) continue;
                return false;
            }
            // State 102 reads these to place the body, so they are stored before setState.
            this.ledgeRow = row;
            this.ledgeColumn = column;
            this.setState(102);
            return true;
        }
        return false;
    }

    /**
     * Uses the leading-edge column and the row just under the feet. If that column is empty from
     * one row above the feet row down to that row, the body hops (113). Otherwise it falls when
     * nothing solid is 1 px below, and only that case returns true.
     */
    private boolean checkLedgeDrop() {
        int column = this.facingRight ? (this.posX >> 8) + this.animation.getRight(0) >> 4 : (this.posX >> 8) + this.animation.getLeft(0) >> 4;
        int row = (this.posY >> 8) + 8 >> 4;
        if (TileMap.cellAt(column, row - 2) == 0 && TileMap.cellAt(column, row - 1) == 0 && TileMap.cellAt(column, row) == 0) {
            this.setState(113);
        } else if (this.canFall(1, false)) {
            this.setState(16);
            return true;
        }
        return false;
    }

    /**
     * Scans the leading-edge column from the head row down to the row above the bottom row for a
     * type 2 cell. The first one makes the body hang (118) and moves it into place.
     */
    private boolean tryGrabLadder() {
        int column = this.facingRight ? (this.posX >> 8) + this.animation.getRight(0) >> 4 : (this.posX >> 8) + this.animation.getLeft(0) >> 4;
        int fromRow = (this.posY >> 8) + this.animation.getTop(0) >> 4;
        int toRow = (this.posY >> 8) + this.animation.getBottom(0) >> 4;
        for (int row = fromRow; row < toRow; ++row) {
            if (TileMap.cellAt(column, row) != 2) continue;
            this.setState(118);
            // Facing right, the origin goes to the cell's left boundary plus 8 (6 when big).
            // Facing left, it goes to the next column's boundary plus 0 (3 when big). Column 7
            // facing right gives 7 * 16 + 8 = 120 px.
            this.posX = (this.facingRight ? column : column + 1) << 4 << 8;
            this.posX += (this.big ? (this.facingRight ? 6 : 3) : (this.facingRight ? 8 : 0)) << 8;
            // An origin more than 45 px below the cell's top moves up 10 px (2560). Otherwise it
            // moves down 20 px (5120).
            if (this.posY >> 8 > (row << 4) + 45) {
                this.posY -= 2560;
            } else {
                this.posY += 5120;
            }
            return true;
        }
        return false;
    }

    /**
     * Same scan as tryGrabLadder with no side effects, again leaving out the box's bottom row.
     */
    private boolean isOnLadder() {
        int column = this.facingRight ? (this.posX >> 8) + this.animation.getRight(0) >> 4 : (this.posX >> 8) + this.animation.getLeft(0) >> 4;
        int fromRow = (this.posY >> 8) + this.animation.getTop(0) >> 4;
        int toRow = (this.posY >> 8) + this.animation.getBottom(0) >> 4;
        for (int row = fromRow; row < toRow; ++row) {
            if (TileMap.cellAt(column, row) != 2) continue;
            return true;
        }
        return false;
    }

    /**
     * Tests the row the head reaches after stepY. Above the map, the head is clamped to y = 16. A
     * type 3 cell across the box puts the head on the first pixel under that row and reports a
     * block, while types 5 and -1 do not block upward.
     */
    private boolean canMoveUp(int stepY) {
        int fromColumn = (this.posX >> 8) + this.animation.getLeft(0) >> 4;
        int toColumn = (this.posX >> 8) + this.animation.getRight(0) >> 4;
        int row = (this.posY >> 8) + this.animation.getTop(0) + stepY >> 4;
        if (row < 0) {
            this.posY = 16 - this.animation.getTop(0) << 8;
            return false;
        }
        for (int column = fromColumn; column <= toColumn; ++column) {
            if (TileMap.cellAt(column, row) != 3) continue;
            this.posY = (row << 4) + 16 - this.animation.getTop(0) << 8;
            return false;
        }
        return true;
    }

    // false when a solid tile (3 or 5) is below; snap puts the feet on it
    final boolean canFall(int stepY, boolean snap) {
        // Tests the row holding the pixel stepY below the lowest body pixel; with stepY 0 that is
        // the feet row itself. The snap puts the feet on the last pixel above the solid row: row
        // 10 gives posY = 152 px, feet at 159.
        int fromColumn = (this.posX >> 8) + this.animation.getLeft(0) >> 4;
        int toColumn = (this.posX >> 8) + this.animation.getRight(0) >> 4;
        int row = (this.posY >> 8) + 7 + stepY >> 4;
        for (int column = fromColumn; column <= toColumn; ++column) {
            byte cell = TileMap.cellAt(column, row);
            if (cell != 3 && cell != 5) continue;
            if (snap) {
                this.posY = (row << 4) - 8 << 8;
            }
            return false;
        }
        return true;
    }

    /**
     * A type 4 cell after stepY catches the body with its lowest pixel at row * 16 + 8, halfway
     * into the beam's row. The second argument is not read.
     */
    private boolean landOnBeam(int stepY, boolean ignored) {
        int fromColumn = (this.posX >> 8) + this.animation.getLeft(0) >> 4;
        int toColumn = (this.posX >> 8) + this.animation.getRight(0) >> 4;
        int row = (this.posY >> 8) + 7 + stepY >> 4;
        for (int column = fromColumn; column <= toColumn; ++column) {
            if (TileMap.cellAt(column, row) != 4) continue;
            this.posY = (row << 4) + 1 << 8;
            return true;
        }
        return false;
    }

    /**
     * Tests the column the leading edge reaches after stepX, on every row from head to feet, and
     * types 3, 5 and -1 block. With snap, facing right with a right offset of 6 and blocked column
     * 8 gives posX = 128 - 6 - 1 = 121 px. Facing left, the edge goes to the first pixel after the
     * column.
     */
    private boolean canMoveHorizontally(int stepX, boolean snap) {
        int column = (this.posX >> 8) + (this.facingRight ? this.animation.getRight(0) : this.animation.getLeft(0)) + stepX >> 4;
        int fromRow = (this.posY >> 8) + this.animation.getTop(0) >> 4;
        int toRow = (this.posY >> 8) + 7 >> 4;
        int row = fromRow;
        while (row <= toRow) {
            byte cell = TileMap.cellAt(column, row);
            if (cell != 3 && cell != -1 && cell != 5) {
                ++row;
                continue;
            }
            if (snap) {
                this.posX = (column << 4) + (this.facingRight ? -this.animation.getRight(0) - 1 : 16 - this.animation.getLeft(0)) << 8;
            }
            return false;
        }
        return true;
    }

    /**
     * Like canMoveHorizontally, but type 5 does not block, and the snap happens regardless of the
     * second argument.
     */
    private boolean canMoveAhead(int stepX, boolean ignored) {
        int column = (this.posX >> 8) + (this.facingRight ? this.animation.getRight(0) : this.animation.getLeft(0)) + stepX >> 4;
        int fromRow = (this.posY >> 8) + this.animation.getTop(0) >> 4;
        int toRow = (this.posY >> 8) + 7 >> 4;
        for (int row = fromRow; row <= toRow; ++row) {
            byte cell = TileMap.cellAt(column, row);
            if (cell != 3 && cell != -1) continue;
            this.posX = (column << 4) + (this.facingRight ? -this.animation.getRight(0) - 1 : 16 - this.animation.getLeft(0)) << 8;
            return false;
        }
        return true;
    }

    /**
     * Centres the view on the origin horizontally and places it 5/8 of the screen height from the
     * top: on a 320-pixel-high screen it sits 160 + 40 = 200 px down. Both axes are then clamped
     * to the map's pixel size.
     */
    private void updateCamera(int ignored) {
        RescueStage.scrollX = (this.posX >> 8) - (Screen.screenWidth >> 1);
        RescueStage.scrollY = (this.posY >> 8) - (Screen.screenHeight >> 1) - (Screen.screenHeight >> 3);
        if (RescueStage.scrollX < 0) {
            RescueStage.scrollX = 0;
        } else if (RescueStage.scrollX + Screen.screenWidth > TileMap.pixelWidth) {
            RescueStage.scrollX = TileMap.pixelWidth - Screen.screenWidth;
        }
        if (RescueStage.scrollY < 0) {
            RescueStage.scrollY = 0;
        } else if (RescueStage.scrollY + Screen.screenHeight > TileMap.pixelHeight) {
            RescueStage.scrollY = TileMap.pixelHeight - Screen.screenHeight;
        }
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        this.animation.draw((this.posX >> 8) - offsetX, (this.posY >> 8) - offsetY, graphics);
        // The texts "+" and "-0" mean nothing to show, and damage yields "-0" when health was
        // already 0. The text rises 1 px per call from 85 to 99 px above the stored spot, which is
        // 15 calls, then resets.
        if (!this.popupText.equals("+") && !this.popupText.equals("-0")) {
            DrawUtil.drawShadowedText(graphics, this.popupText, 0xFF0000, -1, this.popupX - offsetX - 7, this.popupBaseY - offsetY - this.popupY, 0);
            ++this.popupY;
            if (this.popupY == 100) {
                this.popupY = 85;
                this.popupText = "+";
            }
        }
        // The tag is placed 88 px above LevelLoader.player's origin, not this object's.
        if (this.godMode) {
            DrawUtil.drawShadowedText(graphics, "GOD", 0xFF0000, -1, (LevelLoader.player.posX >> 8) - offsetX - 12, (LevelLoader.player.posY >> 8) - offsetY - 88, 0);
        }
        // The points text and the bonus image each stay for 31 calls, while the timer runs from 0
        // to 30, and rise 1 px per call.
        if (this.showScoreText) {
            DrawUtil.drawShadowedText(graphics, "" + this.pointsGained, 251710719, -1, Screen.screenWidth >> 1, Screen.screenHeight / 3 - this.scoreTextTimer, 0);
            ++this.scoreTextTimer;
            if (this.scoreTextTimer > 30) {
                this.scoreTextTimer = 0;
                this.showScoreText = false;
            }
        }
        if (this.showBonusImage) {
            graphics.drawImage(this.bonusImage, Screen.screenWidth >> 1, (Screen.screenHeight >> 1) - this.bonusImageTimer, Graphics.HCENTER | Graphics.VCENTER);
            ++this.bonusImageTimer;
            if (this.bonusImageTimer > 30) {
                this.bonusImageTimer = 0;
                this.showBonusImage = false;
            }
        }
    }

    /**
     * Heals 50, up to a cap of 100, and the popup shows the real gain. Health 80 becomes 130, then
     * the text is "+" + (50 - 130 + 100) = "+20" and health is 100.
     */
    public final void heal(int ignored) {
        this.health += 50;
        this.popupText = "+" + 50;
        this.popupX = LevelLoader.player.posX >> 8;
        this.popupBaseY = LevelLoader.player.posY >> 8;
        if (this.health > 100) {
            this.popupText = "+" + (50 - this.health + 100);
            this.health = 100;
        }
    }

    /**
     * Ignored in god mode. Health floors at 0 and the popup shows the real loss: health 15 hit for
     * 40 gives -25, so the text is "-" + (40 - 25) = "-15".
     */
    public final void damage(int amount) {
        if (!this.godMode) {
            this.health -= amount;
            this.popupText = "-" + amount;
            this.popupX = LevelLoader.player.posX >> 8;
            this.popupBaseY = LevelLoader.player.posY >> 8;
            if (this.health < 0) {
                this.popupText = "-" + (amount + this.health);
                this.health = 0;
            }
        }
    }

    /**
     * Mode 1 adds pointsGained and sets scoreFlag, mode 2 applies a penalty based on the state,
     * and mode 3 halves the meter. Other modes change nothing.
     */
    public final void updateScoreMeter(int mode) {
        switch (mode) {
            case 1: {
                this.scoreTotal = this.scoreTotal + this.pointsGained;
                // Passing 500 grants the next reward and the bonus image. The new total is 500
                // minus the previous total: 495 plus 20 gives 515, which becomes
                // 20 - 515 + 500 = 5.
                if (this.scoreTotal > 500) {
                    this.scoreTotal = this.pointsGained - this.scoreTotal + 500;
                    this.bonusReady = true;
                    this.showBonusImage = true;
                    ++this.rewardCount;
                }
                this.scoreFlag = true;
                break;
            }
            case 2: {
                // Integer division on the current state: state 103 leaves 72 of 90 (90 - 18),
                // states 109 and 110 leave 60 of 90, and other states lose nothing.
                switch (this.state) {
                    case 103: {
                        this.scoreTotal -= this.scoreTotal / 5;
                        break;
                    }
                    case 109: {
                        this.scoreTotal -= this.scoreTotal / 3;
                        break;
                    }
                    case 110: {
                        this.scoreTotal -= this.scoreTotal / 3;
                        break;
                    }
                }
                if (this.scoreTotal >= 0) break;
                this.scoreTotal = 0;
                break;
            }
            case 3: {
                this.scoreTotal -= this.scoreTotal / 2;
                if (this.scoreTotal >= 0) break;
                this.scoreTotal = 0;
                break;
            }
        }
    }

    public final int getPosX() {
        return this.posX;
    }

    public final int getPosY() {
        return this.posY;
    }

    public final void enableGodMode() {
        this.godMode = true;
    }
}
