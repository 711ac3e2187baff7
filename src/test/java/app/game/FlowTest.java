/*
 * Plays the level flow by keys in the shared headless host, each test going on from the state the
 * one before left. c_ plays on in the level b_ selected, d_ in the one c_ started, and i_ starts
 * from the slot h_ saved past the last level. Private GameCanvas fields and methods are reached by
 * reflection through get, set and call. g_ and h_ hold the MIDlet's loop with MainCanvas.isPaused,
 * so they call GameCanvas methods themselves and see each step. The active slot's saved bytes are
 * addressed through slot.
 */
package app.game;

import static app.game.LevelDataTest.check;
import static app.game.LevelDataTest.field;
import static app.game.LevelDataTest.loadToPlay;
import static app.game.LevelDataTest.state;
import static app.game.LevelDataTest.visit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.board.Board;
import app.board.Host;
import app.board.MainCanvas;


import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level flow played by keys in the headless host: the pause menu, the cheats and level
 * select, a level's end and results, continuing a slot from its checkpoint and the end; then the
 * rules these rest on, with the MIDlet paused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {

    /**
     * Waits, within Host's time limit, for GameCanvas to be the running screen, then returns it.
     */
    static GameCanvas game() {
        Host.waitUntil("the game screen", () -> Host.screen() instanceof GameCanvas);
        return (GameCanvas) Host.screen();
    }

    static Object get(String name) throws Exception {
        return field(GameCanvas.instance, name);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameCanvas.instance, value);
    }

    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(GameCanvas.instance);
    }

    /** Level 0 to play: its dialogue closed and its first prompt answered. */
    static GameCanvas trainingInPlay() throws Exception {
        GameCanvas game = game();
        loadToPlay(game, 0);
        // Mode bit 4 is set while a dialogue is open; FIRE is pressed at most 40 times to close
        // it.
        for (int i = 0; i < 40 && (game.mode & 4) != 0; i++) {
            keys(Host.FIRE);
        }
        // State 5 is a prompt; one more FIRE answers it.
        Host.waitUntil("the prompt", () -> check(() -> state(game) == 5));
        keys(Host.FIRE);
        return game;
    }

    static void closeDialog(GameCanvas game) {
        for (int i = 0; i < 40 && (game.mode & 4) != 0; i++) {
            keys(Host.FIRE);
        }
    }

    static void menu() {
        LevelDataTest.menu();
    }

    static void keys(int... codes) {
        for (int code : codes) {
            Host.press(code);
        }
    }

    /** The pause menu, the secret keys, then the level select with a digit typed and fire. */
    static void levelSelect(GameCanvas game, char digit) throws Exception {
        // SOFT_RIGHT opens the pause menu, and the keys 4 3 3 3 2 then open cheat page 4.
        keys(Host.SOFT_RIGHT, '4', '3', '3', '3', '2');
        assertEquals("the cheat page", 4, get("menuPage"));
        // UP moves from the first cheat entry to the last, which opens the level select (page 5).
        // The digit picks the level and FIRE loads it.
        keys(Host.UP, Host.FIRE, digit, Host.FIRE);
        // State 1 is a level loading.
        Host.waitUntil("the level loading", () -> check(() -> state(game) == 1));
    }

    static int slot(int offset) {
        // Slots start at byte 53 and take 46 bytes each; for slot 2, offset 9 is byte 53 + 92 + 9
        // = 154.
        return 53 + 46 * GameData2.activeSlot + offset;
    }

    @Test
    public void a_pauseMenuResumesTogglesSoundShowsHelpFollowsTheMidletAndQuits() throws Exception {
        menu();
        keys(Host.FIRE, Host.FIRE, '2', Host.FIRE, Host.DOWN, Host.FIRE);
        GameCanvas game = trainingInPlay();
        keys(Host.SOFT_RIGHT);
        // State 4 is the pause menu, and menuItems holds the string ids of its entries.
        assertEquals(4, state(game));
        assertArrayEquals(new int[] {192, 203, 129, 193}, (int[]) get("menuItems"));
        keys(Host.FIRE);
        assertEquals("resumed", 0, state(game));

        keys(Host.SOFT_RIGHT, Host.DOWN, Host.FIRE);
        boolean sound = GameData2.soundEnabled;
        // The first settings entry reads 204 or 205 depending on the sound setting, and flips with
        // it.
        assertEquals(sound ? 205 : 204, ((int[]) get("menuItems"))[0]);
        keys(Host.FIRE);
        assertEquals(!sound, GameData2.soundEnabled);
        assertEquals(sound ? 204 : 205, ((int[]) get("menuItems"))[0]);
        // This FIRE flips sound back, so the store holds the starting setting once SOFT_RIGHT
        // leaves the page.
        keys(Host.FIRE, Host.SOFT_RIGHT);
        assertEquals(0, get("menuPage"));
        MainCanvas.loadRecords(true);
        assertEquals("the setting is stored on the way back", sound ? 1 : 0, MainCanvas.recBytes[1]);

        // Help shows string 130 as the message and clears menuItems until SOFT_RIGHT returns.
        keys(Host.DOWN, Host.DOWN, Host.FIRE);
        assertNull(get("menuItems"));
        assertEquals(MainCanvas.getString(130), MainCanvas.message);
        keys(Host.SOFT_RIGHT);
        assertEquals(192, ((int[]) get("menuItems"))[0]);

        keys(Host.FIRE);
        assertEquals(0, state(game));
        MainCanvas.midlet.pauseApp();
        assertTrue(MainCanvas.isPaused);
        assertEquals("hiding the MIDlet pauses the game", 4, state(game));
        keys(Host.FIRE);
        assertFalse("a key shows it again", MainCanvas.isPaused);
        // The key that shows the MIDlet may or may not leave the pause menu open, so SOFT_RIGHT
        // reopens it when it is closed.
        if (state(game) != 4) {
            keys(Host.SOFT_RIGHT);
        }

        // UP wraps to the last entry, 193, which asks with two answers: the second, 215, goes
        // back, and the first leaves for the main menu.
        keys(Host.UP, Host.FIRE);
        assertArrayEquals(new int[] {276, 215}, (int[]) get("menuItems"));
        keys(Host.DOWN, Host.FIRE);
        assertEquals("No goes back", 0, get("menuPage"));
        keys(Host.UP, Host.FIRE, Host.FIRE);
        Host.waitUntil("the main menu", () -> Host.screen() instanceof MenuScreen);
        assertEquals(0, Board.current);
    }

    @Test
    public void b_secretKeysOpenTheCheatsAndTheLevelSelectStartsALevel() throws Exception {
        menu();
        keys(Host.FIRE, Host.FIRE, Host.FIRE);
        GameCanvas game = trainingInPlay();
        keys(Host.SOFT_RIGHT, '4', '3', '3', '3', '2');
        assertArrayEquals(new int[] {200, 198, 194, 196, 206}, (int[]) get("menuItems"));
        keys(Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN, Host.FIRE, Host.DOWN);
        // Each FIRE swaps an entry's id for the next one up, and the four toggles set the four low
        // bits of toggleFlags, giving 15.
        assertArrayEquals(new int[] {201, 199, 195, 197, 206}, (int[]) get("menuItems"));
        assertEquals(15, GameCanvas.toggleFlags);
        GameCanvas.toggleFlags = 0; // the next tests play without them (PlayerTest.m_ plays them)
        keys(Host.FIRE);
        assertEquals(5, get("menuPage"));
        keys('8');
        // typedNumber collects the digit typed on page 5.
        assertEquals(8, GameCanvas.typedNumber);
        keys(Host.FIRE);
        Host.waitUntil("level 8 loading", () -> check(() -> state(game) == 1 && GameCanvas.levelIndex == 8));
        MainCanvas.loadRecords(true);
        // Choosing a level saves the slot at once; its level is the short at offset 9.
        assertEquals("the slot is saved at the new level", 8, MainCanvas.readShort(MainCanvas.recBytes, slot(9)));
        MainCanvas.midlet.pauseApp();
        assertEquals("hidden while it loads, the level goes on loading", 1, state(game));
        keys(Host.FIRE);
        assertFalse(MainCanvas.isPaused);
        loadToPlay(game, 8);
    }

    @Test
    public void c_levelCompleteUnlocksShowsTheResultsAndStartsTheNextLevel() throws Exception {
        // Plays on in level 8, which b_ left running.
        GameCanvas game = game();
        closeDialog(game);
        LevelDataTest.RawMap map = LevelDataTest.rawMap(LevelDataTest.resource("/MAPZ"), 7);
        visit(map, 0, "the contact's dialogue", () -> (game.mode & 4) != 0);
        closeDialog(game);
        visit(map, 1, "the results", () -> state(game) == 7);
        assertEquals("no checkpoint loaded: achievement 1", 2, GameCanvas.clearedMask);
        assertEquals(2, GameCanvas.unlockedMask & 2);
        // Phase 3 shows an achievement, and bitIndex says which one.
        Host.waitUntil("achievement 1 shown", () -> check(() -> (Integer) get("phase") == 3));
        assertEquals(1, get("bitIndex"));
        Host.waitUntil("the score", () -> check(() -> (Integer) get("phase") == 16));
        // Each life left is worth 500. The total adds 2000 to the four other scores, in the place
        // achievementScore takes in g_'s sum.
        assertEquals(GameWorld.unit.lives * 500, GameCanvas.livesScore);
        assertEquals(2000 + GameCanvas.livesScore + GameCanvas.treasureScore + GameCanvas.baseScore + GameCanvas.comboScore,
                GameCanvas.totalScore);
        // The field read as levelNameWidth gives the rank the total took in the high-score table.
        int rank = (Integer) get("levelNameWidth");
        assertEquals("a high score", GameCanvas.totalScore, GameData2.highScores[rank]);
        assertEquals(GameCanvas.playerName, GameData2.highScoreNames[rank]);
        Host.sleep(300);
        assertEquals("the last phase waits for a key", 16, get("phase"));
        keys(Host.FIRE);
        Host.waitUntil("level 9 loading", () -> check(() -> state(game) == 1 && GameCanvas.levelIndex == 9));
        MainCanvas.loadRecords(true);
        // The next level is saved as the slot's level, and bit 1 of the unlock bits at offset 32
        // is set.
        assertEquals(9, MainCanvas.readShort(MainCanvas.recBytes, slot(9)));
        assertEquals(2, MainCanvas.readShort(MainCanvas.recBytes, slot(32)) & 2);
        loadToPlay(game, 9);
    }

    @Test
    public void d_aContinuedSlotResumesFromItsCheckpoint() throws Exception {
        GameCanvas game = game();
        closeDialog(game);
        levelSelect(game, '6');
        loadToPlay(game, 6);
        closeDialog(game);
        LevelDataTest.RawMap map = LevelDataTest.rawMap(LevelDataTest.resource("/MAPZ"), 6);
        visit(map, 0, "the guard's dialogue", () -> (game.mode & 4) != 0);
        closeDialog(game);
        // The checkpoint is reached when the slot's int at offset 41 turns negative, so its top
        // bit marks a stored checkpoint. The live recBytes are read here, not the store.
        visit(map, 1, "the checkpoint", () -> MainCanvas.readInt(MainCanvas.recBytes, slot(41)) < 0);
        keys(Host.SOFT_RIGHT);
        // Quits through the pause menu: UP to the last entry, FIRE, then FIRE on the first answer.
        keys(Host.UP, Host.FIRE, Host.FIRE);
        Host.waitUntil("the main menu", () -> Host.screen() instanceof MenuScreen);
        MainCanvas.loadRecords(true);
        byte[] saved = MainCanvas.recBytes.clone();
        int checkpoint = MainCanvas.readInt(saved, slot(41));

        // FIRE, FIRE brings up row 11, and the FIRE after it continues the slot.
        keys(Host.FIRE, Host.FIRE);
        assertEquals(11, Board.current);
        keys(Host.FIRE);
        GameCanvas continued = game();
        Host.waitUntil("loaded", () -> check(() -> LevelDataTest.stage() == 7));
        assertEquals(6, GameCanvas.levelIndex);
        // The checkpoint packs x in its low 15 bits and y in the next 15. For example, x 300 and y
        // 200 are stored as 200 << 15 | 300 = 6553900, with the top bit set as well.
        assertEquals(checkpoint & 0x7fff, GameWorld.unit.posX);
        assertEquals(checkpoint >>> 15 & 0x7fff, GameWorld.unit.posY);
        assertTrue(GameCanvas.checkpointRestored);
        assertEquals(MainCanvas.readShort(saved, slot(11)), GameCanvas.totalScore);
        // Health is compared as a short because it is saved in two bytes at offset 13.
        assertEquals(MainCanvas.readShort(saved, slot(13)), (short) GameWorld.unit.health);
        assertEquals(saved[slot(15)], GameWorld.unit.lives);
        assertEquals(saved[slot(17)], GameWorld.unit.weapon);
        assertEquals(saved[slot(18)], GameWorld.unit.weaponMask);
        // Byte 45 counts the scripts already done at the checkpoint.
        boolean[] active = (boolean[]) field(continued, "scriptActive");
        for (int i = 0; i < saved[slot(45)]; i++) {
            assertFalse("scripts before the checkpoint's are done", active[i]);
        }
        loadToPlay(continued, 6);
    }

    @Test
    public void e_theEpiloguesNoLeavesToTheCredits() throws Exception {
        GameCanvas game = game();
        // The loop is held while the level and slot are set by hand and saved. setState(1) reloads
        // the level, and the FIRE that follows shows the MIDlet again.
        MainCanvas.isPaused = true;
        Host.sleep(150);
        GameCanvas.levelIndex = 11;
        GameData2.saveSlot(GameData2.activeSlot);
        MainCanvas.loadRecords(false);
        game.setState(1);
        keys(Host.FIRE);
        loadToPlay(game, 11);
        closeDialog(game);
        visit(LevelDataTest.rawMap(LevelDataTest.resource("/MAPZ"), 10), 0, "Continue?", () -> state(game) == 5);
        // RIGHT then FIRE answers No at the Continue? prompt.
        keys(Host.RIGHT, Host.FIRE);
        Host.waitUntil("the credits", () -> Host.screen() instanceof MenuScreen);
        assertEquals(5, Board.current);
        assertEquals(GameData2.credits, MainCanvas.message);
    }

    /** The next tests drive GameCanvas's own methods while the MIDlet's loop stands still. */
    static GameCanvas paused() {
        // isPaused holds the loop, and the 150 ms wait gives the game thread time to reach the
        // pause before GameCanvas is called directly.
        MainCanvas.isPaused = true;
        Host.sleep(150);
        return game();
    }

    @Test
    public void f_aWrongSecretKeyStartsTheSequenceOver() throws Exception {
        menu();
        keys(Host.FIRE, Host.FIRE, Host.FIRE);
        GameCanvas game = game();
        loadToPlay(game, 11);
        closeDialog(game);
        // The fourth key, 1, breaks the code, and the keys after it do not complete it.
        keys(Host.SOFT_RIGHT, '4', '3', '3', '1', '3', '3', '2');
        assertEquals("a wrong key resets", 0, get("menuPage"));
        // After 4 3, the wrong 4 restarts the count at step 1, so the 3 3 3 2 after it open the
        // page.
        keys('4', '3', '4', '3', '3', '3', '2');
        assertEquals("the first code key counts as step 1", 4, get("menuPage"));
        assertEquals(4, state(game));
    }

    /**
     * Enters the results (state 7) and records each phase up to 17, stepping with advanceFlow.
     * Phases 3 and 4 are recorded together with their bit, so phase 4 for bit 8 reads 48.
     */
    static List<Integer> phases(int clearedMask) throws Exception {
        GameCanvas.clearedMask = clearedMask;
        GameCanvas.instance.setState(7);
        List<Integer> seen = new ArrayList<>();
        for (int phase = -1; phase != 17; ) {
            phase = (Integer) get("phase");
            seen.add(phase == 3 || phase == 4 ? phase * 10 + (Integer) get("bitIndex") : phase);
            GameCanvas.instance.advanceFlow();
        }
        return seen;
    }

    @Test
    public void g_resultsPhasesScoreSumsAndUnlocks() throws Exception {
        GameCanvas game = paused();
        GameCanvas.unlockedMask = 1 << 1;
        // tryUnlock refuses a bit already in unlockedMask; new bits go into both masks and add
        // their points.
        assertFalse("once only", game.tryUnlock(1));
        assertTrue(game.tryUnlock(4));
        assertTrue(game.tryUnlock(8));
        assertEquals(1 << 1 | 1 << 4 | 1 << 8, GameCanvas.unlockedMask);
        assertEquals(1 << 4 | 1 << 8, GameCanvas.clearedMask);
        assertEquals(2, GameCanvas.achievementCount);
        assertEquals(GameCanvas.achievementPoints[4] + GameCanvas.achievementPoints[8], GameCanvas.achievementScore);
        // The text is string 181 plus the last bit unlocked, 8.
        assertEquals(MainCanvas.getString(181 + 8), get("bottomText"));

        GameWorld.unit.lives = 3;
        GameCanvas.baseScore = 100;
        GameCanvas.treasureScore = 450;
        GameCanvas.comboScore = 50;
        GameCanvas.achievementScore = 2000;
        call("computeScore");
        // 3 lives times 500 gives 1500, and the total is 100 + 450 + 50 + 2000 + 1500 = 4100.
        assertEquals(1500, GameCanvas.livesScore);
        assertEquals(100 + 450 + 50 + 2000 + 1500, GameCanvas.totalScore);
        GameCanvas.achievementScore = 32000;
        call("computeScore");
        // 100 + 450 + 50 + 32000 + 1500 = 34100 is past the short range and wraps to 34100 - 65536
        // = -31436.
        assertEquals("a short wraps", (short) (100 + 450 + 50 + 32000 + 1500), GameCanvas.totalScore);

        GameCanvas.achievementScore = 2000;
        // With bits 4 and 8 cleared, each gets phase 4 then phase 3 (44, 34, 48, 38), and phase 5
        // follows. With none cleared, phase 6 takes the place of phases 2 to 5.
        assertEquals(java.util.Arrays.asList(0, 1, 44, 34, 48, 38, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17),
                phases(1 << 4 | 1 << 8));
        assertEquals(java.util.Arrays.asList(0, 1, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17), phases(0));
        set("phase", 14);
        game.advanceFlow();
        assertEquals("a count-up lasts its value", (int) GameCanvas.totalScore, get("phaseDuration"));
        GameCanvas.baseScore = 10;
        set("phase", 9);
        game.advanceFlow();
        assertEquals("with its table entry as the floor", 400, get("phaseDuration"));
    }

    @Test
    public void h_startLevelSkipsLevels0_7And11AndLeavesAfterTheLast() throws Exception {
        GameCanvas game = paused();
        // Each pair is the level asked for and the level started. 0 starts 1, 7 starts 8 and 11
        // starts 12, while 5 and 12 start as asked; each is saved at offset 9 and loads in state
        // 1.
        int[][] cases = {{0, 1}, {5, 5}, {7, 8}, {11, 12}, {12, 12}};
        for (int[] c : cases) {
            GameCanvas.startLevel(c[0]);
            assertEquals(c[1], GameCanvas.levelIndex);
            assertEquals(c[1], MainCanvas.readShort(MainCanvas.recBytes, slot(9)));
            assertEquals(1, state(game));
        }
        GameCanvas.startLevel(13);
        assertEquals(13, MainCanvas.readShort(MainCanvas.recBytes, slot(9)));
        assertEquals("to the menu", 2, get("pendingResult"));
        assertEquals("on its credits", 5, GameData2.selectedIndex);
    }

    @Test
    public void i_aFinishedSlotContinuesToTheCreditsAndStartsOver() throws Exception {
        keys(Host.FIRE); // shown again: h_ saved the slot past the last level, as the last results do
        Host.waitUntil("the credits", () -> Host.screen() instanceof MenuScreen && Board.current == 5);
        MainCanvas.loadRecords(true);
        byte[] saved = MainCanvas.recBytes.clone();
        menu();
        keys(Host.FIRE, Host.FIRE);
        assertEquals(11, Board.current);
        keys(Host.FIRE);
        Host.waitUntil("Continue: the credits", () -> Host.screen() instanceof MenuScreen && Board.current == 5);
        MainCanvas.loadRecords(true);
        assertArrayEquals("no slot changes", saved, MainCanvas.recBytes);
        menu();
        keys(Host.FIRE, Host.FIRE, Host.DOWN, Host.FIRE, '2', Host.FIRE, Host.DOWN, Host.FIRE);
        Host.waitUntil("Start over: a new game", () -> check(() -> Host.screen() instanceof GameCanvas
                && GameCanvas.levelIndex == 0 && LevelDataTest.stage() == 7));
    }

    @Test
    public void j_theLastLevelsDefeatsScoreTheirRowsAndTheTotal() throws Exception {
        GameCanvas game = trainingInPlay();
        // The cheat path with '1' '2' typed selects level 12.
        keys(Host.SOFT_RIGHT, '4', '3', '3', '3', '2', Host.UP, Host.FIRE, '1', '2', Host.FIRE);
        loadToPlay(game, 12);
        closeDialog(game);
        LevelDataTest.RawMap map = LevelDataTest.rawMap(LevelDataTest.resource("/MAPZ"), 11);
        // The ambush has begun once the low byte of sprite 3's flags is 2.
        visit(map, 0, "the ambush", () -> (Sprite.byId(3).flags & 0xff) == 2);
        for (int id = 2; id <= 3; id++) {
            Sprite enemy = Sprite.byId(id);
            // Health is read in its low 16 bits. The unit is put 10 below each enemy in fixed
            // point with 10 fraction bits, facing 1, and fires until the enemy falls.
            while ((enemy.health & 0xffff) > 0) {
                GameWorld.unit.setPosition(enemy.fixedX, enemy.fixedY + (10 << 10));
                GameWorld.unit.facing = 1;
                keys(Host.FIRE);
                Host.updates(2);
            }
        }
        Host.waitUntil("the pilot", () -> (game.mode & 4) != 0);
        closeDialog(game);
        visit(map, 1, "the results", () -> state(game) == 7);
        Host.waitUntil("the score", () -> check(() -> (Integer) get("phase") == 16));
        // Two defeats give baseBonus 2 at 100 each, so 200, and the one combo is worth 100.
        assertEquals(2, GameCanvas.defeatedCount);
        assertEquals(2, GameCanvas.baseBonus);
        assertEquals(200, GameCanvas.baseScore);
        assertEquals("the second within 2 s: a combo", 1, GameCanvas.comboBonus);
        assertEquals(100, GameCanvas.comboScore);
        assertEquals(200 + 100 + GameCanvas.treasureScore + GameCanvas.achievementScore + GameCanvas.livesScore,
                GameCanvas.totalScore);
    }
}
