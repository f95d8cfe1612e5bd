/*
 * Abstract API for one cloud device session, covering game start and stop, input, sensors, video
 * quality, audio, messages and timeouts. It also defines the listener interfaces that an
 * implementation calls back into. CloudPhoneManager creates DeviceControlImpl instances of it and
 * uses isReleased to decide whether an existing instance can be handed out again or must be
 * replaced.
 */
package com.yd.elvetia.gameboxlib;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;

import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends QueueManager.QueueQueryCallback, so every implementation also has to handle the queue
 * query results defined by that interface.
 */
public abstract class DeviceControl implements QueueManager.QueueQueryCallback {

    /**
     * Listener for a two-way key/value data channel with the device; received data arrives as a
     * Map, and failed sends report an int error code.
     */
    public interface DataTransferListener {
        /*收到箱体发送的数据时回调*/
        void onReceiveData(Map<String, String> data);

        /*发送数据失败回调*/
        void onSendFailed(int errorCode);
    }

    /**
     * Reports the state of one device sensor, with both values drawn from the SensorConstants
     * annotation sets.
     */
    public interface SensorSamplerListener {
        /**
         * 传感器采集状态回调
         */
        void onSensorSamper(@SensorConstants.CloudPhoneSensorId int id, @SensorConstants.SensorState int state);
    }

    /**
     * Playback callbacks for ping, no-operation timeouts, video size and video control.
     * onNoOpsTimeout returns a boolean to the implementation that calls it.
     */
    public interface PlayListener {
        /**
         * 网络延迟更新回调
         */
        void onPingUpdate(int ping);

        /**
         * 无操作超时回调
         *
         * @param timeoutType 超时类型
         * @param time        超时累计时间
         */
        boolean onNoOpsTimeout(int timeoutType, long time);

        /**
         * 视频流尺寸变化回调
         */
        void onVideoSizeChanged(int w, int h);

        void onControlVideo(int action, int value);
    }

    /**
     * 注册数据传输监听器
     */
    public abstract void registerDataTransferListener(DataTransferListener listener);


    /**
     * Registers the SensorSamplerListener that receives the sensor state reports described above.
     */
    public abstract void registerSensorSamplerListener(SensorSamplerListener listener);

    /**
     * 注册游戏监听器
     */
    public abstract void setPlayListener(PlayListener listener);

    /**
     * 发送键盘事件
     */
    public abstract void sendKeyEvent(int action, int keyCode);
    /**
     * 发送键盘事件
     */
    public abstract void sendKeyEvent(int keyCode);

    /**
     * 注册队列监听器
     */
    public abstract void registerQueueCallback(APICallback<QueueRankInfo> queueQueryCallback);

    /**
     * 对云机进行设备信息mock
     */
    public abstract void mockDeviceInfo();


    public abstract void openRedLog(boolean isOpen);

    /**
     * 设置是否强制竖屏
     */
    public abstract void setForcePortrait(boolean lock);

    /**
     * 切换画质
     *
     * @param toLevel 目标画质
     */
    public abstract void switchQuality(@APIConstants.VideoQuality int toLevel);

    /**
     * Takes a plain int level, unlike switchQuality, whose argument carries the VideoQuality
     * annotation.
     */
    public abstract void setAutoControlVideoQuality(int level);


    /**
     * 设置音频开关
     */
    public abstract void setAudioSwitch(boolean isOpen);


    /**
     * 设置手柄按键
     */
    public abstract void setGamePadKey(GamePadKey gamePadKey);

    /**
     * 获取游戏默认画质
     */
    @APIConstants.VideoQuality
    public abstract int getDefaultGameLevel();

    /**
     * 设置支持画质列表
     */
    public abstract void setGameQualityList(List<GameQualityInfo> qualityInfoList);

    /**
     * 关闭云机运行的游戏
     *
     * @param extra 额外参数信息
     */
    public abstract void stopGame(HashMap<String, Object> extra);

    /**
     * Overload of stopGame without the extra parameter map.
     */
    public abstract void stopGame();


    /**
     * Starts the game inside the view with containerId in the given activity and reports the
     * outcome as a String through resultCallback.
     */
    public abstract void startGame(@NonNull Activity activity, @IdRes int containerId, @NonNull APICallback<String> resultCallback);


    /**
     * 设置是否使用云机鼠标
     *
     * @param useCloudMouse true使用鼠标，false不使用
     */
    public abstract void setUseCloudMouse(boolean useCloudMouse);

    /**
     * 调整云机鼠标位置的偏移
     */
    public abstract void setAdjustCloudMouse(int adjustCloudMouse);

    /**
     * 箱体倒计时回调
     */
    public interface TimeCountDownListener {
        /**
         * Receives the remaining time in minutes, as the parameter name says.
         */
        void countDown(int min);
    }

    /**
     * 设置无操作等待的时间以及显示倒计时的时间
     *
     * @param realMin 无操作等待的时间
     * @param showMin 显示倒计时的时间
     */
    public abstract void setNoOpsTimeout(final long realMin, final long showMin);

    /**
     * Registers the countdown listener together with the threshold value it is used with.
     */
    public abstract void setTimeCountDownListener(int timeCountDownThreshold, TimeCountDownListener timeCountDownListener);

    /**
     * CloudPhoneManager hands an instance out again only while this returns false, and replaces it
     * once it returns true.
     */
    public abstract boolean isReleased();


    /**
     * Pairs with getDeviceToken; CloudPhoneManager passes a token into the DeviceControlImpl
     * constructor when it starts a session from one.
     */
    public abstract void setDeviceToken(String token);


    /**
     * 发送消息给云机应用
     * 消息格式为Map
     */
    public abstract void sendMessageToDevice(Map<String, String> map);

    /**
     * Like the Map-only overload, but also names the target package of the message.
     */
    public abstract void sendMessageToDevice(String packageName, Map<String, String> map);

    /**
     * Byte overload. frameType carries the AudioType and CameraVideoType annotations.
     */
    public abstract void sendSensorInputData(@SensorConstants.CloudPhoneSensorId int id, @SensorConstants.AudioType @SensorConstants.CameraVideoType int frameType,byte[] data);

    /**
     * Float overload for sensor readings, where sensorType picks a SensorType and values carries
     * the samples. The byte[] overload carries audio and camera frames.
     */
    public abstract void sendSensorInputData(@SensorConstants.CloudPhoneSensorId int id,@SensorConstants.SensorType int sensorType, float... values);

    /**
     * Protected, so only subclasses and classes in the same package can read the game info.
     */
    protected abstract GameInfoInner getGameInfo();

    public abstract String getDeviceToken();
    public abstract String getDeviceId();

    /**
     * Gives the DeviceInfo that the session was built from.
     */
    public abstract DeviceInfo getDeviceInfo();

}
