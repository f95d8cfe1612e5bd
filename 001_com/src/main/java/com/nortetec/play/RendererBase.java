/*
 * Base renderer holding an id and display, whose hooks all default to no-ops so subclasses
 * override only the steps they need.
 */
package com.nortetec.play;

import android.graphics.SurfaceTexture;

public abstract class RendererBase {
    protected int mId = 0;
    protected SWDisplay display = null;

    // Default implementation returns null; subclasses create the SurfaceTexture.
    protected SurfaceTexture createSurfaceTexture() {
        return null;
    }

    protected void onSurfaceChanged(int width, int height) {
    }

    protected void onDrawFrame() {
    }

    protected void requestRender(int id, int size, byte[] y, byte[] u, byte[] v) {
    }

    protected void release() {
    }

}
