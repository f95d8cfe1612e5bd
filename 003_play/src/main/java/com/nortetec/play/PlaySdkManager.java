/*
 * Wraps one cloud-play session around an SWPlayer and its SWDataSource. The static init first gets
 * the native library loaded, either fetched through LibraryLoader with up to three attempts or
 * loaded from a local path, then starts SWRuntime and reports one result to a PlayInitListener. An
 * instance follows setParams, start, then pause, resume and stop, with release last. setParams
 * parses the connect info and builds the data source that the input, sensor, AV and settings
 * methods forward to; while it is null they return -2 or do nothing. Video level, level list,
 * business type and quality flag are cached in fields, so values set before setParams still reach
 * the data source when it is built or started.
 */
package com.nortetec.play;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.nortetec.play.log.HandleUploadLog;
import com.nortetec.play.log.MCILog;
import com.nortetec.play.loader.LibraryLoader;

public class PlaySdkManager {
    public static final int LOG_DEFAULT = 1;
    public static final int LOG_VERBOSE = 2;
    public static final int LOG_DEBUG = 3;
    public static final int LOG_INFO = 4;
    public static final int LOG_WARN = 5;
    public static final int LOG_ERROR = 6;
    /**
     * VIDEO_LEVEL_SD is the level start requests when no level object is cached, and
     * VIDEO_LEVEL_HD (2) is the length threshold setParams uses for a preset level list.
     */
    public static final int VIDEO_LEVEL_AUTO = 0;
    public static final int VIDEO_LEVEL_SD = 1;
    public static final int VIDEO_LEVEL_HD = 2;
    public static final int VIDEO_LEVEL_STANDARD = 3;
    public static final int VIDEO_LEVEL_FLUENCY = 4;
    public static final int VIDEO_LEVEL_MAX = 5;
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
     * Passed to onDisconnected when setParams cannot parse the connect info.
     */
    public static final int PARSE_CONNECT_INFO_FAILED = 20003;
    public static final int FOREGROUND_TIMEOUT = 20004;
    public static final int BACKGROUND_TIMEOUT = 20005;
    public static final int AUDIO_ENCODEC_AAC_SPECIAL_FRAME = 0;
    public static final int AUDIO_ENCODEC_AAC_ORDINARY_FRAME = 1;
    public static final int AUDIO_ENCODEC_H264_SPS_FRAME = 0;
    public static final int AUDIO_ENCODEC_H264_PPS_FRAME = 1;
    public static final int AUDIO_ENCODEC_H264_I_FRAME = 2;
    public static final int AUDIO_ENCODEC_H264_P_FRAME = 3;

    private static final String APPKEY_DEBUG = "YOUR_DEBUG_APP_KEY";
    private static final String APPKEY_COMMERCIAL = "YOUR_COMMERCIAL_APP_KEY";

    /**
     * Preset level list from setVideoLevels. setParams puts it in place of the parsed list only
     * when it holds more than VIDEO_LEVEL_HD entries, that is at least three. release clears it.
     */
    private SWPlayInfo.VideoLevel[] mVideoLevels = null;
    /**
     * Last level object given to setVideoLevel. start re-applies it, or requests VIDEO_LEVEL_SD
     * when it is null. release clears it.
     */
    private SWPlayInfo.VideoLevel mVideoLevel = null;

    /**
     * Static and shared by all managers. When true, init skips both the download and arm_lib_path
     * and loads the library named "mci" with System.loadLibrary, so it must be set before init.
     */
    private static Boolean sUseLocalSo = false;
    public static void setUseLocalSo(boolean bUseLocalSo) {
        sUseLocalSo = bUseLocalSo;
    }

    static {
        // Runs once when the class is loaded, so the upload log holds both keys before any init
        // call.
        HandleUploadLog.setAppKey(APPKEY_DEBUG, APPKEY_COMMERCIAL);
    }

    /**
     * @param application    the application instance
     * @param arm_lib_path   the library path
     * @param processMode    process mode
     * @param display_attach display attach flag
     * @param listener       PlayInitListener callback
     * @param appKey         for identify the different caller
     * @param appSecret      for identify secret data
     * @param serverUrl      server url
     * @param extraInfoJson  extra info in json format;
     * @param use64Bit       should we use 64 bit so
     */
    public static void init(Application application, String arm_lib_path, int processMode, Boolean display_attach,
                            final PlayInitListener listener, final String appKey, final String appSecret,
                            final String serverUrl, final Boolean use64Bit, final String extraInfoJson) {
        // The public entry always starts at attempt 1; the private overload raises the count on
        // each retry.
        init(application, arm_lib_path, processMode, display_attach, listener, appKey, appSecret, serverUrl, use64Bit, extraInfoJson, 1);
    }

    private static void init(final Application application, final String arm_lib_path, final int processMode, final Boolean display_attach,
                             final PlayInitListener listener, final String appKey, final String appSecret,
                             final String serverUrl, final Boolean use64Bit, final String extraInfoJson,
                             final int initCount) {
        // Runs on every attempt, retries included, with the same version string that getVersion
        // returns.
        HandleUploadLog.getInstance().init(application, "3.0.15", application.getPackageName(),true);
        // The download path is taken only when local loading is off and no path is given. A
        // non-empty path with sUseLocalSo false goes to System.load instead.
        if (!sUseLocalSo && TextUtils.isEmpty(arm_lib_path)) {
            // Each attempt gets its own loader, which is released inside its own callback.
            final LibraryLoader libraryLoader = new LibraryLoader();
            MCILog.e(15, "initCallBack num: " + initCount);
            libraryLoader.init(appKey, appSecret, serverUrl, use64Bit, application, new PlayInitListener() {
                @Override
                public void initCallBack(int resultCode, String msg) {
                    MCILog.e(15, "initCallBack resultCode: " + resultCode + ", msg: " + msg);
                    // On success the runtime is started here, before the caller's listener hears
                    // code 0.
                    if (resultCode == 0) {
                        SWRuntime.getInstance().init(application, arm_lib_path, processMode, display_attach, extraInfoJson);
                    }else if (resultCode == 10005
                            && !TextUtils.isEmpty(msg) && msg.contains("-11") && initCount < 3) {
                        // Retry rule: code 10005 whose message contains "-11", while fewer than
                        // three attempts have run. Example: attempt 1 fails with such a message
                        // that also contains "64-bit instead of 32-bit", so attempt 2 runs with
                        // use64Bit false. If attempt 3 fails the same way, initCount is 3, so the
                        // failure goes straight to the listener.
                        boolean using64Bitso = use64Bit;
                        // Only a message about a 64-bit/32-bit mismatch switches the next attempt
                        // to the 32-bit library; any other "-11" failure retries with the same
                        // choice.
                        if (msg.contains("64-bit instead of 32-bit")) {
                            using64Bitso = false;
                        }
                        MCILog.e(15, "using64Bitso : " + using64Bitso);
                        init(application, arm_lib_path, processMode, display_attach, listener, appKey, appSecret, serverUrl, Boolean.valueOf(using64Bitso), extraInfoJson, initCount + 1);
                        // A retry returns before the listener is reached, so the caller gets
                        // exactly one initCallBack, for the last attempt. This attempt's loader
                        // is released.
                        libraryLoader.release();
                        return;
                    }

                    // Reached on success and on every failure that is not retried, so the caller
                    // hears the final code and message.
                    if (listener != null) {
                        listener.initCallBack(resultCode, msg);
                    }

                    libraryLoader.release();
                }
            });
        } else {

            // A load failure of any Throwable is reported as code 10005 with an errCode -12
            // message, and init stops before SWRuntime starts.
            try {
                if (sUseLocalSo) {
                    System.loadLibrary("mci");
                } else {
                    System.load(arm_lib_path);
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
                String msg = "errCode：-12, info: can't find so";
                if (listener != null) {
                    listener.initCallBack(10005, msg);
                }
                return;
            }

            // The runtime starts only after the library has loaded; in this branch the listener is
            // called directly from within init.
            SWRuntime.getInstance().init(application, arm_lib_path, processMode, display_attach, extraInfoJson);

            if (listener != null) {
                listener.initCallBack(0, "load local so!");
            }
        }
    }

    /**
     * Created in the constructor and set to null by release. pause and resume call it without a
     * null check, so they need a player that has not been released.
     */
    private SWPlayer mSwPlayer;
    private MCISdkView mMCISdkView;
    /**
     * Rebuilt by each successful setParams. It is null before that and after release, and the
     * forwarding methods then return -2 or do nothing.
     */
    private SWDataSource mSwDataSource;

    private SWDataSourceListener mSWDataSourceListener;
    /**
     * Set from the parsed connect info. A later setParams that fails to parse leaves the previous
     * value.
     */
    private String mPadCode;

    /**
     * Kept here so that a value set before setParams is applied when the data source is built.
     */
    private int mBusinessType = 0;

    private int mAutoControlVideoQuality = 0;

    /**
     * Fixed by the constructor. setParams uses it to tell the view whether soft decoding is in
     * use.
     */
    private int mDecodeType = SWPlayer.DECODE_TYPE_HARD;

    /**
     * Audio on/off flag. audioPauseOrResume updates it, setParams hands it to Util, and resume
     * re-applies it after the player resumes, so muted audio stays muted across pause and resume.
     */
    public boolean mIsAudioResume = true;

    /**
     * bSoftDecode is unboxed, so passing null throws NullPointerException.
     */
    public PlaySdkManager(Context context, Boolean bSoftDecode) {
        if(bSoftDecode) {
            mDecodeType = SWPlayer.DECODE_TYPE_SOFT;
            Log.d("MCI", "useSoftDecode");
        }else {
            mDecodeType = SWPlayer.DECODE_TYPE_HARD;
            Log.d("MCI", "useHardDecode");
        }

        mSwPlayer = SWPlayer.create(context, mDecodeType);

        RotationHelper.setLandscape(false);
    }

    public MCISdkView getMCISdkView() {
        return mMCISdkView;
    }

    /**
     * setParams overwrites this with its own listener argument, so a listener set here only lasts
     * until the next setParams.
     */
    public void setSWDataSourceListener(SWDataSourceListener swDataSourceListener) {
        mSWDataSourceListener = swDataSourceListener;
    }

    /**
     *
     * @param connectInfo
     * @param cookie
     * @param istun
     * @param iscontain240
     * @param mciSdkView
     * @param swDataSourceListener
     * @return 0:success
     * -2:connectInfo 参数解析失败
     */
    public int setParams(String connectInfo, String cookie, int istun, int iscontain240, MCISdkView mciSdkView, SWDataSourceListener swDataSourceListener) {
        // Returns 0 or -2. On a parse failure the listener receives onDisconnected(20003), and any
        // earlier data source and pad code are left unchanged.
        int ret = 0;

        // The view's decode mode is set before parsing, so it applies even when the connect info
        // is bad.
        if(mDecodeType == SWPlayer.DECODE_TYPE_SOFT) {
            mciSdkView.setUsingSoftDecode(true);
        }else {
            mciSdkView.setUsingSoftDecode(false);
        }

        mMCISdkView = mciSdkView;
        View renderView = mMCISdkView.getSwDisplay();
        mSWDataSourceListener = swDataSourceListener;

        SWPlayInfo playInfo = SWPlayInfo.parse(connectInfo);
        if (playInfo == null || playInfo.getResultCode() != 0) {
            if (mSWDataSourceListener != null) {
                mSWDataSourceListener.onDisconnected(PARSE_CONNECT_INFO_FAILED);
            }
            ret = -2;
        } else {
            mPadCode = playInfo.getPadCode();

            // Example: a preset list of 3 entries (3 > 2) replaces the parsed levels; a list of 2
            // or fewer entries is ignored here.
            if (mVideoLevels != null && mVideoLevels.length > VIDEO_LEVEL_HD) {//预设的videoLevels覆盖playInfo.videoLevels
                playInfo.videoLevels = mVideoLevels;
            }

            // The data source is bound to this player's id. Each successful call builds a new one,
            // so settings made on the old one are lost except those cached in fields and
            // re-applied below.
            mSwDataSource = new SWDataSource(mSwPlayer.getId(), mSWDataSourceListener);
            mSwDataSource.setPlayParams(playInfo, cookie, istun, iscontain240);
            mSwDataSource.setBusinessType(mBusinessType);//设置默认传入类型
            mSwDataSource.setAutoControlVideoQuality(mAutoControlVideoQuality);
            Util.setAudioResume(mIsAudioResume);
            mSwPlayer.setDataSource(mSwDataSource);
            // The player renders into the view's display only when that display is an
            // SWVideoDisplay.
            if (renderView instanceof SWVideoDisplay) {
                mSwPlayer.setDisplay((SWVideoDisplay) renderView);
            }
            // The same listener also receives the player's video size callbacks, which
            // SWDataSourceListener routes to its two-argument onVideoSizeChanged.
            mSwPlayer.setOnVideoSizeChangedListener(mSWDataSourceListener);
        }

        return ret;
    }

    public int start() {
        // Returns -1 after release, otherwise the player's own start result.
        int ret = -1;

        // On a decode error the listener hears onDisconnected once and is then cleared, so later
        // errors are not reported, and the session stops. stop also unregisters this callback.
        MediaCodecRenderer.setDecodeCallBack(new MediaCodecRenderer.DecodeCallBack() {
            @Override
            public void onErrorCallBack(int errCode, String errMsg) {
                if(mSWDataSourceListener != null) {
                    mSWDataSourceListener.onDisconnected(errCode);
                    mSWDataSourceListener = null;
                }
                stop();
            }
        });

        if (mSwPlayer != null) {
            if (mSwDataSource != null) {
                // The data source is attached again, so a restart after stop, as in reConnect,
                // uses the current one.
                mSwPlayer.setDataSource(mSwDataSource);
            }

            //启动时设置videoLevel
            if (mVideoLevel == null) {
                // A level set earlier through setVideoLevel(int) is not cached, so it is replaced
                // here by SD (1) unless a level object was cached.
                setVideoLevel(VIDEO_LEVEL_SD);
            } else {
                setVideoLevel(mVideoLevel);
            }

            // The shared video size and change flag are cleared before the player starts, so
            // values from an earlier session do not carry over.
            Util.setVideoHeight(0);
            Util.setVideoWidth(0);
            Util.setVideoChanged(false);

            ret = mSwPlayer.start();
        }

        return ret;
    }

    public void pause() {
        // pause sends aAVTransReq code 0, and resume sends code 3.
        if (mSwDataSource != null) {
            mSwDataSource.resetTime(false);
            mSwDataSource.aAVTransReq(0);
        }
        mSwPlayer.pause();
    }

    public void audioPauseOrResume(boolean isResume) {
        this.mIsAudioResume = isResume;
        if (mSwPlayer != null) {
            mSwPlayer.audioPauseResume(isResume);
        }
    }

    public void resume() {
        if (mSwDataSource != null) {
            mSwDataSource.resetTime(true);//重置到前台时间
            mSwDataSource.aAVTransReq(3);
        }
        mSwPlayer.resume();
        // The audio state is re-applied after the player resumes, using the flag kept by
        // audioPauseOrResume.
        mSwPlayer.audioPauseResume(mIsAudioResume);
    }

    public void stop() {
        // The decode callback is unregistered and the listener dropped, so no further disconnect
        // report reaches the caller. reConnect puts the listener back.
        MediaCodecRenderer.setDecodeCallBack(null);
        if (mSwPlayer != null)
        mSwPlayer.stop();

        mSWDataSourceListener = null;
    }

    public void release() {
        // Must run at most once: the player is used without a null check and is then set to null.
        mSwPlayer.release();
        mVideoLevel = null;
        mVideoLevels = null;
        mMCISdkView = null;
        mSwPlayer = null;
        mSwDataSource = null;
    }

    public void setVideoLevel(int videoLevel) {
        // Any non-negative level is forwarded without being cached, and nothing is sent before
        // setParams.
        if (mSwDataSource != null && videoLevel >= 0) {
            mSwDataSource.setVideoLevel(videoLevel);
        }
    }

    public void setVideoLevel(SWPlayInfo.VideoLevel videoLevel){
        // The object is cached even before setParams, so start can apply it later. A null argument
        // leaves the cache unchanged.
        if (videoLevel != null) {
            mVideoLevel = videoLevel;
            if (mSwDataSource != null) {
                mSwDataSource.setVideoLevel(videoLevel.resolutionLevel,videoLevel.width,videoLevel.height,videoLevel.videoQuality,videoLevel.bitrate,videoLevel.maxfps);
            }
        }
    }

    public void setVideoLevels(SWPlayInfo.VideoLevel [] videoLevel){
        // The list is cached even when null or empty, but it is forwarded to a live data source
        // only when it has entries.
        mVideoLevels = videoLevel;
        if (mSwDataSource != null && videoLevel != null && videoLevel.length > 0) {
            mSwDataSource.setVideoLevels(videoLevel);
        }
    }

    public int getVideoLevel() {
        if (mSwDataSource != null) {
            return mSwDataSource.getVideoLevel();
        } else {
            // -2 means setParams has not built a data source.
            return -2;
        }
    }

    /**
     * The timeouts are not cached, so a call made before setParams has no effect.
     */
    public void setNoOpsTimeOut(long foregroundTime, long backgroundTime) {
        if (mSwDataSource != null) {
            mSwDataSource.setNoOpsTimeOut(foregroundTime, backgroundTime);
        }
    }

    public void sendKeyEvent(int action, int keyCode) {
        MCILog.d(8, "sendKeyEvent action : " + action + ", keyCode: " + keyCode);

        if (mSwDataSource != null) {
            // Mapping: MotionEvent down and up become MCIKeyEvent actions. Action -1 means a
            // single key press: HOME, MENU and BACK use dedicated requests, and other keys are
            // sent with action 3. Any other action passes through unchanged. Example: (-1,
            // KEYCODE_BACK) calls requestBack.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mSwDataSource.sendKeyEvent(MCIKeyEvent.ACTION_DOWN, keyCode);
                    break;
                case MotionEvent.ACTION_UP:
                    mSwDataSource.sendKeyEvent(MCIKeyEvent.ACTION_UP, keyCode);
                    break;
                case -1:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_HOME:
                            mSwDataSource.requestHome();
                            break;
                        case KeyEvent.KEYCODE_MENU:
                            mSwDataSource.requestMenu();
                            break;
                        case KeyEvent.KEYCODE_BACK:
                            mSwDataSource.requestBack();
                            break;
                        default:
                            mSwDataSource.sendKeyEvent(3, keyCode);
                            break;
                    }
                    break;
                default:
                    mSwDataSource.sendKeyEvent(action, keyCode);
                    break;
            }
        }
    }

    public int sendSensorData(int sensortype, float[] value) {
        // Returns -2 when there is no data source or the type is not handled below.
        int ret = -2;
        float x = 0;
        float y = 0;
        float z = 0;
        // Copies at most the first three values into x, y and z, and missing values stay 0.
        // Example: {1.5f} sends x=1.5, y=0, z=0. A null array throws.
        for (int i = 0; i < value.length; i++) {
            switch (i) {
            case 0:
                x = value[i];
                break;
            case 1:
                y = value[i];
                break;
            case 2:
                z = value[i];
                break;
            }
            
            if (i == 2) {
                break;
            }
        }
        
        MCILog.d(11, "sendSensorData type = " + sensortype + ", x: " + x + ", y: " + y + ", z: " + z);
        if (mSwDataSource != null) {
            // The LOCATION, AUDIO and video types fall to default and return -2. They belong to
            // sendLocationData and sendAVData.
            switch (sensortype) {
            case SENSOR_TYPE_ACCELEROMETER:
                ret = mSwDataSource.sendInputAccelerometer(x, y, z);
                break;
            
            case SENSOR_TYPE_GYRO:
                ret = mSwDataSource.sendInputGyro(x, y, z);
                break;
                
            case SENSOR_TYPE_MAGNETOMETER:
                ret = mSwDataSource.sendInputMagnetometer(x, y, z);
                break;
                
            case SENSOR_TYPE_ALTIMETER: // x -> relativeAltitude y -> pressure
                ret = mSwDataSource.sendInputAltimeter(x, y);
                break;
            case SENSOR_TYPE_GRAVITY:
                ret = mSwDataSource.sendInputGravity(x, y, z);
                break;
            
            default:
                break;
            }
        }
        
        return ret;
    }

    public int sendLocationData(float longitude, float latitude,
                                float altitude, float floor, float horizontalAccuracy,
                                float verticalAccuracy, float speed, float direction, String timestamp) {

        MCILog.d(11, "sendLocationData longitude: " + longitude + ", latitude: " + latitude
        + ", altitude: " + altitude + ", floor: " + floor + ", horizontalAccuracy: " + horizontalAccuracy
        + ", verticalAccuracy: " + verticalAccuracy + ", speed: " + speed + ", direction: " + direction
        + ", timestamp: " + timestamp);

        // The values are forwarded unchanged, and -2 is returned when there is no data source.
        if (mSwDataSource != null) {

            return mSwDataSource.sendInputLocation(longitude, latitude,
                    altitude, floor, horizontalAccuracy,
                    verticalAccuracy, speed, direction, timestamp);
        }

        return -2;
    }
    
    /**
     * eAVType takes the SENSOR_TYPE_ codes: AUDIO goes to sendAudio, and both camera codes share
     * sendVideo. Other types return -2.
     */
    public int sendAVData(int eAVType, int frameType, byte[] buff) {
        int ret = -2;

        // buff must not be null, because its length is read for the log before any check.
        MCILog.d(12, "sendAVData avType: " + eAVType + ", frameType: " + frameType + ", len: " + buff.length);
        
        if (mSwDataSource != null) {
            switch (eAVType) {
                case SENSOR_TYPE_AUDIO:
                    ret = mSwDataSource.sendAudio(frameType, buff);
                    break;
                case SENSOR_TYPE_FRONT_VIDEO:
                case SENSOR_TYPE_BACK_VIDEO:
                    ret = mSwDataSource.sendVideo(frameType, buff);
                    break;
            }
        }
        return ret;
    }

    public void setExtraData(int nSerialType, String strExtraData) {

        // Null or empty strings are dropped, as are calls made before setParams.
        if (mSwDataSource != null && !TextUtils.isEmpty(strExtraData)) {
            mSwDataSource.setExtraData(nSerialType, strExtraData);
        }
    } 
        
    /**
     * Both overloads return -2 until setParams has built a data source. The String and byte[]
     * forms go to the matching data source overloads.
     */
    public int sendTransparentMsgReq(int msgid, String msgStr, String extra) {
        if (mSwDataSource != null) {
            return mSwDataSource.sendTransparentMsgReq(msgid, msgStr, extra);
        }

        return -2;
    }

    public int sendTransparentMsgReq(int msgid, byte[] content, String extra) {
        if (mSwDataSource != null) {
            return mSwDataSource.sendTransparentMsgReq(msgid, content, extra);
        }

        return -2;
    }

    public int sendJoystickInput(int id, int keyCode, int keyAction, int leftX, int leftY, int rightX, int rightY) {

        MCILog.d(8, "sendJoystickInput index: " + id + ", pressed : " + keyCode + ", buttons : " + keyAction +
                ", lx : " + leftX + ", ly : " + leftY + ", rx : " + rightX + ", ry : " + rightY);

        if (mSwDataSource != null) {
            // The two fixed zeros fill arguments of sendInputGameController that this method does
            // not expose.
            return mSwDataSource.sendInputGameController(id,keyCode, keyAction,0,0, leftX, leftY, rightX, rightY);
        }
       return -2;
    }

    public void setForcePortrait(Boolean forcePortrait) {
        // This and the other Util setters below are static calls that do not use the data source,
        // so they work before setParams.
        Util.setForcePortrait(forcePortrait);
    }

    public String getPadCode() {
        return mPadCode;
    }

    public String getVersion() {
        // The same version string that init passes to the upload log.
        return "3.0.15";
    }

    public void setBusinessType(int businessType) {
        // The value is cached and also applied to a live data source, and setParams applies the
        // cached value to each new one.
        mBusinessType = businessType;
        if (mSwDataSource != null) {
            mSwDataSource.setBusinessType(mBusinessType);
        }
    }

    public void setAutoControlVideoQuality(int quality) {
        // Cached the same way as the business type, so it survives a later setParams.
        mAutoControlVideoQuality = quality;
        if (mSwDataSource != null) {
            mSwDataSource.setAutoControlVideoQuality(mAutoControlVideoQuality);
        }
    }

    /**
     * 提供一个接口处理滚轮事件
     */
    public void sendRoller(MotionEvent event) {
        // Wheel events go through the display view's own touch handling, not the data source, so a
        // view must have been set by setParams.
        if (mMCISdkView != null && event != null) {
            mMCISdkView.getSwDisplay().onTouchEvent(event);
        }
    }

    public void setRollerStep(int step, int num) {
        Util.setRollerStep(step);
        Util.setRollerNum(num);
    }

    public void setUseCloudMouse(boolean bUseMouse) {
        Util.setUseMouse(bUseMouse);
    }

    public void setAdjustCloudMouse(int adjustCloudMouse) {
        Util.setAdjustMouseCursorTime(adjustCloudMouse);
    }

    public void copyToRemote(byte[] content) {
        if (mSwDataSource != null) {
            mSwDataSource.copyToRemote(content);
        }
    }

    public void sendInputString(byte[] content) {
        if (mSwDataSource != null) {
            mSwDataSource.sendInputString(content);
        }
    }

    public void reConnect() {
        // stop() clears the listener; the reconnected session keeps reporting to it.
        SWDataSourceListener listener = mSWDataSourceListener;
        stop();
        mSWDataSourceListener = listener;
        // Blocks the calling thread for 500 ms between stop and start.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // start re-attaches the data source built by the last setParams, and its return code is
        // ignored here.
        start();
    }

    /**
     * host上鼠标悬浮时间
     */
    public void setAdjustMouseHover(int adjustMouseHover){
        Util.setAdjustMouseHover(adjustMouseHover);
    }

    /**
     * 设置没有收到视频数据的超时时间
     */
    public void setNoVideoDataTimeout(long timeout) {
        Util.setNoVideoDataTimeout(timeout);
    }

    /**
     * 是否忽略touch事件的分辨率
     */
    public void setIgnoreTouchResolution(boolean ignoreTouchResolution) {
        Util.setIgnoreTouchResolution(ignoreTouchResolution);
    }

    public void setDefaultRotation(int videoRotation){
        Util.setVideoScreenRotation(videoRotation);
    }
}
