/*
 * Abstract player whose create method picks the implementation from the decode type. It holds the
 * data source, display, id and video-size listener, and subclasses supply the lifecycle. MciPlayer
 * drives it through setDataSource, setDisplay and start, then pause, resume, stop and release.
 */
package com.nortetec.play;

import android.content.Context;

public abstract class VideoPlayer
{
    private static final String TAG = "SWPlayer-j";

    /**
     * 音视频解码方式
     */
    public static final int DECODE_TYPE_SOFT = 1;
    public static final int DECODE_TYPE_HARD = 2;

    protected Context mActivity = null;

    protected DataSource mDataSource = null;
    protected SWVideoDisplay mSurfaceView = null;
    protected byte[] lock = new byte[0];
    protected volatile boolean started = false;
    /**
     * Never assigned here, so it stays 0 unless a subclass sets it; MciPlayer passes it to the
     * SWDataSource constructor.
     */
    protected int mId = 0;

    protected VideoPlayer()
    {
    }

    public static VideoPlayer create(Context activity, int decodeType)
    {

        VideoPlayer player = null;
        if (decodeType == DECODE_TYPE_SOFT) {
            player = new SWPlayerSoftImpl(activity);
        } else if (decodeType == DECODE_TYPE_HARD) {
            player = new HardwarePlayer(activity);
        }
        // Null for any decodeType other than the two constants.
        return player;
    }

    public SWVideoDisplay getmSurfaceView()
    {
        return mSurfaceView;
    }

    public int getId()
    {
        return mId;
    }

    public abstract void setDataSource(DataSource dataSource);

    public DataSource getDataSource()
    {
        return mDataSource;
    }

    public abstract void setDisplay(SWVideoDisplay surfaceView);

    public abstract int start();

    public abstract void stop();

    public abstract void pause();

    /**
     * The base version only records the flag in PlayerUtils; subclasses may override it to act on
     * the audio.
     */
    public void audioPauseResume(boolean resume) {
        PlayerUtils.setAudioResume(resume);
    }
    public abstract void resume();

    public abstract SWVideoDisplay detachDisplay();

    public abstract void release();

    /**
     * MciPlayer.setParams sets this to its PlayerListener.
     */
    protected VideoSizeListener mOnVideoSizeChangedListener;
    public void setOnVideoSizeChangedListener(VideoSizeListener listener)
    {
        mOnVideoSizeChangedListener = listener;
    }

    public interface VideoSizeListener
    {
        void onVideoSizeChanged(VideoPlayer mp, int width, int height);

        void onVideoSizeUpdated(VideoPlayer mp, int width, int height);
    }
}
