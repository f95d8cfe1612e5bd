/*
 * Sets the requested orientation of an Activity from an orientation number unless landscape has
 * been forced. Both methods are synchronized on the class, so the force flag and each request are
 * handled one at a time.
 */
package com.nortetec.play;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import com.nortetec.play.log.MCILog;

public class ScreenHelper {

    private static boolean sForceLandScape = false;

    public static synchronized void setForceLandScape(boolean forceLandScape) {
        sForceLandScape = forceLandScape;
    }

    public static synchronized void setScreenOrientation(Context context, int orientation) {
        // Once forced, every later request is ignored.
        if (sForceLandScape) {
            return;
        }

        // Non-Activity contexts are left unchanged.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            if(Util.getForcePortrait()){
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
