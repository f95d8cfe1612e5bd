/*
 * Callbacks from the player to the app. Subclasses must implement the abstract methods and may
 * override the empty defaults. Because MciPlayer.setParams also registers the listener for video
 * size changes, subclasses must implement the two VideoSizeListener methods as well.
 */
package com.nortetec.play;

/**
 * 播放器界面回调监听
 */
public abstract class PlayerListener implements VideoPlayer.VideoSizeListener
{
    public abstract void onStateChanged(int orientation);

    public abstract void onCompleted();

    /**
     * 当播放发生错误时回调
     *
     * @param errNo 错误编码
     */
    public abstract void onPlayError(int errNo);

    public abstract void onStatusChanged(int status);

    public abstract void onProgressChanged(int flag, int value);

    public void onFirstFrame(int ts) {
    }

    public void onBufferingStart(int id) {
    }

    public void onBufferingEnd(int id) {
    }

    public void onSeekDone(int value) {
    }

    public void onResolutionChanged(int value) {
    }

    public void onVideoSizeKnown(int width, int height) {
    }

    public void onAudioVideoState(boolean avType, boolean isRunning) {
    }

    public abstract void onMessage(String msg);

    public abstract void onTransparentMsg(int msgType, int port, int result, String token, String data);

    public abstract void onSensorRequest(int width, int height);

    public abstract void onTimestamp(int timeoutType, long timeoutMs);
}
