/*
 * Wraps android.os.Trace so callers can mark trace sections on any API level; below API 18, where
 * Trace is absent, both calls do nothing. As with Trace, each begin must be matched by an end on
 * the same thread.
 */
package com.nortetec.play;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Trace;

/**
 * Helper class for adding trace events.
 */
public final class TraceUtil {

    /**
     * Compile-time constant; setting it to false turns both calls into no-ops.
     */
    public static final boolean TRACE_ENABLED = true;

    private TraceUtil() {
    }

    /**
     * @see Trace#beginSection(String)
     */
    public static void beginSection(String sectionName) {
        if (Build.VERSION.SDK_INT >= 18 && TRACE_ENABLED) {
            beginSectionV18(sectionName);
        }
    }

    /**
     * @see Trace#endSection()
     */
    public static void endSection() {
        if (Build.VERSION.SDK_INT >= 18 && TRACE_ENABLED) {
            endSectionV18();
        }
    }

    /**
     * The Trace calls sit in separate methods so they are reached only behind the version check.
     */
    @TargetApi(18)
    private static void beginSectionV18(String sectionName) {
        Trace.beginSection(sectionName);
    }

    @TargetApi(18)
    private static void endSectionV18() {
        Trace.endSection();
    }

}
