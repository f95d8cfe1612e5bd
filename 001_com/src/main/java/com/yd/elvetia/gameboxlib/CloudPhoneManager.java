/*
 * Process-wide entry point that gives out control of a cloud device per user tag. init must run
 * first, and every guarded call checks for it. applyCloudDevice reuses a live DeviceControl,
 * restores device info from the in-memory cache or from the stored encoded token, or asks
 * DeviceManager to acquire a device. The result is saved in the cache and, when persistence is on,
 * as an encoded token. releaseCloudDevice clears that state on a background task. deviceInfo and
 * deviceControl are shared with those tasks and callbacks without locking.
 */
package com.yd.elvetia.gameboxlib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.AppConfigMgr;
import com.yd.elvetia.gameboxlib.impl.DeviceControlImpl;
import com.yd.elvetia.gameboxlib.impl.DeviceManager;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceToken;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import elvetia.gamebox.ConnectionFactory;
import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.DeviceUtils;
import elvetia.gamebox.TokenCodec;

public class CloudPhoneManager {

    private Context context;
    private DeviceManager deviceManager;
    private Map<String, String> deviceMockInfo;
    /**
     * Maps a userTag to the DeviceInfo last obtained for it, and applyCloudDevice checks it before
     * any stored token or network request.
     */
    private Map<String, DeviceInfo> deviceInfoCache;
    private volatile boolean useNewServer;
    private volatile boolean persistToken;
    private String logFilePath;

    private DeviceInfo deviceInfo;
    private DeviceControl deviceControl;
    /**
     * sdkReady gates all public calls through checkInitialized, and sdkInitialized makes the
     * one-time setup in init run only once.
     */
    private AtomicBoolean sdkReady = new AtomicBoolean(false);
    private boolean sdkInitialized = false;

    private CloudPhoneManager(Context context) {
        // Only the first call's context is kept, as its application context; later getInstance
        // calls ignore their argument.
        this.context = context.getApplicationContext();
        deviceManager = new DeviceManager(context);
        deviceMockInfo = new HashMap<>();
        deviceInfoCache = new HashMap<>();
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile CloudPhoneManager sInstance = null;

    static {
        // 读取一次调试开关，使DebugConfig随本类加载而初始化
        boolean debug = DebugConfig.enabled;
    }

    public static CloudPhoneManager getInstance(Context context) {
        if (null == sInstance) {
            synchronized (CloudPhoneManager.class) {
                if (null == sInstance) {
                    sInstance = new CloudPhoneManager(context);
                }
            }
        }
        return sInstance;
    }

    private void checkInitialized() {
        if (sdkReady.get()) {
            return;
        }
        throw new IllegalStateException("SDK not initialized, please call 'init' method first");
    }

    /**
     * SDK初始化
     * 客户调用SDK其他功能前,首先调用此方法进行初始化
     *
     * @param channelId    渠道Id  可不填写
     */
    public void init(String appKey, String accessToken, String channelId, boolean useTcReplace) {
        init(appKey, accessToken, channelId, useTcReplace, false);//silence默认传false
    }

    /**
     * Safe to call more than once: every call replaces the server settings and the two flags, but
     * pool enlargement and the Lc setup happen only on the first call. An empty channelId falls
     * back to "bdwm".
     */
    public void init(String appKey, String accessToken, String channelId, boolean useTcReplace, boolean silence) {
        if (TextUtils.isEmpty(channelId)) {
            channelId = "bdwm";
        }
        // useNewServer is passed to every DeviceControlImpl built afterwards. persistToken decides
        // whether device JSON is stored per userTag.
        useNewServer = useTcReplace;
        persistToken = silence;
        //如果silence为true,表示SDK内部持久化deviceToken
        ServerUrl.init(appKey, accessToken, channelId, useTcReplace);
        if (!sdkInitialized) {
            ServerUrl.initLc(channelId);
            DxOptThreadPool.getInstance().enlargePoolSize();
            sdkReady.set(true);
            sdkInitialized = true;
        }
    }

    /**
     * 设置是否开启debug模式
     */
    public void setDebug(boolean debug) {
        DebugConfig.enabled = debug;
    }

    public void setLogFilePath(String filePath) {
        this.logFilePath = filePath;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    // 设置子渠道
    public void setSubChannel(String subChannel){
        ServerUrl.setSubChannel(subChannel);
    }

    /**
     * 添加需要mock的设备信息
     *
     * @param key 信息键
     * @param info 设备信息
     */
    public void addDeviceMockInfo(String key, String info) {
        deviceMockInfo.put(key, info);
    }

    /**
     * 删除 mock的设备信息
     *
     * @param key 信息键
     */
    public void removeDeviceMockInfo(String key) {
        deviceMockInfo.remove(key);
    }

    /**
     * 返回已添加的mock设备信息
     */
    public Map<String, String> getDeviceMockInfo() {
        // Returns the live map rather than a copy, so changes made by the caller change the mock
        // info the manager holds.
        return deviceMockInfo;
    }


    /**
     * 获取DeviceControl
     *
     * @param userTag  用户标识字符串
     * @param callback 接口回调，结果为DeviceControl
     */
    public void applyCloudDevice(final String userTag, @NonNull final APICallback<DeviceControl> callback) {
        // Throws IllegalStateException before init; with no network the callback gets -1002 and
        // nothing else runs.
        checkInitialized();
        if (!ConnectionFactory.isNetworkAvailable(context)) {
            callback.onAPICallback(null, -1002);
            return;
        }
        //缓存中已有设备信息时，直接还原DeviceControl
        if (deviceInfoCache.containsKey(userTag)) {
            // A cache hit always builds a new DeviceControlImpl, so the live check below passes
            // and returns it with 1000 without a new request.
            deviceInfo = deviceInfoCache.get(userTag);
            deviceControl = new DeviceControlImpl(context, deviceInfo, useNewServer);
        } else {
            if (persistToken) {
                // A stored token only refills deviceInfo and the cache; if deviceControl is null
                // or released, a device is still acquired below.
                String tokenEnc = AppConfigMgr.getCloudPhoneToken(context, userTag);
                if (!TextUtils.isEmpty(tokenEnc)) {
                    String deviceJson = TokenCodec.decode(tokenEnc);
                    deviceInfo = new DeviceInfo();
                    deviceInfo.parseCloudJson(deviceJson, false);
                    deviceInfoCache.put(userTag, deviceInfo);
                }
            }
        }
        // A still-live control from an earlier call is returned as is, even if it was made for a
        // different userTag.
        if (deviceControl != null && !deviceControl.isReleased()) {
            callback.onAPICallback(deviceControl, 1000);
        } else {
            deviceManager.acquirePhoneDevice(useNewServer, DeviceInfo.DeviceType.PHONE, userTag, new DeviceManager.DeviceHandleCallback() {
                @Override
                public void onQueue(DeviceInfo result) {
                    // 排队状态不做处理
                }

                @Override
                public void onSuccess(DeviceInfo result) {
                    // Success replaces the shared deviceInfo and deviceControl, caches the result
                    // under userTag and, when persistence is on, stores its JSON as an encoded
                    // token.
                    deviceInfo = result;
                    if (persistToken) {
                        AppConfigMgr.setCloudPhoneToken(context, userTag, TokenCodec.encode(deviceInfo.buildJson()));
                    }
                    deviceControl = new DeviceControlImpl(context, deviceInfo, useNewServer);
                    deviceInfoCache.put(userTag, deviceInfo);
                    callback.onAPICallback(deviceControl, 1000);
                }

                @Override
                public void onFail(int errCode) {
                    // Maps DeviceManager error 1 to -1001 and error 3 to -1003; every other error
                    // becomes -1004.
                    if (errCode == 1) {
                        callback.onAPICallback(null, -1001);
                    } else if (errCode == 3) {
                        callback.onAPICallback(null, -1003);
                    } else {
                        callback.onAPICallback(null, -1004);
                    }
                }
            });
        }
    }

    /**
     * 使用设备token获取DeviceControl
     */
    public void applyCloudDeviceWithToken(final String token, @NonNull final APICallback<DeviceControl> callback) {
        checkInitialized();
        if (!ConnectionFactory.isNetworkAvailable(context)) {
            callback.onAPICallback(null, -1002);
            return;
        }
        // A token that cannot be parsed yields null and is reported as -1010, but only when no
        // live control exists.
        DeviceToken deviceToken = DeviceToken.parsePasToken(token);
        // 已经建立连接时返回当前的DeviceControl
        if (deviceControl != null && !deviceControl.isReleased()) {
            // An existing live control wins over the token and is returned with -1005 instead of
            // 1000.
            callback.onAPICallback(deviceControl, -1005);
        } else if (deviceToken == null) {
            callback.onAPICallback(null, -1010);
        } else {
            DxOptThreadPool.getInstance().addUiTask(new Runnable() {
                @Override
                public void run() {
                    // This DeviceInfo is local, so the manager's deviceInfo field, and with it
                    // getDeviceInfo and getDeviceInfoToken, is not updated by this path.
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setSessionId(URLEncoder.encode(DeviceUtils.getSessionId(context)));
                    deviceInfo.parseCloudJson(deviceToken.getToken(), true);
                    deviceControl = new DeviceControlImpl(context, new GameInfoInner(), deviceInfo, token, useNewServer, false);
                    callback.onAPICallback(deviceControl, 1000);
                }
            });
        }
    }


    /**
     * 分页查询设备列表
     * 传给接口的第四个参数为 (int) Math.ceil(ps / n) + 1
     *
     * @return 设备列表
     */
    public List<DeviceStateInfo> queryDeviceList(String iconPkg, int page, int ps, int n) {
        checkInitialized();
        // ps / n is integer division, so the ceil has no effect; for example, ps 25 and n 10 give
        // 2, and 3 is passed. An n of 0 throws ArithmeticException.
        return DeviceRequest.queryDeviceList(context, iconPkg, page, (int) Math.ceil(ps / n) + 1, n);
    }

    /**
     * 以空包名从第1页查询设备列表
     */
    public List<DeviceStateInfo> queryDeviceList(int ps, int n) {
        return queryDeviceList("", 1, ps, n);
    }


    /**
     * 查询包名对应的第一个设备信息，无结果时返回null
     * 条件{@link #queryDeviceList(String, int, int, int)}
     */
    public DeviceStateInfo queryDeviceInfo(String iconPkg) {
        // With ps 1 and n 10, 1 / 10 is 0, so page size argument 1 is sent.
        List<DeviceStateInfo> deviceStateInfos = queryDeviceList(iconPkg, 1, 1, 10);
        if (deviceStateInfos != null && deviceStateInfos.size() > 0) {
            return deviceStateInfos.get(0);
        }
        return null;
    }


    /**
     * 用户通过此方法来释放云机
     *
     * @param force                是否强制释放
     * @param gameInfoInner        游戏信息
     * @param deviceInfo           箱体设备信息
     * @param extra                额外参数
     * @param releaseResultCallback 释放完成回调
     */
    public void releaseCloudDevice(final boolean force, final GameInfoInner gameInfoInner, final DeviceInfo deviceInfo
            , final HashMap<String, Object> extra, final APICallback<String> releaseResultCallback) {
        checkInitialized();
        DxOptThreadPool.getInstance().addUiTask(new Runnable() {
            @Override
            public void run() {
                // The release request and the state clean-up both run on a pool task, and the
                // result comes back only through the callback: 1011 with "success" or -1011 with
                // "failed".
                final boolean result = deviceManager.releaseDevice(force,  deviceInfo, gameInfoInner, extra);
                if (result) {
                    // The cache entry and the stored token are cleared using
                    // deviceInfo.getDeviceId() as the key. Storing "" makes applyCloudDevice's
                    // empty check skip that token.
                    deviceInfoCache.remove(deviceInfo.getDeviceId());
                    if (persistToken) {
                        AppConfigMgr.setCloudPhoneToken(context, deviceInfo.getDeviceId(), "");
                    }
                    deviceControl = null;
                    CloudPhoneManager.this.deviceInfo = null;
                    if (releaseResultCallback != null) {
                        releaseResultCallback.onAPICallback("success", 1011);
                    }
                } else {
                    if (releaseResultCallback != null) {
                        releaseResultCallback.onAPICallback("failed", -1011);
                    }
                }

            }
        });
    }

    /**
     * 获取云机控制实例
     */
    public DeviceControl getDeviceControl() {
        // Rebuilds a DeviceControlImpl from the current deviceInfo when there is none or the old
        // one is released. Without device info it returns the current field, which may be null.
        if (deviceInfo != null) {
            if (deviceControl == null || deviceControl.isReleased()) {
                deviceControl = new DeviceControlImpl(context, deviceInfo, useNewServer);
            }
        }
        return deviceControl;
    }


    /**
     * 返回当前的设备信息
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 返回当前设备信息的JSON，没有设备信息时返回空字符串
     */
    public String getDeviceInfoToken(){
        if(deviceInfo == null){
            return "";
        }
        return deviceInfo.buildJson();
    }


}
