/*
 * Tests GameData2's record layout on a fresh 191-byte MainCanvas.recBytes buffer. It checks how
 * the high-score table ranks new scores and that the table survives a store and load. It also
 * takes a save slot through create, read, load and save, using the static fields of GameWorld.unit
 * and GameCanvas. Every test begins from the state resetSave leaves, so the default names Ace,
 * Bolt and Dash and the empty slots are the baseline.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.board.MainCanvas;

import org.junit.Before;
import org.junit.Test;

/** The record layout: settings, the high-score table and the save slots. */
public class GameData2Test {

    @Before
    public void freshRecord() {
        // A zeroed buffer of the record's size replaces whatever an earlier test left, so
        // resetSave always starts from the same bytes.
        MainCanvas.recBytes = new byte[191];
        GameData2.resetSave();
    }

    @Test
    public void highScoreTakesItsRankAndTiesRankBelow() {
        // Ranks are 0-based indexes into the five-entry table. 10001 ranks just below the top
        // default (index 1), a score equal to one already held goes after it (index 4), and 100 is
        // below the last entry, so it returns -1 and is not added.
        assertEquals(1, GameData2.addHighScore("Roy", (short) 10001));
        assertEquals("a tie goes below the older score", 4, GameData2.addHighScore("Tie", (short) 5000));
        assertEquals(-1, GameData2.addHighScore("Low", (short) 100));
        String[] names = {"Ace", "Roy", "Bolt", "Dash", "Tie"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], GameData2.highScoreNames[i].trim());
        }
        // Storing and reloading proves the table round-trips through the record bytes. The old
        // entry pushed below index 4 is gone, which is why index 4 reads the tie's 5000.
        GameData2.storeHighScores();
        GameData2.loadHighScores();
        assertEquals(10001, GameData2.highScores[1]);
        assertEquals("the lowest drops off the end", 5000, GameData2.highScores[4]);
    }

    @Test
    public void slotIsCreatedReadAndKeepsItsGame() {
        // readSlots reports whether any slot holds a game; after resetSave none does.
        assertFalse("resetSave empties every slot", GameData2.readSlots());
        GameCanvas.playerName = "Roy";
        GameCanvas.difficulty = 2;
        // The slot is built from GameCanvas.playerName and difficulty; slot 0 is left empty.
        GameData2.createSlot(1);
        assertTrue(GameData2.readSlots());
        assertTrue(GameData2.isSlotEmpty(0));
        assertFalse(GameData2.isSlotEmpty(1));

        // A fresh GameWorld ensures the values checked next come from loadSlot and not from
        // leftover state.
        GameWorld.unit = new GameWorld();
        GameData2.loadSlot(1);
        assertEquals(2, GameWorld.unit.lives);
        // Health packs two 16-bit halves into one int, here 250 and 250; a weapon of -1 means none
        // is held.
        assertEquals(250 << 16 | 250, GameWorld.unit.health);
        assertEquals(-1, GameWorld.unit.weapon);
        GameCanvas.levelIndex = 5;
        GameWorld.unit.health = 250 << 16 | 120;
        GameWorld.unit.ammoByWeapon[2] = 17;
        GameWorld.unit.clipsByWeapon[6] = 3;
        GameWorld.unit.lives = 5;
        GameWorld.unit.weapon = 3;
        GameWorld.unit.weaponMask = 0x66;
        // The top bit is set over two packed fields (40 shifted by 15, plus 60); saveSlot clears
        // that bit in GameCanvas.checkpoint, yet loading the slot restores the full value, bit
        // included.
        GameCanvas.checkpoint = 0x80000000 | 40 << 15 | 60;
        GameData2.saveSlot(1);
        assertEquals("the restore bit is cleared once saved", 40 << 15 | 60, GameCanvas.checkpoint);

        GameWorld.unit = new GameWorld();
        GameData2.loadSlot(1);
        assertEquals(5, GameCanvas.levelIndex);
        assertEquals(250 << 16 | 120, GameWorld.unit.health);
        assertEquals(17, GameWorld.unit.ammoByWeapon[2]);
        assertEquals(3, GameWorld.unit.clipsByWeapon[6]);
        assertEquals(5, GameWorld.unit.lives);
        assertEquals(3, GameWorld.unit.weapon);
        assertEquals(0x66, GameWorld.unit.weaponMask);
        // Loading resets zone to 1 even though the rest of the saved state comes back as stored.
        assertEquals("a new game starts in zone 1", 1, GameWorld.unit.zone);
        assertEquals(0x80000000 | 40 << 15 | 60, GameCanvas.checkpoint);
    }
}
