/*
 * Plays a DataSource through hardware MediaCodec renderers. start() starts the source, spins up a
 * HandlerThread and arms a no-video-data watchdog. DataSource callbacks then post messages to that
 * thread, which creates the audio renderer and, once the display has a surface, the video renderer
 * and a self-rescheduling decodeFrame loop. The video renderer calls notifyFirstFrame, which is
 * reported once per start. stop() posts a stop message, waits up to 3 s for the handler to clear
 * started, then tears down the renderers; release() also frees the source and the display.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class SWPlayerHardImpl extends SWPlayer {

    private final static String TAG = "SWPlayerHardImpl-j";

    /* from audio inputstream, play it */
    private MediaCodecRenderer audioRenderer = null;

    /* from video inputstream, draw it */
    private MediaCodecRenderer videoRenderer = null;

    /**
     * Holds a frame the video codec refused; decodeFrame sends it again before popping a new one,
     * which keeps frame order.
     */
    private DecoderInputBuffer retryBuffer = new DecoderInputBuffer(null);
    private DecoderInputBuffer videoBuffer = new DecoderInputBuffer(null);

    private class DataSourceCallbacks implements DataSource.VideoStreamChangedListener,
            DataSource.AudioStreamChangedListener {

        /**
         * The 5 ms delay moves renderer creation onto the handler thread; the handler creates the
         * audio renderer only once.
         */
        @Override
        public void onAudioStreamChanged(DataSource source) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(PLAYER_AUDIOSTREAM_CHANGED, 5);
            }
        }

        /**
         * With a context, the rotation is applied to it directly; otherwise it is only reported to
         * the size listener.
         */
        @Override
        public void onVideoStreamChanged(DataSource source, int rotation) {
            if (mActivity != null) {
                RotationHelper.setScreenOrientation(mActivity, rotation);
            } else {
                if (mOnVideoSizeChangedListener != null) {
                    mOnVideoSizeChangedListener.onScreenRotation(SWPlayerHardImpl.this, rotation);
                }
            }
        }

        /**
         * The new width and height travel in the message's arg1 and arg2.
         */
        @Override
        public void onVideoSizeChanged(DataSource source, int width, int height) {
            if (handler != null) {
                Message msg = handler.obtainMessage(PLAYER_VIDOESTREAM_START, width, height);
                handler.sendMessageDelayed(msg, 0);
            }
        }
    }

    private DataSourceCallbacks dataSourceListener = new DataSourceCallbacks();

    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * Reset by each start() and cleared by the first FIRST_FRAME message; while it is true, size
     * changes are not reported.
     */
    private boolean waitingFirstFrame = true;

    /**
     * Message codes for the handler thread; code 1 is the stop request posted by stop().
     */
    private final static int PLAYER_AUDIOSTREAM_CHANGED = 10;
    private final static int PLAYER_VIDOESTREAM_START = 11;
    private final static int PLAYER_VIDOESTREAM_STOP = 12;
    private final static int PLAYER_VIDOESTREAM_DECODE = 20;
    private final static int PLAYER_VIDOESTREAM_FIRST_FRAME = 30;
    private final static int PLAYER_VIDEOSTREAM_CHECK = 40;

    private class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once started is false, every message is dropped, including DECODE and CHECK, so both
            // self-rescheduling loops die out.
            if (!started) {
                return;
            }
            switch (msg.what) {
                case 1: /* stop request */
                    started = false;
                    break;
                case PLAYER_AUDIOSTREAM_CHANGED: {
                    SWLog.i(TAG, "id:" + mId + ", PLAYER_AUDIOSTREAM_CHANGED");
                    if (audioRenderer == null) {
                        audioRenderer = new MediaCodecAudioRenderer();
                        audioRenderer.setStreamId(mId);
                        audioRenderer.startDecoder(mDataSource);
                    }
                }
                break;
                case PLAYER_VIDOESTREAM_START: {
                    SWLog.i(TAG, "id:" + mId + ", PLAYER_VIDOESTREAM_START");
                    // With no surface yet, the same size is posted again every 10 ms until the
                    // display provides one.
                    if (mSurfaceView == null || mSurfaceView.getSurface() == null) {
                        Message msgNote = handler.obtainMessage(PLAYER_VIDOESTREAM_START, msg.arg1, msg.arg2);
                        handler.sendMessageDelayed(msgNote, 10);
                        break;
                    }
                    if (videoRenderer == null) {
                        videoRenderer = new MediaCodecVideoRenderer(SWPlayerHardImpl.this);
                        videoRenderer.setStreamId(mId);
                        videoRenderer.setSurface(mSurfaceView.getSurface());
                        videoRenderer.startDecoder(mDataSource);

                        // Starts the decode loop; decodeFrame reschedules itself after this, so it
                        // is sent only when the renderer is created.
                        handler.sendEmptyMessage(PLAYER_VIDOESTREAM_DECODE);
                    }
                    if (mSurfaceView != null) {
                        boolean sizeChanged = mSurfaceView.isVideoSizeChanged(msg.arg1, msg.arg2);
                        // size changes before the first rendered frame are not reported
                        if (!waitingFirstFrame && sizeChanged && mOnVideoSizeChangedListener != null) {
                            mOnVideoSizeChangedListener.onVideoSizeChanged(SWPlayerHardImpl.this, msg.arg1, msg.arg2);
                        }
                    }
                } break;
                case PLAYER_VIDOESTREAM_DECODE:
                    decodeFrame();
                    break;
                case PLAYER_VIDOESTREAM_STOP: {
                    SWLog.i(TAG, "id:" + mId + ", PLAYER_VIDOESTREAM_STOP");
                    if (videoRenderer != null) {
                        videoRenderer.stopDecoder();
                        videoRenderer = null;
                    }
                    // Removing the pending DECODE message ends the decode loop.
                    handler.removeMessages(PLAYER_VIDOESTREAM_DECODE);
                }
                break;
                case PLAYER_VIDOESTREAM_FIRST_FRAME:
                    if (waitingFirstFrame) {
                        waitingFirstFrame = false;
                        if (mOnVideoSizeChangedListener != null) {
                            CodecConfig videoFormat = mDataSource.getVideoFormat();
                            // When mouse mode is on, a mouse-move event is sent to the source
                            // before the first frame is reported.
                            if (Util.isUseMouse()) {
                                mDataSource.sendInputGameController(
                                    0, 0, MCIKeyEvent.MOUSE_CLICK_MOVE, 0, 0,
                                    -10000, -10000, 0, 0);
                            }
                            mOnVideoSizeChangedListener.onRenderedFirstFrame(SWPlayerHardImpl.this,
                                    videoFormat.width, videoFormat.height);
                        }
                    }
                break;
                case PLAYER_VIDEOSTREAM_CHECK: {
                    // Watchdog: with a 5000 ms timeout and data last seen 3000 ms ago, the check
                    // is re-posted in 2000 ms. If the timeout has passed but the listener is not
                    // an SWDataSourceListener, nothing is re-posted.
                    long diff = System.currentTimeMillis() - lastVideoDataTime;
                    long timeout = Util.getNoVideoDataTimeout();
                    if (diff >= timeout
                        && mOnVideoSizeChangedListener != null
                        && mOnVideoSizeChangedListener instanceof SWDataSourceListener) {
                        Log.e(TAG, "no video data timeout: " + timeout);
                        ((SWDataSourceListener)mOnVideoSizeChangedListener).onDisconnected(10010);
                    } else if (timeout > diff) {
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(PLAYER_VIDEOSTREAM_CHECK, timeout - diff);
                        }
                    }
                } break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /** 上一次从abstract data source获取到数据的时间戳 */
    private long lastVideoDataTime = 0;
    /**
     * Runs on the handler thread and relies on videoRenderer having been created by
     * VIDOESTREAM_START. A negative pop result returns without rescheduling, and nothing else
     * re-posts DECODE for this renderer.
     */
    private void decodeFrame() {
        if (!started) {
            return;
        }
        int sleepTime = 1;
        boolean available = false;
        if (retryBuffer.haveData()) {
            available = true;
            videoBuffer.copyFrom(retryBuffer);
            retryBuffer.reset();
        } else {
            int ret = this.mDataSource.popVideoFrame(videoBuffer, 10);
            if (ret < 0)
                return;

            available = ret > 0;
        }
        try {
            if (available) {
                if (videoBuffer != null) {
                    videoBuffer.data = Util.addH264Heads(videoBuffer.data);
                }

                // Updated only when a frame is available, which feeds the no-video-data watchdog.
                lastVideoDataTime = System.currentTimeMillis();
                // The next pass comes after 1 ms normally, 10 ms after the codec refuses a frame,
                // and 20 ms after an exception, which also drops the pending retry.
                if (!videoRenderer.queueInputBuffer(videoBuffer)) {
                    retryBuffer.copyFrom(videoBuffer);
                    sleepTime = 10;
                }
            }
        } catch (Exception exp) {
            SWLog.e(TAG, "id:" + mId + ", onDeocde, Exception:" + exp.toString());
            retryBuffer.reset();
            sleepTime = 20;
        }

        handler.sendEmptyMessageDelayed(PLAYER_VIDOESTREAM_DECODE, sleepTime);
    }

    public SWPlayerHardImpl(Context activity) {
        mActivity = activity;
        mId = SWRuntime.getInstance().genId();
        SWLog.i(TAG, "id:" + mId + ", new SWPlayerHardImpl");
    }

    @Override
    public void setDataSource(DataSource source) {
        // Ignored while started, so the source and its listeners cannot change during playback.
        synchronized(lock) {
            if (!started) {
                mDataSource = source;
                mDataSource.setOnAudioStreamChangedListener(dataSourceListener);
                mDataSource.setOnVideoStreamChangedListener(dataSourceListener);
                mDataSource.setId(mId);
            }
        }
    }

    @Override
    public void setDisplay(SWVideoDisplay display) {
        synchronized(lock) {
            if (!started) {
                if (display != null) {
                    mSurfaceView = display;
                    mSurfaceView.init(DECODE_TYPE_HARD, mId);
                } else {
                    SWLog.e(TAG, "id:" + mId + ", Display is null, attach fail");
                }
            }
        }
    }

    @Override
    public int start() {
        synchronized(lock) {
            if (started) {
                return 0;
            }

            // Both a source and a display are required; without them nothing is started.
            if (mDataSource == null || mSurfaceView == null) {
                return -1;
            }

            SWLog.i(TAG, "id:" + mId + ", start");
            // The source's own result is returned, but the player is marked started whatever it
            // is.
            int ret = mDataSource.start();
            mSurfaceView.setKeyEventHandler(mDataSource.getKeyEventHandler());
            handlerThread = new HandlerThread("SWPlayerHardImpl_" + mId);
            handlerThread.start();
            handler = new MessageHandler(handlerThread.getLooper());
            started = true;
            // Each start reports its own first rendered frame.
            waitingFirstFrame = true;
            // Using now as the baseline means the first watchdog check fires only after a full
            // timeout.
            lastVideoDataTime = System.currentTimeMillis();
            handler.sendEmptyMessageDelayed(PLAYER_VIDEOSTREAM_CHECK,
                Util.getNoVideoDataTimeout());
            return ret;
        }
    }

    @Override
    public void stop() {
        synchronized(lock) {
            if (!started) {
                return;
            }
            // The display may already be detached.
            if (mSurfaceView != null) {
                mSurfaceView.setKeyEventHandler(null);
            }
            if (handler != null) {
                // The stop request goes through the queue, so messages already posted are handled
                // or dropped before started becomes false.
                handler.sendEmptyMessage(1);
            }
            if (mDataSource != null) {
                mDataSource.stop();
            }
            if (handler != null) {
                long start = System.currentTimeMillis();
                // lock.wait releases the lock while polling every 10 ms; after 3000 ms, started is
                // forced false and the wait ends.
                while (started) {
                    try {
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 如果stop超过一定时间后，可以直接返回，而不管handler里的消息是否全部完成
                    if (start + 3000 < System.currentTimeMillis()) {
                        started = false;
                    }
                }
            }
            handlerThread.quit();

            // Audio is torn down before video, with a 5 ms pause between them.
            if (audioRenderer != null) {
                audioRenderer.stopDecoder();
                audioRenderer = null;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (videoRenderer != null) {
                videoRenderer.stopDecoder();
                videoRenderer = null;
            }
        }

        SWLog.i(TAG, "id:" + mId + ", stop.");
    }

    /**
     * Cancelling the watchdog keeps a paused stream from being reported as disconnected.
     */
    @Override
    public void pause() {
        if (audioRenderer != null) {
            audioRenderer.disableOutput();
        }
        if (videoRenderer != null) {
            videoRenderer.disableOutput();
        }
        if (handler != null) {
            handler.removeMessages(PLAYER_VIDEOSTREAM_CHECK);
        }
    }

    @Override
    public void audioPauseResume(boolean resume) {
        // Besides the base handling, the audio renderer's output is switched on or off to match.
        super.audioPauseResume(resume);
        if (audioRenderer != null) {
            if (resume) {
                audioRenderer.enableOutput();
            } else {
                audioRenderer.disableOutput();
            }
        }
    }

    @Override
    public void resume() {
        if (audioRenderer != null) {
            audioRenderer.enableOutput();
        }
        if (videoRenderer != null) {
            videoRenderer.enableOutput();
        }
        // Re-arms the watchdog with a full timeout counted from the resume.
        if (handler != null) {
            handler.removeMessages(PLAYER_VIDEOSTREAM_CHECK);
            handler.sendEmptyMessageDelayed(PLAYER_VIDEOSTREAM_CHECK,
                Util.getNoVideoDataTimeout());
        }
    }

    @Override
    public SWVideoDisplay detachDisplay() {
        SWVideoDisplay sv = mSurfaceView;
        if (sv != null) {
            // The display's video size is reset to 0x0 before it is detached, and it is returned
            // so the caller can reattach it.
            mSurfaceView.resetVideoSize(0, 0);
            mSurfaceView.detach(mId);
            mSurfaceView = null;
        }

        SWLog.i(TAG, "id:" + mId + ", detachDisplay.");
        return sv;
    }

    /**
     * Stops a player still started first. Listeners are detached only after the source is
     * released.
     */
    @Override
    public void release() {
        // stop() returns at once if the player is not started, so release also works on a stopped
        // player.
        stop();
        if (mDataSource != null) {
            mDataSource.release();
            mDataSource.setOnAudioStreamChangedListener(null);
            mDataSource.setOnVideoStreamChangedListener(null);
            mDataSource = null;
        }

        if (mSurfaceView != null) {
            mSurfaceView.release();
            mSurfaceView = null;
        }

        // Drops any queued messages, since the handler thread is about to quit.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }

        dataSourceListener = null;
        SWLog.i(TAG, "id:" + mId + ", release.");
    }

    /**
     * Called from the video renderer's output path; posting moves the report onto the handler
     * thread, where waitingFirstFrame limits it to once per start.
     */
    void notifyFirstFrame() {
        handler.sendEmptyMessage(PLAYER_VIDOESTREAM_FIRST_FRAME);
    }
}
