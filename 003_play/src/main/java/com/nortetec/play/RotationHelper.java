/*
 * Asks an Activity for portrait or landscape from an integer orientation code, unless a static
 * lock set through setLandscape is on. Both methods synchronize on the class, so a lock change and
 * an orientation request never interleave.
 */
package com.nortetec.play;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.nortetec.play.log.MCILog;

public class RotationHelper {
    private static boolean locked = false;

    public static synchronized void setLandscape(boolean lock) {
        locked = lock;
    }

    public static synchronized void setScreenOrientation(Context context, int orientation) {
        // While locked, every call returns without touching the activity.
        if (locked) {
            return;
        }
        // A context that is not an Activity is ignored.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (Util.getForcePortrait()) {
                MCILog.d(20, "setScreenOrientation forcePortrait set LANDSCAPE");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation % 2 == 0) {
                MCILog.d(20, "setScreenOrientation set PORTRAIT");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                MCILog.d(20, "setScreenOrientation set LANDSCAPE");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }
}
