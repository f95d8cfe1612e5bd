/*
 * Shows decoded video in an OpenGL ES 2.0 view and passes touch and mouse input to a
 * TouchMouseHandler. init() picks a DisplayRenderer by decode type. On the hardware path, decoded
 * frames land in a Surface wrapping the renderer's SurfaceTexture, and each new frame requests a
 * redraw. The GL thread callbacks record the view size and pass it to the renderer, and init() may
 * run before or after the first of them. A shared lock guards a single attached player id and the
 * input handler setup.
 */
package com.nortetec.play;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SWDisplay extends GLSurfaceView implements GLSurfaceView.Renderer, SWVideoDisplay {
	private static final String TAG = "SWGLDisplay-j";
	private Context context;
	private Surface surface;
	private SWDataSource swDataSource;
	private DisplayRenderer renderer;
	/**
	 * A zero-length array used only as a monitor. It guards mPlayerId and the data source and
	 * handler assignment, and it is handed to TouchMouseHandler so both classes synchronize on the
	 * same object.
	 */
	private byte[] lock = new byte[0];

	private int mOrientation = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Holds 720x1280 until isVideoSizeChanged or resetVideoSize replaces it, and is passed to the
	 * input handler with every event.
	 */
	private final Point videoSize = new Point(720, 1280);
	private HandlerThread handlerThread;

	private int mDecType = 0;
	private int mId = 0;

	/**
	 * A value of 0 means no player is attached, so attaching with id 0 succeeds but leaves the
	 * slot free.
	 */
	private int mPlayerId = 0;

	private TouchMouseHandler mHandlerEvent;

	public SWDisplay(Context context) {
		this(context, null);
	}

	public SWDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.setFocusable(true);
		setKeepScreenOn(true);
		// Started here and quit in release().
		handlerThread = new HandlerThread("test");
		handlerThread.start();

		// The client version must be set before setRenderer. With RENDERMODE_WHEN_DIRTY, new
		// frames are drawn only after requestRender, which the frame-available listener below
		// calls.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	int getDisplayWidth(){
		return viewWidth;
	}
	int getDisplayHeight(){
		return viewHeight;
	}

	@Override
	public void init(final int decType, final int id) {
		// Only the first call creates a renderer. Later calls update mDecType and mId but keep the
		// existing renderer. DECODE_TYPE_SOFT gets a renderer with no Surface, and any other value
		// takes the SurfaceTexture path, after which getSurface() is non-null.
		mDecType = decType;
		mId = id;
		if (renderer == null) {
			if (decType == SWPlayer.DECODE_TYPE_SOFT) {
				renderer = new SoftwareVideoRenderer(this, mId);
			} else {
				renderer = new SurfaceTextureVideoRenderer(this, mId);
				SurfaceTexture surfaceTexture = renderer.getSurfaceTexture();
				surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
					@Override
					public void onFrameAvailable(SurfaceTexture surfaceTexture) {
						requestRender();
					}
				});
				surface = new Surface(surfaceTexture);
			}

			// 如果glview还没有执行onSizeChanged不会调用这里,这里做一下检查
			if (viewWidth != 0 && viewHeight != 0) {
				// Queued so that onSizeChanged runs on the GL thread, the same thread as the call
				// in onSurfaceChanged.
				queueEvent(new Runnable() {
					@Override
					public void run() {
						renderer.onSizeChanged(viewWidth, viewHeight);
					}
				});
			}

			SWLog.i(TAG, "id:" + mId + ", init, vw:" + viewWidth + ", vh:" + viewHeight);
		}
	}

	@Override
	public boolean attach(int decodeType, int id) {
		// Only the hardware type is accepted. The first nonzero id holds the slot until detach is
		// called with that id, and all other callers get false.
		if(decodeType != SWPlayer.DECODE_TYPE_HARD){
			SWLog.e(TAG, "id:" + id + ", attach, not support this decode type:" + decodeType);
			return false;
		}

		synchronized (lock){
			if(mPlayerId == 0){
				mPlayerId = id;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean detach(int id) {
		synchronized (lock){
			// Any id other than the attached one returns false and changes nothing.
			if(mPlayerId == id){
				mPlayerId = 0;
				return true;
			}
		}
		return false;
	}

	@Override
	public void release() {
		if (mHandlerEvent != null){
			mHandlerEvent.release();
			mHandlerEvent = null;
		}
		// Setting the field to null makes later onDrawFrame calls skip drawing, because release
		// may run on a thread other than the GL thread.
		if (renderer != null) {
			renderer.onRelease();
			renderer = null;
		}
		if (handlerThread != null) {
			handlerThread.quit();
			handlerThread = null;
		}
		SWLog.i(TAG, "id:" + mId + ", release");
	}

	@Override
	public void pauseOrResume(boolean isResume) {

	}

	@Override
	public long getRef() {
		return 0L;
	}

	@Override
	public Surface getSurface() {
		return surface;
	}

	@Override
	public void setKeyEventHandler(final TouchListener touchListener) {
		synchronized (lock) {
			// A listener that is not also an SWDataSource is ignored. An accepted one serves both
			// as the data source, which onDrawFrame uses, and as the listener of the new handler.
			if (touchListener instanceof SWDataSource) {
				swDataSource = (SWDataSource) touchListener;
				mHandlerEvent = new TouchMouseHandler(swDataSource, lock, touchListener, this);
			}
		}
	}

	@Override
	public boolean isVideoSizeChanged(int width, int height) {
		// Stores and reports a change in one step. For example, with 720x1280 stored, a call with
		// 1080x1920 returns true and stores it, and a repeat of the same call returns false.
		if(!videoSize.equals(width, height)){
			videoSize.set(width, height);
			return true;
		}

		return false;
	}

	@Override
	public void resetVideoSize(int width, int height) {
		videoSize.set(width, height);
	}

	@Override
	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	@Override
	public void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationListener onScreenRotationChangedListener) {

	}

	boolean isPortrait() {
		boolean portrait = true;

		// Orientation 0 follows the view shape, strictly: 1080x1920 is portrait, and a square view
		// counts as landscape. A value of 1 forces portrait, and any other value forces landscape.
		if (mOrientation == 0)
			portrait = viewWidth < viewHeight;
		else if (mOrientation == 1) {
			portrait = true;
		} else
			portrait = false;

		return portrait;
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// The mouse handler gets the event first, but only when Util.isUseMouse() is true. Events
		// it does not consume go through onTouchEvent.
		if (Util.isUseMouse() && null != mHandlerEvent &&
				mHandlerEvent.handleMouseEvent(event, videoSize, isPortrait())) {
			return true;
		}

		return onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (null != mHandlerEvent) {
            return mHandlerEvent.handleTouchEvent(event, videoSize, isPortrait());
        }
		return false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		SWLog.i(TAG, "id:" + mId + ", onSurfaceCreated");

		GLES20.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		SWLog.i(TAG, "id:" + mId + ", onSurfaceChanged, width:" + width + ", height:" + height);
		// These sizes are also read by init() and the size getters on other threads.
		viewWidth = width;
		viewHeight = height;
		// 屏幕方向改变时也会调用这里
		GLES20.glViewport(0, 0, width, height);

		if (renderer != null) {
			renderer.onSizeChanged(width, height);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// Each field is read once, as release() on another thread may clear it meanwhile.
		DisplayRenderer current = renderer;
		if (current != null) {
			current.onDraw();
		}

		// collectVideoRenderer is called after every frame is drawn, whether or not a renderer
		// exists.
		SWDataSource source = swDataSource;
		if (source != null) {
			source.collectVideoRenderer();
		}
	}

	public DisplayRenderer getRenderer() {
		return renderer;
	}

}
