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

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static MainCanvas start() {
        if (MainCanvas.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "app.board.MainMIDlet"});
            waitUntil("the MIDlet is shown", () -> MainCanvas.instance != null && MainCanvas.instance.display != null);
        }
        return MainCanvas.instance;
    }

    /** The screen MainCanvas runs now. */
    public static Screen screen() {
        try {
            Field f = MainCanvas.class.getDeclaredField("activeScreen");
            f.setAccessible(true);
            return (Screen) f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A key press long enough for a few updates, then its release. */
    public static void press(int keyCode) {
        MainCanvas.instance.keyPressed(keyCode);
        sleep(60);
        MainCanvas.instance.keyReleased(keyCode);
        sleep(30);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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
