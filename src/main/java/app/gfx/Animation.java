package app.gfx;

import app.board.MainCanvas;
import app.util.DebugLog;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames cut from one image, animations made of frames, and named points.
 *
 * <p>/IMGZ, big-endian as DataInputStream reads it (tools/gen_sheets.py writes it from
 * tools/sheets.txt):
 * <pre>
 *   u8 count; count x (u8 imageNumber, s32 offset)      header, read by MainCanvas.loadSpriteTables
 *                                                       (spriteImageIds, spriteOffsets); offset: bytes from
 *                                                       the start of the file to the sheet's record
 *   sheet record:
 *     u16 frameCount; frameCount x (u16 x, u16 y, u16 w, u16 h, s16 anchorX, s16 anchorY)
 *                                  source rectangle in the image, anchor from its top-left
 *     u16 animCount; u16 entryTotal
 *     animCount x (u8 entryCount, u8 flags, entryCount x (u16 frame, u16 ms [, s16 dx, s16 dy]))
 *                                  flags bit 0 (ENTRY_OFFSETS): the entries carry an offset that
 *                                  moves their frame
 *     u8 markerCount; markerCount x (s16 x, s16 y)
 * </pre>
 *
 * <p>An animation's entries are kept in one run for all animations: animation a's entries are
 * animStart[a] .. animStart[a + 1] - 1, and animFirstFrame[e] is entry e's frame (so
 * animFirstFrame[animStart[a]] is a's first frame). "entry" in the method arguments is the
 * index inside the animation (what frameAt returns). Times are in ms; animations loop.
 * Every draw call uses the Graphics given to setGraphics and keeps within the caller's clip.
 * Frames, animations and entries out of range draw nothing.
 */
public class Animation {

    /**
     * Flag bit 0 of an animation record; without it the entries carry no offset and their entryDx
     * and entryDy stay 0.
     */
    public static final int ENTRY_OFFSETS = 1;

    /**
     * Shared by every sheet; until setGraphics is called with a Graphics, every draw call returns
     * without drawing.
     */
    private static Graphics graphics;

    private Image image;

    // per frame
    private int[] frameX;
    private int[] frameY;
    public int[] frameWidths;
    public int[] frameHeights;
    public int[] offsetX;
    public int[] offsetY;
    // per animation (animStart has one more, the end of the last)
    public int[] durations;
    public int[] animStart;
    // per entry
    public int[] animFirstFrame;
    private int[] entryEnd;
    private int[] entryDx;
    private int[] entryDy;
    // per marker
    private int[] markerX;
    private int[] markerY;

    /** The Graphics that every sheet draws on until the next call; set before each screen draw. */
    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Reads sheet id's record from /IMGZ. A null image loads the sheet's own image
     * (MainCanvas.spriteImageIds[id]) in the given palette row; a given image is shared and palette
     * is not used. The tables do not need the image.
     */
    public void init(int id, Image image, int palette) {
        this.image = image;
        readRecord(id);
        // The image is loaded after the tables, because reading the record never needs it.
        if (this.image == null) {
            this.image = MainCanvas.loadImage(MainCanvas.spriteImageIds[id], palette);
        }
    }

    private void readRecord(int id) {
        try {
            DataInputStream in = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/IMGZ"));
            // Offsets count from the start of the file, so the skip only works on a freshly opened
            // stream.
            in.skipBytes(MainCanvas.spriteOffsets[id]);
            int frames = in.readUnsignedShort();
            allocFrames(frames);
            for (int f = 0; f < frames; f++) {
                frameX[f] = in.readUnsignedShort();
                frameY[f] = in.readUnsignedShort();
                frameWidths[f] = in.readUnsignedShort();
                frameHeights[f] = in.readUnsignedShort();
                offsetX[f] = in.readShort();
                offsetY[f] = in.readShort();
            }
            int anims = in.readUnsignedShort();
            // entryTotal must be at least the sum of all entry counts; otherwise the read fails
            // and is handled by the catch below.
            allocAnims(anims, in.readUnsignedShort());
            int e = 0;
            for (int a = 0; a < anims; a++) {
                animStart[a] = e;
                int count = in.readUnsignedByte();
                int flags = in.readUnsignedByte();
                // Entry end times add up within one animation. For example, entries of 100, 50 and
                // 200 ms give entryEnd 100, 150 and 350, and the duration is 350.
                int time = 0;
                for (int k = 0; k < count; k++, e++) {
                    animFirstFrame[e] = in.readUnsignedShort();
                    time += in.readUnsignedShort();
                    entryEnd[e] = time;
                    // Without the flag, the entry has no dx or dy bytes in the file, so reading
                    // them here would misalign everything after.
                    if ((flags & ENTRY_OFFSETS) != 0) {
                        entryDx[e] = in.readShort();
                        entryDy[e] = in.readShort();
                    }
                }
                durations[a] = time;
                // This closes animation a's range, so animStart[a + 1] - animStart[a] is its entry
                // count, even for the last animation.
                animStart[a + 1] = e;
            }
            int markers = in.readUnsignedByte();
            markerX = new int[markers];
            markerY = new int[markers];
            for (int m = 0; m < markers; m++) {
                markerX[m] = in.readShort();
                markerY[m] = in.readShort();
            }
            in.close();
        } catch (Exception ex) {
            DebugLog.record(ex, "Animation.init " + id);
        }
    }

    private void allocFrames(int n) {
        frameX = new int[n];
        frameY = new int[n];
        frameWidths = new int[n];
        frameHeights = new int[n];
        offsetX = new int[n];
        offsetY = new int[n];
    }

    private void allocAnims(int n, int entries) {
        durations = new int[n];
        animStart = new int[n + 1];
        animFirstFrame = new int[entries];
        entryEnd = new int[entries];
        entryDx = new int[entries];
        entryDy = new int[entries];
    }

    public Image getImage() {
        return image;
    }

    /** A copy of the sheet's image (with its transparency), or null without one. */
    public Image duplicate() {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // getRGB followed by createRGBImage with processAlpha set keeps each pixel's alpha.
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** Draws frame with its top-left at x, y. */
    public void drawFrameAt(int x, int y, int frame) {
        Graphics g = graphics;
        if (g == null || image == null || frame < 0 || frame >= frameWidths.length) {
            return;
        }
        // The caller's clip is saved here, because clipRect can only narrow it and it has to be
        // restored afterwards.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Only the frame's source rectangle, placed at x, y, may show. For example, a frame at
        // (32, 16) drawn at (100, 50) puts the whole image at (68, 34).
        g.clipRect(x, y, frameWidths[frame], frameHeights[frame]);
        // The draw is skipped when the frame lies wholly outside the caller's clip.
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            g.drawImage(image, x - frameX[frame], y - frameY[frame], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** Draws frame with its anchor at x, y. */
    public void drawFrame(int x, int y, int frame) {
        if (frame >= 0 && frame < frameWidths.length) {
            // The anchor is subtracted. An anchor of (8, 30) drawn at (100, 100) puts the top-left
            // at (92, 70).
            drawFrameAt(x - offsetX[frame], y - offsetY[frame], frame);
        }
    }

    /** A single frame placed by its anchor (the foot point of decor); the same as drawFrame. */
    public void drawCell(int x, int y, int frame) {
        drawFrame(x, y, frame);
    }

    /** Draws entry of anim (see frameAt) with its anchor, moved by the entry's offset, at x, y. */
    public void draw(int x, int y, int anim, int entry) {
        int e = entryIndex(anim, entry);
        if (e >= 0) {
            drawFrame(x + entryDx[e], y + entryDy[e], animFirstFrame[e]);
        }
    }

    public void drawAnim(int x, int y, int anim, int entry) {
        draw(x, y, anim, entry);
    }

    /** The entry of anim (0 .. its entry count - 1) that is shown at time ms; it loops. */
    public int frameAt(int anim, int time) {
        // Only the low 16 bits pick the animation, so a negative anim becomes a large index and
        // falls out of range.
        anim &= 0xffff;
        // An animation with no entries, or with only 0 ms entries, always answers entry 0.
        if (anim >= durations.length || durations[anim] <= 0) {
            return 0;
        }
        // Java's % keeps the sign of time. With a duration of 350, a time of -50 gives -50, which
        // becomes 300.
        int t = time % durations[anim];
        if (t < 0) {
            t += durations[anim];
        }
        int first = animStart[anim];
        int e = first;
        // Finds the first entry still running at t. With entryEnd 100, 150, 350 and t = 120, it
        // gives entry 1. The search stops at the last entry, so trailing 0 ms entries are never
        // chosen.
        while (e < animStart[anim + 1] - 1 && t >= entryEnd[e]) {
            e++;
        }
        return e - first;
    }

    public int frameOf(int anim, int time) {
        return frameAt(anim, time);
    }

    /**
     * The index into animFirstFrame of anim's entry at time, moved on by step entries (wrapping
     * inside the animation); 0 for an animation without entries.
     */
    public int frameIndex(int anim, int time, int step) {
        anim &= 0xffff;
        if (anim >= durations.length) {
            return 0;
        }
        int count = animStart[anim + 1] - animStart[anim];
        if (count <= 0) {
            return 0;
        }
        // The wrap covers negative steps too. With 3 entries, entry 0 and step -4 give -1, which
        // becomes 2. Unlike frameAt, the result is an absolute index into animFirstFrame.
        int k = (frameAt(anim, time) + step) % count;
        return animStart[anim] + (k < 0 ? k + count : k);
    }

    /** {x, y, w, h}: the box of anim's entry i relative to the anchor it is drawn at. */
    public int[] animBounds(int anim, int entry) {
        int[] box = new int[4];
        int e = entryIndex(anim, entry);
        if (e >= 0) {
            int f = animFirstFrame[e];
            box[0] = entryDx[e];
            box[1] = entryDy[e];
            // animFirstFrame is read unsigned, so only the upper bound needs checking. A frame out
            // of range leaves w and h at 0.
            if (f < frameWidths.length) {
                box[0] -= offsetX[f];
                box[1] -= offsetY[f];
                box[2] = frameWidths[f];
                box[3] = frameHeights[f];
            }
        }
        return box;
    }

    /**
     * {x, y} of marker, moved by the offset of anim's entry at time; mirror bit 0 negates x (a
     * sheet drawn facing the other way). Markers out of range are at 0, 0.
     */
    public int[] markerPos(int anim, int time, int marker, int mirror) {
        int[] point = new int[2];
        if (marker >= 0 && marker < markerX.length) {
            point[0] = markerX[marker];
            point[1] = markerY[marker];
        }
        // The entry offset is added even to a marker out of range.
        int e = entryIndex(anim, frameAt(anim, time));
        if (e >= 0) {
            point[0] += entryDx[e];
            point[1] += entryDy[e];
        }
        // The negation comes after the offset is added, so the offset is mirrored as well.
        if ((mirror & 1) != 0) {
            point[0] = -point[0];
        }
        return point;
    }

    public int frameWidth(int frame) {
        return frame >= 0 && frame < frameWidths.length ? frameWidths[frame] : 0;
    }

    public int frameHeight(int frame) {
        return frame >= 0 && frame < frameHeights.length ? frameHeights[frame] : 0;
    }

    // the index into the entry run of anim's entry, or -1
    private int entryIndex(int anim, int entry) {
        anim &= 0xffff;
        // Entries run from 0 to the animation's entry count - 1; any other value gives -1.
        if (anim >= durations.length || entry < 0 || entry >= animStart[anim + 1] - animStart[anim]) {
            return -1;
        }
        return animStart[anim] + entry;
    }
}
