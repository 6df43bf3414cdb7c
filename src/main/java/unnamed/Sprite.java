/*
 * Holds animation data for a sprite, read from a binary stream, and draws it from a shared set of
 * images. load fills tables of image rectangles, of frames made of placed rectangles, and of
 * animations that list frames with durations. The caller picks an animation with setAnim, advances
 * it once per tick with update, and draws the current frame with paint. A per-animation transform
 * can mirror or rotate the whole frame, and paint combines it with each part's own transform.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    /**
     * Per rectangle: image index, source x, source y, width, height.
     */
    private short[][] rects;
    private int rectCount;
    private short[][] groups;
    private int groupCount;
    /**
     * Per frame, a list of parts: rectangle index, x offset, y offset (positive upward),
     * transform.
     */
    private short[][][] frames;
    private int frameCount;
    private short[][] frameOffsets;
    /**
     * Per animation, pairs of frame index and duration in update ticks; a duration of -1 holds the
     * frame.
     */
    private short[][] anims;
    private int animCount;
    /**
     * Five values per animation are read from the stream; paint and setTransform use only the one
     * at index 4, the whole-animation transform.
     */
    private short[][] animTransforms;
    private Image[] images;
    private int animIndex = 0;
    private int frameIndex = 0;
    private int tick = 0;
    private int nextAnim = -1;
    /**
     * Lookup for combining transforms: the row is a part's transform, the column is the animation
     * transform, and the cell is the transform passed to drawRegion.
     */
    private static int[][] transforms = new int[][]{
        {0, 1, 2, 3, 4, 5, 6, 7}, 
        {1, 0, 3, 2, 5, 4, 7, 6}, 
        {2, 3, 0, 1, 6, 7, 4, 5}, 
        {3, 2, 1, 0, 7, 6, 5, 4}, 
        {4, 6, 5, 7, 0, 2, 1, 3}, 
        {5, 7, 4, 6, 1, 3, 0, 2}, 
        {6, 4, 7, 5, 2, 0, 3, 1}, 
        {7, 5, 6, 4, 3, 1, 2, 0}
    };

    public final void release() {
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                // Clears the slots of the very array passed to load, so other holders of that
                // array lose the images too.
                this.images[i] = null;
            }
        }
        this.rects = null;
        this.groups = null;
        this.frames = null;
        this.frameOffsets = null;
        this.anims = null;
        this.animTransforms = null;
    }

    private Sprite(Image[] img) {
        this.images = img;
    }

    private Sprite() {
    }

    public final void setAnim(int idx) {
        // An out-of-range index only prints an error, and the current animation keeps running.
        if (idx >= 0 && idx < this.anims.length) {
            this.animIndex = idx;
            this.tick = 0;
            this.frameIndex = 0;
        } else {
            System.err.println("ERROR >> " + this.toString() + "->setAnim():" + "the anim index out of bounds!");
        }
    }

    /**
     * Only records the animation meant to follow; the caller switches animations itself.
     */
    public final void setNextAnim(int idx) {
        this.nextAnim = idx;
    }

    public final int getAnim() {
        return this.animIndex;
    }

    public final int getFrame() {
        return this.frameIndex;
    }

    public final void update() {
        this.tick++;
        // The current frame's duration sits at the odd index of its pair.
        short limit = this.anims[this.animIndex][1 + (this.frameIndex << 1)];
        // A duration of -1 never advances, so the frame holds. E.g. durations 2 and 5 show frame 0
        // for 2 updates and frame 1 for 5, then loop back.
        if (this.tick >= limit && limit != -1) {
            this.tick = 0;
            this.frameIndex++;
            if (this.frameIndex >= this.anims[this.animIndex].length / 2) {
                this.frameIndex = 0;
            }
        }
    }

    public final boolean isAtStart() {
        // True right after setAnim, and again each time update wraps back to the first frame.
        return this.frameIndex == 0 && this.tick == 0;
    }

    public final void paint(Graphics g, int baseX, int baseY) {
        int frameId = this.anims[this.animIndex][this.frameIndex << 1];
        int partCount = this.frames[frameId].length;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int animTransform;

        // Transform 0 draws each part where it lies; any other value moves each part around the
        // base point before drawing it.
        if ((animTransform = this.animTransforms[this.animIndex][4]) == 0) {
            for (int i = 0; i < partCount; i++) {
                short entry = this.frames[frameId][i][0];
                int dx = baseX + this.frames[frameId][i][1];
                // Part y offsets point upward, so they are subtracted from the screen y.
                int dy = baseY - this.frames[frameId][i][2];
                short trans = this.frames[frameId][i][3];
                short imgIdx = this.rects[entry][0];
                short sx = this.rects[entry][1];
                short sy = this.rects[entry][2];
                short w = this.rects[entry][3];
                short h = this.rects[entry][4];
                if (intersects(dx, dy, w, h, clipX, clipY, clipW, clipH)) {
                    drawFrame(g, this.images[imgIdx], sx, sy, w, h, trans, dx, dy, 0x14);
                }
            }
        } else {
            for (int i = 0; i < partCount; i++) {
                short entry = this.frames[frameId][i][0];
                int dx = baseX + this.frames[frameId][i][1];
                int dy = baseY - this.frames[frameId][i][2];
                short trans = this.frames[frameId][i][3];
                short imgIdx = this.rects[entry][0];
                short sx = this.rects[entry][1];
                short sy = this.rects[entry][2];
                short w = this.rects[entry][3];
                short h = this.rects[entry][4];
                // offsets from the base point, taken before the position is transformed
                int offX = baseX - dx;
                int offY = baseY - dy;
                int finalTrans = transforms[trans][animTransform];
                switch (animTransform) {
                    case 1:
                        // Each case mirrors the part's box about the base point. E.g. baseY 100
                        // and a part at y 90 with height 30 (offY 10) moves to y 80, so it spans
                        // 80 to 110 instead of 90 to 120.
                        dy = baseY - (h - offY);
                        break;
                    case 2:
                        dx = baseX - (w - offX);
                        break;
                    case 3:
                        dx = baseX - (w - offX);
                        dy = baseY - (h - offY);
                        break;
                    case 4:
                        dx = baseX - offY;
                        dy = baseY - offX;
                        break;
                    case 5:
                        dx = baseX - (h - offY);
                        dy = baseY - offX;
                        break;
                    case 6:
                        dx = baseX - offY;
                        dy = baseY - (w - offX);
                        break;
                    case 7:
                        dx = baseX - (h - offY);
                        dy = baseY - (w - offX);
                }
                // Transforms 4 to 7 swap the axes, so width and height trade places for the clip
                // test.
                if (intersects(dx, dy, animTransform < 4 ? w : h, animTransform < 4 ? h : w, clipX, clipY, clipW, clipH)) {
                    drawFrame(g, this.images[imgIdx], sx, sy, w, h, finalTrans, dx, dy, 0x14);
                }
            }
        }
    }

    public final void setTransform(int idx) {
        if (idx >= 0 && idx <= 7) {
            // Changes the stored transform of the current animation, so it stays in force for that
            // animation until it is set again.
            this.animTransforms[this.animIndex][4] = (short) idx;
        } else {
            System.err.println("ERROR >> " + this.toString() + "->setTransform():" + "the transform index out of bounds!");
        }
    }

    public static Sprite load(DataInputStream dis, Image[] images) {
        Sprite sprite = new Sprite(images);
        int i = 0;
        try {
            // The leading int is read and discarded.
            dis.readInt();
            i = 0;
            sprite.rectCount = dis.readShort();
            sprite.rects = new short[sprite.rectCount][5];
            for (int j = 0; j < sprite.rectCount; j++) {
                sprite.rects[j][0] = dis.readShort();
                sprite.rects[j][1] = dis.readShort();
                sprite.rects[j][2] = dis.readShort();
                sprite.rects[j][3] = dis.readShort();
                sprite.rects[j][4] = dis.readShort();
            }
            sprite.groupCount = dis.readShort();
            sprite.groups = new short[sprite.groupCount][];
            for (int j = 0; j < sprite.groupCount; j++) {
                short cnt = dis.readShort();
                // Groups are stored flat, with four shorts per entry.
                sprite.groups[j] = new short[cnt << 2];
                for (int k = 0; k < cnt; k++) {
                    sprite.groups[j][k << 2] = dis.readShort();
                    sprite.groups[j][(k << 2) + 1] = dis.readShort();
                    sprite.groups[j][(k << 2) + 2] = dis.readShort();
                    sprite.groups[j][(k << 2) + 3] = dis.readShort();
                }
            }
            sprite.frameCount = dis.readShort();
            sprite.frames = new short[sprite.frameCount][][];
            sprite.frameOffsets = new short[sprite.frameCount][2];
            for (int j = 0; j < sprite.frameCount; j++) {
                sprite.frameOffsets[j][0] = dis.readShort();
                sprite.frameOffsets[j][1] = dis.readShort();
                short cnt = dis.readShort();
                sprite.frames[j] = new short[cnt][4];
                for (int k = 0; k < cnt; k++) {
                    sprite.frames[j][k][0] = dis.readShort();
                    sprite.frames[j][k][1] = dis.readShort();
                    sprite.frames[j][k][2] = dis.readShort();
                    sprite.frames[j][k][3] = dis.readShort();
                }
            }
            sprite.animCount = dis.readShort();
            sprite.anims = new short[sprite.animCount][];
            sprite.animTransforms = new short[sprite.animCount][5];
            for (int j = 0; j < sprite.animCount; j++) {
                sprite.animTransforms[j][0] = dis.readShort();
                sprite.animTransforms[j][1] = dis.readShort();
                sprite.animTransforms[j][2] = dis.readShort();
                sprite.animTransforms[j][3] = dis.readShort();
                sprite.animTransforms[j][4] = dis.readShort();
                int cnt = dis.readShort();
                sprite.anims[j] = new short[cnt << 1];
                for (i = 0; i < cnt; i++) {
                    int index = i << 1;
                    sprite.anims[j][index] = dis.readShort();
                    sprite.anims[j][index + 1] = dis.readShort();
                }
            }
        } catch (IOException error) {
            // A read error is printed, and the partly filled sprite is still returned.
            error.printStackTrace();
        }
        return sprite;
    }

    private static boolean intersects(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        // Edges count as touching, so a part lying exactly on the clip border is still drawn.
        return cy + ch >= y && cy <= y + h && (cx + cw >= x && cx <= x + w);
    }

    private static void drawFrame(Graphics g, Image img, int rx, int ry, int rw, int rh, int transform, int x, int y, int anchor) {
        // 20 is Graphics.TOP | Graphics.LEFT, so x and y give the region's top-left corner.
        g.drawRegion(img, rx, ry, rw, rh, transform, x, y, 20);
    }
}
