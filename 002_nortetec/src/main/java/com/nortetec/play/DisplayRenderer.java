/*
 * Abstract base for renderers that release, draw and resize; display starts null and state starts
 * at 0.
 */
package com.nortetec.play;

public abstract class DisplayRenderer {
    protected SWDisplay display;
    protected int state;

    public DisplayRenderer(){
        display = null;
        state = 0;
    }

    protected abstract void onRelease();
    protected  abstract void onDraw();
    protected abstract void onSizeChanged(int width, int height);

}
