/*
 * Shows natively decoded frames on a GLSurfaceView. Native code asks nativePrepareBitmap for a
 * bitmap to fill and calls nativePostRender after each frame. That requests a redraw, and
 * onDrawFrame then draws through SoftRenderer on the GL thread. A HandlerThread runs a no-video
 * watchdog: each frame stamps mLastDecodeVideoTime, and after the timeout with no frame the data
 * source listener gets onDisconnected. Touch and mouse input go through TouchMouseHandler once an
 * SWDataSource is set as key handler. mPlayerID holds at most one player, and 0 means free.
 */
package com.nortetec.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

import com.nortetec.play.log.MCILog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SWViewDisplay extends GLSurfaceView implements GLSurfaceView.Renderer, SWVideoDisplay {

	private static final String TAG = "SWViewDisplay";

	private static final int SWDISPLAY_ON_SCREENROTATION = 200;
	private static final int SWDISPLAY_CHECK_NO_VIDEO = 201;
	private static final int OPENGL_VERSION = 2;

	/**
	 * Static, so it is shared by every instance. The render callback and setKeyEventHandler write
	 * it, and the watchdog reads it.
	 */
	private static long mLastDecodeVideoTime = 0;
	private static SWDataSourceListener mSwDataSourceListener;

	private OnScreenRotationListener mOnScreenRotationChangedListener = null;

	// Accessed by native methods
	private long mNativeContext = 0;

	/**
	 * Guards mPlayerID and the key handler state, and is also handed to TouchMouseHandler.
	 */
	private byte[] lock = new byte[0];

	/**
	 * Starts at 720x1280 until a size event arrives. Touch and mouse mapping read it.
	 */
	private final Point videoSize = new Point(720, 1280);
	// Touch Listener
	private TouchListener keyEvent;
	private SWDataSource swDataSource;

	private int mId = 0;
	private int mPlayerID = 0;
	
	private HandlerThread mHandlerThread;
	private ViewEventHandler mEventHandler = null;
	protected boolean rendering = true;

	private SoftRenderer swSoftRenderer = null;
	private TouchMouseHandler mHandlerEvent;

	public SWViewDisplay(Context context) {
		this(context, null);
	}

	public SWViewDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
		setKeepScreenOn(true);

		// The watchdog runs here, apart from the UI and GL threads.
		mHandlerThread = new HandlerThread("SWViewDisplay_Thread");
		mHandlerThread.start();
		mEventHandler = new ViewEventHandler(this, mHandlerThread.getLooper());

		swSoftRenderer = new SoftRenderer(this);
		setEGLContextClientVersion(OPENGL_VERSION);
		setRenderer(this);
		// Frames are drawn only when nativePostRender requests a render.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		nativeSetup();
	}

	private native void nativeSetup();

	private native void nativeRelease();

	private native void nativeResetVideoSize(int width, int height);

	private native int nativeLockRenderer();

	private native void nativeUnlockRenderer();

	// Callback Function
	private Bitmap tempBitmap;

	/**
	 * A frame wider than tall, such as 1280x720, reports rotation 1 and landscape before the
	 * bitmap is prepared. A 720x1280 or square frame reports nothing.
	 */
	private Bitmap nativePrepareBitmap(int width, int height) {
		if (width > height && mOnScreenRotationChangedListener != null) {
			mOnScreenRotationChangedListener.onScreenRotation(1);//回调给外部横屏
			RotationHelper.setLandscape(true);
		}
		return tempBitmap = swSoftRenderer.prepareBitmap(width, height);
	}

	private void nativeReleaseBitmap(Bitmap bitmap) {
		swSoftRenderer.releaseBitmap(bitmap);
	}

	/**
	 * Each posted frame resets the time the watchdog measures from.
	 */
	private void nativePostRender() {
		mLastDecodeVideoTime = System.currentTimeMillis();
		requestRender();
	}

	// EventFromNative
	private static void postEventFromNative(Object weak_this, int what, int arg1, int arg2, Object obj) {
		// Same path as the player's callback: a null display or a missing handler drops the event.
		SWViewDisplay display = (SWViewDisplay) weak_this;
		if (display == null)
			return;
		if (display.mEventHandler != null) {
			Message m = display.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			display.mEventHandler.sendMessage(m);
		}
	}

	@Override
	public void init(int decodeType, int playerId) {
		mId = playerId;
	}

	/**
	 * Only soft decoding is accepted. The first player gets true, and any other gets false until
	 * detach() resets mPlayerID to 0.
	 */
	@Override
	public boolean attach(int decodeType, int playerId) {
		if (decodeType != SWPlayer.DECODE_TYPE_SOFT) { // 目前只支持软编
			MCILog.e(21, "id:" + playerId + ", attach, not support this decode type:" + decodeType);
			return false;
		}
		synchronized (lock) {
			if (mPlayerID == 0) { // 只有在无显示数据源的情况下才可以设置
				mPlayerID = playerId;
				return true;
			}
			return false;
		}
	}

	/**
	 * Only the attached id frees the display; any other id leaves it unchanged.
	 */
	@Override
	public boolean detach(int playerId) {
		synchronized (lock) {
			if (mPlayerID == playerId) {
				mPlayerID = 0;
				return true;
			}
			return false;
		}
	}

	/**
	 * Touch forwarding, native state and the renderer are released before the watchdog thread is
	 * stopped and listeners are cleared.
	 */
	@Override
	public void release() {
		if (mHandlerEvent != null) {
			mHandlerEvent.release();
			mHandlerEvent = null;
		}
		nativeRelease();
		swSoftRenderer.release();
		
		
		if (mEventHandler != null) {
			mEventHandler.removeCallbacksAndMessages(null);
			mEventHandler = null;
		}
		if (mHandlerThread != null) {
			mHandlerThread.quit();
			mHandlerThread = null;
		}
		
		swDataSource = null;
		keyEvent = null;
		mSwDataSourceListener = null;
		mOnScreenRotationChangedListener = null;
		
		MCILog.i(21, "id:" + mId + ", release");
	}

	/**
	 * Clears every pending message. Resuming schedules a fresh check one timeout later, while
	 * pausing leaves none.
	 */
	@Override
	public void pauseOrResume(boolean rendering) {
		this.rendering = rendering;
		if (mEventHandler != null) {
			mEventHandler.removeCallbacksAndMessages(null);
			if (rendering) {
				mEventHandler.sendEmptyMessageDelayed(SWDISPLAY_CHECK_NO_VIDEO, Util.getNoVideoDataTimeout());
			}
		}
		
	}

	@Override
	public long getRef() {
		return mNativeContext;
	}
	
	@Override
	public Surface getSurface() {
		// No Surface is offered; frames arrive as bitmaps from nativePrepareBitmap.
		return null;
	}

	@Override
	public void setKeyEventHandler(TouchListener handler) {
		synchronized (lock) {
			keyEvent = handler;
			// A pending no-video check ends here, so a stopped player is not reported and a second
			// source runs a single check.
			if (mEventHandler != null) {
				mEventHandler.removeMessages(SWDISPLAY_CHECK_NO_VIDEO);
			}
			// Only an SWDataSource handler enables touch/mouse forwarding and starts the no-video
			// check. Other values, null included, only replace keyEvent.
			if (keyEvent instanceof SWDataSource) {
				swDataSource = (SWDataSource) keyEvent;
				mSwDataSourceListener = swDataSource.mListener;
				mHandlerEvent = new TouchMouseHandler(swDataSource, lock, handler, this);
				mLastDecodeVideoTime = System.currentTimeMillis();
				if (mEventHandler != null) {
					mEventHandler.sendEmptyMessageDelayed(SWDISPLAY_CHECK_NO_VIDEO, Util.getNoVideoDataTimeout());
				}
			}
		}
	}

	/**
	 * Returns true only when the size differs: with 720x1280 stored, 1280x720 gives true, and the
	 * same call again gives false.
	 */
	@Override
	public boolean isVideoSizeChanged(int visualWidth, int visualHeight) {
		if (!videoSize.equals(visualWidth, visualHeight)) {
			videoSize.set(visualWidth, visualHeight);
			return true;
		}

		return false;
	}

	@Override
	public void resetVideoSize(int visualWidth, int visualHeight) {
		MCILog.i(21, "resetVideoSize width: " + visualWidth + ", height: " + visualHeight);
		videoSize.set(visualWidth, visualHeight);
		nativeResetVideoSize(visualWidth, visualHeight);
	}

	@Override
	public void setOrientation(int orientation) {
		
	}

	// Touch Event

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		// Mouse events are handled only when mouse use is enabled and a handler exists; otherwise
		// they go to super.
		if (Util.isUseMouse() && (mHandlerEvent != null)) {
			if (mHandlerEvent.handleMouseEvent(event, videoSize, isPortrait)) {
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a handler, its result is returned and super never sees the event.
		if (mHandlerEvent != null) {
			return mHandlerEvent.handleTouchEvent(event, videoSize, isPortrait);
		}
		return super.onTouchEvent(event);
	}

	int lockRenderer() {
		return nativeLockRenderer();
	}

	void unlockRenderer() {
		nativeUnlockRenderer();
	}

	@Override
	public void setOnScreenRotationChangedListener(OnScreenRotationListener listener) {
		mOnScreenRotationChangedListener = listener;
	}

	// ------- Java Callback Renderer -------

	public interface OnScreenRotationListener {
		void onScreenRotation(int rotation);
	}

	/**
	 * Non-static, so it reads the outer display's static timestamp and listener and reschedules on
	 * the outer handler.
	 */
	private class ViewEventHandler extends Handler {
		
		private SWViewDisplay display = null;

		public ViewEventHandler(SWViewDisplay display, Looper looper) {
			super(looper);
			this.display = display;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SWDISPLAY_ON_SCREENROTATION:
				if (display.mOnScreenRotationChangedListener != null) {
					display.mOnScreenRotationChangedListener.onScreenRotation(msg.arg1);
				}
				break;
			case SWDISPLAY_CHECK_NO_VIDEO:
				// With a 10000 ms timeout and the last frame 4000 ms ago, the check is rescheduled
				// in 6000 ms. Once elapsed reaches the timeout with a listener set, onDisconnected
				// fires and no further check is queued. Without a listener, nothing is rescheduled
				// either.
				long elapsed = System.currentTimeMillis() - mLastDecodeVideoTime;
				long timeout = Util.getNoVideoDataTimeout();
				if (elapsed >= timeout && mSwDataSourceListener != null) {
					Log.e(TAG, "no video data timeout: " + timeout);
					mSwDataSourceListener.onDisconnected(10010);
				} else {
					if (timeout > elapsed && SWViewDisplay.this.mEventHandler != null) {
						SWViewDisplay.this.mEventHandler.sendEmptyMessageDelayed(SWDISPLAY_CHECK_NO_VIDEO, timeout - elapsed);
					}
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Written on the GL thread in onSurfaceChanged and read by the touch and mouse handlers.
	 */
	boolean isPortrait = false;
	// GLSurfaceView
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		MCILog.i(21, "onSurfaceChanged width: " + width + ", height: " + height);
		GLES20.glViewport(0, 0, width, height);
		if (swSoftRenderer != null) {
			isPortrait = false;
			// A square surface counts as landscape.
			if (width < height) { // 竖屏分辨率
				isPortrait = true;
			}
			swSoftRenderer.setPortrait(isPortrait);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (swSoftRenderer != null) {
			swSoftRenderer.render();
		}
		// Read once, as release() on another thread may clear the field meanwhile.
		SWDataSource source = swDataSource;
		if (source != null) {
			source.collectVideoRenderer();
		}
	}

}
