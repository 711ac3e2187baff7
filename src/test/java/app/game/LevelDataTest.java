/*
 * Checks the level resources /MAPZ and /SKME in two tests that run in name order. Test a parses
 * every level map and script set with the test's own readers (rawMap, entries, readBlock). It then
 * compares the result with what GameCanvas's loaders, some reached by reflection, leave in its
 * fields at difficulties 1, 2 and 4. Test b drives the real menu through Host key presses to start
 * a new game and plays level 0 by standing the player on its cells. It then restarts from the save
 * slot at each of levels 1 to 12, failing if any "Exception in" line reaches System.out. Both
 * tests share the MIDlet's static state through Host, Board, GameCanvas and GameWorld.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.board.Board;
import app.board.Host;
import app.board.MainCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level data (/MAPZ and /SKME, written by tools/gen_levels.py from tools/levels.txt): every
 * level read by GameCanvas's own loaders and compared with the bytes, then a new game played
 * through the loading stages of every level to the play view, level 0 to its end.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelDataTest {

    /** A sprite, pickup or start entry as the file holds it: 36-px coordinates, raw args. */
    static final class Entry {
        /**
         * The low 7 bits of the first byte; the high bit only announces an argument list.
         */
        int kind;
        /**
         * Null when the entry has no argument list.
         */
        int[] args;
        /**
         * Coordinates are in the file's 36-px units; the game scales them to 20 px.
         */
        int x;
        int y;

        int mask() {
            // With no arguments every difficulty bit is set. Otherwise the first argument is the
            // mask, which can be negative for sprites (signed args); test a counts those as
            // waiting removed.
            return args == null ? 65535 : args[0];
        }

        int id() {
            // The second argument is the id that scripts use to name a sprite, or -1 when there is
            // none.
            return args == null || args.length < 2 ? -1 : args[1];
        }
    }

    /**
     * One map's sections as parsed straight from the file, in file order.
     */
    static final class RawMap {
        int cols, rows;
        byte[] banks;
        byte[][] tiles;
        List<int[]> decor = new ArrayList<>();
        List<Entry> starts, sprites, effects, pickups;
        /**
         * Six unsigned bytes per cell: bytes 0 and 1 form its flags, and bytes 2 and 3 are the
         * tile column and row that visit uses.
         */
        int[][] cells;
    }

    static byte[] resource(String name) throws Exception {
        // The loop stops when read returns 0 or -1, so the whole resource is collected.
        InputStream in = LevelDataTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** count slots of entries; partners: a linked owner's next slot is its partner's, not an entry. */
    static List<Entry> entries(DataInputStream in, int count, boolean unsignedArgs, boolean partners) throws Exception {
        // Each entry is a kind byte, an optional length-prefixed argument list, then x and y
        // shorts.
        List<Entry> list = new ArrayList<>();
        for (int slot = 0; slot < count; slot++) {
            Entry e = new Entry();
            // For example, a kind byte of 0x83 means kind 3 followed by an argument count and that
            // many argument bytes.
            e.kind = in.readByte();
            if ((e.kind & 0x80) != 0) {
                e.kind &= 0x7f;
                e.args = new int[in.readByte()];
                for (int a = 0; a < e.args.length; a++) {
                    // Starts and pickups read their arguments unsigned, sprites and effects
                    // signed, so a sprite mask byte of 0xff reads as -1.
                    e.args[a] = unsignedArgs ? in.readUnsignedByte() : in.readByte();
                }
            }
            e.x = in.readShort();
            e.y = in.readShort();
            list.add(e);
            // A kind whose typeFlags has bit 0x8000 uses two of the count's slots but only one
            // stored entry, so the list can be shorter than count.
            if (partners && (Sprite.typeFlags[e.kind] & 0x8000) != 0) {
                slot++;
            }
        }
        return list;
    }

    static RawMap rawMap(byte[] file, int index) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
        int total = in.readInt();
        int[] offsets = new int[total];
        for (int i = 0; i < total; i++) {
            offsets[i] = in.readInt();
        }
        // Offsets count from the end of the offset table, which has already been read when
        // skipBytes runs.
        in.skipBytes(offsets[index]);
        RawMap m = new RawMap();
        // One leading byte of the map is read and ignored.
        in.readUnsignedByte();
        // The bank table is indexed by tile byte and gives each tile its collision byte.
        m.banks = new byte[in.readByte()];
        in.readFully(m.banks);
        m.cols = in.readShort();
        m.rows = in.readShort();
        // Tiles are column-major: each column holds rows bytes.
        m.tiles = new byte[m.cols][m.rows];
        for (int c = 0; c < m.cols; c++) {
            in.readFully(m.tiles[c]);
        }
        for (int n = in.readShort(); n > 0; n--) {
            // A byte and two shorts, the first short being x in 36-px units.
            m.decor.add(new int[] {in.readByte(), in.readShort(), in.readShort()});
        }
        // The four lists come in this order, each preceded by a short count; only sprites use
        // partner slots.
        m.starts = entries(in, in.readShort(), true, false);
        m.sprites = entries(in, in.readShort(), false, true);
        m.effects = entries(in, in.readShort(), false, false);
        m.pickups = entries(in, in.readShort(), true, false);
        m.cells = new int[in.readUnsignedByte()][6];
        for (int[] cell : m.cells) {
            for (int b = 0; b < 6; b++) {
                cell[b] = in.readUnsignedByte();
            }
        }
        return m;
    }

    static int u16(byte[] b, int at) {
        // Big-endian unsigned 16 bits: bytes 0x01 and 0x2C give 300.
        return (b[at] & 0xff) << 8 | b[at + 1] & 0xff;
    }

    /** The condition (part 0) and action (part 1) lists of n scripts from at; returns the end. */
    static int readBlock(byte[] b, int at, int n, List<short[][]>[] parts) {
        // All n condition lists come first, then all n action lists.
        for (int part = 0; part < 2; part++) {
            for (int s = 0; s < n; s++) {
                short[][] ops = new short[b[at++] & 0xff][];
                for (int o = 0; o < ops.length; o++) {
                    // The header's upper 7 bits give the value count and its low bit selects
                    // 16-bit values: 0x07 means three 2-byte values, 0x06 three signed bytes.
                    int header = b[at++] & 0xff;
                    ops[o] = new short[header >> 1];
                    for (int v = 0; v < ops[o].length; v++) {
                        // (at += 2) - 2 moves past the pair and reads from where it started.
                        ops[o][v] = (header & 1) != 0 ? (short) u16(b, (at += 2) - 2) : b[at++];
                    }
                }
                parts[part].add(ops);
            }
        }
        return at;
    }

    static Object field(Object owner, String name) throws Exception {
        // The field is always looked up on GameCanvas; owner is null for static fields, as stage()
        // passes.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Action opcodes whose operands name sprite ids that must resolve through Sprite.byId.
     */
    static final int[] SPRITE_ACTIONS = {14, 15, 16, 18, 19, 20, 21, 22, 23, 24, 33, 35, 36, 37, 40, 43, 44, 45, 48, 49,
            53, 54, 59};

    static boolean isSpriteAction(int op) {
        for (int a : SPRITE_ACTIONS) {
            if (a == op) {
                return true;
            }
        }
        return false;
    }

    /** The menu is up, so the MIDlet runs no GameCanvas of its own. */
    static void menu() {
        Host.mainMenu();
        // Board 0 is the main menu's screen.
        assertEquals(0, Board.current);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void a_everyLevelLoadsThroughTheGamesLoaders() throws Exception {
        menu();
        byte[] mapz = resource("/MAPZ");
        byte[] skme = resource("/SKME");
        GameCanvas canvas = new GameCanvas();
        // loadLevel is private, so it is called by reflection.
        Method loadLevel = GameCanvas.class.getDeclaredMethod("loadLevel", int.class);
        loadLevel.setAccessible(true);

        // the script file: header, counts, offsets; each block ends where the next begins
        int header = skme[0] & 0xff;
        // The layout is: byte 0 equals sets + 1, byte 1 the fixed script count, then one script
        // count per set. After those come the code and data offsets and one offset per set, so
        // with 13 sets the header is 14 and the fixed block starts at 45.
        int fixed = skme[1] & 0xff;
        int sets = header - 1;
        assertTrue("a set per level", sets >= 13);
        int codeOffset = u16(skme, header + 1);
        int dataOffset = u16(skme, header + 3);
        assertEquals(3 * sets + 6, codeOffset);
        List<short[][]>[] fixedOps = new List[] {new ArrayList<>(), new ArrayList<>()};
        // The fixed scripts must end exactly where the data offset says.
        assertEquals(dataOffset, readBlock(skme, codeOffset, fixed, fixedOps));
        List<short[][]>[][] setOps = new List[sets][];
        for (int k = 0; k < sets; k++) {
            int offset = u16(skme, header + 5 + 2 * k);
            setOps[k] = new List[] {new ArrayList<>(), new ArrayList<>()};
            int end = readBlock(skme, offset, skme[2 + k] & 0xff, setOps[k]);
            // Each set must end at the next set's offset, and the last one at the end of the file.
            assertEquals("set " + k + " ends where the next begins", k + 1 < sets ? u16(skme, header + 7 + 2 * k)
                    : skme.length, end);
        }

        int hiddenByMask = 0, linkedPairs = 0, itemSlots = 0, removed = 0;
        for (int level = 0; level <= 12; level++) {
            // levelTable holds pairs: the map index, then the index of the start entry.
            int mapIndex = GameWorld.levelTable[2 * level];
            RawMap m = rawMap(mapz, mapIndex);
            Entry start = m.starts.get(GameWorld.levelTable[2 * level + 1]);
            assertTrue(!m.sprites.isEmpty() && !m.pickups.isEmpty() && m.cells.length > 0);
            // Each difficulty is a single bit tested against the entry masks.
            for (int difficulty : new int[] {1, 2, 4}) {
                String at = "level " + level + " difficulty " + difficulty;
                // as resetLevelState leaves them
                GameCanvas.levelIndex = level;
                GameCanvas.difficulty = difficulty;
                GameCanvas.isEditor = level == 0 || level == 7;
                GameCanvas.isBonusLevel = level == 1 || level == 3 || level == 4 || level == 7 || level == 10;
                GameWorld.unit = new GameWorld();
                canvas.loadScripts(level);
                loadLevel.invoke(canvas, mapIndex);
                GameData2.pool.clearRequests();

                // the map: tiles with their bank (collision) byte, the start on a floor tile
                assertEquals(m.cols, GameCanvas.mapCols);
                assertEquals(m.rows, GameCanvas.mapRows);
                for (int c = 0; c < m.cols; c++) {
                    for (int r = 0; r < m.rows; r++) {
                        // The low byte is the tile index and the high byte its bank: tile 5 in
                        // bank 1 gives 0x0105.
                        assertEquals((short) (m.tiles[c][r] | m.banks[m.tiles[c][r]] << 8), GameCanvas.tileMap[c][r]);
                    }
                }
                // Scaling 36 px to 20 px uses integer division: 180 becomes 100.
                assertEquals(at, start.x * 20 / 36, GameWorld.unit.posX);
                assertEquals(at, start.y * 20 / 36, GameWorld.unit.posY);
                assertTrue(at, GameWorld.unit.posY >= 40 && GameWorld.unit.posX > 0);
                // A bank byte of 0 marks a floor tile.
                assertEquals(at + ": start on a floor", 0, GameCanvas.tileMap[GameWorld.unit.posX / 20][GameWorld.unit.posY / 20] >> 8);
                for (int i = 0; i < m.decor.size(); i++) {
                    int x = m.decor.get(i)[1];
                    // Decor scales whole tiles first, then the remainder: x = 50 gives 1*20 +
                    // 14*20/36 = 27.
                    assertEquals("decor 36-px units", x / 36 * 20 + x % 36 * 20 / 36, GameCanvas.decor[i].posX);
                }

                // sprites: masked entries null, linked partners in the next slot, 36 -> 20 px
                int slot = 0, items = 0;
                for (Entry e : m.sprites) {
                    Sprite s = GameCanvas.sprites[slot++];
                    if ((e.mask() & difficulty) == 0) {
                        assertNull(at, s);
                        hiddenByMask++;
                        continue;
                    }
                    assertNotNull(at, s);
                    assertEquals(e.id(), s.id);
                    assertEquals(e.x * 20 / 36, s.posX);
                    assertEquals(e.y * 20 / 36, s.posY);
                    // The scaling is exact only when the coordinate is a multiple of 9 (9*20 =
                    // 5*36), that is, on a 5-px grid.
                    assertEquals("a 5-px grid position scales exactly", 0, e.x * 20 % 36 + e.y * 20 % 36);
                    assertEquals(Sprite.typeFlags[e.kind], s.attributes);
                    // A negative mask loads the sprite with flags low byte 7, as a removed sprite
                    // waits for a script to bring it in; other sprites get 2.
                    assertEquals(e.mask() < 0 ? 7 : 2, s.flags & 0xff);
                    removed += e.mask() < 0 ? 1 : 0;
                    // Arguments past the first three are carried items, and each one gets a spare
                    // pickup slot.
                    if (e.args != null && e.args.length > 3) {
                        items += e.args.length - 3;
                        assertEquals(e.args.length - 3, s.items.length);
                    }
                    // The partner lives in the next slot, and the two link to each other.
                    if ((s.attributes & 0x8000) != 0) {
                        Sprite partner = GameCanvas.sprites[slot++];
                        assertSame(s, partner.linked);
                        assertSame(partner, s.linked);
                        linkedPairs++;
                    }
                }
                assertEquals(slot, GameCanvas.sprites.length);
                assertEquals(m.effects.size(), GameCanvas.effects.length);
                for (int i = 0; i < m.effects.size(); i++) {
                    Entry e = m.effects.get(i);
                    Sprite s = GameCanvas.effects[i];
                    assertEquals((e.mask() & difficulty) == 0, s == null);
                    if (s != null && e.args != null && e.args.length > 3) {
                        items += e.args.length - 3;
                    }
                }
                // pickups: map pickups (kind = perk type + 2), then a spare slot per carried item
                assertEquals(at, m.pickups.size() + items, GameCanvas.pickups.length);
                itemSlots += items;
                for (int i = 0; i < GameCanvas.pickups.length; i++) {
                    MapUnit p = GameCanvas.pickups[i];
                    if (i >= m.pickups.size()) {
                        assertEquals("a spare slot waits removed", 7, p.flags & 0xff);
                    } else if ((m.pickups.get(i).mask() & difficulty) == 0) {
                        assertNull(p);
                    } else {
                        // The low 16 bits of the pickup's state hold its kind.
                        assertEquals(m.pickups.get(i).kind, p.state & 0xffff);
                        assertEquals(m.pickups.get(i).x * 20 / 36, p.posX);
                    }
                }
                assertEquals(m.cells.length, canvas.cellFlags.length);
                for (int i = 0; i < m.cells.length; i++) {
                    // Bytes 0 and 1 combine low-byte-first into the cell's flags.
                    assertEquals(m.cells[i][0] | m.cells[i][1] << 8, canvas.cellFlags[i]);
                }

                // the scripts: the fixed ones and the level's set, as the file holds them; the set
                // (or one it loads) finishes the level; every sprite and cell they name exists
                short[][][][] ops = (short[][][][]) field(canvas, "scriptOps");
                assertEquals(fixed + setOps[level][0].size(), field(canvas, "scriptCount"));
                boolean finishes = false;
                List<Integer> todo = new ArrayList<>();
                todo.add(level);
                for (int t = 0; t < todo.size(); t++) {
                    int k = todo.get(t);
                    for (int part = 0; part < 2; part++) {
                        for (int s = 0; s < setOps[k][part].size(); s++) {
                            short[][] list = setOps[k][part].get(s);
                            if (k == level) {
                                assertArrayEquals(at, list, ops[part][fixed + s]);
                            }
                            for (short[] op : list) {
                                if (part == 1 && op[0] == 34) {
                                    finishes = true;
                                }
                                if (part == 1 && op[0] == 5 && !todo.contains((int) op[1])) {
                                    todo.add((int) op[1]);
                                }
                                // Conditions 11, 14 and 16 to 18 name a sprite in operand 1.
                                boolean sprite = part == 0 ? op[0] == 11 || op[0] == 14 || op[0] >= 16 && op[0] <= 18
                                        : isSpriteAction(op[0]);
                                // Action 45 lists sprite ids from operand 2 to the end; actions
                                // 23, 24, 43 and 53 name two ids; all others name one.
                                int last = part == 1 && op[0] == 45 ? op.length - 1
                                        : part == 1 && (op[0] == 23 || op[0] == 24 || op[0] == 43 || op[0] == 53) ? 2 : 1;
                                for (int a = part == 1 && op[0] == 45 ? 2 : 1; sprite && a <= last; a++) {
                                    assertNotNull(at + ": sprite " + op[a] + " of op " + op[0], Sprite.byId(op[a]));
                                }
                                if (part == 1 && op[0] == 54) {
                                    // Action 54 needs its sprite to have a linked partner.
                                    assertNotNull(Sprite.byId(op[1]).linked);
                                }
                                // Condition 12 and actions 38, 51 and 55 name a cell by the pair
                                // in operands 1 and 2.
                                boolean cell = part == 0 ? op[0] == 12 : op[0] == 38 || op[0] == 51 || op[0] == 55;
                                if (cell) {
                                    assertNotNull(at + ": cell " + op[1] + "/" + op[2], GameCanvas.findCell(op[1], op[2]));
                                }
                            }
                        }
                    }
                }
                for (int s = 0; s < fixed; s++) {
                    assertArrayEquals(fixedOps[0].get(s), ops[0][s]);
                    assertArrayEquals(fixedOps[1].get(s), ops[1][s]);
                }
                assertTrue(at + " can be finished (action 34)", finishes);
            }
        }
        // These totals show that each kind of case above was actually met in at least one level.
        assertTrue("some sprite is left out by its difficulty mask", hiddenByMask > 0);
        assertTrue("linked pairs", linkedPairs > 0);
        assertTrue("dropped items get pickup slots", itemSlots > 0);
        assertTrue("some sprite waits removed for a script", removed > 0);
    }

    static int state(GameCanvas game) throws Exception {
        return (Integer) field(game, "state");
    }

    static int stage() throws Exception {
        // stage is static, so no owner is needed.
        return (Integer) field(null, "stage");
    }

    /**
     * Wraps the checked exceptions of reflection so the check can run inside a lambda.
     */
    static boolean check(Callable<Boolean> c) {
        try {
            return c.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for "press a key", presses it, and waits for the play view and the first script. */
    static void loadToPlay(GameCanvas game, int level) throws Exception {
        // A level gets 60 s to load before the test fails.
        long end = System.currentTimeMillis() + 60000;
        // Stage 7 together with state 1 is the "press a key" wait after loading.
        while (stage() != 7 || state(game) != 1) {
            assertTrue("level " + level + " loaded, waiting for a key (state " + state(game) + ", stage " + stage() + ")",
                    System.currentTimeMillis() < end);
            Host.sleep(10);
        }
        assertEquals(level, GameCanvas.levelIndex);
        Host.press(Host.FIRE);
        // State 0 with a stage past 8 means the play view is running.
        Host.waitUntil("level " + level + " in play", () -> check(() -> state(game) == 0 && stage() > 8));
        int fixed = resource("/SKME")[1];
        // The level's first script comes right after the fixed ones; it has run once it is no
        // longer active.
        Host.waitUntil("level " + level + "'s first script", () -> check(() -> !((boolean[]) field(game, "scriptActive"))[fixed]));
        for (Sprite s : GameCanvas.sprites) {
            // A sprite drawn without its sheet would have a null anim.
            assertTrue("every sprite has its sheet", s == null || s.anim != null);
        }
    }

    /** Saves the slot at the level and starts it as a continued game, to its first script. */
    static void startFromSlot(GameCanvas game, int level) throws Exception {
        // Pausing stops the MIDlet's loop while the slot and the state change under it.
        MainCanvas.isPaused = true;
        Host.sleep(150);
        GameCanvas.levelIndex = level;
        GameData2.saveSlot(GameData2.activeSlot);
        // The records are read back so the continued game starts from what was just saved.
        MainCanvas.loadRecords(false);
        game.setState(1);
        Host.press(Host.FIRE);
        loadToPlay(game, level);
    }

    /** Stands the player on cell c, then waits for what the cell's script does. */
    static void visit(RawMap m, int cell, String what, Callable<Boolean> done) {
        int[] c = m.cells[cell];
        long end = System.currentTimeMillis() + 60000;
        while (!check(done)) {
            // The player is put at the cell's centre in 10-bit fixed point: column 3 gives (70 <<
            // 10) = 71680. This is repeated each pass until done holds.
            GameWorld.unit.setPosition((c[2] * 20 + 10) << 10, (c[3] * 20 + 10) << 10);
            Host.sleep(30);
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
        }
    }

    @Test
    public void b_newGamePlaysLevel0ToItsEndAndLoadsEveryLevel() throws Exception {
        List<String> errors = new ArrayList<>();
        PrintStream out = System.out;
        // Output is copied to the real stream and also checked line by line.
        System.setOut(new PrintStream(new OutputStream() {
            StringBuilder line = new StringBuilder();

            public void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                } else {
                    if (line.indexOf("Exception in ") >= 0) { // DebugLog.record: a draw or load fault
                        errors.add(line.toString());
                    }
                    line.setLength(0);
                }
            }
        }, true));
        try {
            menu();
            // Play, the first slot, a name, Normal: MenuScreen's target 31 starts GameCanvas
            Host.press(Host.FIRE);
            // Board 10 is the slot list, 8 the name entry and 9 the difficulty choice; DOWN then
            // FIRE selects the choice that sets difficulty 2.
            assertEquals(10, Board.current);
            Host.press(Host.FIRE);
            assertEquals(8, Board.current);
            Host.press('2');
            Host.press(Host.FIRE);
            assertEquals(9, Board.current);
            Host.press(Host.DOWN);
            Host.press(Host.FIRE);
            Host.waitUntil("the game screen", () -> Host.screen() instanceof GameCanvas);
            GameCanvas game = (GameCanvas) Host.screen();
            assertEquals(2, GameCanvas.difficulty);
            loadToPlay(game, 0);

            // level 0 played: the intro dialogue, the tour, the prompt, three flags and the exit
            RawMap map = rawMap(resource("/MAPZ"), 0);
            // While mode bit 4 shows dialogue, FIRE advances it, up to 40 presses.
            for (int i = 0; i < 40 && (game.mode & 4) != 0; i++) {
                Host.press(Host.FIRE);
            }
            Host.waitUntil("the prompt", () -> check(() -> state(game) == 5));
            Host.press(Host.FIRE);
            // Level 0 asks for three flags, held in cells 0 to 2; cell 3 is the exit.
            Host.waitUntil("the flags' count", () -> check(() -> (Integer) field(game, "collectedCount") == 3));
            for (int flag = 0; flag < 3; flag++) {
                int count = flag + 1;
                // Each visit waits until collectedBase counts that flag.
                visit(map, flag, "flag " + count, () -> (Integer) field(game, "collectedBase") == count);
            }
            visit(map, 3, "the level's end", () -> state(game) == 7);
            // Finishing level 0 sets bit 2 of unlockedMask.
            assertTrue("first steps", (GameCanvas.unlockedMask & 2) != 0);

            // every other level from the saved slot, as a continued game starts it: the MIDlet is
            // paused (its loop stops) while the slot and the state are set; a key resumes it
            for (int level = 1; level <= 12; level++) {
                startFromSlot(game, level);
                // The pause lets the loaded level run before the next restart.
                Host.sleep(300);
            }
        } finally {
            // The real stream is restored even when an assertion fails.
            System.setOut(out);
        }
        // Any logged exception fails the test after play, so every fault seen is listed.
        assertEquals("no exception while playing: " + errors, 0, errors.size());
    }
}
