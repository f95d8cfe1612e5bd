/*
 * The contract a player renders through. attach and detach reserve the display for one player id,
 * and getRef hands the native handle. The other methods control size, input, rotation and pausing.
 */
package com.nortetec.play;

import android.view.Surface;

/**
 * 显示层
 * 
 */
public interface SWVideoDisplay {

	public abstract long getRef();

	public abstract boolean attach(int decodeType, int playerId);

	public abstract boolean detach(int playerId);

	public abstract void init(int decodeType, int playerId);

	public abstract void release();
	
	public abstract Surface getSurface();

	public abstract void setKeyEventHandler(TouchListener handler);

	void resetVideoSize(int width, int height);

	public abstract boolean isVideoSizeChanged(int width, int height);
	
	public abstract void setOrientation(int orientation);
	
	public abstract void setOnScreenRotationChangedListener(SWViewDisplay.OnScreenRotationListener listener);

	public abstract void pauseOrResume(boolean isResume);
	
}
