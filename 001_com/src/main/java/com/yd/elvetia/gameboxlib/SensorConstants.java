package com.yd.elvetia.gameboxlib;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Sensor ids and data types of DeviceControl.sendSensorInputData; the values are the player's.
 */
public class SensorConstants {
    // 云机传感器id
    public static final int SENSOR_FRONT_VIDEO = 199;
    public static final int SENSOR_LOCATION = 201;
    public static final int SENSOR_ACCELEROMETER = 202;
    public static final int SENSOR_ALTIMETER = 203;
    public static final int SENSOR_GYRO = 204;
    public static final int SENSOR_MAGNETOMETER = 205;
    public static final int SENSOR_AUDIO = 211;
    public static final int SENSOR_BACK_VIDEO = 212;
    public static final int SENSOR_GRAVITY = 213;

    // 音频帧类型(AAC)
    public static final int AUDIO_AAC_SPECIAL_FRAME = 0;
    public static final int AUDIO_AAC_ORDINARY_FRAME = 1;

    // 视频帧类型(H264)
    public static final int VIDEO_H264_SPS_FRAME = 0;
    public static final int VIDEO_H264_PPS_FRAME = 1;
    public static final int VIDEO_H264_I_FRAME = 2;
    public static final int VIDEO_H264_P_FRAME = 3;

    @IntDef({SENSOR_FRONT_VIDEO, SENSOR_LOCATION, SENSOR_ACCELEROMETER, SENSOR_ALTIMETER, SENSOR_GYRO,
            SENSOR_MAGNETOMETER, SENSOR_AUDIO, SENSOR_BACK_VIDEO, SENSOR_GRAVITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CloudPhoneSensorId {
    }

    /**
     * Sampling state of a sensor, as the cloud device reports it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SensorState {
    }

    @IntDef({AUDIO_AAC_SPECIAL_FRAME, AUDIO_AAC_ORDINARY_FRAME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioType {
    }

    @IntDef({VIDEO_H264_SPS_FRAME, VIDEO_H264_PPS_FRAME, VIDEO_H264_I_FRAME, VIDEO_H264_P_FRAME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraVideoType {
    }

    // 三轴传感器类型，作为播放器sendSensorData的类型
    @IntDef({SENSOR_ACCELEROMETER, SENSOR_ALTIMETER, SENSOR_GYRO, SENSOR_MAGNETOMETER, SENSOR_GRAVITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SensorType {
    }
}
