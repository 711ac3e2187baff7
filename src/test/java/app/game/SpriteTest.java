package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.board.Board;
import app.board.Host;
import app.board.MainCanvas;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 2's sprites played in the running game, then the damage and movement rules on them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest {

    /** A new game (Normal) in the running MIDlet, switched to level as a continued game starts it. */
    static GameCanvas play(int level) throws Exception {
        // The MIDlet starts only if no game is showing; a later call reuses the running game and
        // only switches the level.
        if (!(Host.screen() instanceof GameCanvas)) {
            Host.start();
            // At most 50 presses 200 ms apart, until the menu is up and Board.links is loaded.
            for (int i = 0; i < 50 && !(Host.screen() instanceof MenuScreen && Board.links != null); i++) {
                Host.press(Host.FIRE); // the language, the sound, the story page
                Host.sleep(200);
            }
            LevelDataTest.menu();
            Host.press(Host.FIRE); // Play: the save slots
            Host.press(Host.FIRE); // the first one; if it is used, start it over
            // When the board is on screen 11 after the slot is picked, the sequence first answers
            // it with DOWN, FIRE.
            for (int key : Board.current == 11 ? new int[] {Host.DOWN, Host.FIRE, '2', Host.FIRE, Host.DOWN, Host.FIRE}
                    : new int[] {'2', Host.FIRE, Host.DOWN, Host.FIRE}) {
                Host.press(key);
            }
            Host.waitUntil("level 0 loaded", () -> LevelDataTest.check(() -> LevelDataTest.stage() == 7));
        }
        GameCanvas game = (GameCanvas) Host.screen();
        LevelDataTest.startFromSlot(game, level);
        return game;
    }

    /** The player stands at x, y (pixels) at full health. */
    static void stand(int x, int y) {
        GameWorld.unit.refill();
        // Positions are fixed point with 10 fraction bits: 150 px is 153600.
        GameWorld.unit.setPosition(x << 10, y << 10);
    }

    /**
     * The tests run in name order on one shared game: b_ uses the guards and crates a_ left in
     * place, and from c_ on the canvas stays paused.
     */
    @Test
    public void a_levelTwoSpritesActByKind() throws Exception {
        GameCanvas game = play(2);
        GameCanvas.cameraMode = 1; // on the player, as level 0's cut intro (camera-at) would have left it
        // At most 60 presses, while the group is unset, mode bit 4 is set or the state is 5.
        for (int i = 0; i < 60 && (GameCanvas.groupMembers == null || (game.mode & 4) != 0 || LevelDataTest.state(game) == 5); i++) {
            Host.press(Host.FIRE); // the dialogue, then the prompt with the guards' group
        }
        Sprite guardA = Sprite.byId(4), guardB = Sprite.byId(5), turret = Sprite.byId(2), gun = turret.linked;
        // soldiers: toward the player and shooting
        stand(150, 90);
        int far = guardB.distTo(GameWorld.unit);
        // Health keeps the current value in the low 16 bits and the maximum in the high 16, so a
        // hit shows as low below high.
        Host.waitUntil("guard B comes and the player is hit", () -> guardB.distTo(GameWorld.unit) < far
                && (GameWorld.unit.health & 0xffff) < GameWorld.unit.health >>> 16);
        // the spawner: a soldier in a spare slot (3..5), updated off screen
        stand(270, 150);
        Host.waitUntil("a spawned soldier", () -> Sprite.spawnCount > 0);
        Sprite spawned = GameCanvas.sprites[3];
        // The low byte must be 2, with both 0x4000000 and 0x200000 set.
        assertEquals(0x4200002, spawned.flags & 0x42000ff);
        // the turret aims at the player; its gun rides on it; guard A, off screen, rests
        stand(200, 330);
        Host.updates(2); // the view moves with the player: what it leaves is no longer listed
        int time = guardA.animTime, spawnedTime = spawned.animTime;
        // The aim is fixed point too; it must come within 6 px of the player on both axes.
        Host.waitUntil("the turret aims at the player", () -> Math.abs((turret.aimX >> 10) - 200) < 6
                && Math.abs((turret.aimY >> 10) - 330) < 6);
        assertEquals(3, gun.flags & 0xff);
        assertEquals(turret.fixedX, gun.fixedX);
        // An unchanged animTime means guard A was not updated off screen, while the spawned
        // soldier was.
        assertEquals(time, guardA.animTime);
        assertTrue(spawned.animTime != spawnedTime);
    }

    @Test
    public void b_attacksAndBlastsKillAndDrop() throws Exception {
        Sprite guardA = Sprite.byId(4), guardB = Sprite.byId(5), crate = GameCanvas.sprites[8], crate2 = GameCanvas.sprites[9];
        int defeated = GameCanvas.defeatedCount;
        assertSame(guardA, GameCanvas.groupMembers[0]);
        // two knife hits (40 each) from below kill guard A (60): its corpse, no bar, counted
        stand(guardA.posX, guardA.posY + 10);
        for (int hit = 0; hit < 2; hit++) {
            GameWorld.unit.facing = 1;
            Host.press(Host.FIRE); // shorter than the 700 ms that start aiming: an attack
            Host.updates(5);
        }
        // Low byte 4 with bit 0x800 set.
        assertEquals(0x804, guardA.flags & 0x8ff);
        assertEquals(0x21e8005a, guardA.state);
        assertTrue((guardA.flags & 0x40000) != 0);
        assertEquals(defeated + 1, GameCanvas.defeatedCount);
        int energy = 0;
        for (Sprite s : GameCanvas.groupMembers) {
            energy += s.health & 0xffff;
        }
        assertEquals("the group's energy is guard B's alone", guardB.health & 0xffff, energy);
        // a crate knifed open drops its rifle, which the player standing there picks up
        stand(crate.posX, crate.posY + 10);
        GameWorld.unit.facing = 1;
        Host.press(Host.FIRE);
        Host.waitUntil("the rifle taken", () -> (GameWorld.unit.weaponMask & 4) != 0);
        assertEquals("a crate is not counted", defeated + 1, GameCanvas.defeatedCount);
        // a blast breaks the other crate: its first aid lies where it stood
        GameCanvas.spawnEffect(crate2.posX, crate2.posY, true);
        Host.waitUntil("the blast", () -> (crate2.flags & 0xff) == 4);
        boolean dropped = false;
        for (MapUnit p : GameCanvas.pickups) {
            // A pickup whose low byte is 7 is a free slot, so only a used one 4 px below the crate
            // counts.
            dropped |= (p.flags & 0xff) != 7 && p.state == 0x80000001 && p.posY == crate2.posY + 4;
        }
        assertTrue(dropped);
    }

    static Sprite make(int type) {
        return new Sprite(33554432, Sprite.typeFrames[type], -1, Sprite.typeSizes[type], Sprite.typeFlags[type],
                Sprite.typeAnchors[type], 0);
    }

    @Test
    public void c_damageDeathAndDropRules() throws Exception {
        // The short sleep gives the running loop time to stop before the sprites are driven
        // directly.
        MainCanvas.isPaused = true; // from here the tests drive the sprites themselves
        Host.sleep(150);
        Sprite guardA = Sprite.byId(4), guardB = Sprite.byId(5), turret = Sprite.byId(2);
        int defeated = GameCanvas.defeatedCount, alarms = GameCanvas.alarmCount;
        // a hit below the health: the enemy lives on and turns on the player; the dead take nothing
        guardB.target = null;
        int health = guardB.health;
        guardB.flash(10, false);
        assertEquals(health - 10, guardB.health);
        assertSame(GameWorld.unit, guardB.target);
        guardA.flash(100, true);
        // The dead guard keeps its maximum of 60 in the high half, and its current value stays 0.
        assertEquals(0x3c0000, guardA.health);
        // NPCs and objects are not counted as defeated; an alarm device's death lowers alarmCount
        Sprite npc = make(1), alarm = make(6);
        npc.flash(1000, false);
        alarm.flash(1000, false);
        assertEquals(0x21e80001, alarm.state);
        assertEquals(defeated, GameCanvas.defeatedCount);
        assertEquals(alarms - 1, GameCanvas.alarmCount);
        // a turret falls with its gun; items drop once
        turret.flash(1000, false);
        assertEquals(defeated + 1, GameCanvas.defeatedCount);
        assertEquals(7, turret.linked.flags & 0xff);
        npc.items = new int[] {3};
        // The free slots are counted before and after two setOpen calls: one slot taken means the
        // items dropped once.
        int free = 0;
        for (MapUnit p : GameCanvas.pickups) {
            free += (p.flags & 0xff) == 7 ? 1 : 0;
        }
        npc.setOpen();
        npc.setOpen();
        for (MapUnit p : GameCanvas.pickups) {
            free -= (p.flags & 0xff) == 7 ? 1 : 0;
        }
        assertEquals(1, free);
        // each defeat scores 100; one within 2 s of play after the one before is a combo too
        int base = GameCanvas.baseScore, bonus = GameCanvas.baseBonus, combo = GameCanvas.comboScore;
        int combos = GameCanvas.comboBonus, at = GameCanvas.elapsedTime;
        // 6999 comes 1999 ms after 5000, so it is a combo; 9000 comes 2001 ms after 6999, so it is
        // not.
        for (int t : new int[] {5000, 6999, 9000}) {
            GameCanvas.elapsedTime = at + t;
            make(0).flash(1000, false);
        }
        assertEquals(bonus + 3, GameCanvas.baseBonus);
        assertEquals(base + 300, GameCanvas.baseScore);
        assertEquals(combos + 1, GameCanvas.comboBonus);
        assertEquals(combo + 100, GameCanvas.comboScore);
    }

    /** Updates s by 100 ms steps until the script condition holds (at most n steps); the steps taken. */
    static int until(Sprite s, short[] condition, int n) {
        int steps = 0;
        // The loop stops after n steps even if the condition never holds, so a return of n means
        // it timed out.
        while (steps < n && !GameCanvas.instance.checkCondition(condition)) {
            s.update(100);
            steps++;
        }
        return steps;
    }

    @Test
    public void d_scriptDrivenMovement() throws Exception {
        GameCanvas game = GameCanvas.instance;
        Sprite guardB = Sprite.byId(5);
        short[] arrived = {11, 5}, tasksDone = {14, 5};
        // move (21): to 8.5,8.5 (quarter tiles 34) out of the house, round or through its wall;
        // held there: the player close by is not shot at
        guardB.setFixed(190 << 10, 110 << 10);
        // 34 quarter tiles end at 170 px, so a quarter tile is 5 px.
        game.runScriptOp(new short[] {21, 5, 34, 34});
        assertFalse(game.checkCondition(arrived));
        assertTrue(until(guardB, arrived, 300) < 300);
        assertEquals(170, guardB.posX);
        assertEquals(170, guardB.posY);
        stand(170, 210);
        for (int i = 0; i < 20; i++) {
            guardB.update(100);
        }
        // A cooldown of 0 means the held guard fired no shot.
        assertEquals(0, guardB.cooldown);
        // walk (25) at 40 px/s to 7.5,8.5, then wait 1 s: the tasks are done only after the wait
        game.runScriptOp(new short[] {25, 5, 30, 34, 40, 1000});
        // 30 quarter tiles is 150 px. The 20 px at 40 px/s take 0.5 s, or 5 steps, and the wait
        // adds 10 steps, so 14 to 15 allows for rounding.
        int walk = until(guardB, tasksDone, 100);
        assertEquals(150, guardB.posX);
        assertTrue("0.5 s walking, 1 s waiting: " + walk, walk >= 14 && walk <= 15);
        // approach (23) guard A to 30 px; release (18): the AI has the guard shoot at the player again
        game.runScriptOp(new short[] {23, 5, 4, 30});
        until(guardB, arrived, 100);
        assertTrue(guardB.distTo(Sprite.byId(4)) <= 30);
        game.runScriptOp(new short[] {18, 5});
        stand(guardB.posX + 40, guardB.posY);
        guardB.update(100);
        assertTrue("it shoots again", guardB.cooldown > 0);
    }

    @Test
    public void e_aLinkedPartnerStandsOnItsOwnerFromTheLoad() throws Exception {
        // level 10's turret starts off screen: its gun must not wait at 0,0 to be seen
        Method load = GameCanvas.class.getDeclaredMethod("loadLevel", int.class);
        load.setAccessible(true);
        load.invoke(GameCanvas.instance, 9);
        assertEquals(Sprite.byId(2).fixedY, Sprite.byId(2).linked.fixedY);
    }
}
