package LorraRex;

import java.util.function.Supplier;

/**
 * Allows global command tracing.
 */
public class DebugLog {

    private static LogSink logger;
    private static boolean debugEnabled = false;

    public static void log(String message, Object[] arguments) {

        // Console output only when debugEnabled is set; the sink, if any, receives every call
        // regardless of that flag.
        if (DebugLog.debugEnabled) System.out.println(String.format("%1$-30s, %2$s", message, formatArgs(arguments)));

        if (logger != null) logger.log(message, arguments);

    }

    // Formats the arguments as a bracketed, comma-separated list.
    public static String formatArgs(Object[] a) {
        if (a == null)
            return "null";
        // An empty array yields "[]" and a null array yields "null", so iMax is at least zero
        // inside the loop.
        int iMax = a.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no exit condition; it returns after appending the element at iMax.
        for (int i = 0; ; i++) {
            b.append(String.valueOf(a[i]));
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }

    /** Logs a message of a level with its tag: the pattern filled from the arguments ({0}, ...). */
    public void log(int level, TraceContext tag, String format, Object... args) {
        log(tag + " " + StringUtil.format(format, args), new Object[]{level});
    }

    /** Logs a message that is only made when it is written. */
    public void log(int level, TraceContext tag, Supplier<String> message) {
        if (isEnabled(level, tag)) log(tag + " " + message.get(), new Object[]{level});
    }

    /** Whether messages are written anywhere: to the console in debug mode, or to a sink. */
    public boolean isEnabled(int level, TraceContext tag) {
        return DebugLog.debugEnabled || logger != null;
    }
}
