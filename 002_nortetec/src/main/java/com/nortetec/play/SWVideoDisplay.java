package com.nortetec.play;

import android.view.Surface;

/**
 * 视频渲染器对象，负责驱动渲染器绘制画面
 */
public interface SWVideoDisplay {
	/**
	 * 获取JNI引用对象
	 * @return JNI引用指针
	 */
	long getRef();

	/**
	 * 绑定处理任务
	 * @param type 视频解码方式
	 * @param id 任务Id
	 * @return true:绑定成功，false:绑定失败
	 */
	boolean attach(int type,int id);

	/**
	 * 解绑某个任务
	 * @param id 任务id
	 * @return true:解绑成功，false:解绑失败
	 */
	boolean detach(int id);

	/**
	 * 初始化一个解码的任务
	 * @param type 视频解码方式
	 * @param id 解码任务Id
	 */
	void init(int type,int id);

	/**
	 * 获取渲染器
	 * @return 渲染器指针
	 */
	Surface getSurface();

	/**
	 * 设置触摸事件处理
	 * @param l 触摸事件回调指针，框架会在合适时机调用此指针
	 */
    void setKeyEventHandler(TouchListener l);

	/**
	 * 重新设置视频尺寸
	 * @param w 视频宽
	 * @param h 视频高
	 */
	void resetVideoSize(int w, int h);

	/**
	 * 判断原视频是否改变
	 * @param w 新视频宽
	 * @param h 新视频高
	 * @return true:视频尺寸有变，false:视频尺寸没变
	 */
	boolean isVideoSizeChanged(int w, int h);

	/**
	 * 视频画面方向
	 * @param orientation 方向 0按画面尺寸判断，1纵向
	 */
	void setOrientation(int orientation);

	/**
	 * 屏幕旋转监听
	 */
	void setOnScreenRotationChangedListener(SWViewDisplay.ScreenRotationListener l);

	/**
	 * 释放显示渲染组件
	 */
	void release();

	/**
	 * 暂停或恢复渲染
	 * @param isResume true恢复，false暂停
	 */
	void pauseOrResume(boolean isResume);
}
