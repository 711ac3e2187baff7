package app.util;

/**
 * Console log for development: timing marks, caught exceptions and plain lines, on System.out.
 */
public class DebugLog {

    /**
     * Set at class load, so a named mark before any null mark measures from then.
     */
    private static long markTime = System.currentTimeMillis();

    /** null starts a timing mark; a name prints the time since the last null mark. */
    public static void mark(String name) {
        long now = System.currentTimeMillis();
        if (name == null) {
            markTime = now;
        } else {
            System.out.println(new StringBuffer(name).append(": ").append(now - markTime).append(" ms").toString());
        }
    }

    /** Prints where t was caught, then its stack trace. */
    public static void record(Throwable t, String context) {
        System.out.println(new StringBuffer("Exception in ").append(context).append(": ").append(t).toString());
        t.printStackTrace();
    }

    public static void log(String text) {
        System.out.println(text);
    }
}
