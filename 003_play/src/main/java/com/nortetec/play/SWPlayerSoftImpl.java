/*
 * Plays a stream through native software decoding, joining a DataSource and an SWVideoDisplay to
 * one native player instance. The data source and display take effect only before start(), and
 * start() needs both. Native code reports events through postEventFromNative, and they run on a
 * Handler bound to a looper. That Handler updates the display size, notifies the size listener and
 * creates the audio renderer. The started flag and the player fields are guarded by the inherited
 * lock, and release() stops the player before freeing native, source and display.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SWPlayerSoftImpl extends SWPlayer implements SWViewDisplay.OnScreenRotationListener {
	private static final String TAG = "SWPlayerSoftImpl-j";
	// 软编event
	private static final int SWPLAYER_ON_FIRSTFRAME = 200;
	private static final int SWPLAYER_ON_VIDEOSIZE_CHANGED = 201;
	// 软编event end
	private static final int PLAYER_AUDIOSTREAM_CHANGED = 10;

	// Accessed by native methods
	private long mNativeContext = 0;

	/**
	 * Null only when neither looper exists, and then every native event is dropped.
	 */
	private PlayerEventHandler mEventHandler = null;
	/**
	 * Created on the first audio-stream event after start and cleared by stop().
	 */
	private MediaCodecRenderer mAudioRenderer = null;
	
	private AVStreamChangedListener mOnAVStreamChangedListener = new AVStreamChangedListener();

	/**
	 * The handler uses the calling thread's looper when it has one and falls back to the main
	 * looper. The id read from native after setup tags the data source, the display attach and
	 * every log line.
	 */
	public SWPlayerSoftImpl(Context activity) {
		super();
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new PlayerEventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new PlayerEventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		this.mActivity = activity;
		native_setup();

		mId = native_getId();
		SWLog.i(TAG, "id:" + mId + ", new SWPlayerSoftImpl");
	}

	/**
	 * Ignored once started. The listener registered here makes a later audio-stream change
	 * schedule creation of the audio renderer.
	 */
	@Override
	public void setDataSource(DataSource dataSource) {
		synchronized (lock) {
			if (!started) {
				mDataSource = dataSource;
				mDataSource.setId(mId);
				mDataSource.setOnAudioStreamChangedListener(mOnAVStreamChangedListener);
				native_setDatasource(mDataSource.getRef());
			}
		}
	}

	@Override
	public void setDisplay(SWVideoDisplay display) {
		synchronized (lock) {
			if (!started) {
				// attach() fails when the display already belongs to another player id, and then
				// the display is not kept or passed to native.
				if (display != null && display.attach(DECODE_TYPE_SOFT, mId)) { // 目前只支持软编
					mSurfaceView = display;
					native_setDisplay(display.getRef());
					mSurfaceView.init(DECODE_TYPE_SOFT, mId);
				} else {
					SWLog.e(TAG, "id:" + mId + ", Display is null, attach fail");
				}
			}
		}
	}

	/**
	 * Returns 0 if already started and -1 if the source or display is missing. Otherwise it
	 * returns native_start's result as is, and started becomes true whatever that value is.
	 */
	@Override
	public int start() {
		synchronized (lock) {
			if(started) return 0;
			if (mDataSource != null && mSurfaceView != null) {
				SWLog.i(TAG, "id:" + mId + ", start");
				int result = native_start();

				if (mDataSource instanceof SWDataSource) { // 重置buffer时间
					((SWDataSource) mDataSource).resetTime(true);
				}

				// Touch input on the display now goes to the data source, and display rotations
				// reach onScreenRotation.
				mSurfaceView.setKeyEventHandler(mDataSource.getKeyEventHandler());
				mSurfaceView.setOnScreenRotationChangedListener(this);

				started = true;
				return result;
			}
			return -1;
		}
	}

	@Override
	public void stop() {
		synchronized (lock) {
			if(!started) return;
			// The key handler is cleared first, so touch input is no longer forwarded while native
			// stops. The display may already be detached.
			if (mSurfaceView != null) {
				mSurfaceView.setKeyEventHandler(null);
			}
			
			native_stop();
			
			if (mAudioRenderer != null) {
				mAudioRenderer.stopDecoder();
				mAudioRenderer = null;
			}
			if (mEventHandler != null) {
				// Drops queued native and audio-stream messages, so none is handled after this
				// stop.
				mEventHandler.removeCallbacksAndMessages(null);
			}
			
			started = false;
		}
		SWLog.i(TAG, "id:" + mId + ", stop.");
	}

	/**
	 * Mutes audio output and tells the display to stop rendering, which also cancels its pending
	 * no-video check.
	 */
	@Override
	public void pause() {
		if (mAudioRenderer != null) {
			mAudioRenderer.disableOutput();
		}
		if (mSurfaceView != null) {
			mSurfaceView.pauseOrResume(false);
		}
	}

	@Override
	public void audioPauseResume(boolean resume) {
		super.audioPauseResume(resume);
		if (mAudioRenderer != null) {
			if (resume) {
				mAudioRenderer.enableOutput();
			} else {
				mAudioRenderer.disableOutput();
			}
		}
	}

	@Override
	public void resume() {
		if (mAudioRenderer != null) {
			mAudioRenderer.enableOutput();
		}
		if (mSurfaceView != null) {
			mSurfaceView.pauseOrResume(true);
		}
	}

	/**
	 * Sets the stored size to 0x0 and frees the display for another player id. Returns the
	 * previous display, or null if none was set.
	 */
	@Override
	public SWVideoDisplay detachDisplay() {
		SWVideoDisplay display = mSurfaceView;
		if (mSurfaceView!=null) {
			mSurfaceView.resetVideoSize(0, 0);
			mSurfaceView.detach(mId);
			mSurfaceView = null;
		}
		SWLog.i(TAG, "id:" + mId + ", detachDisplay.");
		return display;
	}

	@Override
	public void release() {
		// A player still started is stopped first, so its decoder and queued events end here.
		stop();
		native_release();

		if (mDataSource != null) {
			mDataSource.release();
			mDataSource = null;
		}
		if (mSurfaceView != null) {
			mSurfaceView.release();
			mSurfaceView = null;
		}
		SWLog.i(TAG, "id:" + mId + ", release.");
	}
	
	/**
	 * With a context, the orientation is applied directly. Without one, the rotation goes to the
	 * video-size listener instead.
	 */
	@Override
	public void onScreenRotation(int rotation) {
		if (mActivity != null) {
			RotationHelper.setScreenOrientation(mActivity, rotation);
		} else {
			if (mOnVideoSizeChangedListener != null) {
				mOnVideoSizeChangedListener.onScreenRotation(this, rotation);
			}
		}
		
	}


	private static class PlayerEventHandler extends Handler {
		private SWPlayerSoftImpl player = null;

		public PlayerEventHandler(SWPlayerSoftImpl player, Looper looper) {
			super(looper);
			this.player = player;
		}

		@Override
		public void handleMessage(Message msg) {
			// Events that arrive after stop() are ignored.
			if(!player.started) return; //已经stop
			switch (msg.what) {
			case PLAYER_AUDIOSTREAM_CHANGED:
				SWLog.i(TAG, "id:" + player.mId + ", PLAYER_AUDIOSTREAM_CHANGED");
				// Only one renderer is created per start. Repeated audio-stream events are ignored
				// until stop() clears it.
				// Under the player lock, so a stop() on another thread cannot clear it in between.
				synchronized (player.lock) {
					// started is checked again inside the lock, because the check above ran
					// without it.
					if (player.started && player.mAudioRenderer == null) {
						player.mAudioRenderer = new MediaCodecAudioRenderer();
						player.mAudioRenderer.setStreamId(player.mId);
						player.mAudioRenderer.startDecoder(player.mDataSource);
					}
				}
				break;
			// For size and first-frame events, arg1 and arg2 carry width and height. The display's
			// stored size is updated before the listener hears of it.
			case SWPLAYER_ON_VIDEOSIZE_CHANGED:
				if (player.mSurfaceView!= null) {
					player.mSurfaceView.isVideoSizeChanged(msg.arg1, msg.arg2);
				}
				if (player.mOnVideoSizeChangedListener != null) {
					player.mOnVideoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
				}
				break;
			case SWPLAYER_ON_FIRSTFRAME:
				if (player.mSurfaceView!= null) {
					player.mSurfaceView.isVideoSizeChanged(msg.arg1, msg.arg2);
				}
				if (player.mOnVideoSizeChangedListener != null) {
					player.mOnVideoSizeChangedListener.onRenderedFirstFrame(player, msg.arg1, msg.arg2);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

	}

	private class AVStreamChangedListener implements DataSource.AudioStreamChangedListener {

		@Override
		public void onAudioStreamChanged(DataSource source) {
			// Each change queues a message, but only the first one after start creates a renderer.
			mEventHandler.sendEmptyMessageDelayed(PLAYER_AUDIOSTREAM_CHANGED, 5);
		}

	}

	private native void native_setup();

	private native void native_release();

	private native int native_getId();

	private native int native_start();

	private native void native_stop();

	private native void native_pause();

	private native void native_resume();

	private native void native_setDatasource(long nativeDataSource);

	private native void native_setDisplay(long nativeDisplay);

	


	// Callback Function
	private static void postEventFromNative(Object weak_this, int what, int arg1, int arg2, Object obj) {
		// weak_this is the player object passed from native. A null player or a missing handler
		// drops the event; otherwise what, arg1, arg2 and obj travel as one Message.
		SWPlayerSoftImpl player = (SWPlayerSoftImpl) weak_this;
		if (player == null)
			return;
		if (player.mEventHandler != null) {
			Message m = player.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			player.mEventHandler.sendMessage(m);
		}
	}

	// end Callback Function

	
}
