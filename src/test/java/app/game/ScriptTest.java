package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.board.Host;
import app.board.MainCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The script engine (GameCanvas.loadScripts, runScripts): level 5 played by its scripts, then the
 * engine's rules on small script files written in /SKME's format.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    /**
     * Private canvas fields are read through LevelDataTest's reflection helper.
     */
    static Object get(GameCanvas game, String name) throws Exception {
        return LevelDataTest.field(game, name);
    }

    static int speaker(GameCanvas game) throws Exception {
        return (Integer) get(game, "textIconId");
    }

    @Test
    public void a_levelFiveIsPlayedByItsScripts() throws Exception {
        GameCanvas game = SpriteTest.play(5);
        Sprite guide = Sprite.byId(1), miller = Sprite.byId(2), boat = Sprite.byId(3);
        // the letterbox, the camera panning to the guide, his dialogue: name 87 + n, pages by fire
        assertEquals(1, (Integer) get(game, "inputFlags") & 1);
        assertEquals(6, get(game, "cameraMode"));
        Host.waitUntil("the guide speaks", () -> LevelDataTest.check(() -> speaker(game) == 90));
        assertTrue(((String) get(game, "pendingText")).startsWith("Follow the river"));
        for (int i = 0; i < 30 && speaker(game) == 90; i++) {
            Host.press(Host.FIRE); // the first press shows the whole page, the next one turns it
        }
        assertEquals("the ranger answers", 87, speaker(game));
        // inputFlags bit 2 stays set while a dialogue is open; 30 presses cap the loop.
        for (int i = 0; i < 30 && ((Integer) get(game, "inputFlags") & 2) != 0; i++) {
            Host.press(Host.FIRE);
        }
        // the camera follows the guide, who walks and then goes up to the miller; the letterbox
        // stays until the script takes it off
        Host.waitUntil("the camera on the guide", () -> LevelDataTest.check(() -> get(game, "cameraTarget") == guide));
        // One update, so the letterbox flag is read after the camera has switched.
        Host.updates(1);
        assertEquals(1, (Integer) get(game, "inputFlags") & 1);
        Host.waitUntil("the guide at the miller, posed", () -> guide.state == (3 | 0x400000));
        assertTrue(guide.distTo(miller) <= 24 + 4);
        Host.waitUntil("the letterbox off", () -> LevelDataTest.check(() -> ((Integer) get(game, "inputFlags") & 1) == 0));
        // a trigger cell: the miller is held and speaks; the right soft key skips his lines
        LevelDataTest.RawMap map = LevelDataTest.rawMap(LevelDataTest.resource("/MAPZ"), 5);
        LevelDataTest.visit(map, 0, "the miller's dialogue", () -> ((Integer) get(game, "inputFlags") & 2) != 0);
        // The flag bit 0x20000000 holds a sprite; it is checked cleared on the guide once he is
        // released.
        assertTrue((miller.flags & 0x20000000) != 0);
        Host.press(Host.SOFT_RIGHT);
        Host.waitUntil("the dialogue skipped", () -> LevelDataTest.check(() -> ((Integer) get(game, "inputFlags") & 2) == 0));
        // the miller goes to the boat, the guide is released, and the exit finishes the level
        Host.waitUntil("the miller at the boat", () -> miller.distTo(boat) <= 4 && (guide.flags & 0x20000000) == 0);
        LevelDataTest.visit(map, 1, "the level's end", () -> LevelDataTest.state(game) == 7);
    }

    @Test
    public void b_levelSevensAlarmDevicesSwitchedOffEarnSilentAlarm() throws Exception {
        GameCanvas game = SpriteTest.play(7);
        LevelDataTest.RawMap map = LevelDataTest.rawMap(LevelDataTest.resource("/MAPZ"), 0);
        LevelDataTest.visit(map, 8, "device A off", () -> (Sprite.byId(11).flags & 0xff) == 4);
        LevelDataTest.visit(map, 9, "device B off", () -> (Sprite.byId(12).flags & 0xff) == 4);
        // Mode bit 4 is the dialogue.
        for (int i = 0; i < 30 && (game.mode & 4) != 0; i++) {
            Host.press(Host.FIRE); // "Good work. The alarm is silent."
        }
        LevelDataTest.visit(map, 6, "the radio set taken", () -> (Sprite.byId(10).flags & 0xff) == 7);
        LevelDataTest.visit(map, 7, "the level's end", () -> LevelDataTest.state(game) == 7);
        assertTrue("Silent Alarm", (GameCanvas.unlockedMask & 4) != 0);
    }

    /**
     * Writes /TSKME to the test class path as loadScripts reads it: sets[0] the fixed scripts,
     * then sets 0, 1, ...; a script is "conditions > actions", ops split by ';', values by spaces.
     */
    static GameCanvas load(String[]... sets) throws Exception {
        Host.start();
        MainCanvas.isPaused = true; // the MIDlet's loop stops: the scripts run here alone
        Host.sleep(150);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // n is the number of loadable sets; sets[0] is the fixed set.
        int n = sets.length - 1;
        int[] offsets = new int[sets.length];
        for (int k = 0; k < sets.length; k++) {
            // The header is 1 count byte, n + 1 size bytes and n + 2 offset shorts: 3n + 6 bytes,
            // so with n = 2 the body starts at 12.
            offsets[k] = 3 * n + 6 + body.size();
            // Part 0 writes every script's conditions, then part 1 every script's actions.
            for (int part = 0; part < 2; part++) {
                for (String script : sets[k]) {
                    // A script without ">" throws here on part 1.
                    String[] ops = script.split(">")[part].trim().split(" *; *");
                    // Counts are single bytes, so a script holds at most 255 ops.
                    body.write(ops.length);
                    for (String op : ops) {
                        String[] values = op.split(" +");
                        // Op header: value count shifted left with bit 0 set, so two values write
                        // 5.
                        body.write(values.length << 1 | 1);
                        for (String v : values) {
                            // Each value is written big-endian as 16 bits; write keeps only the
                            // low 8 bits of each.
                            body.write(Integer.parseInt(v) >> 8);
                            body.write(Integer.parseInt(v));
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeByte(n + 1);
        out.writeByte(sets[0].length);
        for (int k = 1; k <= n; k++) {
            out.writeByte(sets[k].length);
        }
        // The fixed set starts right after the header.
        out.writeShort(3 * n + 6);
        out.writeShort(offsets[1]);
        for (int k = 1; k <= n; k++) {
            out.writeShort(offsets[k]);
        }
        body.writeTo(out);
        // Written to the class-path root, where "/TSKME" resolves.
        try (FileOutputStream f = new FileOutputStream(new File(new File(ScriptTest.class.getResource("/").toURI()), "TSKME"))) {
            file.writeTo(f);
        }
        GameCanvas game = new GameCanvas();
        // A fresh player, since conditions such as zone read GameWorld.unit.
        GameWorld.unit = new GameWorld();
        game.setScriptPath("/TSKME");
        // Loads the fixed scripts and set 0 (sets[1]).
        game.loadScripts(0);
        return game;
    }

    static String vars(GameCanvas game, int count) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            b.append(((byte[]) get(game, "scriptVars"))[i]).append(i + 1 < count ? " " : "");
        }
        return b.toString();
    }

    @Test
    public void c_allOfAndAnyOfGroups() throws Exception {
        // var 5 == 1 and zone 1; var 5 == 1 or zone 1: each script counts its passes in its var
        GameCanvas game = load(new String[0], new String[] {"4 5 1 1; 13 1 > 6 0; 1; 2", "4 5 1 1; 0; 13 1 > 6 1; 1"});
        String[] expected = {"0 0", "0 1", "0 2", "1 3"};
        for (int i = 0; i < 4; i++) {
            GameWorld.unit.zone = i & 1;
            ((byte[]) get(game, "scriptVars"))[5] = (byte) (i >> 1);
            game.runScripts(100);
            assertEquals("zone " + (i & 1) + ", var 5 = " + (i >> 1), expected[i], vars(game, 2));
        }
    }

    @Test
    public void d_aScriptFiresOnceUnlessRepeatedAndOnlyAChainGoesOn() throws Exception {
        // once; then a chain into a repeated script
        GameCanvas game = load(new String[0], new String[] {"2 > 6 0", "2 > 6 1; 2", "2 > 6 2; 1"});
        // Script 0 fires once; script 1 fires once and chains into script 2, which repeats every
        // call.
        String[] expected = {"1 0 0", "1 1 1", "1 1 2", "1 1 3"};
        for (String e : expected) {
            game.runScripts(100);
            assertEquals(e, vars(game, 3));
        }
    }

    @Test
    public void e_timersAndVariables() throws Exception {
        GameCanvas game = load(new String[0], new String[] {
            "3 > 4 0 500",               // from the third call: timer 0 runs 500 ms
            "6; 5 0 > 3 1 7",            // after it, once the timer has run out: var 1 = 7
            "4 0 0 3 > 6 0; 1",          // var 0 < 3: var 0 + 1, again
            "4 0 1 3; 4 1 2 6 > 7 1; 1", // var 0 == 3 and var 1 > 6: var 1 - 1, again
            "4 1 3 6; 5 4 > 6 2"});      // var 1 != 6 and the never set timer 4: var 2 + 1
        String[] expected = {"1 0 0", "2 0 0", "2 0 0", "3 0 0", "3 0 1", "3 0 1", "3 0 1", "3 7 1", "3 6 1", "3 6 1"};
        for (int call = 1; call <= expected.length; call++) {
            game.runScripts(100);
            assertEquals("call " + call, expected[call - 1], vars(game, 3));
            assertEquals("timer 0 runs from the third call to 800 ms", call < 3 || call > 7 ? 0 : 800, game.scriptTimers[0]);
        }
    }

    @Test
    public void f_aReloadKeepsTheFixedScriptsStateAndTheVariables() throws Exception {
        GameCanvas game = load(new String[] {"2 > 6 0; 2"}, // once a game: var 0 + 1, then on
                new String[] {"7 1 0 > 5 1"},                // set 0: load set 1
                new String[] {"7 1 1; 4 0 1 1 > 6 1; 1"});   // set 1, var 0 == 1: var 1 + 1, again
        for (int call = 0; call < 3; call++) {
            game.runScripts(100);
        }
        // scriptCode 1: set 0 has loaded set 1.
        assertEquals(1, get(game, "scriptCode"));
        assertEquals("1 2", vars(game, 2));
        // A reload must keep the fixed script's done state and the variables.
        game.loadScripts(0);
        assertFalse("the fixed script stays done", game.scriptActive[0]);
        assertTrue(game.scriptActive[1]);
        game.runScripts(100);
        game.runScripts(100);
        assertEquals("1 3", vars(game, 2));
    }
}
