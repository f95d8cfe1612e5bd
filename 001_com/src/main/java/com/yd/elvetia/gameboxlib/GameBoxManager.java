/*
 * Lazily created, process-wide singleton that fronts the game-box SDK. init stores the server
 * settings and starts the queue manager and thread pool, and most later calls are gated by
 * checkInitialized. Game lookups go to GameRequest or OldGameRequest according to the useNewServer
 * flag set at init, and most successful lookups fill gameInfoCache by gid, which loadGameInfo
 * reads before asking the server again. Device requests answer through APICallback with numeric
 * codes: 1000 for an allocated device, 1003 for a queued one and negative values for failures. The
 * manager keeps at most one active and one queued DeviceControl. It also registers itself as a
 * queue callback, so that queue results 1007 and 1008 move or clear those two slots.
 */
package com.yd.elvetia.gameboxlib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.DeviceControlImpl;
import com.yd.elvetia.gameboxlib.impl.DeviceManager;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceToken;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.QueuePlayInfo;
import com.yd.elvetia.gameboxlib.impl.net.GameRequest;
import com.yd.elvetia.gameboxlib.impl.net.OldGameRequest;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;
import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.StatsReporter;
import elvetia.gamebox.ConnectionFactory;

@SuppressWarnings({"unused","WeakerAccess"})
public class GameBoxManager implements APICallback<QueueRankInfo> {
    static {
        boolean enabled = DebugConfig.enabled;
    }

    // Volatile so that the double-checked locking in getInstance never hands out a reference to a
    // half-constructed manager.
    private static volatile GameBoxManager instance = null;
    private Context appContext;
    private DeviceManager deviceManager;
    // Switched to true once by the first init and never reset; checkInitialized reads it.
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private String logFilePath;

    private String soFilePath;

    private GameBoxManager(Context context) {
        // Keeping the application context rather than the passed one means this long-lived
        // singleton does not hold a shorter-lived context such as an Activity.
        appContext = context.getApplicationContext();
        deviceManager = new DeviceManager(context);
        queueManager = QueueManager.getInstance();
        gameInfoCache = new ConcurrentHashMap<>();
        deviceMockInfo = new HashMap<>();
    }

    // The context is used only by the call that creates the instance; later calls ignore their
    // argument and return the same object.
    public static GameBoxManager getInstance(Context context){
        if (instance == null) {
            synchronized (GameBoxManager.class) {
                if (instance == null) {
                    instance = new GameBoxManager(context);
                }
            }
        }
        return instance;
    }

    private void checkInitialized() {
        if (initialized.get()) {
            return;
        }
        throw new IllegalStateException("SDK not initialized, please call 'init' method first");
    }

    // Guards the one-time setup in init, while the server settings are reapplied on every call.
    private boolean sdkInited = false;
    // Chosen at init and read by every request method to pick between the new and old request
    // classes.
    private volatile boolean useNewServer;

    public void init(String appKey, String appSecret, String channel, boolean useNewServer) {
        // An empty or null channel falls back to a fixed default channel name.
        if (TextUtils.isEmpty(channel)) {
            channel = "bdwm";
        }
        // These two steps run on every init, so a second call can switch servers or credentials.
        // The block below runs only on the first call, so queue setup and pool enlargement are
        // never repeated.
        this.useNewServer = useNewServer;
        ServerUrl.init(appKey, appSecret, channel, useNewServer);
        if (!sdkInited) {
            ServerUrl.initLc(channel);
            queueManager.init(appContext);
            DxOptThreadPool.getInstance().enlargePoolSize();
            initialized.set(true);
            sdkInited = true;
        }
    }

    /**
     * 初始化SDK
     * 请在使用SDK的其他功能前调用此方法
     *
     * @param appKey    注册用户后的应用id
     * @param appSecret 注册用户后的应用密钥
     * @param channel   申请的渠道名称
     */
    public void init(String appKey, String appSecret, String channel) {
        // The three-argument form always selects the new server.
        init(appKey, appSecret, channel, true);
    }


    public void setDebug(boolean debug) {
        // Writes a global flag, so the change affects every user of DebugConfig, not only this
        // manager.
        DebugConfig.enabled = debug;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setSoilePath(String soFilePath) {
        this.soFilePath = soFilePath;
    }

    public String getSoFilePath() {
        return soFilePath;
    }

    /**
     * 设置子渠道名称
     * 用于对接多个渠道分析统计时
     *
     * @param subChannel 子渠道名称
     */
    public void setSubChannel(String subChannel) {
        ServerUrl.setSubChannel(subChannel);
    }

    // Plain HashMap that the add, remove and get methods share; the getter returns this same map,
    // so changes made by the caller show up here.
    private Map<String, String> deviceMockInfo;

    public void addDeviceMockInfo(String key, String value) {
        deviceMockInfo.put(key, value);
    }

    public void removeDeviceMockInfo(String key) {
        deviceMockInfo.remove(key);
    }

    public Map<String, String> getDeviceMockInfo() {
        return deviceMockInfo;
    }

    // The active device slot. It is filled by a successful allocation, by a token apply or by
    // queue result 1007, and while it holds an unreleased control every new request gets -1005.
    private DeviceControl deviceControl;

    public void applyCloudDevice(@NonNull GameInfo gameInfo, boolean allowQueue, @NonNull final APICallback<DeviceControl> callback) {
        // Passes no extra request parameters.
        applyCloudDevice(gameInfo, allowQueue, null, callback);
    }

    /**
     * 申请云设备
     *
     * @param gameInfo 申请云设备对应的游戏信息
     * @param callback 申请结果回调
     */
    public void applyCloudDevice(@NonNull final GameInfo gameInfo, boolean allowQueue, HashMap<String, String> paramMap
            , @NonNull final APICallback<DeviceControl> callback) {
        // The checks run in order: initialisation, then network (-1002), then an existing
        // unreleased device (-1005). Each failure answers the callback at once and returns without
        // contacting the server.
        checkInitialized();
        // 先检测网络状态
        if (!ConnectionFactory.isNetworkAvailable(appContext)) {
            callback.onAPICallback(null, -1002);
            return;
        }
        // 检测是否已经分配过设备
        if (deviceControl != null && !deviceControl.isReleased()) {
            callback.onAPICallback(null, -1005);
            return;
        }

        StatsReporter.report(appContext, "prpgp", gameInfo.pkgName);
        // Start of the timing reported as the allocation duration in onSuccess.
        final long startTime = System.currentTimeMillis();

        // 分配设备
        deviceManager.acquireDevice(useNewServer, DeviceInfo.DeviceType.GAME, String.valueOf(gameInfo.gid), allowQueue, paramMap, new DeviceManager.DeviceHandleCallback() {
            @Override
            public void onSuccess(DeviceInfo deviceInfo) {
                // Game details come from gameInfoCache or, on a miss, from the server through
                // loadGameInfo; if neither yields them, the callback gets -1007 and no control is
                // stored.
                GameInfoInner gameInfoInner;
                if ((gameInfoInner = loadGameInfo(gameInfo.gid)) == null) {
                    callback.onAPICallback(null, -1007);
                    return;
                }
                StatsReporter.report(appContext, "gadt", gameInfo.pkgName, System.currentTimeMillis() - startTime);
                // The token argument is null because this device came from a request and not from
                // a token; the queued path below passes true as the last argument instead of
                // false.
                deviceControl = new DeviceControlImpl(appContext, gameInfoInner, deviceInfo, null, useNewServer, false);
                callback.onAPICallback(deviceControl, 1000);
            }

            @Override
            public void onFail(int code) {
                StatsReporter.report(appContext, "game", "prpgpf", gameInfo.pkgName, code);
                // Allocation failures are mapped to SDK codes: 1 gives -1001, 2 gives -1003 and
                // any other code, for example 5, gives -1004.
                if (code == 1) {
                    callback.onAPICallback(null, -1001);
                } else if (code == 2) {
                    callback.onAPICallback(null, -1003);
                } else {
                    callback.onAPICallback(null, -1004);
                }
            }

            @Override
            public void onQueue(DeviceInfo deviceInfo) {
                // Only one queued control may exist at a time, so a second queue answer is refused
                // with -1009.
                if (queueDeviceControl != null) {
                    callback.onAPICallback(null, -1009);
                    return;
                }
                GameInfoInner gameInfoInner;
                if ((gameInfoInner = loadGameInfo(gameInfo.gid)) == null) {
                    callback.onAPICallback(null, -1007);
                    return;
                }
                // The control goes into the queued slot, not the active one; 1003 tells the caller
                // to go on with joinQueue for this game.
                queueDeviceControl = new DeviceControlImpl(appContext, gameInfoInner, deviceInfo, null, useNewServer, true);
                callback.onAPICallback(queueDeviceControl, 1003);
            }
        });
    }

    /**
     * 申请云设备
     *
     * @param gameInfo 申请云设备对应的游戏信息
     * @param callback 申请结果回调
     */
    public void applyCloudDevice(@NonNull final GameInfo gameInfo, @NonNull final APICallback<DeviceControl> callback) {
        // Defaults to no queueing and no extra parameters.
        applyCloudDevice(gameInfo, false, callback);
    }

    // The token is a JSON string of the kind DeviceToken.parseToken reads, holding the game id, a
    // timestamp and the device data.
    public void applyCloudDeviceWithToken(final String token, @NonNull final APICallback<DeviceControl> callback) {
        checkInitialized();
        // 先检测网络状态
        if (!ConnectionFactory.isNetworkAvailable(appContext)) {
            callback.onAPICallback(null, -1002);
            return;
        }

        // The token is parsed before the active-device check but examined after it, so a caller
        // who already has a device gets -1005 even if the token is also bad.
        final DeviceToken deviceToken = DeviceToken.parseToken(token);

        // 检测是否已经分配过设备
        if (deviceControl != null && !deviceControl.isReleased()) {
            callback.onAPICallback(null, -1005);
            return;
        }

        // -1010 covers text that does not parse, a zero gid, an empty inner token, and a token
        // more than two minutes old.
        if (deviceToken == null || !deviceToken.validToken()) {
            callback.onAPICallback(null, -1010);
            return;
        }

        // The remaining work runs as a pool task, so even on success the callback arrives later
        // and not within this call.
        DxOptThreadPool.getInstance().addUiTask(new Runnable() {
            @Override
            public void run() {
                GameInfoInner gameInfoInner;
                if ((gameInfoInner = loadGameInfo(deviceToken.getGid())) == null) {
                    callback.onAPICallback(null, -1007);
                    return;
                }
                DeviceInfo deviceInfo = new DeviceInfo();
                // The device is rebuilt from the inner token string through DeviceInfo.parseJson,
                // while the whole token string is handed to the control.
                deviceInfo.parseJson(deviceToken.getToken());
                deviceControl = new DeviceControlImpl(appContext, gameInfoInner, deviceInfo, token, useNewServer, false);
                callback.onAPICallback(deviceControl, 1000);
            }
        });
    }

    // ConcurrentHashMap because the query methods write it on the caller's thread while
    // loadGameInfo may run inside device callbacks and pool tasks.
    private Map<Integer, GameInfoInner> gameInfoCache;

    @Nullable
    private GameInfoInner loadGameInfo(@NonNull int gid) {
        GameInfoInner gameInfoInner = gameInfoCache.get(gid);
        if (gameInfoInner == null) {
            if (useNewServer) {
                gameInfoInner = GameRequest.queryGameInfo(appContext, gid);
            }else {
                gameInfoInner = OldGameRequest.queryGameInfo(appContext, gid);
            }
            if (gameInfoInner == null) {
                return null;
            }
            gameInfoCache.put(gid, gameInfoInner);
        }
        return gameInfoInner;
    }

    /**
     * 查询游戏列表
     *
     * @param page     页码，从0开始
     * @param pageSize 页容量
     * @return 游戏列表; 查询失败时返回null
     */
    public List<GameInfo> queryGameList(int page, int pageSize) {
        checkInitialized();
        List<GameInfoInner> gameInfoInners = null;
        if (useNewServer){
            // The first page is 0 here and 1 on the server, so page 2 with pageSize 10 requests
            // server page 3, the games 21 to 30.
            gameInfoInners = GameRequest.queryGameInfos(appContext, page + 1, pageSize);
        }else
        {
            gameInfoInners = OldGameRequest.queryGameInfos(appContext, page + 1, pageSize);
        }
        // Each game is cached under its own gid. A failed request returns null, while an empty
        // server list yields an empty list.
        if (gameInfoInners != null) {
            List<GameInfo> gameInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfoInners) {
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                gameInfos.add(gameInfoInner.createSimpleObject());
            }
            return gameInfos;
        }
        return null;
    }

    /**
     * 获取游戏对象
     *
     * @param gid 游戏Id
     * @return 游戏对象
     */
    public GameInfo queryGame(int gid) {
        // Always asks the server and bypasses the cache, then refreshes the cache entry with the
        // answer.
        checkInitialized();
        GameInfoInner gameInfoInner = null;
        if (useNewServer){
            gameInfoInner = GameRequest.queryGameInfo(appContext, gid);
        }else{
            gameInfoInner = OldGameRequest.queryGameInfo(appContext, gid);
        }
        if (gameInfoInner != null) {
            gameInfoCache.put(gid, gameInfoInner);
            return gameInfoInner.createSimpleObject();
        }
        return null;
    }

    /**
     * 查询游戏列表
     *
     * @param gids     游戏列表
     * @return 游戏对象
     */
    public List<GameInfo> queryGames(String gids) {
        checkInitialized();
        List<GameInfoInner> gameInfoList = null;
        if (useNewServer){
            gameInfoList = GameRequest.queryGameInfos(appContext, 1,1, null, gids, null);
        }else {
            // The old server takes the gids string in a single lookup call, while the new server
            // goes through its list query with gids as a filter.
            gameInfoList = OldGameRequest.queryGameInfo(appContext, gids);
        }
        if (gameInfoList != null) {
            List<GameInfo> gameInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfoList) {
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                gameInfos.add(gameInfoInner.createSimpleObject());
            }
            return gameInfos;
        }
        return null;
    }

    /**
     * 查询游戏列表
     *
     * @param name     游戏名称
     * @return 游戏对象
     */
    public List<GameInfo> queryNameGames(String name) {
        // Name search exists only on the new server. On the old server it returns null even before
        // the init check, so it never throws there.
        if (!useNewServer){
           return null;
        }
        checkInitialized();
        List<GameInfoInner> gameInfoList = GameRequest.queryGameInfos(appContext, 1,1, null, null, name);
        if (gameInfoList != null) {
            List<GameInfo> gameInfos = new ArrayList<>();
            for (GameInfoInner gameInfoInner : gameInfoList) {
                gameInfoCache.put(gameInfoInner.getGid(), gameInfoInner);
                gameInfos.add(gameInfoInner.createSimpleObject());
            }
            return gameInfos;
        }
        return null;
    }

    /**
     * 更新游戏的附加信息
     * 用于更新总游戏时间、剩余游戏时间、游戏次数等信息
     *
     * @param gameInfo 待更新的游戏对象
     * @return 更新后的游戏对象
     */
    public GameInfo updateGameInfo(@NonNull GameInfo gameInfo) {
        checkInitialized();
        // Updates the given object in place and returns that same object. If the query fails, it
        // comes back unchanged, and a null argument comes back as null.
        if (gameInfo != null) {
            GameInfoInner gameInfoInner = null;
            if (useNewServer){
                gameInfoInner =  GameRequest.queryGameInfo(appContext, gameInfo.gid);
            } else {
                gameInfoInner = OldGameRequest.queryGameInfo(appContext, gameInfo.gid);
            }
            if (gameInfoInner != null) {
                gameInfo.totalTime = gameInfoInner.getTotalTime();
                gameInfo.usedTime = gameInfoInner.getUsedTime();
                gameInfo.playCount = gameInfoInner.getPlayCount();
                gameInfo.downloadUrl = gameInfoInner.getDownloadUrl();
                gameInfo.iconUrl = gameInfoInner.getIconUrl();
                gameInfo.size = gameInfoInner.getSize();
            }
        }
        return gameInfo;
    }

    // Assigned the QueueManager singleton in the constructor.
    private QueueManager queueManager = null;
    // Only stored and returned here; no method in this class reads it for its own logic.
    private MemberLevel memberLevel = MemberLevel.NORMAL;
    private DeviceControl queueDeviceControl;

    public boolean joinQueue(GameInfo gameInfo, int priority, APICallback<QueueRankInfo> callback, HashMap<String, Object> param) {
        // Works only when a queued control exists for this same gid. Otherwise it returns false
        // and never calls the callback.
        if (queueDeviceControl != null && gameInfo != null && queueDeviceControl.getGameInfo().getGid() == gameInfo.gid) {
            queueDeviceControl.registerQueueCallback(callback);
            // Registering this manager as well lets onAPICallback move or clear the queue slots
            // when the queue ends.
            queueDeviceControl.registerQueueCallback(this);
            queueManager.registerQueueMoniter(queueDeviceControl);
            // The entry is normally cached, because onQueue loaded it before it created the queued
            // control.
            GameInfoInner gameInfoInner = gameInfoCache.get(gameInfo.gid);
            QueuePlayInfo queuePlayInfo = new QueuePlayInfo(gameInfoInner, queueDeviceControl.getDeviceInfo(), priority);
            queueManager.joinQueue(useNewServer, queuePlayInfo, queueDeviceControl.getDeviceInfo().getQueueInfo(), param);
            return true;
        } else {
            return false;
        }
    }

    public boolean joinQueue(GameInfo gameInfo, int priority, APICallback<QueueRankInfo> callback) {
        return joinQueue(gameInfo, priority, callback, null);
    }

    public void setMemberLevel(MemberLevel memberLevel) {
        this.memberLevel = memberLevel;
    }

    public MemberLevel getMemberLevel() {
        return memberLevel;
    }

    public void accelerateQueue(int jumpCount, HashMap<String, Object> param) {
        // Passed straight to the queue manager, with no check of init or of a queued control.
        queueManager.accelerateQueue(useNewServer, jumpCount, param);
    }

    // The queued slot is cleared even if no queue was joined. The queued control stays registered
    // until the exit answer, so that 1008 reaches it; the queue manager drops its listeners then.
    public void exitQueue() {
        queueManager.exitQueue(useNewServer);
        queueDeviceControl = null;
    }

    @Override
    public void onAPICallback(QueueRankInfo data, int errorCode) {
        // 1007 hands the queued device over to the active device slot
        if (errorCode == 1007) {
            deviceControl = queueDeviceControl;
            queueDeviceControl = null;
        } else if (errorCode == 1008) {
            // The queue ended without a device, so the queued slot is freed for a new queue
            // request.
            queueDeviceControl = null;
        }
    }
}
