package app.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameData2;
import app.game.MenuScreen;
import app.game.StartScreen;

import org.junit.Test;

public class MainCanvasTest {

    /** The start: StartScreen's loading steps, its lists, the title, then the switch to the menu. */
    @Test
    public void startScreenLoadsThenSwitchesToTheMenu() {
        Host.start();
        assertTrue(Host.screen() instanceof StartScreen);
        // a new record store: resetSave's defaults, the language list, and the strings loaded
        Host.languageList();
        assertEquals("English", MainCanvas.getString(154));
        assertEquals(25000, GameData2.highScores[0]);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertTrue("the first entry of the sound list turns sound on", GameData2.soundEnabled);
        // the splash runs the remaining steps (sprite tables, icons); the title gives way to the
        // menu after 15 s of game time (a key would end it sooner)
        Host.waitUntil("the menu's title row", () -> Host.screen() instanceof MenuScreen && Board.current == 25);
        assertTrue(MainCanvas.spriteImageIds != null);
        assertEquals(2, Board.state);
    }

    /** loadRecords(true) reads the one record of gfrec, loadRecords(false) writes it back. */
    @Test
    public void recordIsWrittenAndReadBack() {
        Host.start();
        Host.waitUntil("the record read", () -> MainCanvas.recBytes != null);
        // A copy is kept so the record can be put back for the tests that follow.
        byte[] saved = (byte[]) MainCanvas.recBytes.clone();
        // Byte 190, the last of the 191, is changed to mark the written record.
        MainCanvas.recBytes[190] = 42;
        assertFalse(MainCanvas.loadRecords(false));
        // A blank buffer, so only a read from the store can bring the 42 back.
        MainCanvas.recBytes = new byte[191];
        assertFalse("the store already holds the record", MainCanvas.loadRecords(true));
        assertEquals(42, MainCanvas.recBytes[190]);
        // After the marked byte is restored, every other byte must match the original.
        MainCanvas.recBytes[190] = saved[190];
        assertArrayEquals(saved, MainCanvas.recBytes);
    }
}
