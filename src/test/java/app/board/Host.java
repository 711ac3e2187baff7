package app.board;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet once per test JVM in MicroEmulator's headless host (record store in memory,
 * 240x320 screen) and plays it through the canvas's own key handlers while its game thread runs.
 */
public final class Host {

    /**
     * Negative key codes, as the canvas's keyPressed and keyReleased take them for arrows, fire
     * and soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static MainCanvas start() {
        // The MIDlet boots only once per JVM, because MainCanvas.instance is static and survives
        // between test classes.
        if (MainCanvas.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "app.board.MainMIDlet"});
            waitUntil("the MIDlet is shown", () -> MainCanvas.instance != null && MainCanvas.instance.display != null);
        }
        return MainCanvas.instance;
    }

    /** Boots the MIDlet and waits for StartScreen's language list (its icons are loaded first). */
    public static void languageList() {
        start();
        // The icon is loaded just before the language list shows.
        waitUntil("the language list", () -> MainCanvas.icon != null);
        updates(1);
    }

    /** From the first start or wherever the menu is: the main row, the cursor on its first entry. */
    public static void mainMenu() {
        // A null icon means this is still the first start, so one FIRE picks the language and the
        // next picks the sound entry.
        if (MainCanvas.icon == null) {
            languageList();
            press(FIRE);
            press(FIRE);
        }
        waitUntil("the menu", () -> screen() instanceof app.game.MenuScreen && Board.links != null);
        updates(2);
        // Backs out at most 6 rows. Row 25, the title row, is left with FIRE instead of back.
        for (int i = 0; i < 6 && Board.current != 0; i++) {
            press(Board.current == 25 ? FIRE : SOFT_RIGHT);
        }
        while (Board.currentSlot != 0) {
            press(UP);
        }
    }

    /** The screen MainCanvas runs now. */
    public static Screen screen() {
        try {
            // activeScreen is private, so it is read through reflection.
            Field f = MainCanvas.class.getDeclaredField("activeScreen");
            f.setAccessible(true);
            return (Screen) f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A key held for 200 ms of game time, then released and 100 ms more let run. */
    public static void press(int keyCode) {
        MainCanvas.instance.keyPressed(keyCode);
        updates(2);
        MainCanvas.instance.keyReleased(keyCode);
        updates(1);
    }

    /** Waits until the game thread has run n * 100 ms more of game time. */
    public static void updates(int n) {
        // This counts the game thread's time, not wall time, so while the loop stands still the
        // wait ends only by timing out.
        int end = MainCanvas.elapsed + 100 * n;
        waitUntil(n * 100 + " ms of game time", () -> MainCanvas.elapsed >= end);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // A wall-clock cap of 60 s; after that the test fails instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
