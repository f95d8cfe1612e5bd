/*
 * Writes log messages only for numeric types that have been switched on, process-wide. A message
 * goes to android.util.Log under "MCI" followed by its type, so type 16 logs as tag "MCI16".
 */
package com.nortetec.play.log;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Logs by type. A message reaches android.util.Log only when its type was switched on through
 * addLogSwitchTypes; all types are off at start.
 */
public class MCILog {
    private static final String TAG = "MCI";

    /**
     * A copy-on-write set lets any thread check a type without locking while switches are added.
     * No method removes a type, so a type stays on once switched on.
     */
    private static final Set<Integer> sSwitchTypes = new CopyOnWriteArraySet<Integer>();

    /**
     * Switches on the comma-separated types, e.g. "16,19". Types already on stay on.
     */
    public static void addLogSwitchTypes(String types) {
        // Each part is trimmed, so "16, 19" works. A part that is not a number, such as "16,x",
        // throws NumberFormatException after the earlier parts have already been added.
        for (String type : types.split(",")) {
            sSwitchTypes.add(Integer.valueOf(type.trim()));
        }
    }

    public static void d(int type, String msg) {
        if (sSwitchTypes.contains(type)) {
            Log.d(TAG + type, msg);
        }
    }

    public static void i(int type, String msg) {
        if (sSwitchTypes.contains(type)) {
            Log.i(TAG + type, msg);
        }
    }

    public static void e(int type, String msg) {
        if (sSwitchTypes.contains(type)) {
            Log.e(TAG + type, msg);
        }
    }
}
