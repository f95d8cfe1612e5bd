/*
 * Plays a DataSource through hardware decoders, an AudioRenderer and a VideoRenderer, onto an
 * attached SWVideoDisplay. setDataSource and setDisplay take effect only while stopped. start
 * launches the data source and a HandlerThread whose PlayerHandler creates the decoders, feeds
 * video frames and reports sizes. Data source callbacks reach the player as messages posted by
 * StreamListener, and VideoRenderer reports its first frame through notifyFirstFrame. stop posts
 * PLAYER_STOP and waits on lock, up to 3 s, for the handler thread to clear started, then quits
 * that thread and stops both decoders.
 */
package com.nortetec.play;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class HardwarePlayer extends VideoPlayer
{
    private BaseDecoder audioRenderer = null;
    private BaseDecoder videoRenderer = null;

    /**
     * pendingFrame holds a video frame the decoder refused, retried before the next pop; both
     * buffers are used only by decodeVideoFrame on the handler thread.
     */
    private DecoderInputBuffer pendingFrame = new DecoderInputBuffer(null);
    private DecoderInputBuffer currentFrame = new DecoderInputBuffer(null);

    private StreamListener streamListener = new StreamListener();

    private HandlerThread handlerThread = null;
    private Handler handler = null;
    /**
     * True from each start until the first frame is reported; while it is true, onVideoSizeUpdated
     * is held back, and PLAYER_FIRST_FRAME reports onVideoSizeChanged.
     */
    private boolean awaitingVideoSize = true;

    /**
     * Message codes for PlayerHandler; PLAYER_VIDEOSTREAM_START carries the video width in arg1
     * and the height in arg2.
     */
    private static final int PLAYER_STOP = 1;
    private static final int PLAYER_AUDIOSTREAM_CHANGED = 10;
    private static final int PLAYER_VIDEOSTREAM_START = 11;
    private static final int PLAYER_VIDEOSTREAM_STOP = 12;
    private static final int PLAYER_CHECK_DEOCDEINPUT = 20;
    private static final int PLAYER_FIRST_FRAME = 30;

    public HardwarePlayer(Context context) {
        this.mActivity = context;
        this.mId = SWRuntime.getInstance().generateId();

        SWLog.info("SWPlayerHardImpl-j", "id:" + mId + ", new SWPlayerHardImpl");
    }

    /**
     * Each call handles at most one frame and then reposts PLAYER_CHECK_DEOCDEINPUT, forming a
     * feed loop on the handler thread that PLAYER_VIDEOSTREAM_STOP removes.
     */
    private void decodeVideoFrame() {
        if (!started) {
            return;
        }

        // Repost delay in ms: 1 after a queued frame or an empty pop, 10 when the decoder refused
        // the frame and it was kept, 20 after an exception, when the frame is dropped.
        int deliveryDelay = 1;
        int ret;

        if (pendingFrame.haveData()) {
            currentFrame.copyFrom(pendingFrame);
            pendingFrame.reset();
            ret = 1;
        } else {
            // A negative pop result returns without reposting, so the feed loop halts until
            // another PLAYER_CHECK_DEOCDEINPUT is sent.
            ret = mDataSource.popVideoFrame(currentFrame, 10);
            if (ret < 0) {
                return;
            }
        }

        if (ret > 0)
        {
            try {
                // The New Video frame.
                if (currentFrame != null) {
                    currentFrame.data = PlayerUtils.ensureStartCode(currentFrame.data);
                }

                if (!videoRenderer.queueInput(currentFrame)) {
                    // The video decoder did not take the frame, keep it for the next try.
                    pendingFrame.copyFrom(currentFrame);
                    deliveryDelay = 10;
                }
            } catch (Exception e) {
                SWLog.debug("SWPlayerHardImpl-j", "id:" + mId + ", onDeocde, Exception:" + e.toString());
                pendingFrame.reset();
                deliveryDelay = 20;
            }
        }

        handler.sendEmptyMessageDelayed(PLAYER_CHECK_DEOCDEINPUT, deliveryDelay);
    }

    @SuppressWarnings("HandlerLeak")
    private class PlayerHandler extends Handler {
        public PlayerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once PLAYER_STOP clears started, every later message, including reposted decode
            // checks and size retries, is ignored.
            if (!started) {
                return;
            }

            switch (msg.what) {
                case PLAYER_CHECK_DEOCDEINPUT: {
                    decodeVideoFrame();
                    break;
                }
                case PLAYER_AUDIOSTREAM_CHANGED: {
                    SWLog.info("SWPlayerHardImpl-j", "id:" + mId + ", PLAYER_AUDIOSTREAM_CHANGED");
                    // Only the first audio stream change creates the audio renderer; later changes
                    // leave the existing one running.
                    if (audioRenderer == null) {
                        audioRenderer = new AudioRenderer();
                        audioRenderer.setStreamId(mId);
                        audioRenderer.startDecoder(mDataSource);
                    }
                    break;
                }
                case PLAYER_VIDEOSTREAM_START:
                {
                    SWLog.info("SWPlayerHardImpl-j", "id:" + mId + ", PLAYER_VIDOESTREAM_START");
                    // Without a surface, the message is reposted every 10 ms with the same size
                    // until a surface is present.
                    if (mSurfaceView != null && mSurfaceView.getSurface() != null) {
                        // The video renderer and its feed loop are created once; later start
                        // messages only check the size.
                        if (videoRenderer == null) {
                            videoRenderer = new VideoRenderer(HardwarePlayer.this);
                            videoRenderer.setStreamId(mId);
                            videoRenderer.setSurface(mSurfaceView.getSurface());
                            videoRenderer.startDecoder(mDataSource);

                            // kickoff
                            HardwarePlayer.this.handler.sendEmptyMessage(PLAYER_CHECK_DEOCDEINPUT);
                        }

                        if (mSurfaceView != null) {
                            boolean changed = mSurfaceView.isVideoSizeChanged(msg.arg1, msg.arg2);
                            // Size updates are only reported once the first frame has been reported.
                            if (!awaitingVideoSize && changed && mOnVideoSizeChangedListener != null) {
                                mOnVideoSizeChangedListener.onVideoSizeUpdated(HardwarePlayer.this, msg.arg1, msg.arg2);
                            }
                        }
                    } else {
                        Message msg1 = HardwarePlayer.this.handler.obtainMessage(PLAYER_VIDEOSTREAM_START, msg.arg1, msg.arg2);
                        HardwarePlayer.this.handler.sendMessageDelayed(msg1, 10);
                    }
                    break;
                }
                case PLAYER_VIDEOSTREAM_STOP: {
                    SWLog.info("SWPlayerHardImpl-j", "id:" + mId + ", PLAYER_VIDOESTREAM_STOP");
                    if (videoRenderer != null) {
                        videoRenderer.stopDecoder();
                        videoRenderer = null;
                    }

                    // Removing the queued decode checks ends the feed loop that the renderer's
                    // creation kicked off.
                    HardwarePlayer.this.handler.removeMessages(PLAYER_CHECK_DEOCDEINPUT);
                    break;
                }
                case PLAYER_STOP:
                {
                    // Clearing started here, on the handler thread, is what ends the wait loop in
                    // stop.
                    started = false;
                    break;
                }
                case PLAYER_FIRST_FRAME: {
                    // The reported size comes from the data source's video format and is sent once
                    // per start.
                    if (awaitingVideoSize) {
                        awaitingVideoSize = false;
                        if (mOnVideoSizeChangedListener != null) {
                            DecoderConfig config = mDataSource.getVideoFormat();
                            mOnVideoSizeChangedListener.onVideoSizeChanged(HardwarePlayer.this, config.width, config.height);
                        }
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        synchronized(lock) {
            if (started) {
                return;
            }

            this.mDataSource = dataSource;
            // One listener serves both audio and video callbacks, and the data source is given
            // this player's id.
            this.mDataSource.setOnAudioStreamChangedListener(streamListener);
            this.mDataSource.setOnVideoStreamChangedListener(streamListener);
            this.mDataSource.setId(mId);
        }
    }

    private class StreamListener implements DataSource.AudioStreamListener, DataSource.DataSourceAudioStreamListener {
        @Override
        public void onAudioStreamChanged(DataSource dataSource) {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(PLAYER_AUDIOSTREAM_CHANGED, 5);
            }
        }

        @Override
        public void onError(DataSource dataSource, int errno) {
            if (mActivity != null) {
                ErrorNotifier.notifyError(mActivity, errno);
            }
        }

        @Override
        public void onVideoStreamChanged(DataSource dataSource, int width, int height) {
            if (handler != null) {
                Message msg1 = handler.obtainMessage(PLAYER_VIDEOSTREAM_START, width, height);
                handler.sendMessageDelayed(msg1, 0);
            }
        }
    }

    @Override
    public void setDisplay(SWVideoDisplay display) {
        synchronized(lock) {
            if (started) {
                return;
            }

            if (display != null) {
                this.mSurfaceView = display;
                // The display is initialized for hardware decoding with this player's id; a null
                // display leaves any earlier display attached.
                this.mSurfaceView.init(DECODE_TYPE_HARD, mId);
            } else {
                SWLog.debug("SWPlayerHardImpl-j", "id:" + mId + ", Display is null, attach fail");
            }
        }
    }

    @Override
    public int start() {
        synchronized(lock) {
            if (started) {
                return 0;
            }

            if (mDataSource == null || mSurfaceView == null) {
                return -1;
            }

            SWLog.info("SWPlayerHardImpl-j", "id:" + mId + ", start");
            // The data source's own result is what start returns.
            int ret = mDataSource.start();

            mSurfaceView.setKeyEventHandler(mDataSource.getKeyEventHandler());

            // A new HandlerThread and PlayerHandler are made on each start. started is set last,
            // so any message handled before then is ignored.
            handlerThread = new HandlerThread("SWPlayerHardImpl_" + mId);
            handlerThread.start();
            handler = new PlayerHandler(handlerThread.getLooper());
            // A restarted player reports its first frame's size again.
            awaitingVideoSize = true;
            started = true;
            return ret;
        }
    }

    @Override
    public void stop() {
        synchronized(lock) {
            if (!started) {
                return;
            }
            // detachDisplay may have cleared the display while playing.
            if (mSurfaceView != null) mSurfaceView.setKeyEventHandler(null);
            // PLAYER_STOP is queued behind messages already posted, so the handler thread handles
            // those before it clears started.
            if (handler != null) handler.sendEmptyMessage(PLAYER_STOP);

            if (mDataSource != null) mDataSource.stop();

            if (handler != null) {
                // Each wait gives up lock for up to 10 ms before started is checked again.
                long timeStart = System.currentTimeMillis();
                while (started) {
                    try {
                        lock.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // If the player thread takes too long to respond, it will force the player to stop.
                    if (timeStart + 3000 < System.currentTimeMillis()) {
                        started = false;
                    }
                }
            }

            // quit discards messages still queued, so none of them reaches a decoder while it is
            // being stopped.
            handlerThread.quit();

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

        SWLog.info("SWPlayerHardImpl-j", "id:" + mId + ", stop.");
    }

    @Override
    public void pause() {
        // pause and resume do not take lock and act only on the renderers that exist at the time
        // of the call.
        if (audioRenderer != null) {
            audioRenderer.pauseOutput();
        }

        if (videoRenderer != null) {
            videoRenderer.pauseOutput();
        }
    }

    @Override
    public void audioPauseResume(boolean on) {
        // After the base class records the switch, only the audio renderer is paused or resumed;
        // video output is left as it is.
        super.audioPauseResume(on);

        if (audioRenderer != null) {
            if (on) {
                audioRenderer.resumeOutput();
            } else {
                audioRenderer.pauseOutput();
            }
        }
    }

    @Override
    public void resume () {
        if (audioRenderer != null) {
            audioRenderer.resumeOutput();
        }

        if (videoRenderer != null) {
            videoRenderer.resumeOutput();
        }
    }

    @Override
    public SWVideoDisplay detachDisplay() {
        // The display's video size is reset to 0,0 and it is detached from this id before it is
        // returned; the result is null if no display was attached.
        SWVideoDisplay display = mSurfaceView;
        if (display != null) {
            display.resetVideoSize(0, 0);
            display.detach(mId);
            mSurfaceView = null;
        }

        SWLog.info("SWPlayerHardImpl-j", "id:" + mId + ", detachDisplay.");
        return display;
    }

    @Override
    public void release() {
        // A player still started is stopped first, so its decoders and handler thread end.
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

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        streamListener = null;

        SWLog.info("SWPlayerHardImpl-j", "id:" + mId + ", release.");
    }

    void notifyFirstFrame() {
        // Called by VideoRenderer on its first rendered output; posting the message moves the size
        // report onto the handler thread.
        handler.sendEmptyMessage(PLAYER_FIRST_FRAME);
    }
}
