/*
 * A GLSurfaceView that is its own Renderer and hands drawing to a DisplayRenderer chosen once in
 * init. Soft decode gets a DirectRenderer. Any other decode type gets an OutputFormatRenderer
 * whose SurfaceTexture is wrapped in a Surface exposed by getSurface, and each new frame on that
 * texture calls requestRender. Only one hard-decode player may be attached at a time, tracked
 * under the lock array, which also guards the touch listener. Touches are scaled from view
 * coordinates to video coordinates, rotated for a portrait video shown in landscape, and passed on
 * in batches of up to eight pointers. release and onDrawFrame both synchronize on the instance, so
 * the renderer is not released while a frame is drawing.
 */
package com.nortetec.play;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SWDisplay extends GLSurfaceView implements GLSurfaceView.Renderer, SWVideoDisplay {

    /**
     * This is a separate monitor from the instance lock used by release and onDrawFrame. It guards
     * attachedId and keyEventHandler.
     */
    private byte[] lock = new byte[0];

    /**
     * Holds the video size used for touch scaling. It stays at 720x1280 until isVideoSizeChanged
     * or resetVideoSize sets it.
     */
    private final Point videoSize = new Point(720, 1280);
    private DisplayRenderer renderer;
    private Surface surface;

    private TouchListener keyEventHandler;
    /**
     * Orientation 0 means the display's own shape decides; see isPortrait.
     */
    private int orientation = 0;
    private int displayWidth = 0;
    private int displayHeight = 0;
    private int decodeType = 0;
    private int id = 0; // player id
    /**
     * Zero marks the slot as free.
     */
    private int attachedId = 0; // 支持单路播放

    // 支持最多8个点触
    private final int[] touchXs = new int[8];
    /**
     * These arrays are reused on every event. Entries past the current pointerCount keep values
     * from earlier events.
     */
    private final int[] touchYs = new int[8];
    private final float[] touchPressures = new float[8];

    public SWDisplay(Context context) {
        this(context, null);
    }

    public SWDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setKeepScreenOn(true);
        // GLSurfaceView requires the client version to be set before setRenderer, and the render
        // mode to be set after it.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // In this mode a frame is drawn only on requestRender, here from onFrameAvailable, or when
        // the surface changes.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void init(int decodeType, int id) {
        this.decodeType = decodeType;
        this.id = id;

        // A renderer is built only once. Later calls overwrite decodeType and id but keep the
        // existing renderer until release sets it to null.
        if (renderer == null) {
            if (decodeType == VideoPlayer.DECODE_TYPE_SOFT) {
                renderer = new DirectRenderer(this, id);
            } else {
                OutputFormatRenderer textureRenderer;
                renderer = textureRenderer = new OutputFormatRenderer(this, id);
                SurfaceTexture surfaceTexture = textureRenderer.getSurfaceTexture();
                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        SWDisplay.this.requestRender();
                    }
                });
                surface = new Surface(surfaceTexture);
            }

            // If the surface was sized before init, onSurfaceChanged found no renderer. The size
            // is therefore replayed here on the GL thread through queueEvent.
            if (displayWidth != 0 && displayHeight != 0) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.onSizeChanged(displayWidth, displayHeight);
                    }
                });
            }

            SWLog.info("SWGLDisplay-j", "id:" + id + ", init, vw:" + displayWidth + ", vh:" + displayHeight);
        }
    }

    @Override
    public boolean attach(int playType, int playerId) {
        // Only hard decode may attach. Other decode types are refused before the lock is taken.
        if (playType != VideoPlayer.DECODE_TYPE_HARD) {
            SWLog.debug("SWGLDisplay-j", "id:" + playerId + ", attach, not support this decode type:" + playType);
            return false;
        }

        synchronized (lock) {
            // Check-and-set under the lock: the first caller takes the slot, and later callers get
            // false until a detach with the same id.
            if (attachedId == 0) {
                attachedId = playerId;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean detach(int playerId) {
        synchronized (lock) {
            // Detaching with any other id returns false and leaves the slot unchanged.
            if (attachedId == playerId) {
                attachedId = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized with onDrawFrame, so the GL thread never draws with a renderer being released.
     */
    @Override
    public synchronized void release() {
        // Once released, getSurface returns null, onDrawFrame only clears the screen, and a later
        // init builds a fresh renderer.
        if (renderer != null) {
            renderer.onRelease();
            renderer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        SWLog.info("SWGLDisplay-j", "id:" + id + ", release");
    }

    @Override
    public void pauseOrResume(boolean isResume) {
    }

    @Override
    public long getRef() {
        return 0;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void setKeyEventHandler(TouchListener touchListener) {
        synchronized (lock) {
            this.keyEventHandler = touchListener;
        }
    }

    @Override
    public boolean isVideoSizeChanged(int width, int height) {
        boolean changed = false;
        // Stores the new size and reports whether it differed. For example, 720x1280 followed by
        // 1280x720 returns true, and the same 1280x720 again returns false.
        if (!videoSize.equals(width, height)) {
            changed = true;
            videoSize.set(width, height);
        }
        return changed;
    }

    @Override
    public void resetVideoSize(int width, int height){
        videoSize.set(width, height);
    }

    @Override
    public void setOnScreenRotationChangedListener(SWViewDisplay.ScreenRotationListener listener) {
    }

    int getDisplayWidth() {
        return displayWidth;
    }

    int getDisplayHeight() {
        return displayHeight;
    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    boolean isPortrait() {
        // With orientation 0, a 1080x1920 display counts as portrait. Orientation 1 is always
        // portrait, and any other value is landscape.
        return orientation == 0 ? (displayWidth < displayHeight) : (orientation == 1);
    }

    /**
     * The touch math assumes a non-zero view size. At 0, the ratios become infinite or NaN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        int videoW = videoSize.x;
        int videoH = videoSize.y;

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // The pointer count is capped at the eight array slots. The same capped count is reported
        // to the listener.
        int pointerCount = Math.min(event.getPointerCount(), 8);
        boolean portrait = isPortrait();

        for (int i = 0; i < pointerCount && i < 8; ++i) {
            float x = event.getX(i);
            float y = event.getY(i);
            float wRatio = x / (1.0f * viewWidth);
            float hRatio = y / (1.0f * viewHeight);

            // A landscape video maps straight across. Only a portrait video shown on a landscape
            // display is rotated.
            if (videoW > videoH) {
                touchXs[i] = (int) (videoW * wRatio);
                touchYs[i] = (int) (videoH * hRatio);
            } else {    // 竖屏解码
                if (portrait) {
                    touchXs[i] = (int) (videoW * wRatio);
                    touchYs[i] = (int) (videoH * hRatio);
                } else {    // 需要旋转
                    // Example: a 1920x1080 view, a 720x1280 video, and a touch at (480, 270) give
                    // ratios of 0.25 and 0.25. That yields x = 720 × 0.75 = 540 and y = 1280 ×
                    // 0.25 = 320.
                    touchXs[i] = (int) (videoW * (1 - hRatio));
                    touchYs[i] = (int) (videoH * wRatio);
                }
            }
            touchPressures[i] = event.getPressure(i);
        }

        // Holding the lock stops setKeyEventHandler from swapping the listener in the middle of a
        // call.
        synchronized (lock) {
            if (keyEventHandler != null) {
                keyEventHandler.OnTouchEvent(action, pointerCount, touchXs, touchYs, touchPressures, event);
            }
        }

        // Every touch is consumed, even when no listener is set.
        return true;
    }

    // render

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        SWLog.info("SWGLDisplay-j", "id:" + id + ", onSurfaceCreated");
        GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int w, int h) {
        SWLog.info("SWGLDisplay-j", "id:" + id + ", onSurfaceChanged, width:" + w + ", height:" + h);
        // This size is kept for init's replay and for isPortrait.
        displayWidth = w;
        displayHeight = h;

        GLES20.glViewport(0, 0, w, h);

        if (renderer != null) {
            renderer.onSizeChanged(w, h);
        }
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl10) {
        // The screen is cleared on every frame, even without a renderer, so a released display
        // shows the grey clear colour.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (renderer != null) {
            renderer.onDraw();
        }
    }

    public DisplayRenderer getRenderer() {
        return renderer;
    }
}
