/*
 * An abstract base for players. create() maps decode type 1 to the software player and 2 to the
 * hardware player, and returns null for any other type. The base methods are empty or return fixed
 * values that subclasses override. Subclasses share protected state: the context, data source,
 * display, a lock monitor, a volatile started flag, the id and the size listener.
 */
package com.nortetec.play;

import android.content.Context;

public abstract class SWPlayer {
    private static final String TAG = "SWPlayer-j";
    public static final int DECODE_TYPE_SOFT = 1;
    public static final int DECODE_TYPE_HARD = 2;

    protected Context mActivity = null;
    protected DataSource mDataSource = null;
    protected SWVideoDisplay mSurfaceView = null;
    protected byte[] lock = new byte[0];
    /**
     * Volatile, so threads that read it without taking lock still see the latest value.
     */
    protected volatile boolean started = false;
    protected int mId = 0;
    protected OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public interface OnVideoSizeChangedListener {
        // 准备完毕相当于首帧开始播放，播放信息开始回调
        void onRenderedFirstFrame(SWPlayer swPlayer, int width, int height);

        void onVideoSizeChanged(SWPlayer swPlayer, int width, int height);

        void onScreenRotation(SWPlayer swPlayer, int orientation);
    }

    /**
     * For example, type 3 gives null, so callers must check the result.
     */
    public static SWPlayer create(Context cxt, int type) {
        if(type == DECODE_TYPE_SOFT){
            return new SWPlayerSoftImpl(cxt);
        }else if(type == DECODE_TYPE_HARD){
            return new SWPlayerHardImpl(cxt);
        }

        return null;
    }

    protected SWPlayer() {
    }

    public SWVideoDisplay getmSurfaceView() {
        return mSurfaceView;
    }

    public int getId() {
        return mId;
    }

    // 打开设备
    public void setDataSource(DataSource dataSource) {
    }

    // 获取响应的数据类的对象
    public DataSource getDataSource() {
        return mDataSource;
    }

    // 设置界面
    public void setDisplay(SWVideoDisplay display) {
    }

    // 开始
    public int start() {
        // -1 is what a subclass that does not override start() reports.
        return -1;
    }

    // 停止
    public void stop() {
    }

    /**
     * 停止视频 video
     */
    public void pause() {

    }

    public void audioPauseResume(boolean isResume) {
        // Goes through a static Util call, so no state on this player instance changes.
        Util.setAudioResume(isResume);
    }

    public void resume() {

    }

    // 游戏界面后台运行 下次进入时重新加载界面
    public SWVideoDisplay detachDisplay() {
        return null;
    }

    // 释放
    public void release() {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        // Holds a single listener: a later call replaces the earlier one, and null clears it.
        mOnVideoSizeChangedListener = listener;
    }
}
