/*
 * Runs Board.step over a three-row menu written straight into Board's static tables: entering a
 * row, going back, entries that are not followed, and cursor movement. The tables and the cursor
 * are static and shared, so the @Before method rebuilds all of them before each test.
 */
package app.board;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Board's navigation over a hand-made menu, as MenuScreen drives it. */
public class BoardTest {

    /**
     * These bits are or'ed into a flags value to mark an entry; DISABLED is the sign bit, so a
     * disabled entry's value is negative.
     */
    static final int HIDDEN = 1 << 30;
    static final int DISABLED = Integer.MIN_VALUE;

    final Board board = new Board();

    @Before
    public void menu() {
        // row 0 -> row 1, which has one entry and no stop bit, so it is passed through to row 2
        Board.links = new int[][] {{1, 0, 0, 1, 0}, {2, 0, 0, 0, 0}, {3, 0, 1, 1, 0}};
        Board.flags = new int[][] {{10, 11 | DISABLED, 12, 13}, {20}, {30, 31 | HIDDEN, 32 | DISABLED, 33}};
        // In row 0, slot 0 leads to row 1, slot 1 leads to row 2 but is disabled, and slot 2 leads
        // to row 9, which is past nodeCount 3.
        Board.targets = new int[][] {{1, 2, 9, -1}, {2}, {-1, -1, -1, -1}};
        Board.nodeCount = 3;
        Board.current = 0;
        Board.currentSlot = 0;
    }

    @Test
    public void entryPassesThroughARowWithOneOpenEntryAndBackSkipsIt() {
        board.step(2, 0, 0);
        assertEquals(2, Board.current);
        assertEquals("the row's first slot", 1, Board.currentSlot);
        assertEquals(1, Board.links[2][4]);
        // Back from row 2 lands on row 0 even though links[2][4] names row 1, because row 1 is
        // passed through both ways.
        board.step(1, 2, 1);
        assertEquals(0, Board.current);
        assertEquals(0, Board.currentSlot);
    }

    @Test
    public void disabledEntriesAndTargetsOutsideTheBoardAreNotFollowed() {
        board.step(2, 0, 1);
        assertEquals(0, Board.current);
        board.step(2, 0, 2);
        assertEquals(0, Board.current);
    }

    @Test
    public void cursorSkipsHiddenAndDisabledEntriesAndWraps() {
        Board.current = 2;
        // Action 3 moves down and action 4 moves up. In row 2, slots 1 and 2 are hidden or
        // disabled, so slots 0 and 3 are neighbours in both directions.
        board.step(3, 2, 0);
        assertEquals(3, Board.currentSlot);
        board.step(3, 2, 3);
        assertEquals(0, Board.currentSlot);
        board.step(4, 2, 0);
        assertEquals(3, Board.currentSlot);
        board.step(4, 2, 3);
        assertEquals(0, Board.currentSlot);
    }
}
