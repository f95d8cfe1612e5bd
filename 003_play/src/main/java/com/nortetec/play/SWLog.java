/*
 * Static logging helpers that send a priority, a tag and a message to the native method
 * native_write. The priority constants use the Android log priority numbers. The native library
 * holding native_write must be loaded before any call, otherwise the call throws
 * UnsatisfiedLinkError.
 */
package com.nortetec.play;

public final class SWLog {
    public static final int ANDROID_LOG_DEFAULT = 1;
    public static final int ANDROID_LOG_VERBOSE = 2;
    public static final int ANDROID_LOG_DEBUG = 3;
    public static final int ANDROID_LOG_INFO = 4;
    public static final int ANDROID_LOG_WARN = 5;
    public static final int ANDROID_LOG_ERROR = 6;

    private native static void native_write(int priority, String tag, String message);

    public static void v(String tag, String msg) {
        native_write(ANDROID_LOG_VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        native_write(ANDROID_LOG_DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        native_write(ANDROID_LOG_INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        native_write(ANDROID_LOG_WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
    }
}
