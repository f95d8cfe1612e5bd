/*
 * Base callback class for session events whose methods have empty bodies, so a subclass overrides
 * only what it needs. It also serves as the player's OnVideoSizeChangedListener: the player-facing
 * overloads drop the SWPlayer argument and call the simpler methods. The two-argument
 * onReconnecting and the String form of onTransparentMsg forward the same way, so overriding the
 * simple form catches both paths.
 */
package com.nortetec.play;

import android.util.Base64;

public abstract class SWDataSourceListener implements SWPlayer.OnVideoSizeChangedListener {
	public void onReconnecting(int retries, int errorCode) {
		onReconnecting(retries);
	}

	public void onReconnecting(int retries) {
	}

	public void onConnected() {
	}

	public void onDisconnected(int errorCode) {
	}
	
	public void onScreenRotation(int rotation) {
	}
        
    public void onSensorInput(int senserCode, int status) {
    }

    public void onControlUserCount(int count) {
    }
    
    public void onControlQueryAuthReq(int type) {
    }
    
    public void onControlAuthChangeNotify(int type) {
    }
    
    public void onControlTime(int status) {
    }

    public void onCopyToRemoteRes(int code) {
    }

    public void onControlVideo(int CtlVideoType, int value) {
	}

    public void onScreenSharing(boolean isSharing, boolean isCompressed) {

    }

    public void onPlayInfo(String playinfo) {
    }

    public void onTransparentMsg(int msgid, int taskid, int sender, String content, String extern) {
        // The content is Base64-decoded with flags 0 (Base64.DEFAULT) before dispatch, and invalid
        // Base64 throws IllegalArgumentException.
        onTransparentMsg(msgid, taskid, sender, Base64.decode(content, 0), extern);
    }
    
    public void onTransparentMsg(int msgid, int taskid, int sender, byte[] content, String extern) {
    }

    public void onVideoSizeChanged(int width, int height) {
    }

    public void onTimeOut(int type, long timeout) {
    }

    public void onCloudAppNotification(String msg) {
        
    }
    @Override
    public void onVideoSizeChanged(SWPlayer player, int width, int height) {
        onVideoSizeChanged(width, height);
    }

    @Override
    public void onScreenRotation(SWPlayer player, int orientation) {
        onScreenRotation(orientation);
    }

    @Override
    public void onRenderedFirstFrame(SWPlayer player, int videoWidth, int videoHeight) {

    }

    public void onOutputBright(float currentBrightness) {

    }

    /**
     * 回调返回当前剪切板数据
     */
    public void onCopyFromRemote(String content) {

    }
}
