/*
 * Wraps android.os.Trace section markers and does nothing below API 18. beginSection and
 * endSection call Trace directly, without that version check, and begin and end must pair on one
 * thread.
 */
package com.nortetec.play;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Trace;

public final class TraceUtil {
    public static void beginTrace(String sectionName) {
        if (Build.VERSION.SDK_INT >= 18) {
            beginSection(sectionName);
        }
    }

    public static void endTrace() {
        if (Build.VERSION.SDK_INT >= 18) {
            endSection();
        }
    }

    @TargetApi(18)
    public static void beginSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    @TargetApi(18)
    public static void endSection() {
        Trace.endSection();
    }
}
