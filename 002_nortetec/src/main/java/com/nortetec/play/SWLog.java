/*
 * Forwards info and warn messages to a native writer at levels 4 and 5. debug drops its message
 * entirely.
 */
package com.nortetec.play;

public final class SWLog {

    public static void info(String tag, String message) {
        native_write(4, tag, message);
    }

    public static void warn(String tag, String message) {
        native_write(5, tag, message);
    }

    public static void debug(String tag, String message) {
    }

    private static native void native_write(int level, String tag, String message);
}
