/*
 * A View that native code renders into and that turns touches into video-pixel coordinates. Native
 * code calls _prepareBitmap, _releaseBitmap and _postRender to get frame bitmaps from the
 * SurfaceRenderer and to request redraws. onDraw then paints through the renderer while rendering
 * is on. attach and detach bind the view to one soft-decoding player id at a time, under lock.
 * onTouchEvent scales each pointer from view size to video size, swapping axes for portrait-shaped
 * video when the view is not treated as portrait, and hands the result to the current
 * TouchListener.
 */
package com.nortetec.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

/**
 * 基于View渲染的渲染器
 * @ingroup Common
 */
public class SWViewDisplay extends View implements SWVideoDisplay {
    private final static String TAG = "SWViewDisplay-j";

    /**
     * Caps the pointers passed on per touch event; mX, mY and mForce are sized by it.
     */
    private static final int MAX_TOUCH_POINT = 8;
    private static final int SWDISPLAY_ON_SCREENROTATION = 200;

    private long mNativeContext = 0;

    /**
     * Monitor guarding mPlayerID and keyEvent.
     */
    private byte[] lock = new byte[0];
    /**
     * Stays 720x1280 until a size event or resetVideoSize replaces it; onTouchEvent scales to this
     * size.
     */
    private final Point videoSize = new Point(720, 1280);
    private TouchListener keyEvent;
    private SurfaceRenderer renderer;
    private Context context;
    private int mOrientation = 0;
    private int mId = 0;
    /**
     * 0 means no player is attached.
     */
    private int mPlayerID = 0;
    private DisplayEventHandler mEventHandler = null;
    /**
     * Set by pauseOrResume; while false, onDraw draws nothing from the renderer.
     */
    protected boolean rendering = true;
    //是否渲染

    public SWViewDisplay(Context context) {
        this(context, null);
    }


    public SWViewDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setFocusable(true);
        this.setKeepScreenOn(true);
        renderer = new SurfaceRenderer(this);

        Looper looper;
        // Rotation events are handled on the constructing thread's looper if it has one, otherwise
        // on the main looper.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new DisplayEventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new DisplayEventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        native_setup();
    }

    // 由native层调用
    private Bitmap _prepareBitmap(int w, int h){
        // A landscape frame raises a rotation request of 1 before the bitmap is made. For example,
        // 1280x720 triggers it, while 720x1280 or a square frame does not.
        if(w > h && mOnScreenRotationChangedListener != null) {
            mOnScreenRotationChangedListener.onScreenRotation(1);
            ErrorNotifier.setRotationHandled(true);
        }

        return renderer.createBitmap(w, h);
    }

    private void _releaseBitmap(Bitmap bitmap) {
         renderer.releaseBitmap(bitmap);
     }

    private void _postRender(){
        // postInvalidate may be called from any thread and schedules onDraw on the UI thread.
        postInvalidate();
    }

    private native void native_setup();

    private native void native_release();

    private native void native_resetVideoSize(int w, int h);

    private native int native_lockRenderer();

    private native void native_unlockRenderer();

    ///////

    private static void postEventFromNative(Object ref, int what, int arg1, int arg2, Object obj) {
        // A null view or a missing handler drops the event; otherwise handling is deferred to the
        // handler's looper.
        SWViewDisplay view = (SWViewDisplay) ref;
        Handler h;
        if (view != null && (h = view.mEventHandler) != null) {
            Message m = h.obtainMessage(what, arg1, arg2, obj);
            view.mEventHandler.sendMessage(m);
        }
    }

    @Override
    public void init(int type, int id) {
        mId = id;
        SWLog.info(TAG, "id:" + mId + ", init, vw:" + renderer.getWidth() + ", vh:" + renderer.getHeight());
    }

    @Override
    public boolean attach(int type, int id) {
        // Only soft decoding is accepted; any other type is refused before the lock is taken.
        if(type != VideoPlayer.DECODE_TYPE_SOFT){
            SWLog.debug(TAG, "id:" + id + ", attach, not support this decode type:" +type);
            return false;
        }

        synchronized (lock){
            // The first attach wins; any other id is refused until the holder detaches with its
            // own id.
            if(mPlayerID == 0){
                mPlayerID = id;
                return true;
            }else{
                return false;
            }
        }
    }

    @Override
    public boolean detach(int id) {
        synchronized (lock){
            // Only the attached id can detach; any other id leaves the binding in place.
            if(mPlayerID == id){
                mPlayerID = 0;
                return true;
            }else{
                return false;
            }
        }
    }

    @Override
    public void release() {
        // The native side is released first, then the renderer, and finally pending rotation
        // events are dropped.
        native_release();
        renderer.release();

        if (mEventHandler != null) {
            mEventHandler.removeCallbacksAndMessages(null);
        }

        SWLog.info(TAG, "id:" + mId + ", release");
    }

    @Override
    public void pauseOrResume(boolean resume) {
        this.rendering = resume;
    }

    @Override
    public long getRef() {
        return mNativeContext;
    }

    @Override
    public Surface getSurface() {
        // Frames reach the screen as bitmaps drawn in onDraw, so no Surface is offered.
        return null;
    }

    @Override
    public void setKeyEventHandler(TouchListener l) {
        synchronized (lock) {
            keyEvent = l;
        }
    }

    @Override
    public boolean isVideoSizeChanged(int w, int h) {
        // Stores the size and returns true only when it differs; 720x1280 followed by 1280x720
        // gives true, and a repeat gives false.
        if (!videoSize.equals(w, h)) {
            videoSize.set(w, h);
            return true;
        }

        return false;
    }

    @Override
    public void resetVideoSize(int w, int h){
        // Unlike isVideoSizeChanged, this always stores the size and also tells native code;
        // detachDisplay uses it with 0x0.
        videoSize.set(w, h);
        native_resetVideoSize(w, h);
    }

    @Override
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    boolean isPortrait() {
        // Orientation 0 decides from the renderer size, where width < height means portrait; 1
        // forces portrait; any other value means landscape.
        return (mOrientation == 0 ? renderer.getWidth() < renderer.getHeight() : mOrientation == 1);
    }

    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth();
        int height = getHeight();
        int vw = videoSize.x;
        int vh = videoSize.y;
        // ACTION_MASK strips the pointer index bits, so pointer down and up share codes whichever
        // finger moved.
        int mAction = event.getAction() & MotionEvent.ACTION_MASK;
        int count = Math.min(event.getPointerCount(), MAX_TOUCH_POINT);
        boolean isPortrait = isPortrait();
        for (int i = 0; i < count && i < MAX_TOUCH_POINT; ++i) {
            float x = event.getX(i);
            float y = event.getY(i);
            // 转换为相对视图尺寸的比例坐标
            x /= (width * 1.0F);
            y /= (height * 1.0F);
            // Landscape video, or any video in a portrait view, is scaled straight as ratio times
            // video size.
            if (vw > vh) {
                mX[i] = (int) (x * vw);
                mY[i] = (int) (y * vh);
            } else if (isPortrait) {
                mX[i] = (int) (x * vw);
                mY[i] = (int) (y * vh);
            } else {
                // Example with a 1000x500 view, orientation 0 and 720x1280 video: a touch at (250,
                // 100) gives ratios 0.25 and 0.2, so x = (1 - 0.2) * 720 = 576 and y = 0.25 * 1280
                // = 320.
                mX[i] = (int) ((1.0F - y) * vw);
                mY[i] = (int) (x * vh);
            }
            mForce[i] = event.getPressure(i);
        }

        // The listener is called under lock, so setKeyEventHandler cannot swap it mid-call. mX, mY
        // and mForce are fields reused by every touch, so their contents change with the next
        // event.
        synchronized (lock) {
            if (keyEvent != null)
                keyEvent.OnTouchEvent(mAction, count, mX, mY, mForce, event);
        }

        // Every touch is consumed, whether or not a listener is set.
        return true;
    }

    private final int[] mX = new int[MAX_TOUCH_POINT];
    private final int[] mY = new int[MAX_TOUCH_POINT];
    private final float[] mForce = new float[MAX_TOUCH_POINT];

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        SWLog.info(TAG, "id:" + mId + ", onSizeChanged, w:"+w+",h:"+h+",oldw:"+oldw+",oldh:"+oldh);
        // The renderer learns the new view size, which isPortrait reads back.
        renderer.setSize(w,h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(rendering) {
            renderer.draw(canvas);
        }
    }

    int lockRenderer() {
        return native_lockRenderer();
    }

    void unlockRenderer() {
        native_unlockRenderer();
    }

    /**
     * Implemented by SWPlayerSoftImpl, which start registers on its display.
     */
    public interface ScreenRotationListener{
        void onScreenRotation(int rotation);
    }

    private ScreenRotationListener mOnScreenRotationChangedListener = null;

    @Override
    public void setOnScreenRotationChangedListener(ScreenRotationListener l) {
        mOnScreenRotationChangedListener = l;
    }

    private static class DisplayEventHandler extends Handler {
        private SWViewDisplay view = null;

        DisplayEventHandler(SWViewDisplay view, Looper looper) {
            super(looper);

            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {

            // Only the rotation code is handled, with arg1 passed on as the rotation; other codes
            // are ignored.
            switch (msg.what) {
                case SWDISPLAY_ON_SCREENROTATION:
                    if(view.mOnScreenRotationChangedListener != null){
                        view.mOnScreenRotationChangedListener.onScreenRotation(msg.arg1);
                    }
                    break;
                default:
            }
        }
    }
}
