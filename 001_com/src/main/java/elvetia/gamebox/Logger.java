/*
 * Static logging front. Every method maps to an android.util.Log level and funnels into print,
 * which filters by the LogManager minimum, appends any throwable's stack trace, then writes to
 * logcat and to the LogManager file.
 */
package elvetia.gamebox;

import android.util.Log;

/**
 * Logs to logcat, and to the LogManager file when one is set, from the LogManager level up.
 */
public class Logger {

    public static void log(String tag, String msg) {
        print(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        print(Log.DEBUG, tag, msg, null);
    }

    /**
     * With args, msg is a String.format pattern.
     */
    public static void info(String tag, String msg, Object... args) {
        // Without args, msg is not formatted, so a % in it is printed as is. With args, a pattern
        // that does not match them throws from String.format.
        print(Log.INFO, tag, args.length > 0 ? String.format(msg, args) : msg, null);
    }

    public static void warn(String tag, String msg) {
        print(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        print(Log.ERROR, tag, msg, tr);
    }

    private static void print(int level, String tag, String msg, Throwable tr) {
        // Filtering first skips building the stack trace text and the file write for levels below
        // the minimum.
        if (!LogManager.isLoggable(level)) {
            return;
        }
        if (tr != null) {
            msg = msg + "\n" + Log.getStackTraceString(tr);
        }
        Log.println(level, tag, msg);
        LogManager.write(level, tag, msg);
    }
}
