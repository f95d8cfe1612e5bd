/*
 * Wraps one SWPlayer for a remote streaming session: a static init loads the native library,
 * either directly or through a network check with retries, then sets up SWRuntime and reports the
 * result to a PlayInitListener. Each instance picks soft or hard decoding at construction, and
 * setParams parses the connection string into an SWDataSource tied to the player, the display view
 * and the data listener. Most control, input, sensor, media and clipboard calls forward to that
 * data source and return -2 or do nothing until setParams has succeeded. Business type, auto
 * quality, video levels and the audio flag are kept in fields, so values set before setParams are
 * applied when the source is created.
 */
package com.nortetec.play;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nortetec.play.log.HandleUploadLog;
import com.nortetec.play.log.MCILog;
import com.nortetec.play.so.HandlerNetworkRequest;

public class PlaySdkManager {

    private static final String APPKEY_DEBUG = "YOUR_DEBUG_APPKEY";
    private static final String APPKEY_COMMERCIAL = "YOUR_COMMERCIAL_APPKEY";

    /**
     * Read only by init, so it must be set before init is called to take effect.
     */
    private static Boolean sUseLocalSo=false;

    private SWDataSource mSwDataSource;

    static {
        // Runs once on class load, so both keys are registered with the log uploader before any
        // init call.
        HandleUploadLog.setAppKey(APPKEY_DEBUG, APPKEY_COMMERCIAL);
    }

    /**
     * @param useLocal: 是否使用本地库 libmci.so, 默认为FALSE 使用播放器自带的库文件
     *                  如果设置为TRUE, 那么下面sso参数可以不写
     */
    public static void setUseLocalSo(boolean useLocal){
        sUseLocalSo=useLocal;
    }

    /**
     * @param application 传入能进行网络访问的 context
     * @param sso         下载的sso文件路径或路径加文件名
     * @param level       日志等级
     * @param listener    初始化结果回调
     * @param ld          日志文件路径目录
     */
    public static void init(Application application, String sso, int level, Boolean writeLogToFile, final PlayInitListener listener,
                            String ip, String ds, String appKey,Boolean use64BitLibMci, String ld){
        // Attempt counter for the download retry in the private overload; the public entry always
        // starts at attempt 1.
        int num = 1;
        init(application,sso,level,writeLogToFile,listener,ip, ds, appKey,use64BitLibMci,ld,num);
    }

    private static void init(final Application application, final String sso, final int level, Boolean writeLogToFile, final PlayInitListener listener,
                             String ip, String ds, String appKey,Boolean use64BitLibMci, final String ld, final int num){

        // Runs on every attempt, including each retry.
        HandleUploadLog.getInstance().init(application, "3.0.14", application.getPackageName(), true);
        // A non-empty sso path or the local flag skips the network check entirely and loads
        // synchronously, calling the listener before init returns.
        if(sUseLocalSo ||!TextUtils.isEmpty(sso)){
            int code = 0;
            String info = "load local so!";
            try {
                if(sUseLocalSo) {
                    // Loads the library by name from the app's own native libraries; the sso
                    // argument is ignored on this branch.
                    System.loadLibrary("mci");
                }else{
                    // System.load needs a full file path, not a bare library name.
                    System.load(sso);
                }
            }catch (Throwable throwable){
                throwable.printStackTrace();
                // This failure reports 10005 with -12 in its text, so it never matches the -11
                // retry rule below.
                code = -12;
                info = "errCode："+code+", info: can't find so";
                if(listener!=null){
                    listener.initCallBack(10005,info);
                }
                return;
            }

            SWRuntime.getInstance().init(application, sso, level, writeLogToFile,ld);
            if(listener != null) {
                // On success the listener gets code 0 and the fixed "load local so!" message.
                listener.initCallBack(code, info);
            }
            return;
        }
        // A new request object is made per attempt and released inside its own callback, so a
        // retry never reuses one.
        final HandlerNetworkRequest networkRequest = new HandlerNetworkRequest();
        MCILog.e(15,"initCallBack num: "+num);
        networkRequest.checkLib(ip,ds,appKey, use64BitLibMci, application,new PlayInitListener() {
            @Override
            public void initCallBack(int code, String info) {
                MCILog.e(15,"initCallBack resultCode: "+code+", msg: "+info);
                if (code == 0) {
                    // The runtime is set up only on code 0; every other code goes straight to the
                    // retry check or the listener.
                    SWRuntime.getInstance().init(application, sso, level, writeLogToFile, ld);
                }
                // 下载失败(-11)时重试, 最多3次. Only the last attempt's result reaches the listener.
                if(code == 10005 && !TextUtils.isEmpty(info) && info.contains("-11") && num < 3) {
                    // Example: attempt 1 fails with 10005 and "-11", so attempt 2 runs; if that
                    // fails the same way attempt 3 runs, and its failure goes to the listener
                    // because num is no longer below 3.
                    init(application, sso, level, writeLogToFile, listener, ip, ds, appKey, use64BitLibMci, ld, num + 1);
                } else if(listener!=null) {
                    listener.initCallBack(code, info);
                }
                // Runs after the nested init call returns, releasing this attempt's request.
                networkRequest.release();
            }
        });
    }

    public static final int LOG_DEFAULT = 1;        // 默认
    public static final int LOG_VERBOSE = 2;        // 冗余
    public static final int LOG_DEBUG = 3;          // 调试
    public static final int LOG_INFO = 4;           // 信息
    public static final int LOG_WARN = 5;           // 警告
    public static final int LOG_ERROR = 6;          // 错误

    public final static int VIDEO_LEVEL_AUTO = 0;      // 原始(适应当前网速下最高画质)
    public final static int VIDEO_LEVEL_HD = 1;        // 超清
    public final static int VIDEO_LEVEL_STANDARD = 2;  // 高清
    public final static int VIDEO_LEVEL_FLUENCY = 3;   // 流畅
    public final static int VIDEO_LEVEL_MAX = 4;       // 画质等级上限值

    // 场景传感器数据类型
    public final static int SENSOR_TYPE_LOCATION = 0xC9;      // GPS定位
    public final static int SENSOR_TYPE_ACCELEROMETER = 0xCA;  //加速度
    public final static int SENSOR_TYPE_ALTIMETER = 0xCB;      // 气压
    public final static int SENSOR_TYPE_GYRO = 0xCC;           // 陀螺仪
    public final static int SENSOR_TYPE_MAGNETOMETER = 0xCD;   // 磁力计

    public final static int SENSOR_TYPE_AUDIO = 0xD3;   // 音频数据
    public final static int SENSOR_TYPE_FRONT_VIDEO = 0xC7;   // 前置摄像头视频数据
    public final static int SENSOR_TYPE_BACK_VIDEO = 0xD4;   // 后置摄像头视频数据

    /**
     * sendSensorData has no case for SENSOR_TYPE_LOCATION; location goes through sendLocationData
     * instead.
     */
    public final static int SENSOR_TYPE_GRAVITY = 0xD5; // 获取重力向量值

    // 解析连接信息失败
    public final static int PARSE_CONNECT_INFO_FAILED = 20003;
    // 视频流无操作超时
    public final static int FOREGROUND_TIMEOUT = 20004;
    // 后台连接超时
    public final static int BACKGROUND_TIMEOUT = 20005;

    // 音频编码格式
    public final static int AUDIO_ENCODEC_AAC_SPECIAL_FRAME = 0;      // AAC特殊帧
    public final static int AUDIO_ENCODEC_AAC_ORDINARY_FRAME = 1;     // AAC

    // 视频编码格式
    public final static int AUDIO_ENCODEC_H264_SPS_FRAME = 0;      // H264 sps
    public final static int AUDIO_ENCODEC_H264_PPS_FRAME = 1;      // H264 pps
    public final static int AUDIO_ENCODEC_H264_I_FRAME = 2;        // H264 i frame
    public final static int AUDIO_ENCODEC_H264_P_FRAME = 3;        // H264 P frame


    // 1: 软解, 2: 硬解
    private int mDecodeType = 2;

    private SWPlayer mSwPlayer;
    private SWDataSourceListener mSWDataSourceListener;
    private MCISdkView mMCISdkView;
    private String mPadCode;

    /**
     * Cached by setVideoLevels so a later setParams can apply them to the new play info.
     */
    private SWPlayInfo.VideoLevel[] mVideoLevels = null;

    /**
     * @param useSoftDecode 使用软解/硬解
     */
    public PlaySdkManager(Context context,
                          Boolean useSoftDecode) {
        if (useSoftDecode) {
            mDecodeType = 1;
            Log.d("MCI", "useSoftDecode");
        } else {
            mDecodeType = 2;
            Log.d("MCI", "useHardDecode");
        }
        // Enables extra MCILog output types for every instance.
        MCILog.addLogSwitchTypes("16,19");

        mSwPlayer = SWPlayer.create(context, mDecodeType);    // 创建播放器
        ScreenHelper.setForceLandScape(false);
    }

    public MCISdkView getMCISdkView(){
        return mMCISdkView;
    }

    /**
     * 播放器数据回调接口
     */
    public void setSWDataSourceListener(SWDataSourceListener listener) {
        mSWDataSourceListener = listener;
    }

    /**
     * 设置播放参数, 解析失败返回 -2
     * @param videoView     视频渲染view
     * @param listener      数据回调接口
     */
    public int setParams(String playInfo, String openSign,
                         int openSignCycle, int keepAlieCycle, MCISdkView videoView, SWDataSourceListener listener) {

        // Keeps the view's decode mode in line with the decoder the player was created with.
        if (mDecodeType == 1) {
            videoView.setUsingSoftDecode(true);
        } else {
            videoView.setUsingSoftDecode(false);
        }

        mMCISdkView = videoView;

        View disp = videoView.getSwDisplay();

        int ret = 0;

        // Replaces any listener set earlier through setSWDataSourceListener.
        mSWDataSourceListener = listener;
        SWPlayInfo swPlayInfo = SWPlayInfo.parse(playInfo);

        if ((swPlayInfo == null)
                || (swPlayInfo.getResultCode() != 0)) {
            // 解析错误，直接返回
            if (mSWDataSourceListener != null) {
                // Parse failures are reported both through the listener and through the -2 return
                // value.
                mSWDataSourceListener.onDisconnected(PARSE_CONNECT_INFO_FAILED);
            }
            ret = -2;
        } else {
            mPadCode = swPlayInfo.getPadCode();
            // Cached levels override the parsed ones only when there are at least three entries;
            // shorter arrays are still forwarded to a live source by setVideoLevels.
            if (mVideoLevels != null && mVideoLevels.length > 2) {// 使用已设置的画质等级
                swPlayInfo.videoLevels = mVideoLevels;
            }
            // A new data source is created on each successful call, bound to this player's id and
            // the current listener.
            mSwDataSource = new SWDataSource(mSwPlayer.getId(), mSWDataSourceListener);
            mSwDataSource.setPlayParams(swPlayInfo, openSign, openSignCycle, keepAlieCycle);

            // Cached values are pushed here because setBusinessType and setAutoControlVideoQuality
            // cannot reach a source that did not yet exist.
            mSwDataSource.setBusinessType(mBusinessType); // 设置业务类型
            mSwDataSource.setAutoControlVideoQuality(mAutoControlVideoQuality);//设置自动调节画质开关

            Util.setAudioResume(mIsAudioResume);

            mSwPlayer.setDataSource(mSwDataSource);
            // Only an SWVideoDisplay can be attached; any other view type leaves the player
            // without a display.
            if (disp instanceof SWVideoDisplay) {
                mSwPlayer.setDisplay((SWVideoDisplay) disp);
            }
            mSwPlayer.setOnVideoSizeChangedListener(mSWDataSourceListener);
        }
        return ret;
    }

    /**
     * 开始播放
     */
    public int start() {
        int ret = -1;
        // Installed before starting so decoder errors during start are caught; stop later clears
        // it.
        MediaCodecRenderer.setDecodeCallBack(new MediaCodecRenderer.DecodeCallBack(){
            @Override
            public void onErrorCallBack(int code, String reason){
                // stop() clears the listener, so it is taken first and told once playback stopped.
                SWDataSourceListener listener = mSWDataSourceListener;
                stop();
                if(listener != null){
                    listener.onDisconnected(code);
                }
            }
        });
        if (mSwPlayer != null){
            Util.setVideoScreenRotation(0);
            // Has an effect only when setParams has created a data source.
            setVideoLevel(VIDEO_LEVEL_HD);
            // Clears the shared Util video state left from a previous session before the player
            // starts.
            Util.setVideoHeight(0);
            Util.setVideoWidth(0);
            Util.setVideoChanged(false);
            // Returns the player's result; -1 means no player exists.
            ret = mSwPlayer.start();
        }
        return ret;
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (mSwDataSource != null) {
           // Pause and resume send different flags to resetTime and different codes to
           // aAVTransReq, so the two calls must stay paired.
           mSwDataSource.resetTime(false);
           mSwDataSource.aAVTransReq(0);
        }
        mSwPlayer.pause();
    }

    /**
     * Remembered so resume and setParams can reapply the caller's audio choice.
     */
    public boolean mIsAudioResume = true;

    public void audioPauseOrResume(boolean isAudioResume) {

        mIsAudioResume = isAudioResume;
        if (mSwPlayer != null) {
            mSwPlayer.audioPauseResume(mIsAudioResume);
        }

    }

    /**
     * 恢复播放
     */
    public void resume() {
        if (mSwDataSource != null) {
            mSwDataSource.resetTime(true);
            mSwDataSource.aAVTransReq(3);
        }
        mSwPlayer.resume();
        // Reapplies the stored audio state, so audio paused by audioPauseOrResume stays paused
        // after a resume.
        mSwPlayer.audioPauseResume(mIsAudioResume);
    }

    public void stop() {
        // Clearing the callback first keeps a decoder error from re-entering stop while the player
        // shuts down.
        MediaCodecRenderer.setDecodeCallBack(null);
        mSwPlayer.stop();
        // After stop no disconnect events reach the old listener until setParams or
        // setSWDataSourceListener sets a new one.
        mSWDataSourceListener = null;
    }

    public void release() {
        mSwPlayer.release();
    }

    /**
     * 设置视频画质等级,e.g. 高清、标准
     */
    public void setVideoLevel(int level) {
        if (mSwDataSource != null) {
            // Only negative levels are dropped here; other values go to the data source unchanged.
            if (level < 0) {
                return;
            }
            mSwDataSource.setVideoLevel(level);
        }
    }

    /**
     * 设置视频画质码率信息和分辨率
     */
    public void setVideoLevels(SWPlayInfo.VideoLevel[] level) {
        // Kept even when no source exists yet, so setParams can use it later.
        mVideoLevels = level;
        if (mSwDataSource != null && level != null && level.length > 0) {
            mSwDataSource.setVideoLevels(level);
        }
    }

    /**
     * 获取设置视频画质等级
     */
    public int getVideoLevel() {
        if (mSwDataSource != null) {
            return mSwDataSource.getVideoLevel();
        }
        // -2 means no data source exists yet, not a real level.
        return -2;
    }

    /**
     * 设置第一次与设置中间timeout无操作超时时间
     */
    public void setNoOpsTimeOut(long timeout, long setInteval) {
        if (mSwDataSource != null) {
            mSwDataSource.setNoOpsTimeOut(timeout, setInteval);
        }
    }

    private static final int KEYCODE_BACK = 0x04;
    private static final int KEYCODE_HOME = 0x03;
    private static final int KEYCODE_MENU = 0x52;

    private static final int ACTION_DOWN = 0x01;
    private static final int ACTION_UP = 0x02;

    public void sendKeyEvent(int action, int keyCode) {
        MCILog.d(8, "sendKeyEvent action : " + action +", keyCode: " + keyCode);
        if (mSwDataSource != null) {
            // Action -1 means a single system key: back, home and menu go to dedicated requests,
            // and any other key code is sent with action 3.
            if (action == -1){
                switch (keyCode){
                    case KEYCODE_BACK:
                        mSwDataSource.requestBack();
                        break;
                    case KEYCODE_HOME:
                        mSwDataSource.requestHome();
                        break;
                    case KEYCODE_MENU:
                        mSwDataSource.requestMenu();
                        break;
                    default:
                        mSwDataSource.sendKeyEvent(3, keyCode);
                        break;
                }
            }else if (action == 0) {
                // Caller actions 0 and 1 are shifted to the internal codes 1 and 2; for example
                // sendKeyEvent(0, 0x04) sends (1, 4) rather than a back request.
                mSwDataSource.sendKeyEvent(ACTION_DOWN, keyCode);
            } else if (action == 1) {
                mSwDataSource.sendKeyEvent(ACTION_UP, keyCode);
            }else {
                // Any other action value is passed through unchanged.
                mSwDataSource.sendKeyEvent(action, keyCode);
            }
        }
    }

    /* 发送传感器数据 */
    public int sendSensorData(int type, float[] data) {
        int ret = -2;
        // Missing values stay 0; for example data {9.8f} sends x 9.8, y 0, z 0, and entries after
        // the third are ignored.
        float x = 0.0f, y = 0.0f, z = 0.0f;
        for (int i = 0; i < data.length; i ++){
            switch (i) {
                case 0:
                    x = data[i];
                    break;
                case 1:
                    y = data[i];
                    break;
                case 2:
                    z = data[i];
                    break;
                default:
                    break;
            }
            if (i == 2) break;
        }
        MCILog.d(11, "sendSensorData type = " + type +", x: "+ x + ", y: "+ y +", z: "+ z);
        if (mSwDataSource != null) {
            switch (type){
                case SENSOR_TYPE_ACCELEROMETER:
                    ret = mSwDataSource.sendInputAccelerometer(x, y, z);
                    break;
                case SENSOR_TYPE_GRAVITY:
                    ret = mSwDataSource.sendInputGravity(x, y, z);
                    break;
                case SENSOR_TYPE_MAGNETOMETER:
                    ret = mSwDataSource.sendInputMagnetometer(x, y, z);
                    break;
                case SENSOR_TYPE_GYRO:
                    ret = mSwDataSource.sendInputGyro(x, y, z);
                    break;
                case SENSOR_TYPE_ALTIMETER:
                    // Only x and y are sent for the altimeter; z is dropped.
                    ret = mSwDataSource.sendInputAltimeter(x, y);
                    break;
                // Unhandled types, including location, audio and video, leave ret at -2.
                default:
                    break;
            }
        }
        return ret;
    }

    public int sendLocationData(float longitude, float latitude, float altitude,
                                float floor, float horizontalAccuracy, float verticalAccuracy,
                                float speed, float direction, String timestamp) {
        MCILog.d(11, "sendLocationData longitude: " + longitude + ", latitude: " + latitude + ", altitude: " + altitude +
                ", floor: " + floor + ", horizontalAccuracy: " + horizontalAccuracy + ", verticalAccuracy: " + verticalAccuracy +
                ", speed: " + speed + ", direction: " + direction + ", timestamp: " + timestamp);
        if (mSwDataSource != null) {
            return mSwDataSource.sendInputLocation(longitude, latitude, altitude, floor, horizontalAccuracy, verticalAccuracy,
                    speed, direction, timestamp);
        }
        return -2;
    }

    /**
     * 发送摄像头视频数据或音频数据
     */
    public int sendAVData(int avType, int frameType, byte[] data){
        int ret = -2;
        MCILog.d(12, "sendAVData avType: " + avType +", frameType: "+ frameType + ", len: "+ data.length);
        if(mSwDataSource != null) {
            switch (avType) {
                // Front and back camera frames take the same path; the type only selects video
                // over audio.
                case SENSOR_TYPE_FRONT_VIDEO:
                case SENSOR_TYPE_BACK_VIDEO:
                    ret = mSwDataSource.sendVideo(frameType, data);
                    break;
                case SENSOR_TYPE_AUDIO:
                    ret = mSwDataSource.sendAudio(frameType, data);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    public void setExtraData(int key, String data) {
        // TextUtils.isEmpty is true for null as well as "", so both are ignored.
        if(mSwDataSource != null && !TextUtils.isEmpty(data)) {
            mSwDataSource.setExtraData(key, data);
        }
    }

    /**
     * 发送透传消息
     */
    public int sendTransparentMsgReq(int keyId, String subKey, String message) {
        if (mSwDataSource != null) {
            return mSwDataSource.sendTransparentMsgReq(keyId, subKey, message);
        }
        return -2;
    }

    public int sendJoystickInput(int index, int pressed, int buttons,
                                 int axislx, int axisly, int axisrx, int axisry) {
        MCILog.d(8,
                "sendJoystickInput index: " + index
                        + ", pressed : " + pressed
                        + ", buttons : " + buttons
                        + ", lx : " + axislx
                        + ", ly : " + axisly
                        + ", rx : " + axisrx
                        + ", ry : " + axisry);
        if (mSwDataSource != null) {
            // The two zeros fill the parameters between buttons and the stick axes, which this
            // method does not expose.
            return mSwDataSource.sendInputGameController(index, pressed, buttons,
                    0, 0, axislx, axisly, axisrx, axisry);
        }
        return -2;
    }
    public void setForcePortrait(Boolean forcePortrait) {
        Util.setForcePortrait(forcePortrait);
    }
    public String getPadCode() {
        return mPadCode;
    }

    public String getVersion() {
        return "3.0.14";
    }

    /**
     * 设置业务类型
     */
    private int mBusinessType = 0;

    public void setBusinessType(int businessType) {
        mBusinessType = businessType;
        if (mSwDataSource != null) {
            mSwDataSource.setBusinessType(mBusinessType);
        }
    }

    /**
     * Cached for the same reason as the business type and applied again in setParams.
     */
    private int mAutoControlVideoQuality = 0;

    /**
     * 设置是否自动调节画质
     */
    public void setAutoControlVideoQuality(int autoControlVideoQuality) {
        mAutoControlVideoQuality = autoControlVideoQuality;
        if (mSwDataSource != null) {
            mSwDataSource.setAutoControlVideoQuality(autoControlVideoQuality);
        }
    }

    /**
     * to云机滚轮事件
     */
    public void sendRoller(MotionEvent event) {
        if (mMCISdkView != null && event != null) {
            // Goes to the display view's own touch handling rather than to the data source.
            mMCISdkView.getSwDisplay().onTouchEvent(event);
        }
    }

    /**
     * 是否开启云鼠标光标
     */
    public void setUseCloudMouse(boolean isUse) {
        Util.setUseMouse(isUse);
    }
    /**
     * 云鼠标光标校准
     */
    public void setAdjustCloudMouse(int adjustCloudMouse) {
        Util.setAdjustMouseCursorTime(adjustCloudMouse);
    }

    /**
     * 复制剪切板内容到远程
     * @param data
     */
    public void copyToRemote(byte[] data) {
        if (null != mSwDataSource) {
            mSwDataSource.copyToRemote(data);
        }
    }


    /** 设置鼠标悬浮检测时间*/
    public void setAdjustMouseHover(int time) {
        Util.setAdjustMouseHover(time);
    }

}
