package com.yd.elvetia.gameboxlib;

import android.support.annotation.IntDef;

import com.nortetec.play.PlaySdkManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Sensor ids and data types of DeviceControl.sendSensorInputData; the values are the player's
 * (PlaySdkManager).
 */
public class SensorConstants {

    // 云机传感器id
    @IntDef({PlaySdkManager.SENSOR_TYPE_FRONT_VIDEO, PlaySdkManager.SENSOR_TYPE_LOCATION,
            PlaySdkManager.SENSOR_TYPE_ACCELEROMETER, PlaySdkManager.SENSOR_TYPE_ALTIMETER,
            PlaySdkManager.SENSOR_TYPE_GYRO, PlaySdkManager.SENSOR_TYPE_MAGNETOMETER,
            PlaySdkManager.SENSOR_TYPE_AUDIO, PlaySdkManager.SENSOR_TYPE_BACK_VIDEO,
            PlaySdkManager.SENSOR_TYPE_GRAVITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CloudPhoneSensorId {
    }

    /**
     * Sampling state of a sensor, as the cloud device reports it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SensorState {
    }

    // 音频帧类型(AAC)
    @IntDef({PlaySdkManager.AUDIO_ENCODEC_AAC_SPECIAL_FRAME, PlaySdkManager.AUDIO_ENCODEC_AAC_ORDINARY_FRAME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AudioType {
    }

    // 视频帧类型(H264)
    @IntDef({PlaySdkManager.AUDIO_ENCODEC_H264_SPS_FRAME, PlaySdkManager.AUDIO_ENCODEC_H264_PPS_FRAME,
            PlaySdkManager.AUDIO_ENCODEC_H264_I_FRAME, PlaySdkManager.AUDIO_ENCODEC_H264_P_FRAME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraVideoType {
    }

    // 三轴传感器类型，作为播放器sendSensorData的类型
    @IntDef({PlaySdkManager.SENSOR_TYPE_ACCELEROMETER, PlaySdkManager.SENSOR_TYPE_ALTIMETER,
            PlaySdkManager.SENSOR_TYPE_GYRO, PlaySdkManager.SENSOR_TYPE_MAGNETOMETER,
            PlaySdkManager.SENSOR_TYPE_GRAVITY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SensorType {
    }
}
