/*
 * Gives empty default bodies for connection, control, sensor and playback callbacks, so a subclass
 * overrides only the events it needs. It also acts as an SWPlayer video-size listener and passes
 * player size changes on to its own two-argument size callback.
 */
package com.nortetec.play;

public abstract class SWDataSourceListener implements
        SWPlayer.OnVideoSizeChangedListener {
    public void onReconnecting(int error){}

    public void onConnected(){}

    public void onDisconnected(int error){}

    public void onScreenRotation(int rotation){}

    public void onSensorInput(int sensorType, int playerId){}

    public void onControlUserCount(int count){}

    public void onControlQueryAuthReq(int duration){}

    public void onControlAuthChangeNotify(int state){}

    public void onControlTime(int time){}

    public void onCopyToRemoteRes(int result){}

    public void onControlVideo(int currentLevel, int supportOptimize){}

    public void onScreenSharing(boolean isOpen, boolean isFullScreen){}

    public void onPlayInfo(String info){}

    public void onTransparentMsg(int id,
                                 int desc,
                                 int param1,
                                 String param2,
                                 String data) {}

    public void onVideoSizeChanged(int width, int height){}

    public void onTimeOut(int operation, long time){}

    /**
     * No-op by default, so first-frame notifications are dropped unless a subclass overrides this.
     */
    @Override
    public void onRenderedFirstFrame(SWPlayer swPlayer, int width, int height){}

    @Override
    public void onVideoSizeChanged(SWPlayer swPlayer, int width, int height) {
        // Drops the player argument, so a subclass that overrides only onVideoSizeChanged(width,
        // height) still receives the player's size changes.
        onVideoSizeChanged(width, height);
    }
}
