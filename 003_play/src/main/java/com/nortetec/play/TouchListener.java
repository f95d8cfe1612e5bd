/*
 * Callback receiving a touch action, per-pointer coordinates and pressures, plus the raw
 * MotionEvent.
 */
package com.nortetec.play;

import android.view.MotionEvent;

public interface TouchListener {
    void OnTouchEvent(int action, int pointerCount, int[] x, int[] y, float[] pressure, MotionEvent event);
}
