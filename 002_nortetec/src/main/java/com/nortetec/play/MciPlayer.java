/*
 * Public entry point to the player. Static init loads the native library, either through SoLoader
 * with the given credentials or from a local or given path, and then initializes SWRuntime. An
 * instance builds a VideoPlayer (hardware by default, software when useSoft is true). setParams
 * parses the connect info into an SWDataSource bound to that player and its display. start, pause,
 * resume, stop and release delegate to the player. Input methods forward to the data source; the
 * int-returning ones give -2 until setParams has created it. start installs the static BaseDecoder
 * error callback, which stops playback and reports the code to the listener.
 */
package com.nortetec.play;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.nortetec.play.loader.SoLoader;
import com.nortetec.play.log.HandleUploadLog;
import com.nortetec.play.log.MCILog;

public class MciPlayer
{
    /**
     * When true, init loads the bundled "mci" library instead of using SoLoader. It must be set
     * before init.
     */
    private static Boolean useLocalSo = false;

    private MCISdkView sdkView;

    private SWDataSource dataSource;

    private VideoPlayer player;

    public static void setUseLocalSo(boolean useLocalSo) {
        MciPlayer.useLocalSo = useLocalSo;
    }

    static {
        HandleUploadLog.setAppKeys("YOUR_APP_KEY", "YOUR_APP_SECRET");
    }

    public static void init(Application application, String path, int logLevel, Boolean storageLog,
                            InitCallback callback, String appKey, String appSecret, String apiEnv,
                            Boolean throwError, String logDir) {
        HandleUploadLog.getInstance().init(application, "3.0.4", application.getPackageName(), true);
        // SoLoader is used only when no local library is requested and path is empty; otherwise
        // System.load needs path to be an absolute file path.
        if (!useLocalSo && TextUtils.isEmpty(path)) {
            SoLoader loader = new SoLoader();
            loader.start2(appKey, appSecret, apiEnv, throwError, application, new InitCallback() {
                @Override
                public void onInitResult(int code, String message) {

                    // SWRuntime is initialized only on code 0, but the caller gets the loader's
                    // code either way. The loader is released after its result arrives.
                    MCILog.e(15, "initCallBack resultCode: " + code + ", msg: " + message);
                    if (code == 0) {
                        SWRuntime.getInstance().init(application, path, logLevel, storageLog, logDir);
                    }
                    if (callback != null) {
                        callback.onInitResult(code, message);
                    }
                    loader.release();
                }
            });
        } else {
            try {
                if (useLocalSo) {
                    System.loadLibrary("mci");
                } else {
                    System.load(path);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                String error = "errCode：-12, info: can't find so";
                if (callback != null) {
                    callback.onInitResult(10005, error);
                }
                return;
            }
            SWRuntime.getInstance().init(application, path, logLevel, storageLog, logDir);
            if (callback != null) {
                callback.onInitResult(0, "load local so!");
            }
        }
    }

    public MciPlayer(Context activity, Boolean useSoft)
    {
        // decodeType already holds DECODE_TYPE_HARD from its field initializer, which runs before
        // this body. A null useSoft throws NullPointerException when unboxed.
        if ( useSoft ) {
            decodeType = VideoPlayer.DECODE_TYPE_SOFT;
        }

        player = VideoPlayer.create(activity, decodeType);

        ErrorNotifier.setEnabled(false);
    }

    // 日志级别
    public static final int LOG_DEFAULT = 1;
    public static final int LOG_VERBOSE = android.util.Log.VERBOSE;
    public static final int LOG_DEBUG = android.util.Log.DEBUG;
    public static final int LOG_INFO = android.util.Log.INFO;
    public static final int LOG_WARN = android.util.Log.WARN;
    public static final int LOG_ERROR = android.util.Log.ERROR;

    // 视频等级
    public static final int VIDEO_LEVEL_AUTO = 0;
    public static final int VIDEO_LEVEL_HD = 1;
    public static final int VIDEO_LEVEL_STANDARD = 2;
    public static final int VIDEO_LEVEL_FLUENCY = 3;
    public static final int VIDEO_LEVEL_MAX = 4;

    //  传感器类型
    public static final int SENSOR_TYPE_LOCATION = 201;
    public static final int SENSOR_TYPE_ACCELEROMETER = 202;
    public static final int SENSOR_TYPE_ALTIMETER = 203;
    public static final int SENSOR_TYPE_GYRO = 204;
    public static final int SENSOR_TYPE_MAGNETOMETER = 205;

    public static final int SENSOR_TYPE_AUDIO = 211;
    public static final int SENSOR_TYPE_FRONT_VIDEO = 199;
    public static final int SENSOR_TYPE_BACK_VIDEO = 212;

    public static final int SENSOR_TYPE_GRAVITY = 213;

    /**
     * Codes passed to PlayerListener.onPlayError; setParams sends PARSE_CONNECT_INFO_FAILED.
     */
    public static final int PARSE_CONNECT_INFO_FAILED = 20003;
    public static final int FOREGROUND_TIMEOUT = 20004;
    public static final int BACKGROUND_TIMEOUT = 20005;

    /**
     * The AAC and H.264 frame-type constants reuse values 0 to 3, so a frameType only has meaning
     * together with the type given to sendAVData.
     */
    public static final int AUDIO_ENCODEC_AAC_SPECIAL_FRAME = 0;
    public static final int AUDIO_ENCODEC_AAC_ORDINARY_FRAME = 1;
    public static final int AUDIO_ENCODEC_H264_SPS_FRAME = 0;
    public static final int AUDIO_ENCODEC_H264_PPS_FRAME = 1;
    public static final int AUDIO_ENCODEC_H264_I_FRAME = 2;
    public static final int AUDIO_ENCODEC_H264_P_FRAME = 3;

    /**
     * Levels from setVideoLevels; setParams applies them to the parsed play info only when there
     * are more than two.
     */
    private SWPlayInfo.VideoLevel[] videoLevels = null;
    private int decodeType = VideoPlayer.DECODE_TYPE_HARD; //默认硬解

    private String padCode;

    public MCISdkView getMCISdkView()
    {
        return sdkView;
    }

    private PlayerListener listener;

    public void setSWDataSourceListener(PlayerListener listener)
    {
        this.listener = listener;
    }

    /**
     * Must succeed before start or any input method can reach a data source. It returns -2, and
     * notifies the listener, when the connect info cannot be parsed or parses with a nonzero
     * result code.
     */
    public int setParams(String connectInfo, String stsToken, int width, int height, MCISdkView view,
        PlayerListener SWListener)
    {
        if (decodeType == VideoPlayer.DECODE_TYPE_SOFT) {
            view.setUsingSoftDecode(true);
        } else {
            view.setUsingSoftDecode(false);
        }
        this.sdkView = view;
        View videoDisplayView = view.getSwDisplay();
        this.listener = SWListener;
        SWPlayInfo playInfo = SWPlayInfo.parse(connectInfo);
        if (playInfo == null || playInfo.getResultCode() != 0) {
            if (listener != null) {
                listener.onPlayError(PARSE_CONNECT_INFO_FAILED);
            }
            return -2;
        }

        padCode = playInfo.getPadCode();

        // 自己设置的码流等级优先
        if (videoLevels != null && videoLevels.length > 2) {
            playInfo.levels = videoLevels;
        }
        dataSource = new SWDataSource(player.getId(), listener);
        dataSource.setPlayParams(playInfo, stsToken, width, height);
        // Pushes the last audio state into the process-wide PlayerUtils flag before the data
        // source is attached.
        PlayerUtils.setAudioResume(mIsAudioResume);
        player.setDataSource(dataSource);

        // The display is attached only when the view's display is an SWVideoDisplay; otherwise the
        // player has none.
        if ((videoDisplayView instanceof SWVideoDisplay)) {
            player.setDisplay((SWVideoDisplay) videoDisplayView);
        }
        player.setOnVideoSizeChangedListener(listener);

        return 0;
    }

    public int start()
    {
        // Static and shared, so decoder errors from every decoder go to the MciPlayer that started
        // last. After reporting, the listener is cleared, so at most one error reaches it per
        // start.
        BaseDecoder.setErrorCallback(new BaseDecoder.ErrorCallback() {
            @Override
            public void onError(int code, String msg) {
                // stop() 会清空监听，先保留以便通知错误
                PlayerListener errorListener = MciPlayer.this.listener;
                MciPlayer.this.stop();
                if (errorListener != null) {
                    errorListener.onPlayError(code);
                    MciPlayer.this.listener = null;
                }
            }
        });
        if (player != null) {
            setVideoLevel(VIDEO_LEVEL_HD);
            return player.start();
        }
        return -1;
    }

    public void pause()
    {
        if (dataSource != null) {
            dataSource.resetTime(false);
        }
        player.pause();
    }

    /**
     * Holds the last value given to audioPauseOrResume. resume() reapplies it, and setParams
     * passes it to PlayerUtils.setAudioResume.
     */
    public boolean mIsAudioResume = true;

    public void audioPauseOrResume(boolean isResume)
    {
        mIsAudioResume = isResume;
        if (player != null) {
            player.audioPauseResume(isResume);
        }
    }

    public void resume()
    {
        if (dataSource != null) {
            dataSource.resetTime(true);
        }
        player.resume();
        player.audioPauseResume(mIsAudioResume);
    }

    /**
     * The callback is removed first, so decoder stop errors during player.stop() do not re-enter
     * stop through the callback.
     */
    public void stop()
    {
        BaseDecoder.setErrorCallback(null);
        player.stop();
        listener = null;
    }

    public void release()
    {
        player.release();
    }

    public void setVideoLevel(int value)
    {
        // Negative values are ignored; values above VIDEO_LEVEL_MAX are not checked here.
        if (dataSource != null && value >= 0) {
            dataSource.setVideoLevel(value);
        }
    }

    public void setVideoLevels(SWPlayInfo.VideoLevel[] value)
    {
        videoLevels = value;
        // A null or empty array is stored but not forwarded.
        if (dataSource != null && value != null && value.length > 0) {
            dataSource.setVideoLevels(value);
        }
    }

    public int getVideoLevel()
    {
        if (dataSource != null) {
            return dataSource.getVideoLevel();
        }
        return -2;
    }

    public void setNoOpsTimeOut(long foregroundTimeOut, long backgroundTimeOut)
    {
        if (dataSource != null) {
            dataSource.setNoOpsTimeOut(foregroundTimeOut, backgroundTimeOut);
        }
    }

    /**
     * 输入按键事件，home、back、menu三种按键单独处理，其他keyCode按动作类型发送
     *
     * @param action
     *            类型，按下和抬起的类型
     * @param keyCode
     *            按键编码
     */
    public void sendKeyEvent(int action, final int keyCode)
    {
        MCILog.d(8, "sendKeyEvent action : " + action + ", keyCode: " + keyCode);
        if (this.dataSource != null) {
            // Home, back and menu ignore action and send one request per call, so a down event
            // followed by an up event sends two requests.
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME: // 输入Home
                    dataSource.requestHome();
                    return;
                case KeyEvent.KEYCODE_BACK: // 输入Back
                    dataSource.requestBack();
                    return;
                case KeyEvent.KEYCODE_MENU: // 输入Menu
                    dataSource.requestMenu();
                    return;
                default:
                    // A keyCode of -1 is always sent with action 3, whatever action was given.
                    // Android ACTION_DOWN and ACTION_UP are mapped to MCIKeyEvent constants, and
                    // any other action is passed through unchanged.
                    if (keyCode == -1) {
                        dataSource.sendKeyEvent(3, keyCode);
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        dataSource.sendKeyEvent(MCIKeyEvent.ACTION_DOWN, keyCode);
                    } else if (action == KeyEvent.ACTION_UP) {
                        dataSource.sendKeyEvent(MCIKeyEvent.ACTION_UP, keyCode);
                    } else {
                        dataSource.sendKeyEvent(action, keyCode);
                    }
            }
        }
    }

    public int sendSensorData(int type, float[] sensorData)
    {
        float x = 0, y = 0, z = 0;
        // Only the first three values are read, and missing ones stay 0: {1.5f, 2f} gives x = 1.5,
        // y = 2, z = 0. A null array throws NullPointerException.
        for (int i = 0; i < sensorData.length; i++) {
            switch (i) {
                case 0: //x
                    x = sensorData[i];
                    break;
                case 1: //y
                    y = sensorData[i];
                    break;
                case 2: //z
                    z = sensorData[i];
                    break;
                default:
                    break;
            }
            if (i == 2) {
                break;
            }
        }
        MCILog.d(11, "sendSensorData type = " + type + ", x: " + x + ", y: " + y + ", z: " + z);
        int ret = -2;
        if (dataSource != null) {
            // Any other type returns -2 even when a data source exists. That includes
            // SENSOR_TYPE_LOCATION, which uses sendLocationData instead.
            switch (type) {
                case SENSOR_TYPE_GRAVITY:
                    ret = dataSource.sendInputGravity(x, y, z);
                    break;
                case SENSOR_TYPE_ACCELEROMETER:
                    ret = dataSource.sendInputAccelerometer(x, y, z);
                    break;
                case SENSOR_TYPE_MAGNETOMETER:
                    ret = dataSource.sendInputMagnetometer(x, y, z);
                    break;
                case SENSOR_TYPE_GYRO:
                    ret = dataSource.sendInputGyro(x, y, z);
                    break;
                case SENSOR_TYPE_ALTIMETER: // 海拔计，仅支持x，y两个数据
                    ret = dataSource.sendInputAltimeter(x, y);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    public int sendLocationData(float longitude, float latitude, float altitude, float floor, float horizontalAccuracy,
        float verticalAccuracy, float speed, float direction, String timestamp)
    {
        MCILog.d(11, "sendLocationData longitude: " + longitude + ", latitude: " + latitude
            + ", altitude: " + altitude + ", floor: " + floor + ", horizontalAccuracy: " + horizontalAccuracy
            + ", verticalAccuracy: " + verticalAccuracy + ", speed: " + speed + ", direction: " + direction
            + ", timestamp: " + timestamp);
        int ret = -2;
        if (dataSource != null) {
            ret = dataSource.sendInputLocation(longitude, latitude, altitude, floor, horizontalAccuracy,
                verticalAccuracy, speed, direction, timestamp);
        }
        return ret;
    }

    public int sendAVData(int type, int frameType, byte[] buf)
    {
        // buf must not be null, because its length is logged before any check.
        MCILog.d(12, "sendAVData avType: " + type + ", frameType: " + frameType + ", len: "
            + buf.length);
        int ret = -2;
        if (dataSource != null) {
            // Both camera types go to sendVideo; any type other than audio or video returns -2.
            switch (type) {
                case SENSOR_TYPE_AUDIO: // 发送音频消息
                    ret = dataSource.sendAudio(frameType, buf);
                    break;
                case SENSOR_TYPE_BACK_VIDEO:
                case SENSOR_TYPE_FRONT_VIDEO: // 发送视频消息
                    ret = dataSource.sendVideo(frameType, buf);
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * 设置额外的数据，数据为空时忽略
     */
    public void setExtraData(int sendDataType, String extraData)
    {
        if (dataSource != null && !TextUtils.isEmpty(extraData)) {
            dataSource.setExtraData(sendDataType, extraData);
        }

    }

    /**
     * 发送透传消息
     */
    public int sendTransparentMsgReq(int msgType, String data, String token)
    {
        if (dataSource != null) {
            return dataSource.sendTransparentMsgReq(msgType, data, token);
        }
        return -2;
    }

    /**
     * 发送透传消息应答
     */
    public int sendTransparentMsgRes(int msgType, int result, String info)
    {
        if (dataSource != null) {
            return dataSource.sendTransparentMsgRes(msgType, result, info);
        }
        return -2;
    }

    /**
     * 输入手柄信息
     *
     * @param index
     *            设备编号
     * @param btnMask32
     *            按钮输入的bitmask
     * @param lx
     *            左摇杆X轴
     * @param ly
     *            左摇杆Y轴
     * @param rx
     *            右摇杆X轴
     * @param ry
     *            右摇杆Y轴
     */
    public int sendJoystickInput(int index, int noGamepad, int btnMask32, int lx, int ly, int rx, int ry)
    {
        MCILog.d(8,
            "sendJoystickInput index: " + index + ", pressed : " + noGamepad + ", buttons : " + btnMask32 + ", lx : "
                + lx + ", ly : " + ly + ", rx : " + rx + ", ry : " + ry);
        if (dataSource != null) {
            return dataSource.sendInputGameController(index, noGamepad, btnMask32, 0, 0, lx, ly, rx, ry);
        }
        return -2;
    }

    /**
     * 强制竖屏
     */
    public void setForcePortrait(Boolean forcePortrait)
    {
        // Writes a static flag, so it applies to every player in the process.
        PlayerUtils.setForcePortrait(forcePortrait);
    }

    public String getPadCode()
    {
        return padCode;
    }

    public String getVersion() {
        return "3.0.4";
    }

}
