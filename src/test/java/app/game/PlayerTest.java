/*
 * Runs the player through JUnit tests frame by frame instead of through the paused MIDlet loop.
 * play builds a fresh save slot, loads the level and runs frames until the level is in play. step
 * then sets the held key bits and runs one update and one draw under the canvas lock. The statics
 * game, g and p are shared, and the tests run in name order. Only the first play starts the host,
 * and later tests reuse its canvas. The pickup and take helpers apply a pickup directly, and die
 * runs frames until the game-over box appears.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.board.Board;
import app.board.Host;
import app.board.MainCanvas;
import app.gfx.Animation;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The player in play: the MIDlet's loop is stopped and each frame is run here as the loop runs
 * it (GameCanvas.update with the held keys, then the draw, where shots and blasts hit).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {

    /**
     * Bit values written into MainCanvas.keyBits; combine them with | to hold several keys at
     * once. The first test shows KEY_6 walks right like RIGHT.
     */
    static final int UP = 1, RIGHT = 2, DOWN = 4, LEFT = 8, FIRE = 16, SOFT = 32, KEY_6 = 16386;

    /**
     * Set once, by the first play call, and kept for every later test.
     */
    static GameCanvas game;
    static Graphics g;
    /**
     * Re-read by each play call, because loading a level replaces GameWorld.unit.
     */
    static GameWorld p;

    /**
     * Reads a private field of the canvas through LevelDataTest's reflection helper, for values
     * such as topText and boxStep.
     */
    static Object field(String name) throws Exception {
        return LevelDataTest.field(game, name);
    }

    /** One frame with keys held; returns the screen the loop would show next. */
    static int step(int keys) throws Exception {
        // keyBits is a private static field, so it is set by reflection with a null instance.
        Field f = MainCanvas.class.getDeclaredField("keyBits");
        f.setAccessible(true);
        f.set(null, keys);
        // Each step is one 100 ms frame, matching update(100). For example, a walk at 33 px/s
        // moves 3 px per frame (170 to 173).
        MainCanvas.delta = 100;
        synchronized (MainCanvas.instance) { // as paint: a system repaint waits
            int next = game.update(100);
            MainCanvas.clearKey(160);
            MainCanvas.drawGraphics = g;
            Animation.setGraphics(g);
            // The canvas and Animation both draw into g, so each frame lands in the test's image,
            // which test m reads back pixel by pixel.
            game.draw(g);
            return next;
        }
    }

    /**
     * Holds the same keys for n frames; with n of zero or less, no frame runs.
     */
    static void steps(int keys, int n) throws Exception {
        while (n-- > 0) {
            step(keys);
        }
    }

    /** Level loaded from a new slot (Normal) and in play, its opening dialogue closed. */
    static void play(int level) throws Exception {
        // On the first call only, the host is started and fire is pressed until the menu shows.
        // The loop is then paused so frames run only through step, and name, difficulty 2 and slot
        // 0 are fixed.
        if (game == null) {
            Host.start();
            Host.waitUntil("the menu", () -> {
                Host.press(Host.FIRE);
                return Host.screen() instanceof MenuScreen;
            });
            MainCanvas.isPaused = true;
            Host.sleep(150);
            GameCanvas.playerName = "roy";
            GameCanvas.difficulty = 2;
            GameData2.activeSlot = 0;
        }
        // Every call re-creates slot 0 with a new GameWorld, sets the level, saves the slot and
        // reloads the records, so the level always starts from a new slot.
        GameData2.createSlot(0);
        GameWorld.unit = new GameWorld();
        GameData2.loadSlot(0);
        GameCanvas.levelIndex = level;
        GameData2.saveSlot(0);
        MainCanvas.loadRecords(false);
        if (game == null) {
            // Screen 3 is the game canvas, which the cast relies on. The 240x320 image gives draw
            // a target.
            MainCanvas.instance.setScreen(3);
            game = (GameCanvas) Host.screen();
            g = Image.createImage(240, 320).getGraphics();
        }
        game.setState(1);
        // Runs at least 60 frames, then continues until the mode and state are both 0, with a cap
        // of 500. Fire alternates with no keys so each second frame is a fresh press that pages
        // the opening dialogue; at stage 7 fire is held every frame.
        for (int i = 0; i < 500 && (i < 60 || game.mode != 0 || LevelDataTest.state(game) != 0); i++) {
            step(LevelDataTest.stage() == 7 || i % 2 == 0 ? FIRE : 0);
        }
        // Ten idle frames release fire, so no press carries into the test.
        steps(0, 10);
        p = GameWorld.unit;
        assertEquals(0, game.mode);
    }

    @Test
    public void a_movingWalksDashesIsStoppedByWallsAndFollowed() throws Exception {
        play(1);
        assertEquals(170, p.posX);
        step(RIGHT);
        step(0);
        assertEquals("a tap walks 100 ms at 33 px/s", 173, p.posX);
        step(RIGHT);
        step(0);
        // The second tap falls within 500 ms, so it dashes: 99 px/s for 200 ms gives about 20 px,
        // and 173 + 20 = 193.
        assertEquals("a second press within 500 ms dashes 200 ms at three times the speed", 193, p.posX);
        // The camera keeps the player 120 px from the view's left edge.
        assertEquals(p.posX - 120, GameCanvas.cameraX);
        step(KEY_6);
        assertEquals("the keypad walks too", 196, p.posX);
        steps(LEFT, 60);
        assertEquals("the wall of column 0 stops the walk", 24, p.posX);
        assertEquals(0, GameCanvas.cameraX);
    }

    @Test
    public void b_fightingShootsAimsThrowsAndSelectsWeapons() throws Exception {
        play(1);
        Sprite soldier = GameCanvas.sprites[2];
        // Weapon 1 gets 11 rounds and -1 clips, which the later tests treat as endless. Bits 2 and
        // 6 of the mask add weapons 2 and 6.
        p.ammoByWeapon[1] = 11;
        p.clipsByWeapon[1] = -1;
        p.unlock(1);
        p.weaponMask |= 0x44;
        p.ammoByWeapon[2] = 29;
        p.ammoByWeapon[6] = 2;
        // Positions are fixed point with 10 fraction bits, so the shift converts from pixels.
        p.setPosition(270 << 10, 360 << 10);
        p.facing = 1;
        step(0);
        assertSame("the soldier in front is the target", soldier, p.target);
        step(FIRE);
        step(0);
        assertEquals("a short press shoots", 10, p.ammo);
        assertEquals(10, p.ammoByWeapon[1]);
        // The low 16 bits hold current health: 60 minus one shot of 25.
        assertEquals("the shot hits the target", 60 - 25, soldier.health & 0xffff);

        // Fire held nine more frames, about 900 ms, passes the 700 ms hold that starts aiming.
        steps(FIRE, 9);
        step(0);
        assertTrue("held over 700 ms: the aim mode", (p.flags & 0x8000000) != 0);
        int aimX = p.aimX;
        step(RIGHT);
        // Each frame moves the aim by 6758 fixed units, about 6.6 px.
        assertEquals("the keys move the aim point, not the player", aimX + 6758, p.aimX);
        assertEquals(270, p.posX);
        aimX = p.aimX >> 10;
        step(FIRE);
        assertEquals("a further press throws a grenade", 1, p.ammoByWeapon[6]);
        MapUnit grenade = null;
        // Takes the last unit in fxPool with the grenade's mode flags.
        for (MapUnit u : GameCanvas.fxPool) {
            grenade = u.modeFlags == 0xc8000006 ? u : grenade;
        }
        assertEquals("to the aim point", aimX, grenade.destX & 0xffff);
        assertEquals(0, p.flags & 0x8000000);
        assertEquals(1, p.weapon);
        assertEquals(10, p.ammo);

        steps(0, 5);
        // The soft key opens mode 8; DOWN moves to weapon 2 and FIRE picks it, with its 29 rounds.
        step(SOFT);
        assertEquals("the left soft key opens the weapon select", 8, game.mode);
        step(DOWN);
        step(FIRE);
        assertEquals(0, game.mode);
        assertEquals(2, p.weapon);
        assertEquals(29, p.ammo);
    }

    @Test
    public void c_walkingOntoAPickupTakesIt() throws Exception {
        play(1);
        MapUnit pistol = GameCanvas.pickups[0];
        // Twelve frames of walking right reach the pistol pickup. A low byte of 7 in its flags
        // marks it taken.
        steps(RIGHT, 12);
        assertEquals(1, p.weapon);
        assertEquals(2, p.weaponMask);
        assertEquals(11, p.ammo);
        assertEquals(-1, p.clips);
        assertEquals(7, pistol.flags & 0xff);
        assertEquals(MainCanvas.getString(134 + 3), field("topText"));
    }

    @Test
    public void d_enemiesHurtTheLastLifeEndsInTheGameOverBox() throws Exception {
        play(1);
        p.setPosition(270 << 10, 380 << 10);
        // Health packs the maximum in the high 16 bits and the current value in the low 16. The
        // loop waits until a soldier's shot changes it.
        for (int i = 0; i < 100 && p.health == (250 << 16 | 250); i++) {
            step(0);
        }
        assertEquals("a soldier's shot", 250 - 12, p.health & 0xffff);
        assertTrue("blinking", p.invincibleTimer > 0);

        p.lives = 1;
        p.invincibleTimer = 0;
        // Clearing the invincibility timer first lets the 999 damage land.
        p.flash(999, false);
        step(0);
        for (int i = 0; i < 100 && p.lives == 1; i++) {
            step(0);
        }
        assertEquals("a life is spent", 0, p.lives);
        assertEquals(250, p.health & 0xffff);
        assertEquals(0, p.state & 0x10000000);

        // A base score of 30000 makes the game over enter the high-score table under the slot
        // name.
        GameCanvas.baseScore = 30000;
        p.invincibleTimer = 0;
        p.flash(999, false);
        for (int i = 0; i < 200 && (Integer) field("boxStep") != 6; i++) {
            step(0);
        }
        assertEquals(6, LevelDataTest.state(game));
        assertEquals("the high score under the slot's name", "roy", GameData2.highScoreNames[0].trim());
        MainCanvas.loadRecords(true);
        // The record keeps the first high score as a short at byte offset 11.
        assertEquals("and in the record", GameData2.highScores[0], MainCanvas.readShort(MainCanvas.recBytes, 11));
        step(FIRE);
        assertEquals(0, LevelDataTest.state(game));
        assertEquals("Normal continues with two lives", 2, p.lives);
        assertEquals(6000, p.invincibleTimer);
    }

    @Test
    public void e_editorLevelsFlyTheCursorAndOpenCrates() throws Exception {
        play(0);
        assertTrue(GameCanvas.isEditor);
        step(0);
        assertEquals(p.posX - 120, GameCanvas.cameraX);
        step(RIGHT);
        // In the editor the cursor moves twice the walk speed: 6 px per frame, 170 to 176.
        assertEquals("twice the speed", 176, p.posX);
        steps(LEFT, 30);
        assertEquals("through the walls to the world's edge", 0, p.posX);
        p.setPosition(110 << 10, 400 << 10);
        step(0);
        // The expected cameraY is clamped so the view never goes below the world's bottom at 440.
        assertEquals(Math.min(400 - (GameCanvas.viewHeight >> 1) - 60 - 20, 440 - GameCanvas.viewHeight),
                GameCanvas.cameraY);
        Sprite crate = Sprite.byId(2);
        p.setPosition(crate.fixedX, crate.fixedY);
        step(FIRE);
        assertNull("fire opens the crate under the cursor", crate.items);
        // Opening the crate adds a pickup of kind 3 at the end of the pickups array.
        assertEquals(3, GameCanvas.pickups[GameCanvas.pickups.length - 1].state & 0xffff);
        play(7);
        assertTrue(GameCanvas.isEditor);
        step(UP);
        assertEquals("the secret base starts at the second start point", 403, p.posY);
    }

    @Test
    public void f_aSavedGameComesBackWithItsPlayer() throws Exception {
        play(1);
        p.health = 250 << 16 | 99;
        p.lives = 1;
        p.ammoByWeapon[1] = 11;
        p.ammoByWeapon[3] = 4;
        p.clipsByWeapon[3] = 2;
        p.weaponMask = 10;
        p.selectWeapon(3);
        GameCanvas.totalScore = 1234;
        // startLevel carries the player's state into a new GameWorld; the loop waits until the
        // next level is in play.
        GameCanvas.startLevel(2);
        for (int i = 0; i < 500 && LevelDataTest.state(game) != 0; i++) {
            step(LevelDataTest.stage() == 7 ? FIRE : 0);
        }
        GameWorld q = GameWorld.unit;
        assertNotEquals(p, q);
        assertEquals(2, GameCanvas.levelIndex);
        assertEquals(1234, GameCanvas.totalScore);
        assertEquals(250 << 16 | 99, q.health);
        assertEquals(1, q.lives);
        assertEquals(10, q.weaponMask);
        assertEquals(3, q.weapon);
        assertEquals(4, q.ammo);
        assertEquals(2, q.clips);
        assertEquals(11, q.ammoByWeapon[1]);
    }

    static MapUnit pickup(int kind) {
        // The unit is built at the player's position, so applying it needs no walk. The state
        // keeps the kind in its low bits with the top bit set.
        MapUnit u = new MapUnit(0x800000);
        u.state = kind | 0x80000000;
        u.posX = p.posX;
        u.posY = p.posY;
        return u;
    }

    /** Applies pickup kind to the player; true when it is taken (gone from the map). */
    static boolean take(int kind) {
        MapUnit u = pickup(kind);
        u.applyPerk();
        // A low byte of 7 in flags marks the pickup as taken; a refused pickup keeps another
        // value.
        return (u.flags & 0xff) == 7;
    }

    static void die() throws Exception {
        p.invincibleTimer = 0;
        p.flash(999, false);
        // Runs up to 200 frames until state 6 and box step 6, meaning the game-over box is fully
        // shown.
        for (int i = 0; i < 200 && (LevelDataTest.state(game) != 6 || (Integer) field("boxStep") != 6); i++) {
            step(0);
        }
    }

    @Test
    public void g_aSecondPressDashesOnlyWithin500msAndHoldingWalks() throws Exception {
        play(1);
        step(UP);
        // Five idle frames after the first press make the next press come 600 ms later, past the
        // 500 ms dash window.
        steps(0, 5);
        int y = p.fixedY;
        step(UP);
        // A 100 ms walk is 3379 fixed units, or 3.3 px. A dash frame is 10137 units, three times
        // that.
        assertEquals("600 ms after the last press: a walk", y - 3379, p.fixedY);
        step(0);
        step(UP);
        step(0);
        assertEquals("200 ms after: a dash", y - 3379 - 2 * 10137, p.fixedY);
        y = p.fixedY;
        step(UP);
        steps(UP, 2);
        // A press right after a dash walks, and holding keeps walking: three frames of 3379.
        assertEquals("a press after a dash and holding walk", y - 3 * 3379, p.fixedY);
    }

    @Test
    public void h_aShotTakesAmmoThenAClipAndEmptyWeaponsDoNotFire() throws Exception {
        play(1);
        // The mask bits give weapons 3 and 6. Weapon 3 starts with one round and one clip.
        p.weaponMask = 0x48;
        p.ammoByWeapon[3] = 1;
        p.clipsByWeapon[3] = 1;
        p.selectWeapon(3);
        for (int shot = 0; shot < 8; shot++) {
            step(FIRE);
            steps(0, 8);
            // The first shot spends the last round, and the next press loads the clip of 6 and
            // fires. That gives 5, 4, ... down to 0, where further presses do nothing.
            assertEquals("shot " + shot, shot == 0 ? 0 : Math.max(0, 6 - shot), p.ammo);
            assertEquals(shot == 0 ? 1 : 0, p.clips);
        }
        assertEquals("no more rounds", 0, p.ammoByWeapon[3]);
        p.selectWeapon(6);
        // With no grenades, selecting them does not enter the aim mode.
        assertEquals("no grenades: no aim", 0, p.flags & 0x8000000);
        p.ammoByWeapon[6] = 1;
        p.selectWeapon(6);
        assertEquals(1, p.ammo);
        p.selectWeapon(3);
        assertEquals("each weapon keeps its own count", 0, p.ammo);
        assertEquals(1, p.ammoByWeapon[6]);
        p.selectWeapon(6);
        // Grenades selected with one in hand start aiming, and 31 idle frames (3.1 s) outlast the
        // aim's 3 s, so it throws.
        steps(0, 31);
        assertEquals("the aim's 3 s end in a throw", 0, p.ammoByWeapon[6]);
        assertEquals(0, p.flags & 0x8000000);
    }

    @Test
    public void i_weaponPickupsGiveAmmoThenClipsUpToTheirMaximum() throws Exception {
        play(1);
        assertTrue(take(4));
        assertEquals("a new weapon is in hand with its rounds", 2, p.weapon);
        assertEquals(29, p.ammo);
        assertEquals(0, p.clips);
        for (int c = 1; c <= 4; c++) {
            // Kinds 10 and 4 alternate, each adding one clip to weapon 2 up to its maximum of 4.
            assertTrue(take(c % 2 == 0 ? 4 : 10));
            assertEquals(c, p.clips);
        }
        assertFalse("at its most clips the pickup stays", take(10));
        assertTrue(take(13));
        assertEquals(5, p.weapon);
        assertEquals(99, p.ammo);
        assertTrue(take(7));
        // Kind 7 adds four clips to weapon 5, and a second kind 13 raises that to 8, where kind 7
        // is refused.
        assertEquals("the heavy gun gains four clips", 4, p.clips);
        assertTrue(take(13));
        assertEquals(8, p.clips);
        assertFalse(take(7));
        assertTrue(take(3));
        assertEquals(-1, p.clipsByWeapon[1]);
        assertFalse("endless clips take no more", take(3));
        assertTrue(take(8));
        assertEquals("grenades are owned, not taken in hand", 1, p.weapon);
        // Mask 0x66 is weapons 1, 2, 5 and 6; the grenade pickup adds bit 6 without changing the
        // weapon in hand.
        assertEquals(0x66, p.weaponMask);
        assertEquals(2, p.ammoByWeapon[6]);
        assertTrue("the knife is taken once", take(2));
        assertEquals(0, p.weapon);
        assertFalse(take(2));
    }

    @Test
    public void j_healthLifeTreasureTimersAndTheCharge() throws Exception {
        play(1);
        assertFalse("first aid at full health stays", take(0));
        p.health -= 100;
        assertTrue(take(1));
        assertEquals(250 << 16 | 250, p.health);
        assertTrue(take(9));
        assertEquals(3, p.lives);
        int left = GameCanvas.treasureCount;
        assertTrue(take(15));
        assertEquals(1, GameCanvas.treasuresFound);
        assertEquals("a treasure lowers the count left", left - 1, GameCanvas.treasureCount);
        assertEquals(150, GameCanvas.treasureScore);
        assertTrue(take(16));
        assertTrue(take(17));
        step(0);
        // One 100 ms frame after taking kinds 16 and 17 leaves 9900 of the freeze timer and 7900
        // of the shield timer.
        assertEquals(9900, GameCanvas.freezeTimer);
        assertEquals(7900, GameCanvas.shieldTimer);
        p.flash(50, false);
        assertEquals("shielded", 250, p.health & 0xffff);
        GameCanvas.shieldTimer = 0;
        assertTrue(take(14));
        // The charge's blast lands within three frames, deals 120 and knocks the player down, with
        // invincibility starting at 1500 and already one frame spent.
        steps(0, 3);
        assertEquals("the charge's blast hurts the player", 250 - 120, p.health & 0xffff);
        assertTrue("and knocks it down", (p.state & 0x8000000) != 0);
        assertEquals(1500 - 100, p.invincibleTimer);
        int x = p.posX;
        step(RIGHT);
        assertEquals("no control while down", x, p.posX);
    }

    @Test
    public void k_tilesDecorAndSpritesBlockAndShotsStopAtWalls() throws Exception {
        play(1);
        assertTrue("a wall quarter", p.isValidTile(1, 43));
        assertFalse("a floor quarter", p.isValidTile(2, 43));
        assertTrue("the top rows", p.isValidTile(5, 2));
        assertTrue("outside the map", p.isValidTile(-1, 43));
        assertEquals("in a wall", 1, p.findNearbyTile(15 << 10, 430 << 10) & 1);
        assertEquals("clear of walls", 0, p.findNearbyTile(175 << 10, 435 << 10));
        // The 21 px point is clear, but a corner of the player's box reaches the wall column.
        assertNotEquals("a box corner over the wall", 0, p.findNearbyTile(21 << 10, 435 << 10));
        assertFalse("decor", p.canPlaceAt(110 << 10, 160 << 10));
        Sprite crate = GameCanvas.sprites[4];
        assertFalse("a sprite", p.canPlaceAt(crate.fixedX, crate.fixedY));
        assertTrue("not the player itself", p.canPlaceAt(p.fixedX, p.fixedY));
        assertFalse("the player blocks sprites", crate.canPlaceAt(p.fixedX, p.fixedY));
        // traceLine sets the top bit when the path is blocked and returns the stop point as x <<
        // 16 | y, here x 19. A clear path leaves the top bit off.
        assertEquals("a shot stops at the wall", 0x80000000 | 19 << 16 | 430, GameCanvas.traceLine(170, 430, 0, 430));
        assertEquals(0, GameCanvas.traceLine(170, 430, 100, 430) & 0x80000000);
    }

    @Test
    public void l_continuingOnHardRestartsTheLevel() throws Exception {
        play(1);
        // Difficulty 4 with no lives left makes continue restart the level at state 1, stage 0.
        GameCanvas.difficulty = 4;
        p.lives = 0;
        die();
        step(FIRE);
        assertEquals(1, LevelDataTest.state(game));
        assertEquals(0, LevelDataTest.stage());
    }

    /** The pause menu's secret keys 4 3 3 3 2 open the cheats; fire toggles each row in turn. */
    static void toggleCheats() throws Exception {
        // Key 128 opens and later closes the pause menu. After the secret sequence, four fire
        // presses toggle rows 0 to 3, moving down between them.
        step(128);
        for (int key : new int[] {4096, 2048, 2048, 2048, 1024}) {
            step(key);
            step(0);
        }
        for (int row = 0; row < 4; row++) {
            step(row > 0 ? DOWN : 0);
            step(FIRE);
        }
        step(128);
        step(FIRE);
        step(0);
        assertEquals("back in play", 0, LevelDataTest.state(game));
    }

    @Test
    public void m_theCheatsTakeNoDamageSpendNoAmmoLendEveryWeaponAndDrawBoxes() throws Exception {
        play(1);
        // A new image replaces g, so the box drawn this frame can be read back.
        Image screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        int[] pixel = new int[1];
        toggleCheats();
        assertEquals(15, GameCanvas.toggleFlags);
        // Samples the left edge of the player's box at its y: boxW >> 11 is half its width in
        // pixels.
        screen.getRGB(pixel, 0, 1, p.posX - GameCanvas.cameraX - (p.boxW >> 11), p.posY - GameCanvas.cameraY, 1, 1);
        assertEquals("the player's box", 0xffff00, pixel[0] & 0xffffff);
        int health = p.health;
        p.flash(50, false);
        assertEquals("invincible", health, p.health);
        // All seven weapon bits are lent, with the knife in hand; the select menu then picks
        // weapon 1.
        assertEquals("every weapon, the knife in hand", 0x7f, p.weaponMask);
        step(SOFT);
        step(DOWN);
        step(FIRE);
        assertEquals(1, p.weapon);
        step(FIRE);
        step(0);
        boolean shot = false;
        for (MapUnit u : GameCanvas.fxPool) {
            // Any unit with the pistol shot's mode flags in fxPool shows that the shot was fired.
            shot |= u.modeFlags == 0x88000001;
        }
        assertTrue("the pistol fires", shot);
        assertEquals("and keeps its rounds", 11, p.ammo);

        toggleCheats();
        assertEquals(0, GameCanvas.toggleFlags);
        // Toggling the cheats off again removes the lent weapons, leaving weapon -1, and the box
        // is no longer drawn.
        assertEquals("the lent weapons are taken back", 0, p.weaponMask);
        assertEquals(-1, p.weapon);
        screen.getRGB(pixel, 0, 1, p.posX - GameCanvas.cameraX - (p.boxW >> 11), p.posY - GameCanvas.cameraY, 1, 1);
        assertNotEquals(0xffff00, pixel[0] & 0xffffff);
        p.flash(50, false);
        assertEquals(health - 50, p.health);
    }

    @Test
    public void z_noLeavesForTheHighScores() throws Exception {
        // Named last so the run order puts it after every other test, since it leaves the game
        // canvas for the menu.
        play(1);
        p.lives = 0;
        die();
        step(RIGHT);
        int next = step(FIRE);
        synchronized (MainCanvas.instance) {
            // The screen change runs under the canvas lock, as the loop does after an update
            // returns a next screen.
            MainCanvas.instance.setScreen(next);
        }
        assertTrue(Host.screen() instanceof MenuScreen);
        assertEquals("the high-score row", 4, Board.current);
    }
}
