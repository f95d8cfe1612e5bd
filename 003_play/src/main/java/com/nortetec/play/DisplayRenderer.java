/*
 * Base for display renderers: subclasses handle size changes, drawing and release, and may expose
 * a SurfaceTexture (none by default), while a static counter averages decode times across all
 * renderers.
 */
package com.nortetec.play;

import android.graphics.SurfaceTexture;

public abstract class DisplayRenderer {

    protected int id = 0;

    protected SWDisplay display;

    protected abstract void onSizeChanged(int width, int height);

    protected SurfaceTexture getSurfaceTexture() {
        return null;
    }

    protected abstract void onDraw();

    protected abstract void onRelease();

    private static volatile int sumDecodeTime = 0;
    private static volatile int decodeCount = 0;

    /**
     * Logs the integer average once every collectTimeFreq() samples, then resets both counters;
     * with a frequency of 3, samples of 10, 20 and 31 log 20.
     */
    public static synchronized void collectDecodeTime(int millis) {
        sumDecodeTime += millis;
        if (++decodeCount >= Util.collectTimeFreq()) {
            SWLog.i("DisplayRender-j", Util.showDrawPts() + " decode avg : " + sumDecodeTime/decodeCount);
            sumDecodeTime = 0;
            decodeCount = 0;
        }
    }
}
