package utilities;

/**
 * The log of the archiver, written to standard output. Debug output is written only when the system property
 * "archiver.debug" is true.
 */
public class SystemOut {

    private static boolean debug() {
        return Boolean.getBoolean("archiver.debug");
    }

    public static synchronized void println(String s) {
        System.out.println(s);
    }

    /**
     * Writes the stack trace to the log (standard output); toConsoleAllTheSame also shows the
     * exception on the console (standard error).
     */
    public static synchronized void printStackTrace(Throwable t, boolean toConsoleAllTheSame) {
        t.printStackTrace(System.out);
        if (toConsoleAllTheSame)
            System.err.println(t);
    }

    public static void debugln(String s) {
        if (debug())
            println(s);
    }

    public static void cvDebug(String format, Object... args) {
        if (debug())
            println(String.format(format, args));
    }
}
