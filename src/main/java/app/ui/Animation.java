/*
 * Loads sets of frame animations from packed resources under /an/, caches them, and plays and
 * draws them. loadFromResource parses a set file and its image part files into images, region
 * tables and per-frame part lists that every Animation in the set references, and loadSet hands
 * out either that cached set or copies of it. Each instance steps its own currentFrame and tick
 * with advance and draws through drawFrame. It also keeps a bounding rectangle for each frame,
 * which flip mirrors and contains tests against.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 动画显示类
 */
public final class Animation {
    /**
     * Maps a set name to the ObjectList filled by loadFromResource; loadSet copies from it on
     * every later request for that name.
     */
    private static ObjectMap animCache = new ObjectMap();
    /**
     * Part images keyed by part file name and shared by all sets that name the same part; together
     * with frameCache it lets each part file load once.
     */
    private static ObjectMap imageCache = new ObjectMap();
    private static ObjectMap frameCache = new ObjectMap();
    /**
     * Indexed by the image number stored in each frame part; regions holds, per image, a table of
     * 4-byte source rectangles (x, y, width, height).
     */
    private Image[] images;
    /**
     * One {left, right, top, bottom} rectangle per played frame, relative to the draw anchor; it
     * belongs to this instance because flip rewrites it.
     */
    private byte[][] frameRects;
    /**
     * Per played frame, a list of 5-byte parts: image number, region byte offset low and high, x
     * offset, y offset; shared with the other animations of the set.
     */
    private byte[][][] frames;
    private byte[][] regions;
    private byte frameCount;
    /**
     * Extra ticks per frame: advance moves on only when tick exceeds it, so each frame lasts
     * frameDelay + 1 calls.
     */
    private int frameDelay;
    private String name;
    /**
     * flip holds the transform passed to drawRegion, either 0 or Sprite.TRANS_MIRROR.
     */
    private int flip = 0, currentFrame, tick;

    private Animation(String name) {
        this.name = name;
    }

    /**
     * Sizes frames and frameRects for frameCount played frames; loadFromResource fills both.
     */
    private Animation(String name, byte frameCount) {
        this.name = name;
        this.frameCount = frameCount;
        this.frames = new byte[frameCount][][];
        this.frameRects = new byte[frameCount][];
    }

    /**
     * 读入动画组
     * 
     * @param name String
     * @return ObjectList
     */
    public static ObjectList loadSet(String name) {
        // A cached set returns copies, so each caller has its own currentFrame, tick and flip
        // state.
        ObjectList cached = null;
        try {
            if (animCache.containsKey(name)) {
                if ((cached = (ObjectList) animCache.get(name)) != null) {
                    ObjectList copies = new ObjectList(cached
                            .size());
                    for (int i = 0, j = cached.size(); i < j; i++) {
                        Animation source;
                        if ((source = (Animation) cached.get(i)) == null) {
                            source = null;
                        } else {
                            // images, regions and frames are shared by reference because they are
                            // only read after loading; frameRects alone is deep-copied.
                            Animation copy = new Animation(source.name);
                            copy.images = source.images;
                            copy.regions = source.regions;
                            copy.frames = source.frames;
                            copy.frameRects = new byte[source.frameRects.length][];
                            for (int m = 0; m < copy.frameRects.length; m++) {
                                copy.frameRects[m] = new byte[source.frameRects[m].length];
                                System.arraycopy(source.frameRects[m], 0,
                                                 copy.frameRects[m], 0,
                                                 source.frameRects[m].length);
                            }

                            // currentFrame and tick stay zero in the copy, so each copy starts at
                            // the first frame.
                            copy.frameCount = source.frameCount;
                            copy.frameDelay = source.frameDelay;
                            // The copied rectangles are already mirrored if the source was, so
                            // carrying flip over keeps the next flip call consistent with them.
                            copy.flip = source.flip;
                            source = copy;
                        }
                        copies.add(source);
                    }
                    cached = copies;
                }
            } else {
                // A first load returns the instances stored in animCache themselves, so later
                // copies start from whatever flip those instances have since applied.
                cached = loadFromResource(name, true);
            }
        } catch (Exception e) {
            // Any exception is printed, and the method returns whatever cached holds, which is
            // null for a failed fresh load.
            e.printStackTrace();
        }
        return cached;
    }

    /**
     * Each edge getter reads played frame 0's rectangle whatever frame is passed; slots are 0
     * left, 1 right, 2 top, 3 bottom.
     */
    public final int getLeft(int frame) {
        return this.frameRects[0][0];
    }

    public final int getTop(int frame) {
        return this.frameRects[0][2];
    }

    public final int getRight(int frame) {
        return this.frameRects[0][1];
    }

    public final int getBottom(int frame) {
        return this.frameRects[0][3];
    }

    /**
     * Mirrors every frame rectangle about the anchor's vertical axis and records the transform for
     * drawRegion; it acts only when the requested state differs, so repeated calls never flip
     * twice.
     */
    public final Animation flip(boolean mirrored) {
        int i = mirrored ? Sprite.TRANS_MIRROR : 0;
        if (flip != i) {
            for (int j = 0; j < this.frameRects.length; j++) {
                // New left is minus old right and new right is minus old left, e.g. {-10, 6}
                // becomes {-6, 10}; old left is saved first because it is overwritten.
                byte left = this.frameRects[j][0];
                this.frameRects[j][0] = (byte) -this.frameRects[j][1];
                this.frameRects[j][1] = (byte) -left;
            }
            this.flip = i;
        }
        return this;
    }

    /**
     * 刷新
     * 
     * @param x int
     * @param y int
     * @param g Graphics
     */
    public final void draw(int x, int y, Graphics g) {
        drawFrame(this.currentFrame, x, y, g);
    }

    public final void drawFrame(int frame, int x, int y, Graphics g) {
        // frame must be a played-frame index from 0 to frameCount - 1.
        byte[][] frames = this.frames[frame];
        int len = frames.length;
        for (int i = 0; i < len; i++) {
            // 每个部件：图片序号, 区域偏移(低/高字节), 横向偏移, 纵向偏移
            byte imageIndex = frames[i][0];

            byte[] frameRegion = regions[imageIndex];

            // Rebuilds the byte offset that was split at load time, e.g. bytes 24 and 1 give 24 |
            // 256 = 280, the record at region bytes 280 to 283.
            int offset = (frames[i][1] & 0xff)
                         | ((frames[i][2] & 0xff) << 8);
            // Masked with 0xff so source coordinates and sizes read as 0 to 255.
            int src_x = frameRegion[offset] & 0xff;
            int src_y = frameRegion[offset + 1] & 0xff;
            int width = frameRegion[offset + 2] & 0xff;
            int height = frameRegion[offset + 3] & 0xff;

            // When mirrored, the part's left edge goes to x minus its offset minus its width, so a
            // part at offset 5 and width 20 drawn at x 100 covers 75 to 95 instead of 105 to 125.
            int dx = (this.flip == Sprite.TRANS_MIRROR ?
                      -(frames[i][3]) - width :
                      frames[i][3]) + x;
            int dy = frames[i][4] + y;
            // For the animation named "01", a part on a 320-pixel-tall image has its height
            // stretched to the image bottom, 320 - src_y.
            if ("01".equals(name)) {
                if (images[imageIndex].getHeight() == 320) {
                    height = 320 - src_y;
                }
            }
            g.drawRegion(images[imageIndex], src_x, src_y, width, height,
                         flip, dx, dy, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Reads the set file /an/<name>.dt in this order: image parts, then the frame table, then
     * named animations that index into it, and stores the result in animCache.
     */
    private static ObjectList loadFromResource(String name,
                                               boolean cacheResult) {
        DataInputStream in = null;
        try {
            in = new DataInputStream("".getClass().
                    getResourceAsStream("/an/" + name + ".dt"));
            System.out.println(name);
            byte imageCount = in.readByte();
            Image[] images = new Image[imageCount];
            byte[][] regions = new byte[imageCount][];
            for (int i = 0; i < imageCount; i++) {
                byte index = in.readByte();
                String key = in.readUTF();
                // A part already loaded by another set reuses its region table and image instead
                // of reading the .fg file again.
                if (frameCache.containsKey(key)) {
                    regions[index] = (byte[])frameCache.get(key);
                    images[index] = (Image)imageCache.get(key);
                } else {
                    DataInputStream part = new DataInputStream("".getClass().
                            getResourceAsStream("/an/" + key + ".fg"));
                    // A .fg file starts with a count of 4-byte region records, then those records;
                    // the remaining bytes are the image data given to Image.createImage.
                    regions[index] = new byte[(part.read()) << 2];
                    part.read(regions[index]);
                    byte[] image = new byte[part.available()];
                    part.read(image);
                    part.close();
                    images[index] = Image.createImage(image, 0,
                            image.length);
                    frameCache.put(key,
                                   regions[index]);
                    if (images[index] != null) {
                        imageCache.put(key, images[index]);
                    }
                }
            }
            // Frame counts, part counts and frame ids are read unsigned, so up to 255; the
            // animation count and frames per animation are signed bytes.
            int frameTotal = in.readByte() & 0xFF;
            byte[][][] frameData = new byte[frameTotal][][];
            byte[][] rectData = new byte[frameTotal][4];
            for (int i = 0; i < frameTotal; i++) {
                // Frames are stored by id, not read order; an id of frameTotal or more throws,
                // which ends the load with null.
                int j = in.readByte() & 0xFF;
                rectData[j][0] = in.readByte();
                rectData[j][1] = in.readByte();
                rectData[j][2] = in.readByte();
                rectData[j][3] = in.readByte();
                int k = in.readByte() & 0xFF;
                frameData[j] = new byte[k][5];
                for (int m = 0; m < k; m++) {
                    frameData[j][m][0] = in.readByte();
                    // The region number is scaled by 4 to a byte offset and split into low and
                    // high bytes, e.g. region 70 becomes 280, stored as 24 and 1.
                    int n = (in.readByte() & 0xFF) << 2;
                    frameData[j][m][1] = (byte) n;
                    frameData[j][m][2] = (byte) (n >> 8);
                    frameData[j][m][3] = in.readByte();
                    frameData[j][m][4] = in.readByte();
                }
            }
            byte animCount = in.readByte();
            ObjectList list = new ObjectList(animCount);
            for (int i = 0; i < animCount; i++) {
                byte count;
                Animation anim = new Animation(in.readUTF(),
                        count = in.readByte());
                // The file gives calls per frame; a value j above zero becomes frameDelay j - 1,
                // e.g. 3 gives 2, so each frame lasts three calls to advance; 0 and 1 both mean
                // one call.
                int j = in.readByte() & 0xFF;
                System.out.println(j);
                anim.frameDelay = (j > 0 ? j - 1 : j);
                for (int k2, k1 = 0; k1 < count; k1++) {
                    // Each use of a frame id gets its own copy of the rectangle, because flip
                    // mutates it.
                    anim.frames[k1] = frameData[(k2 = in.readByte() &
                                               0xFF)];
                    anim.frameRects[k1] = new byte[4];
                    System.arraycopy(rectData[k2], 0, anim.frameRects[k1], 0, 4);
                }
                // All animations of the set share the images and region tables built above.
                anim.images = images;
                anim.regions = regions;
                list.add(anim);
            }

            animCache.put(name, list);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closes the set stream whether parsing succeeded or failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioException) {}
            }
        }
    }

    /**
     * Returns the first animation in list whose name equals name, or null when none matches.
     */
    public static Animation findAnimation(ObjectList list,
                                      String name) {
        for (int i = 0; i < list.size(); i++) {
            Animation anim = (Animation) list.get(i);
            if (name.equals(anim.name)) {
                return anim;
            }
        }
        return null;
    }

    /**
     * True for the last frame and for any index past it.
     */
    public final boolean isLastFrame(int frame) {
        if (frame >= this.frameCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * Wraps past the end, e.g. with 4 frames, 3 gives 0.
     */
    public final int nextFrame(int frame) {
        frame++;
        return frame == this.frameCount ? 0 : frame;
    }

    /**
     * One tick of playback; returns true when stepping past the last frame. Repeat mode wraps to
     * 0, otherwise it holds on the last frame, and since the next step reaches frameCount again,
     * it keeps returning true every frameDelay + 1 ticks.
     */
    public final boolean advance(boolean isRepeatMode) {
        if (++this.tick > this.frameDelay) {
            this.tick = 0;
            if (++this.currentFrame == this.frameCount) {
                this.currentFrame = isRepeatMode ?
                                    0 :
                                    this.frameCount - 1;
                this.finished = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Set by advance on the first completion and cleared only by reset.
     */
    private boolean finished;

    /**
     * 重设播放，使动画回到起始状态
     */
    public final void reset() {
        this.currentFrame = (this.tick = 0);
        this.finished = false;
    }

    /**
     * Strict interior test of an anchor-relative point: with left -10, right 10, top -30 and
     * bottom 0, (0, -5) is inside but (10, -5) on the edge is not.
     */
    public final boolean contains(int px, int py,
                                  int frame) {
        byte[] rect = this.frameRects[frame];
        if ((px <= (rect[0])) ||
            (py <= (rect[2])) ||
            (px >= (rect[1])) || (py >= (rect[3]))) {
            return false;
        }
        return true;
    }

    public final boolean isFinished() {
        return finished;
    }

}
