/*
 * Drives a native software-decoding player from Java: the object keeps the native player id, hands
 * the data source and display references to native code, and receives native events through a
 * Handler. The call order matters: setDataSource and setDisplay only take effect before start, and
 * start only succeeds once both are set. stop detaches touch forwarding, stops native playback,
 * drops the audio renderer and clears pending events. Native code reports audio-stream,
 * first-frame and size events through postEventFromNative. The audio-stream event lazily builds
 * the audio renderer, and the size events update the display and the size listener. setDataSource,
 * setDisplay, start, stop and renderer creation all run under the inherited lock.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 基本播放器对象，负责视频数据的解码和渲染
 */
public class SWPlayerSoftImpl extends VideoPlayer implements SWViewDisplay.ScreenRotationListener{
    private final static String TAG = "SWPlayerSoftImpl-j";

    /**
     * Event codes that native code passes as what to postEventFromNative, and that handleMessage
     * switches on.
     */
    private static final int PLAYER_AUDIOSTREAM_CHANGED = 10;
    private static final int SWPLAYER_ON_FIRSTFRAME = 200;
    private static final int SWPLAYER_ON_VIDEOSIZE_CHANGED = 201;

    private long mNativeContext = 0;
    /**
     * Stays null only when neither the constructing thread nor the process has a looper;
     * postEventFromNative then drops every event.
     */
    private PlayerEventHandler mEventHandler = null;
    private AudioRenderer mAudioRenderer = null;

    /**
     * One listener per player, registered on each data source in setDataSource.
     */
    private DataSourceStreamListener mOnAVStreamChangedListener = new DataSourceStreamListener();

    public SWPlayerSoftImpl(Context context) {
        super();
        Looper looper;
        // Events are delivered on the constructing thread's looper if it has one, otherwise on the
        // main looper, so handleMessage runs there rather than on the thread that reported them.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new PlayerEventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new PlayerEventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // Kept for onScreenRotation, which does nothing if this context is null.
        mActivity = context;
        // The native object is set up before the id is read; that id then tags the data source,
        // display, audio renderer and log lines.
        native_setup();

        mId = native_getId();

        SWLog.info(TAG,"id:" + mId+ ", new SWPlayerSoftImpl");
    }

    private native void native_setup();

    private native void native_release();

    private native int native_getId();

    private native int native_start();

    private native void native_stop();

    private native void native_pause();

    private native void native_resume();

    private native void native_setDatasource(long dsRef);

    private native void native_setDisplay(long vdRef);

    ///

    private static void postEventFromNative(Object player_ref, int what, int arg1, int arg2, Object obj) {
        // The player arrives as a plain Object; a null player or a missing handler drops the
        // event. Sending the message defers handling to the handler's looper thread.
        SWPlayerSoftImpl p = (SWPlayerSoftImpl) player_ref;
        Handler h;
        if (p != null && (h = p.mEventHandler) != null) {
            Message m = h.obtainMessage(what, arg1, arg2, obj);
            p.mEventHandler.sendMessage(m);
        }
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        synchronized (lock) {
            // Once started, the data source cannot be replaced and the call is ignored.
            if (started) {
                return;
            }

            mDataSource = dataSource;
            // The source takes the player id and the shared stream listener before its native
            // reference goes to the native player.
            dataSource.setId(mId);
            mDataSource.setOnAudioStreamChangedListener(mOnAVStreamChangedListener);
            native_setDatasource(mDataSource.getRef());

        }
    }

    @Override
    public void setDisplay(SWVideoDisplay view) {
        synchronized (lock) {
            if (!started) {
                // The view must accept the attach (SWViewDisplay accepts only soft decoding and
                // one player at a time). Only then is it stored, passed to native code and
                // initialised. A null view or a refused attach leaves the current display as it
                // was.
                if ((view != null) && view.attach(DECODE_TYPE_SOFT, mId)) {
                    mSurfaceView = view;
                    native_setDisplay(mSurfaceView.getRef());
                    mSurfaceView.init(DECODE_TYPE_SOFT, mId);
                }else{
                    SWLog.debug(TAG, "id:" + mId + ", Display is null, attach fail");
                }
            }
        }
    }

    @Override
    public int start() {
        synchronized (lock) {
            // A repeated start returns 0 and does nothing.
            if (started) {
                return 0;
            }
            // -1 means the data source or display is missing; otherwise native_start's result is
            // returned, and started is set whatever that value is.
            int ret = -1;
            if (mDataSource != null && mSurfaceView != null) {
                SWLog.info(TAG, "id:" + mId + ", start");
                ret = native_start();

                // Touches on the view go to the data source's handler, and rotation reports from
                // the view come back to onScreenRotation.
                mSurfaceView.setKeyEventHandler(mDataSource.getKeyEventHandler());
                mSurfaceView.setOnScreenRotationChangedListener(this);
                started = true;
            }
            return ret;
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            if (!started) {
                return;
            }
            if (mSurfaceView != null) {
                // Touch forwarding is cut before the native player stops.
                mSurfaceView.setKeyEventHandler(null);
            }
            native_stop();

            // Clearing the renderer lets the first audio-stream event after a restart build a
            // fresh one.
            if (mAudioRenderer != null) {
                mAudioRenderer.stopDecoder();
                mAudioRenderer = null;
            }

            if(mEventHandler != null){
                // Queued native events are discarded, so none is handled after stop, even one that
                // arrives before started is cleared.
                mEventHandler.removeCallbacksAndMessages(null);
            }

            started = false;
        }
        SWLog.info(TAG, "id:" + mId + ", stop.");
    }

    @Override
    public void pause() {
        // pause and resume only silence audio output and toggle view rendering; the native player
        // is not called, and started and the lock are untouched.
        if (mAudioRenderer != null) {
            mAudioRenderer.pauseOutput();
        }

        if (mSurfaceView != null) {
            mSurfaceView.pauseOrResume(false);
        }
    }

    @Override
    public void audioPauseResume(boolean play){
        // The superclass runs first; with no audio renderer yet, only that part takes effect.
        super.audioPauseResume(play);

        if (mAudioRenderer != null) {
            if(play){
                mAudioRenderer.resumeOutput();
            }else{
                mAudioRenderer.pauseOutput();
            }
        }
    }

    @Override
    public void resume() {
        if (mAudioRenderer != null) {
            mAudioRenderer.resumeOutput();
        }

        if (mSurfaceView != null) {
            mSurfaceView.pauseOrResume(true);
        }
    }

    @Override
    public SWVideoDisplay detachDisplay() {
        SWVideoDisplay display = null;
        if(mSurfaceView != null){
            // The view's size is reset to 0x0 and its player binding cleared, so another player
            // can attach it. The view is returned unreleased for the caller to reuse or release.
            mSurfaceView.resetVideoSize(0, 0);
            mSurfaceView.detach(mId);
            display = mSurfaceView;
            mSurfaceView = null;
        }
        SWLog.info(TAG, "id:" + mId + ", detachDisplay.");

        return display;
    }

    @Override
    public void release() {
        // 仍在播放时先 stop()，音频解码器随之停止，未处理的消息也被清掉。
        stop();
        //释放native对象
        native_release();

        if(mDataSource != null){
            mDataSource.release();
            mDataSource = null;
        }

        if(mSurfaceView != null){
            mSurfaceView.release();
            mSurfaceView = null;
        }
        SWLog.info(TAG, "id:" + mId + ", release.");
    }

    @Override
    public void onScreenRotation(int rotation) {
        if (mActivity != null) {
            ErrorNotifier.notifyScreenRotation(mActivity, rotation);
        }
    }

    /**
     * Static handler holding a direct reference to its player; every case reads player fields on
     * the looper thread.
     */
    private static class PlayerEventHandler extends Handler {
        private SWPlayerSoftImpl player = null;

        public PlayerEventHandler(SWPlayerSoftImpl player, Looper looper) {
            super(looper);

            this.player = player;
        }


        @Override
        public void handleMessage(Message msg) {
            // Events arriving before start or after stop are dropped.
            if(!player.started){
                return;
            }
            switch (msg.what) {
                case PLAYER_AUDIOSTREAM_CHANGED:
                    SWLog.info(TAG, "id:" + player.mId + ", PLAYER_AUDIOSTREAM_CHANGED");
                    // 音频渲染器只在第一次收到音频流变化时创建，之后的变化沿用已有实例。
                    // 在锁内再查 started，其他线程上的 stop() 清空渲染器后不会再创建。
                    synchronized (player.lock) {
                        if(player.started && player.mAudioRenderer == null){
                            player.mAudioRenderer = new AudioRenderer();
                            player.mAudioRenderer.setStreamId(player.mId);
                            player.mAudioRenderer.startDecoder(player.mDataSource);
                        }
                    }
                    break;
                case SWPLAYER_ON_FIRSTFRAME:
                    // arg1 and arg2 carry the frame width and height; the view records them for
                    // touch mapping, and the listener hears onVideoSizeChanged for the first
                    // frame.
                    if (player.mSurfaceView != null) {
                        player.mSurfaceView.isVideoSizeChanged(msg.arg1, msg.arg2);
                    }
                    if (player.mOnVideoSizeChangedListener != null) {
                        player.mOnVideoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
                    }

                    break;
                case SWPLAYER_ON_VIDEOSIZE_CHANGED:
                    // Later size changes update the view the same way but call onVideoSizeUpdated
                    // instead.
                    if (player.mSurfaceView != null) {
                        player.mSurfaceView.isVideoSizeChanged(msg.arg1, msg.arg2);
                    }
                    if (player.mOnVideoSizeChangedListener != null) {
                        player.mOnVideoSizeChangedListener.onVideoSizeUpdated(player, msg.arg1, msg.arg2);
                    }
                    break;
                default:
                    // Unknown codes fall through to the default Handler handling.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private class DataSourceStreamListener implements DataSource.DataSourceAudioStreamListener {
        @Override
        public void onAudioStreamChanged(DataSource dataSource) {
            // Handling is deferred by 5 ms onto the handler's looper. Repeated reports each queue
            // a message, but only the first one that finds no renderer creates it.
            mEventHandler.sendEmptyMessageDelayed(PLAYER_AUDIOSTREAM_CHANGED, 5);
        }
    }

}
