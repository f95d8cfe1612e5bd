package com.nortetec.play;

import android.view.MotionEvent;

/**
 * Pointer coordinates and pressures arrive as parallel arrays, along with the raw MotionEvent.
 */
public interface TouchListener {
    void OnTouchEvent(int type, int pointCount, int[] pointXs, int[] pointYs, float[] pressures, MotionEvent e);
}
