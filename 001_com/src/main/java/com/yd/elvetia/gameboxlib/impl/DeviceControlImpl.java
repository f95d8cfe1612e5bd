/*
 * Runs one cloud game or cloud phone session. It initializes the streaming SDK, mounts its render
 * view in the caller's container, connects, forwards input and sensor data, and finally releases
 * the remote device. startGame starts an asynchronous SDK init whose success posts MSG_INIT;
 * doInit then builds the view and player and leads to MSG_START_DEVICE, and stopGame posts
 * MSG_RELEASE so doRelease tears things down on the main thread. A single Timer ends the session
 * when the leased time runs out and also drives the per-second countdown reminders. While the
 * control is waiting in a device queue, startGame is refused until onQueueQueryResult delivers a
 * device.
 */
package com.yd.elvetia.gameboxlib.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.baidu.operationsdk.commonlib.OperationAction;
import com.nortetec.play.MCISdkView;
import com.nortetec.play.PlayInitListener;
import com.nortetec.play.PlaySdkManager;
import com.nortetec.play.SWDataSourceListener;
import com.nortetec.play.SWPlayInfo;
import com.nortetec.play.SWPlayer;
import com.nortetec.play.log.MCILog;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.APIConstants;
import com.yd.elvetia.gameboxlib.CloudPhoneManager;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GamePadKey;
import com.yd.elvetia.gameboxlib.QueueRankInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceToken;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.AppConfig;
import elvetia.gamebox.ConnectionFactory;
import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.GameDelayTracer;
import elvetia.gamebox.Logger;
import elvetia.gamebox.MessageCodec;
import elvetia.gamebox.StartDuration;
import elvetia.gamebox.StatsReporter;
import elvetia.gamebox.ThreadUtils;

/**
 * Most setters only store a value that initManager or the MSG_START_DEVICE handler reads later, so
 * they take effect only when called before startGame for that session.
 */
public class DeviceControlImpl extends DeviceControl {

    private static final String TAG = "DeviceControl";
    private static final String CONTAG = "VideoConfig";
    private static final String CHECK_LIB_URL = "https://lib-check.example";
    private static final int TRANSPARENT_MSG_SUCCESS = 231;
    private static final int TRANSPARENT_MSG_FAILED = 232;
    private static final int PRESSURE_DATA_LENGTH = 3;
    private static final int LOCATION_DATA_LENGTH = 8;
    /**
     * Set by the first success report. onConnected checks it so that a connect reports success
     * only once, while a first rendered frame reports again with 1001.
     */
    private boolean isPlaySuccessed = false;

    /**
     * 初始化
     */
    private static final int MSG_INIT = 1;
    /**
     * 启动
     */
    private static final int MSG_START_DEVICE = 2;

    /**
     * Passed to the player on every start, and stays 0 until setAutoControlVideoQuality replaces
     * it.
     */
    private Integer mAutoControlVideoQuality = 0;

    /**
     * 终止流程
     */
    private static final int MSG_RELEASE = 3;
    /*
     * 定时提醒
     */
    private static final int MSG_REMIND_TIME = 4;

    //应用上下文
    private Context mAppContext;
    //当前activity
    private Activity mActivity;
    //展示容器View id
    private int mContainerId;

    /**
     * A null value keeps the player's default; the value is read once, in initManager.
     */
    private Boolean mIsForcePortrait;
    private Boolean mUseCloudMouse;
    /**
     * When true, the start handler adds log switch type "14" before starting the player.
     */
    private Boolean mOpenLog = false;
    private Integer mAdjustCloudMouse;

    //端告警回调
    private TimeCountDownListener mTimeCountDownListener;
    //时间提醒阈值
    private int mTimeCountDownThreshold = 0;

    //设备开始使用时间戳
    private long mDeviceStartTime;

    //前台无操作超时时间
    private long mForegroundTimeout;

    //后台无操作超时时间
    private long mBackgroundTimeout;

    //定时器，管理设备使用时长
    private Timer mTimer;

    //播放器参数
    protected DeviceInfo mDeviceInfo;

    //标记是否已释放
    private AtomicBoolean isReleased = new AtomicBoolean(false);

    //标记是否初始化成功
    private AtomicBoolean isInitSuccess = new AtomicBoolean(false);

    //设备
    private DeviceManager mDeviceManager;

    //创建设备回调接口
    private APICallback<String> mCallBack;

    //播放回调接口
    private PlayListener mPlayListener;

    //传感数据回调
    private SensorSamplerListener mSensorSamplerListener;

    //透传数据回调接口
    private DataTransferListener mDataTransferListener;

    //当前游戏信息
    private GameInfoInner mGameInfo;

    /**
     * Stamped when SDK init begins and read in the first-frame callback to report the end-to-end
     * launch time; it is volatile because it is read across threads.
     */
    private volatile long mStartLaunchTime;

    //排队信息回调接口
    private final List<APICallback<QueueRankInfo>> mQueueQueryCallback = new ArrayList<>();

    //是否正在排队等待设备
    private volatile boolean watingQueue = false;
    //标识是否是首次通行
    private volatile boolean isNewPass = true;

    /**
     * Holds the gid and token string that getDeviceToken returns; it is rebuilt when a queued
     * device arrives.
     */
    private DeviceToken mDeviceToken;

    /**
     * Created in doInit and started on play success; the delays it records are reported on
     * release.
     */
    private GameDelayTracer mGameDelayTracer;

    /**
     * Created by startGame and null before that, so stopGame reports elapsed time only for a
     * session that was started.
     */
    private StartDuration mStartDuration;

    /**
     * Never reassigned in this class, so initManager always picks the demo package name.
     */
    private DeviceInfo.DeviceType mDeviceType = DeviceInfo.DeviceType.GAME;

    /**
     * Bound to the main looper, so player init, start and release all run on the UI thread,
     * whichever thread posted the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    doInit();
                    break;
                case MSG_START_DEVICE:
                    // The no-op timeouts are passed only when both are positive; otherwise the
                    // player keeps its own.
                    if (mForegroundTimeout > 0 && mBackgroundTimeout > 0) {
                        mPlaySdkManager.setNoOpsTimeOut(mForegroundTimeout, mBackgroundTimeout);
                    }
                    if (mOpenLog) {
                        MCILog.addLogSwitchTypes("14");
                    }
                    if (mAutoControlVideoQuality != null) {
                        mPlaySdkManager.setAutoControlVideoQuality(mAutoControlVideoQuality);
                    }
                    mPlaySdkManager.setBusinessType(2);
                    mPlaySdkManager.start();
                    break;
                case MSG_RELEASE:
                    // stopGame stores its optional extra map in msg.obj; null means there is no
                    // extra data for the device release.
                    if (msg.obj == null) {
                        doRelease(null);
                    } else {
                        doRelease((HashMap<String, Object>) msg.obj);
                    }

                    break;
                case MSG_REMIND_TIME:
                    notifyTimeCountDown();
                    break;
            }
        }
    };

    private MCISdkView mciSdkView;
    private PlaySdkManager mPlaySdkManager;
    private RedFingerSDKListener mRedFingerSDKListener;

    /**
     * Builds a control with a fresh GameInfoInner and no queue wait. It passes no token string, so
     * the token is built from deviceInfo.
     */
    public DeviceControlImpl(Context context, DeviceInfo deviceInfo, boolean isNewPass) {
        this(context, new GameInfoInner(), deviceInfo, null, isNewPass, false);
    }

    /**
     * mDeviceStartTime is taken here, not at start, so the lease and countdown clock runs from
     * construction. createDeviceToken reads mGameInfo and mDeviceInfo, so it must come after they
     * are assigned.
     */
    public DeviceControlImpl(Context context, GameInfoInner gameInfo, DeviceInfo deviceInfo, String deviceToken, boolean isNewPass, boolean watingQueue) {
        mAppContext = context;
        mDeviceInfo = deviceInfo;
        mDeviceStartTime = System.currentTimeMillis();
        mGameInfo = gameInfo;
        mDeviceManager = new DeviceManager(mAppContext);

        createDeviceToken(deviceToken);

        this.watingQueue = watingQueue;
        this.isNewPass = isNewPass;
    }

    /**
     * Runs on the main thread after a successful SDK init. If the activity is finishing or the
     * container id is not found, no view or player is made, but the lease timer is still created.
     */
    private void doInit() {
        if (DebugConfig.enabled) {
            Logger.debug(TAG, "DeviceControl doInit");
        }
        mGameDelayTracer = new GameDelayTracer();
        mRedFingerSDKListener = new RedFingerSDKListener();
        if (mActivity != null && !mActivity.isFinishing()) {
            ViewGroup containView = (ViewGroup) mActivity.findViewById(mContainerId);
            if (containView != null) {
                // 创建渲染区域
                // Create a rendering area
                mciSdkView = new MCISdkView(mActivity);
                containView.addView(mciSdkView);
                // 创建播放管理器
                // Create a playback manager
                if (initManager()) {
                    // 渲染区域创建完成，开始发起连接。
                    DxOptThreadPool.getInstance().addUiTask(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(MSG_START_DEVICE);
                        }
                    });
                }
            }
        }
        //根据申请到设备的租赁时间，判断设备过期时间，定时关闭流程
        mTimer = new Timer();
        // Example: remaining time 1800 s with construction at time T gives an end of T + 1,800,000
        // ms, that is 30 minutes after the control was built rather than after this init.
        long endTime = mDeviceStartTime + mGameInfo.getRemainingTime() * 1000;
        if (DebugConfig.enabled) {
            Logger.debug(TAG, "DeviceControl scheduleTimer endTime = " + new Date(endTime).toString());
        }
        // This task runs on the Timer thread, not the main thread. It ends the session by stopping
        // the SDK, when one was built, and cancelling the shared timer, which also stops the
        // countdown ticks. A cloud phone has no game (gid 0) and so no game time to run out.
        if (mGameInfo.getGid() != 0) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //调用片视sdk进行断连
                    if (mPlaySdkManager != null) {
                        mPlaySdkManager.stop();
                    }
                    //关闭定时器
                    mTimer.cancel();
                }
            }, new Date(endTime));
        }
    }


    /**
     * Portrait, cloud-mouse and adjust values left null keep the SDK defaults. They must be set
     * before startGame's init reaches this point. Returns whether the player took the parameters;
     * the session is started only then.
     */
    private boolean initManager() {
        // 创建播放管理器
        // Create a playback manager
        mPlaySdkManager = new PlaySdkManager(mActivity, false);
        if (mIsForcePortrait != null) {
            mPlaySdkManager.setForcePortrait(mIsForcePortrait);
        }
        if (mUseCloudMouse != null) {
            mPlaySdkManager.setUseCloudMouse(mUseCloudMouse);
        }
        if (mAdjustCloudMouse != null) {
            mPlaySdkManager.setAdjustCloudMouse(mAdjustCloudMouse);
        }
        JSONObject connectInfo = new JSONObject();
        try {
            String packageName = mDeviceType == DeviceInfo.DeviceType.GAME ? mGameInfo.getDemoPkgName() : mGameInfo.getPkgName();
            // 构造鉴权字符串
            // Construct authentication string
            connectInfo.put("padCode", mDeviceInfo.getDeviceId());
            connectInfo.put("resultCode", 0);
            // The device token must parse as a JSON object. If it does not, setParams is never
            // called and the caller gets PARSE_CONNECT_INFO_FAILED, as the player reports a
            // connect info it cannot parse.
            connectInfo.put("resultInfo", new JSONObject(mDeviceInfo.getToken()));
            // Quality entries are converted in list order into player video levels. A missing or
            // empty list leaves the player's own levels in place.
            if (mDeviceInfo.getGameQualityInfos() != null && mDeviceInfo.getGameQualityInfos().size() > 0) {
                SWPlayInfo.VideoLevel[] arr = new SWPlayInfo.VideoLevel[mDeviceInfo.getGameQualityInfos().size()];
                for (int i = 0; i < mDeviceInfo.getGameQualityInfos().size(); i++) {
                    arr[i] = mDeviceInfo.getGameQualityInfos().get(i).game2SWPlayer();
                }
                mPlaySdkManager.setVideoLevels(arr);
            }
            // setParams returns 0 when it accepts the parameters. The listener passed here is a
            // new instance, separate from the one stored in mRedFingerSDKListener.
            return mPlaySdkManager.setParams(connectInfo.toString(), packageName, 1,
                    0, mciSdkView, new RedFingerSDKListener()) == 0;
        } catch (Exception e) {
            e.printStackTrace();
            // mCallBack is always set by startGame before init can reach this point.
            mCallBack.onAPICallback(e.getMessage(), PlaySdkManager.PARSE_CONNECT_INFO_FAILED);
            return false;
        }
    }

    // 初始化片视播放SDK
    // Initialize the playback SDK
    private void initSDK() {
        if (DebugConfig.enabled) {
            Logger.debug(TAG, "initSDK() ");
        }
        // Stamped before the asynchronous init, so the grtt value covers SDK init, connection and
        // the first frame.
        mStartLaunchTime = System.currentTimeMillis();
        // 设置 SDK 日志的存放路径，为空时不设置
        // Set the storage path of the SDK log, left unset when empty
        String logPath = GameBoxManager.getInstance(mAppContext).getLogFilePath();
        String soFilePath = GameBoxManager.getInstance(mAppContext).getSoFilePath();
        // mAppContext is cast to Application, so the context given to the constructor must be the
        // application object.
        PlaySdkManager.init((Application) mAppContext, soFilePath, 1,
                false, new PlayInitListener() {
                    @Override
                    public void initCallBack(int result, String errorInfo) {
                        // A result of 0 continues to doInit on the main thread. Any other result
                        // reports -1006 and the session goes no further.
                        if (result == 0) {
                            mHandler.sendEmptyMessage(MSG_INIT);
                        } else {
                            mCallBack.onAPICallback("SDK init failed", -1006);
                        }
                    }
                },
                System.getProperty("gamebox.libcheck.url", CHECK_LIB_URL), ServerUrl.DISTRIBUTE_CHANNEL, ServerUrl.SUB_CHANNEL, AppConfig.use64BitLibMci(),
                TextUtils.isEmpty(logPath) ? null : logPath);
    }

    /**
     * Runs on the main thread through MSG_RELEASE. While the control is still waiting in the
     * queue, no device, player or timer has been set up, so only the listeners are dropped and the
     * release callback fires.
     */
    private void doRelease(final HashMap<String, Object> extra) {
        if (DebugConfig.enabled) {
            Logger.debug(TAG, "DeviceControl doRelease");
        }
        if (!watingQueue) {
            // With the activity cleared, a later no-op timeout no longer finishes it.
            mActivity = null;
            if (mPlaySdkManager != null) {
                mPlaySdkManager.release();
            }
            // A cloud phone has no game (gid 0), whichever way its control was built.
            if (mGameInfo.getGid() == 0) {
                // The cloud phone release is called on this thread, while the game device release
                // is posted as a UI task.
                CloudPhoneManager.getInstance(mAppContext).releaseCloudDevice(isNewPass, mGameInfo, mDeviceInfo, extra, null);
            } else {
                DxOptThreadPool.getInstance().addUiTask(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceManager.releaseDevice(isNewPass, mDeviceInfo, mGameInfo, extra);
                    }
                });
            }
            if (mTimer != null) {
                mTimer.cancel();
            }

            if (mGameDelayTracer != null) {
                mGameDelayTracer.stop();
                final List<Integer> delayList = mGameDelayTracer.getDelayList();
                // At most 600 delay samples are passed as the report limit. An empty list, for
                // instance when play never reached success, sends nothing.
                int maxReportLen = 600;
                Logger.debug(TAG, String.format("tryCleanUp() delayListSize = %d, maxReportLen = %d",
                        delayList.size(), maxReportLen));
                if (!delayList.isEmpty()) {
                    String pkgName = null;
                    if (mGameInfo != null) {
                        pkgName = mGameInfo.getPkgName();
                    }
                    StatsReporter.report(mAppContext, "grdl", pkgName, delayList, maxReportLen);
                }
            }
        }

        // Clearing these stops data and countdown callbacks after release; countdown ticks already
        // queued find a null listener and do nothing.
        mDataTransferListener = null;
        mTimeCountDownListener = null;

        mRedFingerSDKListener = null;
        isReleased.set(true);
        // Code 1011 reports that release is done. The callback is then dropped, so each release is
        // reported to it once.
        if (mCallBack != null) {
            mCallBack.onAPICallback("Release Success", 1011);
            mCallBack = null;
        }
    }

    /**
     * 定时提醒倒计时
     */
    private void scheduleCountDownTimer() {
        // Schedules only when doInit has already created mTimer; a listener set before then gets
        // no ticks. Ticks start at once and repeat each second, each one posting MSG_REMIND_TIME
        // to the main thread.
        if (mTimer != null) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(MSG_REMIND_TIME);
                }
            }, 0, 1000);
        }
    }

    /**
     * 通知倒计时
     */
    private void notifyTimeCountDown() {
        // Example: a 600 s lease with 540,000 ms elapsed leaves remindTime = 60,000 ms. With a
        // threshold of 120,000 the listener receives 60, because it gets seconds while the
        // threshold is compared in milliseconds.
        long endTime = mGameInfo.getRemainingTime() * 1000;
        long currentTime = System.currentTimeMillis() - mDeviceStartTime;
        long remindTime = endTime - currentTime;
        // A threshold of 0 or below reports on every tick; otherwise reports begin once the time
        // left falls to the threshold.
        if (remindTime <= mTimeCountDownThreshold || mTimeCountDownThreshold <= 0) {
            if (mTimeCountDownListener != null) {
                mTimeCountDownListener.countDown((int) (remindTime / 1000));
            }
        }
    }

    /**
     * The game id is copied when game info exists. An empty token string builds the token from the
     * current DeviceInfo JSON; any other string is kept as given.
     */
    private void createDeviceToken(String deviceToken) {
        mDeviceToken = new DeviceToken();
        if (mGameInfo != null) {
            mDeviceToken.setGid(mGameInfo.getGid());
        }
        if (TextUtils.isEmpty(deviceToken)) {
            mDeviceToken.setToken(mDeviceInfo.buildJson());
        } else {
            mDeviceToken.setToken(deviceToken);
        }

    }

    /**
     * Holds the list lock while calling each registered callback, so registration cannot change
     * the list during a dispatch.
     */
    private void notifyQueueQueryCallback(QueueRankInfo rankInfo, int code) {
        if (DebugConfig.enabled) {
            Logger.debug(TAG, "notifyQueueQueryCallback rankInfo: " + rankInfo +
                    ", QueueOperateType: " + code);
        }
        synchronized (mQueueQueryCallback) {
            for (int i = 0; i < mQueueQueryCallback.size(); i++) {
                if (mQueueQueryCallback.get(i) != null) {
                    mQueueQueryCallback.get(i).onAPICallback(rankInfo, code);
                } else {
                    mQueueQueryCallback.remove(mQueueQueryCallback.get(i));
                }
            }
        }
    }

    /**
     * Shared by the connect and first-frame events. It marks success, starts delay recording and
     * passes the code to the start callback. It requires startGame to have set mStartDuration and
     * doInit to have created the tracer.
     */
    private void onGamePlayingSuccess(String message, int code) {
        Logger.info(TAG, String.format("onGamePlayingSuccess() totalTime %s ", mStartDuration.toString()));
        StatsReporter.report(mAppContext, "game", "prgc", mGameInfo.getPkgName());
        isPlaySuccessed = true;
        mGameDelayTracer.start();
        mCallBack.onAPICallback(message, code);
    }

    /**
     * Turns player events into start-callback codes and into calls on the play, data and sensor
     * listeners. Events with empty bodies are ignored.
     */
    private class RedFingerSDKListener extends SWDataSourceListener {
        // 服务端断开时回调
        // Callback when server disconnected
        @Override
        public void onDisconnected(int reason) {
            // With no network the disconnect is reported as -1002 with no message; otherwise the
            // player's reason code is passed on as the callback code.
            if ((mAppContext != null) && !ConnectionFactory.isConnected(mAppContext)) {
                mCallBack.onAPICallback(null, -1002);
            } else {
                mCallBack.onAPICallback("", reason);
            }
        }

        // 网络连接成功回调
        // Network connection success callback
        @Override
        public void onConnected() {
            if (!isPlaySuccessed) {
                onGamePlayingSuccess("", 1002);
            }
        }

        @Override
        public void onRenderedFirstFrame(SWPlayer player, int videoWidth, int videoHeight) {
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "RedFingerSDKListener onReceiverBuffer, timeused = " + mStartDuration);
            }
            // Reported on every first frame, even when onConnected has already reported 1002.
            onGamePlayingSuccess("Play Success", 1001);
            // 上报端到端的数据
            // Report end-to-end data
            StatsReporter.report(mAppContext, "grtt", mGameInfo.getPkgName(), System.currentTimeMillis() - mStartLaunchTime);
        }

        // 视频分辨率发生变化时回调
        // Callback when the video resolution changes
        @Override
        public void onVideoSizeChanged(int width, int height) {
            Logger.debug(TAG, "onVideoSizeChanged = " + width + "  height = " + height);
            if (mPlayListener != null) {
                mPlayListener.onVideoSizeChanged(width, height);
            }
        }

        /**
         * {
         * "delayTime": xxx     //Ping延迟时间 毫秒
         * }
         */
        // 视频播放延迟信息，单位毫秒
        // Video playback delay information, in milliseconds
        @Override
        public void onPlayInfo(String info) {
            Logger.debug(TAG, "onPlayInfo = " + info);

            try {
                JSONObject jsonObject = new JSONObject(info);
                // optInt yields 0 when delayTime is missing. A body that is not valid JSON is only
                // logged.
                final int ping = jsonObject.optInt("delayTime");
                ThreadUtils.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        // A delay is recorded only while a play listener is set and the tracer is
                        // recording, which begins at play success.
                        if (mPlayListener != null) {
                            if (mGameDelayTracer != null && mGameDelayTracer.isRecording()) {
                                mGameDelayTracer.record(ping);
                            }
                            mPlayListener.onPingUpdate(ping);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * 无操作超时回调
         *
         * @param type    超时类型
         * @param timeout 超时时间
         */
        @Override
        public void onTimeOut(final int type, final long timeout) {
            ThreadUtils.runAsync(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "NoOpsTimeOut---type" + type + "--timeout----" + timeout);
                    if (mPlayListener != null) {
                        // Returning false from the listener finishes the activity if it is still
                        // live. With no play listener set, nothing happens.
                        boolean handled = mPlayListener.onNoOpsTimeout(type, timeout);
                        if (!handled) {
                            if (mActivity != null && !mActivity.isFinishing()) {
                                mActivity.finish();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onReconnecting(int status) {
        }

        /**
         * 透传字符串回调
         *
         * @param iResult      发送结果
         * @param iErrCode     错误码
         * @param iExtend      消息类型
         * @param iData        接收字符串
         * @param iServiceName 服务名
         */
        @Override
        public void onTransparentMsg(int iResult, int iErrCode, int iExtend, String iData, String iServiceName) {
            // A result of 231 means a message was received. Only extend type 2 is decoded, and
            // only the CUSTOM_DATA action reaches the data listener. An action name that
            // OperationAction does not know makes valueOf throw, and the exception is only logged.
            if (iResult == TRANSPARENT_MSG_SUCCESS) {
                if (iExtend == 2) {
                    Map<String, String> opMap = MessageCodec.decode(iData);
                    if (DebugConfig.enabled) {
                        Logger.debug(TAG, String.format("onTransparentMsgSuccess: type = %d data = %s  service = %s ", iExtend, opMap.toString(), iServiceName));
                    }
                    String action = opMap.get("action");
                    if (!TextUtils.isEmpty(action)) {
                        OperationAction operationAction;
                        try {
                            operationAction = OperationAction.valueOf(action);
                            switch (operationAction) {
                                case CUSTOM_DATA:
                                    if (mDataTransferListener != null) {
                                        mDataTransferListener.onReceiveData(opMap);
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (iResult == TRANSPARENT_MSG_FAILED) {
                if (mDataTransferListener != null) {
                    mDataTransferListener.onSendFailed(iErrCode);
                }
            }
        }

        /**
         * 云机添加传感器后的返回
         *
         * @param iSensorType 传感器类型
         * @param iDeviceId   传感采样id
         */
        @Override
        public void onSensorInput(int iSensorType, int iDeviceId) {
            Logger.debug(TAG, "onSensorInput = " + iSensorType + "  state = " + iDeviceId);
            if (mSensorSamplerListener != null) {
                mSensorSamplerListener.onSensorSamper(iSensorType, iDeviceId);
            }
        }

        @Override
        public void onScreenRotation(int rotation) {
        }

        @Override
        public void onCopyToRemoteRes(int nStatus) {
        }

        @Override
        public void onControlVideo(int state, int index) {

        }

        @Override
        public void onControlUserCount(int userCount) {
        }

        @Override
        public void onControlQueryAuthReq(int time) {
        }

        @Override
        public void onControlAuthChangeNotify(int state) {
        }

        @Override
        public void onControlTime(int time) {
        }
    }

    /**
     * Only starts the asynchronous chain: SDK init, then MSG_INIT, then MSG_START_DEVICE. The
     * final outcome arrives through callBack.
     */
    @Override
    public void startGame(@NonNull Activity activity, @IdRes int containerId, @NonNull APICallback<String> callBack) {
        // A control still waiting in the queue answers -1008 and keeps neither the activity nor
        // the callback.
        if (watingQueue) {
            callBack.onAPICallback("waiting device queue", -1008);
            return;
        }
        mActivity = activity;
        mContainerId = containerId;
        this.mCallBack = callBack;
        Logger.info(TAG, "startAcquirePhone() mAcquireDeviceRequested = %b", true);
        mStartDuration = new StartDuration();
        initSDK();
    }

    @Override
    public void sendKeyEvent(int type, int keyCode) {
        // Like the other input and quality calls, this needs the player built by doInit; until
        // then mPlaySdkManager is null.
        mPlaySdkManager.sendKeyEvent(type, keyCode);
    }

    @Override
    public void sendKeyEvent(int keyCode) {
        // Sends the key with type 0 and then type 1. setGamePadKey uses this form for menu, back
        // and home.
        mPlaySdkManager.sendKeyEvent(0, keyCode);
        mPlaySdkManager.sendKeyEvent(1, keyCode);
    }

    @Override
    public void setPlayListener(PlayListener listener) {
        mPlayListener = listener;
    }

    @Override
    public void mockDeviceInfo() {
        if (mDeviceManager != null) {
            String pkgName = "";
            if (mGameInfo != null) {
                pkgName = mGameInfo.getPkgName();
            }
            mDeviceManager.mockDeviceInfo(mDeviceInfo, pkgName, isNewPass);
        }
    }

    @Override
    public void stopGame() {
        stopGame(null);
    }

    @Override
    public void stopGame(HashMap<String, Object> extra) {
        // grt reports the time since startGame, and only when startGame has run.
        if (mStartDuration != null) {
            StatsReporter.report(mAppContext, "grt", mGameInfo.getPkgName(), mStartDuration.getElapsed());
        }
        if (mPlaySdkManager != null) {
            // The player stops at once on the caller's thread. The release then follows on the
            // main thread through MSG_RELEASE, which carries extra for the device release.
            mPlaySdkManager.stop();
        }
        Message message = Message.obtain();
        message.obj = extra;
        message.what = MSG_RELEASE;
        mHandler.sendMessage(message);
    }

    /**
     * The threshold is in milliseconds, as notifyTimeCountDown compares it. Each call schedules
     * another one-second task on the shared timer.
     */
    @Override
    public void setTimeCountDownListener(int timeCountDownThreshold, TimeCountDownListener listener) {
        mTimeCountDownListener = listener;
        mTimeCountDownThreshold = timeCountDownThreshold;
        //开启倒计时定时器
        scheduleCountDownTimer();
    }

    @Override
    public void setNoOpsTimeout(long foregroundTimeout, long backgroundTimeout) {
        // Both values are read when the player starts, so values set later do not affect the
        // current session.
        mForegroundTimeout = foregroundTimeout;
        mBackgroundTimeout = backgroundTimeout;
    }

    @Override
    public void setAutoControlVideoQuality(int autoControlVideoQuality) {
        mAutoControlVideoQuality = autoControlVideoQuality;
    }

    @Override
    public boolean isReleased() {
        return isReleased.get();
    }

    /**
     * Uses the current game's package for both payload and header and sends on channel 1. The
     * payload is tagged CUSTOM_DATA, the same action onTransparentMsg forwards when a message
     * arrives.
     */
    @Override
    public void sendMessageToDevice(Map<String, String> msg) {
        String encode = MessageCodec.encode(mGameInfo.getPkgName(), OperationAction.CUSTOM_DATA, msg);
        mPlaySdkManager.sendTransparentMsgReq(1, encode, MessageCodec.buildHeader(mGameInfo.getPkgName()));
    }

    @Override
    public void sendMessageToDevice(String packageName, Map<String, String> msg) {
        String encode = MessageCodec.encode(packageName, OperationAction.CUSTOM_DATA, msg);
        mPlaySdkManager.sendTransparentMsgReq(1, encode, MessageCodec.buildHeader(packageName));
    }

    @Override
    public void registerDataTransferListener(DataTransferListener listener) {
        mDataTransferListener = listener;
    }

    @Override
    public void registerQueueCallback(APICallback<QueueRankInfo> callback) {
        // A null callback is ignored, and an instance already registered (the same reference) is
        // not added twice.
        if (callback == null) {
            return;
        }
        synchronized (mQueueQueryCallback) {
            for (APICallback queueQueryCallback : mQueueQueryCallback) {
                if (queueQueryCallback == callback) {
                    return;
                }
            }
            mQueueQueryCallback.add(callback);
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public String getDeviceId() {
        // Returns an empty string when there is no device info.
        return mDeviceInfo == null ? "" : mDeviceInfo.getDeviceId();
    }

    @Override
    protected GameInfoInner getGameInfo() {
        return this.mGameInfo;
    }

    @Override
    public int getDefaultGameLevel() {
        return mDeviceInfo.getDefaultGameQualityIndex();
    }

    @Override
    public String getDeviceToken() {
        // Serializes the token built by createDeviceToken; setDeviceToken does not change it.
        return DeviceToken.buildJson(mDeviceToken);
    }

    @Override
    public void setDeviceToken(String token) {
        // Replaces the token that initManager sends as resultInfo, so it must parse as a JSON
        // object and be set before start. An empty string is ignored.
        if (!TextUtils.isEmpty(token) && mDeviceInfo != null) {
            mDeviceInfo.setToken(token);
        }
    }

    @Override
    public void setGameQualityList(List<GameQualityInfo> gameQualityInfos) {
        // A list with fewer than three entries is ignored, and the current list is kept.
        if (gameQualityInfos != null && gameQualityInfos.size() >= 3) {
            mDeviceInfo.setGameQualityInfos(gameQualityInfos);
        }
    }

    @Override
    public void setForcePortrait(boolean isForcePortrait) {
        this.mIsForcePortrait = isForcePortrait;
    }

    @Override
    public void registerSensorSamplerListener(SensorSamplerListener listener) {
        mSensorSamplerListener = listener;
    }

    @Override
    public void sendSensorInputData(int sensorId, int frameType, byte[] data) {
        // Front and back video are both sent as back video. Any other sensor id is dropped.
        switch (sensorId) {
            case PlaySdkManager.SENSOR_TYPE_AUDIO:
                mPlaySdkManager.sendAVData(PlaySdkManager.SENSOR_TYPE_AUDIO,
                        frameType, data);
                break;
            // 类型199与212均以212发送
            case PlaySdkManager.SENSOR_TYPE_FRONT_VIDEO:
            case PlaySdkManager.SENSOR_TYPE_BACK_VIDEO:
                mPlaySdkManager.sendAVData(PlaySdkManager.SENSOR_TYPE_BACK_VIDEO,
                        frameType, data);
                break;
        }
    }

    @Override
    public void sendSensorInputData(int sensorId, int sensorType, float... data) {
        switch (sensorId) {
            case PlaySdkManager.SENSOR_TYPE_ACCELEROMETER:
            case PlaySdkManager.SENSOR_TYPE_ALTIMETER:
            case PlaySdkManager.SENSOR_TYPE_GYRO:
            case PlaySdkManager.SENSOR_TYPE_MAGNETOMETER:
            case PlaySdkManager.SENSOR_TYPE_GRAVITY:
                // Three-axis sensors need exactly three values and location needs exactly eight;
                // other lengths or ids are dropped without notice. Location data also gets the
                // current time in milliseconds as a string timestamp.
                if (data.length == 3) {
                    mPlaySdkManager.sendSensorData(sensorType, data);
                }
                break;
            case PlaySdkManager.SENSOR_TYPE_LOCATION:
                if (data.length == LOCATION_DATA_LENGTH) {
                    mPlaySdkManager.sendLocationData(data[0], data[1], data[2], data[3],
                            data[4], data[5], data[6], data[7],
                            String.valueOf(System.currentTimeMillis()));
                }
                break;
        }
    }

    @Override
    public void switchQuality(@APIConstants.VideoQuality int videoQuality) {
        // The value goes straight to the player as its video level.
        mPlaySdkManager.setVideoLevel(videoQuality);
    }

    @Override
    public void setAudioSwitch(boolean switchFlag) {
        mPlaySdkManager.audioPauseOrResume(switchFlag);
    }

    @Override
    public void setAdjustCloudMouse(int adjustCloudMouse) {
        this.mAdjustCloudMouse = adjustCloudMouse;
    }

    @Override
    public void setUseCloudMouse(boolean switchFlag) {
        this.mUseCloudMouse = switchFlag;
    }

    @Override
    public void openRedLog(boolean switchFlag) {
        this.mOpenLog = switchFlag;
    }

    @Override
    public void setGamePadKey(GamePadKey key) {
        if (key == null) {
            return;
        }
        // Menu, back and home use the two-event form with fixed codes. Any other key sends only
        // type 0 with its own code.
        if (key == GamePadKey.GAMEPAD_MENU) {
            sendKeyEvent(139);
        } else if (key == GamePadKey.GAMEPAD_BACK) {
            sendKeyEvent(158);
        } else if (key == GamePadKey.GAMEPAD_HOME) {
            sendKeyEvent(172);
        } else {
            mPlaySdkManager.sendKeyEvent(0, key.getKey());
        }
    }

    /**
     * 分发排队查询结果信息
     *
     * @param qs QueueStatus
     * @param qot QueueOperateType
     */
    @Override
    public void onQueueQueryResult(QueueManager.QueueStatus qs, QueueManager.QueueOperateType qot) {
        // While queuing, each update is passed on as 1004 for an interval update, 1005 before
        // acceleration and 1006 after. Nothing is sent when the queue manager has no rank info.
        if (qs == QueueManager.QueueStatus.MSG_QUEUE_IS_QUEUING) {
            final QueueRankInfoInner rankInfo = QueueManager.getInstance().getRankInfo();
            if (rankInfo == null) {
                return;
            }
            final QueueRankInfo queueRankInfo = new QueueRankInfo();
            queueRankInfo.gameInfo = mGameInfo.createSimpleObject();
            queueRankInfo.queueRanking = rankInfo.queueRanking;
            queueRankInfo.queueWaitTime = rankInfo.queueWaitTime;
            if (qot == QueueManager.QueueOperateType.INTERVAL_UPDATE) {
                if (DebugConfig.enabled) {
                    Logger.debug(TAG, "onQueueQueryResult interval update: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1004);
            } else if (qot == QueueManager.QueueOperateType.ACCELERATE_BEFORE) {
                if (DebugConfig.enabled) {
                    Logger.debug(TAG, "onQueueQueryResult accelerate before: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1005);
            } else if (qot == QueueManager.QueueOperateType.ACCELERATE_AFTER) {
                if (DebugConfig.enabled) {
                    Logger.debug(TAG, "onQueueQueryResult accelerate after: " + rankInfo);
                }
                notifyQueueQueryCallback(queueRankInfo, 1006);
            }
        } else if (qs == QueueManager.QueueStatus.MSG_QUEUE_HAS_DEVICE) {
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "onQueueQueryResult has device");
            }
            // When a device arrives with info, that DeviceInfo replaces the current one, the wait
            // ends and the token is rebuilt from it, and 1007 is reported. Without info, 1009 is
            // reported.
            final DeviceInfo deviceInfo = QueueManager.getInstance().getDeviceInfo();
            if (deviceInfo != null) {
                this.mDeviceInfo = deviceInfo;
                watingQueue = false;
                createDeviceToken("");

                notifyQueueQueryCallback(null, 1007);
            } else {
                notifyQueueQueryCallback(null, 1009);
            }
            //回调以后，清空监听
            mQueueQueryCallback.clear();
        } else if (qs == QueueManager.QueueStatus.MSG_QUEUE_NO_QUEUE) {
            //分发没有队列排队状态
            notifyQueueQueryCallback(null, 1010);
            // Like the has-device case, no-queue (1010) and exit (1008) are final. The callbacks
            // are cleared after this one notice, so callers must register again for a new wait.
            mQueueQueryCallback.clear();
        } else if (qs == QueueManager.QueueStatus.MSG_QUEUE_EXIT_SUCCESS) {
            //退出队列排队
            notifyQueueQueryCallback(null, 1008);
            mQueueQueryCallback.clear();
        }
    }

}
