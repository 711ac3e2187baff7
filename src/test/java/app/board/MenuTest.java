/*
 * Plays the menu built from /main.mnu by key presses in the shared headless host. The tests run in
 * name order on one MIDlet. Each first returns to the main row through Host.mainMenu, and what one
 * test saves, such as the language and slot 2's name, stays in the record store for the later
 * ones.
 */
package app.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.game.GameCanvas;
import app.game.GameData2;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The board menu over /main.mnu, played by keys in the headless host. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static void mainMenu() {
        Host.mainMenu();
        assertEquals(0, Board.current);
    }

    /**
     * Only DOWN is pressed, so the slot must be reachable going down or the loop does not end.
     */
    static void choose(int slot) {
        while (Board.currentSlot != slot) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
    }

    @Test
    public void a_optionsToggleSoundVibrationAndLanguageAndSaveThem() {
        mainMenu();
        // Bit 30 is the same hidden bit that BoardTest calls HIDDEN.
        assertTrue("More games is hidden without the catalogue URL", (Board.flags[0][6] & 1 << 30) != 0);
        choose(1);
        assertEquals(2, Board.current);
        boolean sound = GameData2.soundEnabled;
        Host.press(Host.FIRE);
        assertEquals(!sound, GameData2.soundEnabled);
        // The entry's flags value follows the new setting: 239 once sound is on, 238 once it is
        // off.
        assertEquals(sound ? 238 : 239, Board.flags[2][0]);
        choose(1);
        assertFalse(GameData2.vibrationEnabled);
        choose(2);
        assertEquals(1, Board.current);
        choose(3);
        assertEquals("the language list steps back to Options", 2, Board.current);
        assertEquals(3, GameData2.language);
        // Reading the store back shows what the menu saved: byte 0 is the language, byte 1 the
        // sound setting (1 when on), and byte 2 vibration.
        MainCanvas.loadRecords(true);
        assertEquals(3, MainCanvas.recBytes[0]);
        assertEquals(sound ? 0 : 1, MainCanvas.recBytes[1]);
        assertEquals(0, MainCanvas.recBytes[2]);
    }

    @Test
    public void b_scoresTextsAndAchievementsOpenAndGoBack() {
        mainMenu();
        choose(3);
        assertEquals(4, Board.current);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, Board.current);
        assertEquals("back lands on the entry it came from", 3, Board.currentSlot);
        choose(2);
        assertEquals(3, Board.current);
        assertEquals(MainCanvas.getString(131), MainCanvas.message);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(0, Board.current);
        choose(4);
        assertEquals(13, Board.current);
        choose(2);
        assertEquals("achievement 2's description", 16, Board.current);
        Host.press(Host.SOFT_RIGHT);
        assertEquals(13, Board.current);
    }

    @Test
    public void c_emptySlotTakesANameAndStartsANewGame() {
        mainMenu();
        choose(0);
        assertEquals(10, Board.current);
        choose(2);
        assertEquals("an empty slot asks for a name", 8, Board.current);
        Host.press(Host.FIRE);
        assertEquals("an empty name is not taken", 8, Board.current);
        // Multi-tap works as in TextEntryTest: three presses of '7' give its third letter, 'r',
        // and three of '6' give 'o'. Pressing a different key starts a new letter.
        for (int i = 0; i < 3; i++) {
            Host.press('7');
        }
        Host.press('6');
        Host.press('6');
        Host.press('6');
        Host.press(Host.FIRE);
        assertEquals(9, Board.current);
        assertEquals("ro", GameCanvas.playerName);
        choose(2);
        Host.waitUntil("the game screen", () -> Host.screen() instanceof GameCanvas);
        assertEquals(4, GameCanvas.difficulty);
        assertEquals(2, GameData2.activeSlot);
        MainCanvas.loadRecords(true);
        // readSlots parses the freshly loaded bytes, and the stored name is compared after trim.
        assertTrue(GameData2.readSlots());
        assertEquals("ro", GameData2.slotNames[2].trim());
    }
}
