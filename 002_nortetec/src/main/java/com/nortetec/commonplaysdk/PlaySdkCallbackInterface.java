/*
 * Callback the app implements to receive connection, video and message events, which
 * PlayMCISdkManager's listener translates and forwards.
 */
package com.nortetec.commonplaysdk;

public interface PlaySdkCallbackInterface  {

	void onConnected();

	/**
	 * 连接断开时回调，参数为错误码
	 */
	void onDisconnected(int errorCode);

	/**
	 * 开始重连时回调
	 */
	void onReconnecting(int val);

	/**
	 * 画面方向发生了变化
	 */
	void onScreenRotation(int orientation);

	void onSensorInput(int flag, int value);

	/**
	 * 通知文本
	 */
	void onPlayInfo(String info);

	void onRenderedFirstFrame(int width, int height);

	void onVideoSizeChanged(int width, int height);

	// 转发透传消息
	void onTransparentMsg(int timestamp, int level, int itemCode, final String streamCode, final String msg);
}
