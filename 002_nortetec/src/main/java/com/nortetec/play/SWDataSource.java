/*
 * Connects the player to a remote streaming session run by a native library, keeping the native
 * handle in mNativeContext and forwarding configuration, media, key, touch, sensor and control
 * calls to the matching native methods. Events come back through postEventFromNative and the two
 * _on…StreamChanged methods: the first queues Messages on EventHandler, which turns each message
 * code into a PlayerListener callback on its looper's thread, and the others build AAC and AVC
 * DecoderConfigs for the decoders. Idle detection uses two countdown timers built on a private
 * HandlerThread by setNoOpsTimeOut; key and touch input restart the foreground timer, and an
 * expiring timer stops the session and reports to the listener. start, reStart and stop share the
 * inherited lock and started flag, so they never overlap one another.
 */
package com.nortetec.play;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.nortetec.play.log.MCILog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Also acts as its own TouchListener: getKeyEventHandler returns this, so touch and key events
 * from the view layer come into OnTouchEvent, OnKeyDown and OnKeyUp.
 */
public class SWDataSource extends DataSource implements TouchListener {
    private static final String TAG = "SWDataSourcer-j";
    private static final String MIMETYPE_VIDEO_AVC = "video/avc";
    private static final String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
    /**
     * Position in this array is the AAC sampling frequency index written into the decoder config,
     * so the order must not change; for example 44100 sits at index 4 and 8000 at index 11.
     */
    private static final int[] samplingFreq = {
            96000,
            88200,
            64000,
            48000,
            44100,
            32000,
            24000,
            22050,
            16000,
            12000,
            11025,
            8000
    };
    /**
     * Message codes read by EventHandler.handleMessage; which listener callback each one triggers
     * is decided only there, so check that switch before relying on a name.
     */
    private static final int PLAY_ONRECONNECTING = 199;
    private static final int PLAY_ONCONNECTED = 200;
    private static final int PLAY_ONDISCONNECTED = 201;
    /**
     * Works out to 2011 and is handled the same way as PLAY_ONDISCONNECTED.
     */
    private static final int PLAY_KICKED_OUT = PLAY_ONDISCONNECTED*10 + 1;
    private static final int PLAY_ONSCREENROTATION = 202;
    private static final int PLAY_ONSENSORINPUT = 203;
    private static final int PLAY_ONINFO = 204;
    private static final int PLAY_ONCONTROLUSERCOUNT = 205;
    private static final int PLAY_ONCONTROLQUERYAUTH_REQ = 206;
    private static final int PLAY_ONCONTROLAUTHCHANGE = 207;
    private static final int PLAY_ONCONTROLTIME = 208;
    private static final int PLAY_ONCOPYTOREMOTE_RES = 209;
    private static final int PLAY_ONCONTROLVIDEO_RES = 210;
    private static final int PLAY_ONSCREEN_SHARED_RES = 211;
    private static final int PLAY_ONTRANSPARENTMSG_REQ = 231;
    private static final int PLAY_ONTRANSPARENTMSG_RES = 232;
    /**
     * Posted locally by _onVideoStreamChanged with width in arg1 and height in arg2.
     */
    private static final int PLAY_RESOLUTION_CHANGED = 999;

    /**
     * Action values sent to native_sendTouchEvent; OnTouchEvent maps MotionEvent actions onto
     * them.
     */
    private static final int SW_ACTION_DOWN = 0;
    private static final int SW_ACTION_UP = 1;
    private static final int SW_ACTION_MOVE = 2;
    private static final int SW_ACTION_CANCEL = 3;

    /**
     * Sent as keyCode through sendKeyEvent by requestMenu, requestBack and requestHome.
     */
    private static final int KEY_MENU = 139;
    private static final int KEY_BACK = 158;
    private static final int KEY_HOME = 172;

    /**
     * Native session handle; it starts at 0 and getRef is the only Java code that reads it.
     */
    private long mNativeContext;

    /**
     * Bound to the looper of the constructing thread, or the main looper; when null, every posted
     * event is dropped.
     */
    private EventHandler mEventHandler;
    private PlayerListener mListener;
    /**
     * Override pair for the control address; it replaces the given values only when the ip is
     * non-null and the port is positive.
     */
    private String specificControlIp;
    private int specificPort;
    /**
     * A value of 0 turns on the per-pointer lift handling for ACTION_POINTER_UP in OnTouchEvent.
     */
    private int mBusinessType;
    /**
     * Both timeouts are held in milliseconds; 0 or less means that timer is not created.
     */
    private long mBackgroundTimeOut;
    private long mForeGroundTimeOut;
    private TimeOutCountDownTimer mBackgroundCountDownTimer;
    private TimeOutCountDownTimer mForeGroundCountDownTimer;
    private Handler mTimeOutHandler;
    private HandlerThread mTimeOutHandlerThread;
    /**
     * Start-code-prefixed copies of the last accepted csd0 and csd1, set by _onVideoStreamChanged.
     */
    public byte[] sps = null;
    public byte[] pps = null;

    /**
     * The listener is stored before native_setup runs, and the event handler is chosen before
     * either.
     */
    public SWDataSource(int playerId, PlayerListener listener) {
        mNativeContext = 0L;
        mListener = null;
        specificControlIp = null;
        specificPort = 0;
        mBusinessType = 0;
        // Looper.myLooper is null on a thread without a looper, so such callers get the main
        // looper and callbacks arrive on the main thread.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            this.mEventHandler = new EventHandler(this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                this.mEventHandler = new EventHandler(this, looper);
            } else {
                this.mEventHandler = null;
            }
        }
        mListener = listener;
        native_setup(playerId);
    }

    /**
     * Builds a new array on each call, so callers may change the returned levels without affecting
     * later calls.
     */
    public static SWPlayInfo.VideoLevel[] getDefaultVideoLevels() {
        return new SWPlayInfo.VideoLevel[]{
                new SWPlayInfo.VideoLevel(2, 720, 1280, 20, 15, 4096, 80, 1),
                new SWPlayInfo.VideoLevel(2, 576, 1024, 20, 15, 2048, 80, 2),
                new SWPlayInfo.VideoLevel(2, 432, 768, 15, 10, 1024, 80, 3),
                new SWPlayInfo.VideoLevel(2, 288, 512, 15, 10, 512, 80, 4),
        };
    }

    @Override
    void setId(int playerId) {
        // The id is set on the Java side first and then passed to the native session.
        super.setId(playerId);
        native_setId(playerId);
    }

    @Override
    protected long getRef() {
        return mNativeContext;
    }

    public int setLoginParams(String controlIp, int controlPort, int userId, String sessionId, String padCode, int loginTokenLength) {
        if (specificControlIp != null && specificPort > 0) {
            controlIp = specificControlIp;
            controlPort = specificPort;
        }
        return native_setLoginParams(controlIp, controlPort, userId, sessionId, padCode, loginTokenLength);
    }

    public int setPlayParams(String token, int encodetype, int width, int height, int maxfps, int minfps, int bitrate, int gop, int resolutionLevel, int videoQuality, boolean audioEnable, int expectDelay, int forceDelay) {
        // The native side takes an int flag, not a boolean: 3 when audio is enabled and 1 when it
        // is not.
        int audioFlag = audioEnable ? 3 : 1;
        Log.d(TAG, "setPlayParams resolutionLevel : " + resolutionLevel + ", videoQuality : " + videoQuality);
        return native_setPlayParams(token, encodetype, width, height, maxfps, minfps, bitrate, gop, resolutionLevel, videoQuality, audioFlag, expectDelay, forceDelay);
    }

    public void specificControl(String ip, int port) {
        // Only stored here; it takes effect at the next setLoginParams, which also covers
        // setPlayParams(SWPlayInfo, ...).
        specificControlIp = ip;
        specificPort = port;
    }

    /**
     * A non-zero resultCode or a failed login setup returns early, and nothing else is sent. If
     * levels exist, the first one overrides width, height and bitrate. resolutionLevel is always
     * sent as 0. Levels are passed on whatever the play-params result is, and that call's result
     * is ignored.
     */
    public int setPlayParams(SWPlayInfo playInfo, String token, int expectDelay, int forceDelay) {
        if (playInfo.resultCode != 0) {
            return playInfo.resultCode;
        }

        // The login token length is always sent as 0 from this path.
        int ret = this.setLoginParams(playInfo.controlIp, playInfo.controlPort, playInfo.userId, playInfo.sessionId, playInfo.padCode, 0);
        if (ret != 0) {
            return ret;
        }

        int w = playInfo.width;
        int h = playInfo.height;
        int bitrate = playInfo.bitrate;
        SWPlayInfo.VideoLevel[] levels = playInfo.levels;
        if (levels != null && levels.length > 0) {
            w = levels[0].width;
            h = levels[0].height;
            bitrate = levels[0].bitrate;
        }
        ret = this.setPlayParams(token, playInfo.encodeType, w, h, playInfo.maxFps, playInfo.minFps, bitrate, playInfo.gop, 0, playInfo.videoQuality, playInfo.audioEnabled == 1, expectDelay, forceDelay);
        this.setVideoLevels(playInfo.levels);
        return ret;
    }


    @Override
    public int setVideoLevels(SWPlayInfo.VideoLevel[] levels) {
        // A null array returns -1 and the native side is not called.
        if (null != levels) {
            int nCount = 0;
            // 11 ints per level
            ByteBuffer byteLevelsBuf = ByteBuffer.allocate(levels.length * 11 * 4);
            // Native byte order lets the bytes be read on the device as a packed int array of 11
            // fields per level, in the order written below.
            byteLevelsBuf.order(ByteOrder.nativeOrder());
            for (int i = 0; i < levels.length; i++) {
                SWPlayInfo.VideoLevel level = levels[i];
                if (level != null) {
                    byteLevelsBuf.putInt(level.encodetype);
                    byteLevelsBuf.putInt(level.width);
                    byteLevelsBuf.putInt(level.height);
                    byteLevelsBuf.putInt(level.maxfps);
                    byteLevelsBuf.putInt(level.minfps);
                    byteLevelsBuf.putInt(level.bitrate);
                    byteLevelsBuf.putInt(level.gop);
                    byteLevelsBuf.putInt(level.resolutionLevel);
                    byteLevelsBuf.putInt(level.videoQuality);
                    byteLevelsBuf.putInt(level.maxDelay);
                    byteLevelsBuf.putInt(level.minDelay);
                    nCount++;
                }
            }
            // nCount, not levels.length, tells the native side how many records are valid.
            return native_setVideoLevels(byteLevelsBuf.array(), nCount);
        }
        return -1;
    }

    @Override
    public int setVideoLevel(int level) {
        return native_setVideoLevel(level);
    }

    @Override
    public int getVideoLevel() {
        return native_getVideoLevel();
    }

    @Override
    public void setFixedResolution(boolean enable) {
        native_setFixedResolution(enable);
    }

    public void setReconnectable(boolean enable) {
        native_setReconnectable(enable);
    }

    public void setBusinessType(int businessType) {
        mBusinessType = businessType;
        native_setBusinessType(businessType);
    }

    /**
     * Back, home and menu all pass action code 3 through sendKeyEvent, so they also restart the
     * foreground idle timer.
     */
    @Override
    public int requestBack() {
        return sendKeyEvent(3, KEY_BACK);
    }

    @Override
    public int requestHome() {
        return sendKeyEvent(3, KEY_HOME);
    }

    @Override
    public int requestMenu() {
        return sendKeyEvent(3, KEY_MENU);
    }

    @Override
    public int sendAudio(int timeStamp, byte[] data) {
        return native_sendAudio(timeStamp, data);
    }

    @Override
    public int sendVideo(int timeStamp, byte[] data) {
        return native_sendVideo(timeStamp, data);
    }

    @Override
    public int sendKeyEvent(int action, int keyCode) {
        Log.d(TAG, "action : " + action + ", scanCode : " + keyCode);
        // Any key sent this way counts as activity: the foreground timer restarts and the
        // background timer is cancelled before the key goes out.
        this.resetTime(true);
        return native_sendKeyEvent(action, keyCode);
    }

    @Override
    public int sendInputLocation(float longitude, float latitude, float altitude, float accuracy, float bearing, float speed, float bearingAccuracy, float speedAccuracy, String locationProvider) {
        return native_sendInputLocation(longitude, latitude, altitude, accuracy, bearing, speed, bearingAccuracy, speedAccuracy, locationProvider);
    }

    @Override
    public int sendInputAccelerometer(float x, float y, float z) {
        return native_sendInputAccelerometer(x, y, z);
    }

    @Override
    public int sendInputAltimeter(float accuracy, float altitude) {
        return native_sendInputAltimeter(accuracy, altitude);
    }

    @Override
    public int sendInputGyro(float x, float y, float z) {
        return native_sendInputGyro(x, y, z);
    }

    @Override
    public int sendInputMagnetometer(float x, float y, float z) {
        return native_sendInputMagnetometer(x, y, z);
    }

    @Override
    public int sendInputGravity(float x, float y, float z) {
        return native_sendInputGravity(x, y, z);
    }

    @Override
    protected int recordVideo(String path) {
        return 0;
    }

    @Override
    public void setNoOpsTimeOut(long foreGroundTimeOutInSecond, long backGroundTimeOutInSecond) {
        // Seconds become milliseconds; for example 300 becomes 300000. When both results are 0 or
        // less, the existing thread and timers are left as they are.
        mForeGroundTimeOut = foreGroundTimeOutInSecond * 1000;
        mBackgroundTimeOut = backGroundTimeOutInSecond * 1000;
        MCILog.d(14, "setNoOpsTimeOut mForeGroundTimeOut: " + mForeGroundTimeOut +
                ", mBackgroundTimeOut: mBackgroundTimeOut" + mBackgroundTimeOut);
        if (mForeGroundTimeOut > 0 || mBackgroundTimeOut > 0) {
            // A previous call's thread is quit, which drops its timers' pending ticks; message 0
            // below builds the new timers.
            if (mTimeOutHandlerThread != null) {
                mTimeOutHandlerThread.quit();
            }
            mForeGroundCountDownTimer = null;
            mBackgroundCountDownTimer = null;
            // A fresh thread is made on each call with a positive timeout, and its handler
            // replaces mTimeOutHandler.
            mTimeOutHandlerThread = new HandlerThread("NoOpsTimeOutThread");
            mTimeOutHandlerThread.start();
            mTimeOutHandler = new Handler(mTimeOutHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 0: {
                            // timers are created on the handler thread so they tick on its looper
                            if (mForeGroundTimeOut > 0) {
                                // Type 2 marks the foreground timer and type 1 the background
                                // timer; onFinish uses the type to report the matching timeout.
                                // Both tick once a second.
                                mForeGroundCountDownTimer = new TimeOutCountDownTimer(2, mForeGroundTimeOut, 1000);
                            }
                            if (mBackgroundTimeOut > 0) {
                                mBackgroundCountDownTimer = new TimeOutCountDownTimer(1, mBackgroundTimeOut, 1000);
                            }
                            break;
                        }
                    }
                }
            };
            // The timers exist only after this message is handled, so a resetTime that runs before
            // then finds null fields and restarts nothing.
            mTimeOutHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void resetTime(boolean isForegroundStarted) {
        MCILog.d(14, "resetTime isResume: " + isForegroundStarted);
        // stop() may clear the fields on the timer thread, so each is read once.
        TimeOutCountDownTimer foreGroundTimer = mForeGroundCountDownTimer;
        TimeOutCountDownTimer backgroundTimer = mBackgroundCountDownTimer;
        if (isForegroundStarted) {
            if (foreGroundTimer != null) {
                foreGroundTimer.cancel();
                foreGroundTimer.start();
            }
            if (backgroundTimer != null) {
                backgroundTimer.cancel();
            }
        } else {
            if (foreGroundTimer != null) {
                foreGroundTimer.cancel();
            }
            if (backgroundTimer != null) {
                backgroundTimer.cancel();
                backgroundTimer.start();
            }
        }
    }

    @Override
    protected int start() {
        // The idle timer is restarted before started is set and the native session starts, all
        // under the lock shared with reStart and stop.
        synchronized (lock) {
            this.resetTime(true);
            started = true;
            return native_start();
        }
    }

    @Override
    public int sendInputGameController(int joyDeviceId, int controllerAxis0, int controllerAxis1,
                                       int controllerAxis2, int controllerAxis3, int controllerAxis4, int extBits0, int extBits1, int axisSize) {
        return native_sendInputGameController(joyDeviceId, controllerAxis0, controllerAxis1, controllerAxis2,
                controllerAxis3, controllerAxis4, extBits0, extBits1, axisSize);
    }

    @Override
    public int reStart() {
        synchronized (lock) {
            // Runs only for a session that is already started; otherwise it returns -3 without
            // touching the native side.
            if (started) {
                started = true;
                // The native session is stopped and started again, while the idle timers keep
                // running untouched.
                native_stop();
                return native_start();
            }
            return -3;
        }
    }

    @Override
    protected void stop() {
        // Also clears the timers, the timeout handler and its thread, so idle timeouts stay off
        // until setNoOpsTimeOut is called again. Pending EventHandler messages are dropped, but
        // the handler itself is kept.
        synchronized (lock) {
            started = false;
            native_stop();
            if (mBackgroundCountDownTimer != null) {
                mBackgroundCountDownTimer.cancel();
                mBackgroundCountDownTimer = null;
            }
            if (mForeGroundCountDownTimer != null) {
                mForeGroundCountDownTimer.cancel();
                mForeGroundCountDownTimer = null;
            }
            if (mTimeOutHandler != null) {
                mTimeOutHandler.removeCallbacksAndMessages(null);
                mTimeOutHandler = null;
            }
            if (mTimeOutHandlerThread != null) {
                mTimeOutHandlerThread.quit();
                mTimeOutHandlerThread = null;
            }
            if (mEventHandler != null) {
                mEventHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    public void saveVideo(String path) {
        native_saveVideo(path);
    }

    public void saveAudio(String path) {
        native_saveAudio(path);
    }

    public void saveAV(String path) {
        native_saveAV(path);
    }

    @Override
    public int sendControlGrant(boolean result) {
        return native_sendControlGrant(result);
    }

    @Override
    public int currentControlMode() {
        return native_currentControlMode();
    }

    @Override
    public int copyToRemote(byte[] data) {
        return native_copyToRemote(data);
    }

    @Override
    public int screenSharing(int switchFlag) {
        return native_screenSharing(switchFlag);
    }

    @Override
    protected void collectDecodeTime(int delay) {
        native_collectDecodeTime(delay);
    }

    @Override
    protected TouchListener getKeyEventHandler() {
        return this;
    }

    @Override
    protected int popVideoFrame(DecoderInputBuffer buffer, int dequeueBufferCount) {
        return native_popVideoFrame(buffer, dequeueBufferCount);
    }

    @Override
    protected int getVideoFrameCount() {
        return native_getVideoFrameCount();
    }

    @Override
    protected int popAudioFrame(DecoderInputBuffer buffer, int dequeueBufferCount) {
        return native_popAudioFrame(buffer, dequeueBufferCount);
    }

    @Override
    protected int getAudioFrameCount() {
        return native_getAudioFrameCount();
    }

    @Override
    public void setExtraData(int force, String path) {
        native_setExtraData(force, path);
    }

    public int keeplive() {
        // Sends a new eight-byte array as empty input; unlike key and touch input, it does not
        // restart the idle timers.
        return native_sendInputEmpty(new byte[8]);
    }

    @Override
    public int sendTransparentMsgReq(int code, String control_num, String cmd) {
        return native_sendTransparentMsgReq(code, control_num, cmd);
    }

    @Override
    public int sendTransparentMsgRes(int code, int status, String control_num) {
        return native_sendTransparentMsgRes(code, status, control_num);
    }

    @Override
    protected void release() {
        native_release();
    }

    public void OnKeyDown(int keyCode) {
        // Goes straight to the native call, so, unlike sendKeyEvent, it neither logs nor restarts
        // the idle timers.
        native_sendKeyEvent(MCIKeyEvent.ACTION_DOWN, keyCode);
    }

    public void OnKeyUp(int keyCode) {
        native_sendKeyEvent(MCIKeyEvent.ACTION_UP, keyCode);
    }

    @Override
    public void OnTouchEvent(int action, int pointerCount, int[] xs, int[] ys, float[] pressures, MotionEvent motionEvent) {
        // Every touch restarts the foreground timer, even for actions the switch below ignores.
        this.resetTime(true);
        switch (action) {
            // A new pointer going down sends DOWN with the whole current pointer set, not only the
            // new pointer.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                native_sendTouchEvent(SW_ACTION_DOWN, pointerCount, xs, ys, pressures);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The caller's arrays are overwritten, and each must hold at least pointerCount
                // entries or fill throws; on a full release every pointer is sent as -1.
                Arrays.fill(xs, 0, pointerCount, -1);
                Arrays.fill(ys, 0, pointerCount, -1);
                Arrays.fill(pressures, 0, pointerCount, -1);
                native_sendTouchEvent(SW_ACTION_UP, pointerCount, xs, ys, pressures);
                break;
            case MotionEvent.ACTION_MOVE:
                native_sendTouchEvent(SW_ACTION_MOVE, pointerCount, xs, ys, pressures);
                break;
            // Any non-zero business type sends nothing on a single-finger lift. When it is 0, the
            // slot is chosen by pointer id, not action index; for example, with 3 pointers and id
            // 1 lifted, only xs[1], ys[1] and pressures[1] become -1 before an UP is sent.
            case MotionEvent.ACTION_POINTER_UP:
                if (mBusinessType == 0) {
                    int index = motionEvent.getActionIndex();
                    int pointerId = motionEvent.getPointerId(index);
                    // The range check keeps an id at or above pointerCount from indexing past the
                    // filled part of the arrays; such an id still sends UP with no slot changed.
                    if (pointerId >= 0 && pointerId < pointerCount) {
                        xs[pointerId] = -1;
                        ys[pointerId] = -1;
                        pressures[pointerId] = -1;
                    }
                    native_sendTouchEvent(SW_ACTION_UP, pointerCount, xs, ys, pressures);
                }
                break;
        }
    }

    /**
     * Each method below is implemented in the native library, and the Java wrappers above return
     * their int results unchanged.
     */
    private native void native_setup(int id);

    private native void native_release();

    private native void native_setId(int id);

    private native int native_setLoginParams(String controlIp, int controlPort, int userId, String sessionId, String padCode, int loginTokenLength);

    private native int native_setPlayParams(String token, int encodeType, int width, int height, int maxFps, int minFps, int bitrate, int gop, int resolutionLevel, int videoQuality, int audioFlag, int expectDelay, int forceDelay);

    private native int native_setVideoLevels(byte[] levels, int count);

    private native int native_setVideoLevel(int level);

    private native int native_getVideoLevel();

    private native void native_setFixedResolution(boolean enable);

    private native void native_setExtraData(int force, String path);

    private native void native_setReconnectable(boolean enable);

    private native void native_setBusinessType(int businessType);

    private native int native_start();

    private native void native_stop();

    private native int native_sendControlGrant(boolean result);

    private native int native_copyToRemote(byte[] data);

    private native int native_screenSharing(int switchFlag);

    private native int native_currentControlMode();

    private native int native_sendAudio(int timeStamp, byte[] data);

    private native int native_sendVideo(int timeStamp, byte[] data);

    private native int native_sendKeyEvent(int action, int keyCode);

    private native int native_sendTouchEvent(int action, int pointerCount, int[] xs, int[] ys, float[] pressures);

    private native void native_collectDecodeTime(int delay);

    private native int native_sendInputLocation(float longitude, float latitude, float altitude, float accuracy, float bearing, float speed, float bearingAccuracy, float speedAccuracy, String locationProvider);

    private native int native_sendInputAccelerometer(float x, float y, float z);

    private native int native_sendInputAltimeter(float accuracy, float altitude);

    private native int native_sendInputGyro(float x, float y, float z);

    private native int native_sendInputMagnetometer(float x, float y, float z);

    private native int native_sendInputGravity(float x, float y, float z);

    private native int native_sendInputEmpty(byte[] data);

    private native int native_sendTransparentMsgReq(int code, String controlNum, String cmd);

    private native int native_sendTransparentMsgRes(int code, int status, String controlNum);

    private native int native_popAudioFrame(DecoderInputBuffer buffer, int dequeueBufferCount);

    private native int native_getAudioFrameCount();

    private native int native_popVideoFrame(DecoderInputBuffer buffer, int dequeueBufferCount);

    private native int native_getVideoFrameCount();

    private native int native_sendInputGameController(int joyDeviceId, int controllerAxis0, int controllerAxis1, int controllerAxis2, int controllerAxis3, int controllerAxis4, int extBits0, int extBits1, int axisSize);

    private native void native_saveVideo(String path);

    private native void native_saveAudio(String path);

    private native void native_saveAV(String path);

    private native int native_AVTransReq(int type);

    private void _onAudioStreamChanged(int bit, int profile, int sampleRate, int channel) {
        // Rates outside 8000 to 96000 and channel counts other than 1 or 2 are logged and ignored,
        // and the current audio format stays as it was.
        if (sampleRate < 8000 || sampleRate > 96000 || channel <= 0 || channel > 2) {
            SWLog.info(TAG, "id:" + mId + ", onAudioStreamChanged, sampleRate(" + sampleRate + ") or channelCount(" + channel + ") invalid");
            return;
        }
        // A rate inside the range but not in the table, such as 50000, falls back to index 4.
        int freqIndex = 4;
        for (int i = 0; i < samplingFreq.length; i++) {
            if (samplingFreq[i] == sampleRate) {
                freqIndex = i;
                break;
            }
        }
        // AAC AudioSpecificConfig: object type, sampling frequency index, channel configuration
        byte[] profileBytes = new byte[]{(byte) ((profile + 1 << 3) | freqIndex >> 1), (byte) ((byte) ((freqIndex << 7) & 128) | (channel << 3))};
        List<byte[]> configData = new ArrayList<>(1);
        configData.add(profileBytes);
        // The stream listener is told only after the new format is stored, so it can read that
        // format.
        DecoderConfig format = DecoderConfig.fromMaxSize(MIMETYPE_AUDIO_AAC, channel, sampleRate, profile, configData);
        this.setAudioFormat(format);
        if (mOnAudioStreamChangedListener != null) {
            mOnAudioStreamChangedListener.onAudioStreamChanged(this);
        }
    }

    private void _onVideoStreamChanged(int width, int height, byte[] csd0, byte[] csd1) {
        // Sizes must fit in 1 to 65535 and both parameter sets must be present; otherwise the
        // event is logged and dropped.
        if (width <= 0 || width > 65535 || height <= 0 || height > 65535 || csd0 == null || csd1 == null) {
            SWLog.info(TAG, "id:" + mId + ", onVideoStreamChanged, videoWidth(" + width + ") or videoHeight(" + height + ") invalid");
            return;
        }
        Log.d(TAG, "_onVideoStreamChanged");

        // The public copies carry start codes, while configData below uses the arrays exactly as
        // received.
        sps = PlayerUtils.ensureStartCode(csd0);
        pps = PlayerUtils.ensureStartCode(csd1);

        List<byte[]> configData = new ArrayList<>(2);
        configData.add(csd0);
        configData.add(csd1);
        // The size goes out asynchronously through EventHandler, while the rotation and size
        // callbacks below run at once on the calling thread.
        if (mEventHandler != null) {
            Message msg = mEventHandler.obtainMessage();
            msg.what = PLAY_RESOLUTION_CHANGED;
            msg.arg1 = width;
            msg.arg2 = height;
            mEventHandler.sendMessage(msg);
        }

        // A landscape frame reports rotation 1 before the new format is set.
        if ((width > height) && mOnVideoStreamChangedListener != null) {
            mOnVideoStreamChangedListener.onScreenRotation(this, 1);
        }
        // The frame rate is passed as 0.
        DecoderConfig format = DecoderConfig.fromFrameRate(MIMETYPE_VIDEO_AVC, width, height, 0, configData);
        this.setVideoFormat(format);
        if (mOnVideoStreamChangedListener != null) {
            mOnVideoStreamChangedListener.onVideoSizeChanged(this, width, height);
        }
    }

    private static void postEventFromNative(Object obj, int what, int arg1, int arg2, Object obj2, String message) {
        // The first argument must be a SWDataSource or null; any other type makes the cast throw.
        SWDataSource dataSource = (SWDataSource) obj;
        if (dataSource != null && dataSource.mEventHandler != null) {
            Bundle bundle = new Bundle();
            // The text goes into the bundle under "msg" and obj2 becomes msg.obj; the
            // transparent-message branch of EventHandler reads both.
            bundle.putString("msg", message);
            Message msg = dataSource.mEventHandler.obtainMessage(what, arg1, arg2, obj2);
            msg.setData(bundle);
            dataSource.mEventHandler.sendMessage(msg);
        }

    }

    /**
     * Each instance holds its type, 2 for foreground or 1 for background, and is built on the
     * timeout thread so its callbacks run there.
     */
    private final class TimeOutCountDownTimer extends CountDownTimer {
        private int mType = -1;

        public TimeOutCountDownTimer(int type, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.mType = type;
        }

        /**
         * Only logs the time left.
         */
        public void onTick(long millisUntilFinished) {
            MCILog.d(14, "MyCountDownTimer onTick mType: " + this.mType +
                    ", millisUntilFinished: " + millisUntilFinished);
        }

        public void onFinish() {
            // With no listener set the expiry is ignored: the session is not stopped.
            if (SWDataSource.this.mListener != null) {
                long milliSecond = SWDataSource.this.mForeGroundTimeOut;
                if (this.mType == 1) {
                    milliSecond = SWDataSource.this.mBackgroundTimeOut;
                }
                MCILog.d(14, "MyCountDownTimer onFinish mType: " + this.mType +
                        ", milliSecond: " + milliSecond);
                // The session is stopped before the listener hears of it, which also clears both
                // timers and quits the thread this callback runs on.
                SWDataSource.this.stop();
                SWDataSource.this.mListener.onTimestamp(this.mType, milliSecond);
            }

        }
    }

    /**
     * Holds a strong reference to its data source; every case checks the listener for null and
     * does nothing without one.
     */
    private static class EventHandler extends Handler {
        private SWDataSource dataSource;

        EventHandler(SWDataSource dataSource, Looper looper) {
            super(looper);
            this.dataSource = dataSource;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAY_ONRECONNECTING: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onStatusChanged(msg.arg1);
                    }
                    break;
                }
                case PLAY_ONCONNECTED: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onCompleted();
                    }
                    break;
                }
                case PLAY_ONDISCONNECTED:
                case PLAY_KICKED_OUT: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onPlayError(msg.arg1);
                    }
                    break;
                }
                case PLAY_ONSCREENROTATION: {
                    if (dataSource.mOnVideoStreamChangedListener != null) {
                        DecoderConfig format = dataSource.videoFormat;
                        // A stored landscape format forces rotation 1 whatever arg1 says, while
                        // the listener below still gets the raw arg1.
                        if (format != null && format.width > format.height) {
                            dataSource.mOnVideoStreamChangedListener.onScreenRotation(dataSource, 1);
                        } else {
                            dataSource.mOnVideoStreamChangedListener.onScreenRotation(dataSource, msg.arg1);
                        }
                    }
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onStateChanged(msg.arg1);
                    }
                    break;
                }
                case PLAY_ONSENSORINPUT: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onProgressChanged(msg.arg1, msg.arg2);
                    }
                    break;
                }
                case PLAY_ONCONTROLTIME: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onFirstFrame(msg.arg1);
                    }
                    break;
                }
                case PLAY_ONINFO: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onMessage((String) msg.obj);
                    }
                    break;
                }
                case PLAY_ONCONTROLAUTHCHANGE: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onSeekDone(msg.arg1);
                    }
                    break;
                }
                case PLAY_ONCONTROLUSERCOUNT: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onBufferingStart(msg.arg1);
                    }
                    break;
                }
                case PLAY_ONCOPYTOREMOTE_RES: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onResolutionChanged(msg.arg1);
                    }
                    break;
                }
                case PLAY_ONCONTROLVIDEO_RES: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onVideoSizeKnown(msg.arg1, msg.arg2);
                    }
                    break;
                }
                case PLAY_ONCONTROLQUERYAUTH_REQ: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onBufferingEnd(msg.arg1);
                    }
                    break;
                }
                case PLAY_ONSCREEN_SHARED_RES: {
                    if (dataSource.mListener != null) {
                        // Both flags are non-zero ints turned into booleans.
                        dataSource.mListener.onAudioVideoState(msg.arg1 != 0, msg.arg2 != 0);
                    }
                    break;
                }
                case PLAY_RESOLUTION_CHANGED: {
                    if (dataSource.mListener != null) {
                        dataSource.mListener.onSensorRequest(msg.arg1, msg.arg2);
                    }
                    break;
                }
                case PLAY_ONTRANSPARENTMSG_REQ:
                case PLAY_ONTRANSPARENTMSG_RES: {
                    Bundle bundle = msg.getData();
                    String token = null;
                    String data = null;
                    int seq_num = 0;
                    int method = 0;
                    // For a request, token comes from obj, data from the "msg" bundle entry, and
                    // arg1 is the sequence number, with method left at 0. For a response, arg1 is
                    // the method, arg2 is the sequence number, and data comes from obj, with token
                    // left null. An obj that is not a String is ignored.
                    if (PLAY_ONTRANSPARENTMSG_REQ == msg.what) {
                        if (msg.obj instanceof String)
                            token = (String) msg.obj;
                        // The bundle is always present here because postEventFromNative sets it;
                        // the null default covers a missing entry.
                        data = bundle.getString("msg", null);
                        seq_num = msg.arg1;
                    } else {
                        method = msg.arg1;
                        seq_num = msg.arg2;
                        if (msg.obj instanceof String)
                            data = (String) msg.obj;
                    }

                    if (dataSource.mListener != null) {
                        // The message code goes along so the listener can tell a request from a
                        // response.
                        dataSource.mListener.onTransparentMsg(msg.what, method, seq_num, token, data);
                    }
                    break;
                }
            }
        }
    }
}
