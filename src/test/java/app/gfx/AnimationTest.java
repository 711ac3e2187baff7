/*
 * Loads the sprite tables, then builds an Animation for sheet 12 and checks its frame sizes and
 * offsets, the looping timing of its animations, the bounds of one raised frame and two marker
 * positions against fixed expected values.
 */
package app.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.board.MainCanvas;

import org.junit.Test;

/** Reads the HUD sheet (id 12) of /IMGZ and checks it against tools/sheets.txt. */
public class AnimationTest {

    @Test
    public void readsHudSheet() {
        // The image-id table is filled here, so this call must come before spriteImageIds is read.
        MainCanvas.loadSpriteTables();
        assertEquals(4, MainCanvas.spriteImageIds[12]);

        Animation hud = new Animation();
        hud.init(12, null, 0);

        // frames 1 16 20 0 0; frames 14-20 24 24 0 26; frames 39 32 32 16 32
        assertEquals(41, hud.frameWidths.length);
        assertEquals(16, hud.frameWidths[1]);
        assertEquals(20, hud.frameHeights[1]);
        assertEquals(24, hud.frameWidths[20]);
        assertEquals(26, hud.offsetY[14]);
        assertEquals(16, hud.offsetX[39]);
        assertEquals(32, hud.offsetY[39]);

        // anim 10 10:150 11:150 12:150 13:150
        assertEquals(11, hud.durations.length);
        assertEquals(600, hud.durations[10]);
        assertEquals(0, hud.frameAt(10, 0));
        assertEquals(0, hud.frameAt(10, 149));
        assertEquals(1, hud.frameAt(10, 150));
        assertEquals(3, hud.frameAt(10, 599));
        assertEquals(0, hud.frameAt(10, 600));
        // 600 * 7 + 300 is seven whole 600 ms loops plus 300 ms, so the time wraps to 300 and
        // lands on the third entry, index 2.
        assertEquals(2, hud.frameAt(10, 600 * 7 + 300));
        assertEquals(12, hud.animFirstFrame[hud.frameIndex(10, 300, 0)]);
        assertEquals(10, hud.animFirstFrame[hud.frameIndex(10, 450, 1)]);

        // anim 2-9 a:300 a:300@0,-2: entry 1 of anim 5 is frame 5 (12x12, anchor 6,6) raised by 2
        assertEquals(600, hud.durations[5]);
        // The anchor 6,6 gives -6 on both axes; the 2 px rise turns y into -8, while width and
        // height stay 12.
        assertArrayEquals(new int[] {-6, -8, 12, 12}, hud.animBounds(5, hud.frameAt(5, 300)));

        // marker 2 2 2 (the gauge), marker 4 2 52 (the counter)
        assertArrayEquals(new int[] {2, 2}, hud.markerPos(0, 0, 2, 0));
        assertArrayEquals(new int[] {2, 52}, hud.markerPos(0, 0, 4, 0));
    }
}
