/*
 * Keeps one process-wide queue session for a single game: it joins the server queue, polls the
 * position on its own HandlerThread, can ask to jump ahead, and leaves the queue. Each call picks
 * QueueRequest or OldQueueRequest by isNewPass. Join, accelerate and exit run as DxOptThreadPool
 * background tasks, and those tasks and every poll hold the monitor of mQueueQueryCallback, so the
 * session fields change under one lock. Each reply becomes a QueueStatus, which goes to the weakly
 * held listeners together with the QueueOperateType that caused it. A zero ranking carries the
 * device data and ends the queuing state. init must run before any request, because every request
 * reads the context it stores.
 */
package com.yd.elvetia.gameboxlib.impl.queue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.model.QueuePlayInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.Logger;

public class QueueManager {
    /**
     * Set once under the class lock. Being volatile means the unlocked first check in getInstance
     * never sees a partly built object.
     */
    private static volatile QueueManager sQueueManager;
    public static final String TAG = "QueueManager";
    /**
     * Turns queueUpdateInterval into the millisecond delay that sendEmptyMessageDelayed expects:
     * an interval of 5 gives a 5000 ms poll period.
     */
    public static final long MILLISECOND = 1000;
    /**
     * Game and device of the session, set by the join task. exitQueue does not clear it, so
     * getGameInfo and getDeviceInfo keep returning the last session's values after an exit.
     */
    private QueuePlayInfo mPlayInfo;
    private QueueRankInfoInner mRankInfo;
    /**
     * Becomes true only in startMonitorQueue. It turns false on exit, on a HAS_DEVICE result or on
     * a NO_QUEUE result. It is volatile because isQueuing and the pre-checks in joinQueue and
     * exitQueue read it without the lock.
     */
    private volatile boolean mIsQueuing;
    /**
     * The handler and its thread are built anew by each startMonitorQueue and stopped by
     * exitQueue. They exist only once monitoring has started.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private Context mContext;
    /**
     * The only message code posted to mHandler; one pending message of it stands for the next
     * poll.
     */
    private static final int MSG_UPDATE_QUEUE = 6;


    private QueueManager() {
    }

    public static QueueManager getInstance() {
        if (sQueueManager == null) {
            synchronized (QueueManager.class) {
                if (sQueueManager == null) {
                    sQueueManager = new QueueManager();
                }
            }
        }
        return sQueueManager;
    }

    /**
     * Does nothing unless queuing. The request runs on a background task that checks mIsQueuing
     * again under the lock, so two quick calls send one request. The new endpoint returns a
     * boolean, while for the old one a status of 0 counts as success.
     */
    public void exitQueue(final boolean isNewPass) {
        if (DebugConfig.enabled) {
            Logger.d(TAG, "exitQueue");
        }
        if (mIsQueuing) {
            if (mPlayInfo == null) {
                if (DebugConfig.enabled) {
                    Logger.d(TAG, "exitQueue playInfo is null");
                }
            }
            DxOptThreadPool.getInstance().addBkgTask(new Runnable() {
                @Override
                public void run() {
                    synchronized (mQueueQueryCallback) {
                        if (mIsQueuing) {
                            boolean flag = false;
                            if (isNewPass) {
                                flag = QueueRequest.exitQueue(mContext, mPlayInfo.gameInfo.getGid());
                            } else {
                                if (OldQueueRequest.exitQueue(mContext, mPlayInfo.gameInfo.getGid()) == 0) {
                                    flag = true;
                                }

                            }
                            if (DebugConfig.enabled) {
                                Logger.d(TAG, "exitQueue status: " + flag);
                            }
                            // Listeners hear the exit result before the list is emptied below, so
                            // it is the last callback of the session.
                            if (flag) {
                                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_EXIT_SUCCESS, QueueOperateType.EXIT);
                            } else {
                                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_EXIT_FAILED, QueueOperateType.EXIT);

                            }
                            // Teardown runs whether or not the server accepted the exit. Pending
                            // polls are dropped, the looper thread stops, and all listeners are
                            // removed, so a screen that wants results from a later join must
                            // register again.
                            mHandler.removeCallbacksAndMessages(null);
                            mHandlerThread.quit();
                            mIsQueuing = false;
                            mRankInfo = null;
                            mQueueQueryCallback.clear();
                        }

                    }
                }
            });
        }
    }

    /**
     * Null until a join task has stored a play info.
     */
    public GameInfoInner getGameInfo() {
        if (mPlayInfo != null) {
            return mPlayInfo.gameInfo;
        }
        return null;
    }

    /**
     * 是否正在排队
     */
    public boolean isQueuing() {
        return mIsQueuing;
    }

    /**
     * Throws at once if no session was ever joined, and does nothing when not queuing. The
     * background task queries the position before and after the jump request, so listeners get an
     * ACCELERATE_BEFORE result and an ACCELERATE_AFTER result. The member level is sent as its
     * enum ordinal.
     */
    public synchronized void accelerateQueue(final boolean isNewPass, final int accCount, HashMap<String, Object> scriptMap) {
        if (mPlayInfo != null) {
            if (mIsQueuing) {
                DxOptThreadPool.getInstance().addBkgTask(new Runnable() {
                    @Override
                    public void run() {
                        // Holding the list's lock keeps a poll or an exit from running between the
                        // three requests.
                        synchronized (mQueueQueryCallback) {
                            queryQueueInfo(isNewPass, QueueOperateType.ACCELERATE_BEFORE, scriptMap);
                            JSONObject object = null;
                            if (isNewPass) {
                                object = QueueRequest.accelerateQueue(mContext,
                                        mPlayInfo.gameInfo.getGid(), accCount, GameBoxManager.getInstance(mContext).getMemberLevel().ordinal());
                            } else {
                                object = OldQueueRequest.accelerateQueue(mContext,
                                        mPlayInfo.gameInfo.getGid(), accCount, GameBoxManager.getInstance(mContext).getMemberLevel().ordinal());
                            }
                            if (DebugConfig.enabled) {
                                Logger.d(TAG, "accelerateQueue: " + object);
                            }
                            queryQueueInfo(isNewPass, QueueOperateType.ACCELERATE_AFTER, scriptMap);
                        }
                    }
                });
            }
        } else {
            throw new IllegalArgumentException("playInfo is null");
        }
    }

    /**
     * Throws at once for a null playInfo and ignores calls while queuing. The rest runs on a
     * background task that checks the flag again under the lock. With a known queueRankInfo, no
     * join request is sent: the rank is adopted, listeners get IS_QUEUING and polling starts.
     * Otherwise the join reply is parsed like a poll reply, and polling starts only when the
     * parser returns true.
     */
    public void joinQueue(final boolean isNewPass, final QueuePlayInfo playInfo, final QueueRankInfoInner queueRankInfo, HashMap<String, Object> scriptMap) {
        if (DebugConfig.enabled) {
            Logger.d(TAG, "joinQueue");
        }

        if (playInfo != null) {
            if (!mIsQueuing) {
                DxOptThreadPool.getInstance().addBkgTask(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mQueueQueryCallback) {
                            if (!mIsQueuing) {
                                mPlayInfo = playInfo;
                                boolean queueInfoFlag = true;
                                if (queueRankInfo != null) {
                                    mRankInfo = queueRankInfo;
                                    // Links the adopted rank to the session's game, as
                                    // updateQueueInfo and parseQueueInfo do for parsed ranks.
                                    mRankInfo.gameInfo = mPlayInfo.gameInfo;
                                    notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, QueueOperateType.JOIN_QUEUE);
                                    startMonitorQueue(isNewPass, scriptMap);
                                } else {
                                    if (DebugConfig.enabled) {
                                        Logger.d(TAG, "joinQueue gid = " + mPlayInfo.gameInfo.getGid());
                                    }
                                    if (isNewPass) {
                                        JSONObject response = QueueRequest.joinQueue(mContext, mPlayInfo.gameInfo.getGid(), GameBoxManager.getInstance(mContext).getMemberLevel().ordinal(), scriptMap);
                                        queueInfoFlag = parseQueueQuery(response, QueueOperateType.JOIN_QUEUE);
                                    } else {
                                        JSONObject response = OldQueueRequest.joinQueue(mContext, mPlayInfo.gameInfo.getGid(), GameBoxManager.getInstance(mContext).getMemberLevel().ordinal());
                                        queueInfoFlag = parseOldQueueQuery(response, QueueOperateType.JOIN_QUEUE);
                                    }
                                    if (queueInfoFlag) {
                                        startMonitorQueue(isNewPass, scriptMap);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        } else {
            throw new IllegalArgumentException("playInfo is null");
        }
    }

    /**
     * Null before the first join. After a HAS_DEVICE result it holds the assigned device.
     */
    public DeviceInfo getDeviceInfo() {
        if (mPlayInfo != null) {
            return mPlayInfo.deviceInfo;
        }
        return null;
    }

    /**
     * Null until a rank is adopted or parsed, and set back to null by exitQueue.
     */
    public QueueRankInfoInner getRankInfo() {
        return mRankInfo;
    }

    /**
     * Keeps the application context rather than the one passed in, so the long-lived singleton
     * holds no Activity.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Runs inside join tasks, already under the list's lock. Polling starts only when
     * queueUpdateInterval is above zero and no session is active. With an interval of 0, nothing
     * is scheduled and mIsQueuing stays false. Each call builds a fresh HandlerThread and handler,
     * because exitQueue quits the previous looper for good.
     */
    private void startMonitorQueue(final boolean isNewPass, final HashMap<String, Object> scriptMap) {
        if (mPlayInfo != null) {
            if (mPlayInfo.queueUpdateInterval > 0) {
                if (!mIsQueuing) {
                    if (DebugConfig.enabled) {
                        Logger.d(TAG, "startMonitorQueue");
                    }
                    mHandlerThread = new HandlerThread(TAG);
                    mHandlerThread.start();
                    mHandler = new Handler(mHandlerThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // Once exit, an assigned device or the end of the queue clears the
                            // flag, a message that was already dispatched neither queries nor
                            // reschedules. The poll holds the lock of the join, accelerate and
                            // exit tasks, so an exit never clears the state under it.
                            synchronized (mQueueQueryCallback) {
                                if (mIsQueuing) {
                                    queryQueueInfo(isNewPass, QueueOperateType.INTERVAL_UPDATE, scriptMap);
                                    if (mIsQueuing && mHandlerThread.isAlive()) {
                                        // Each poll posts the next one after it finishes. With an
                                        // interval of 3, the next poll runs 3000 ms after this
                                        // request returns, so the real period is the interval plus
                                        // the request time.
                                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_QUEUE, mPlayInfo.queueUpdateInterval * MILLISECOND);
                                    }
                                }
                            }
                        }
                    };
                    // The flag is set before the first message, so the first poll passes its
                    // check. That poll runs one interval after the join, not at once.
                    mIsQueuing = true;
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_QUEUE, mPlayInfo.queueUpdateInterval * MILLISECOND);
                } else {
                    if (DebugConfig.enabled) {
                        Logger.d(TAG, "queue is queuing");
                    }
                }
            } else {
                if (DebugConfig.enabled) {
                    Logger.d(TAG, "queueUpdateInterval is zero");
                }
            }
        } else {
            throw new IllegalArgumentException("playInfo is null");
        }
    }

    /**
     * Needs mPlayInfo to be set. It sends the query for the session's game, and the matching
     * parser updates the state and notifies listeners. scriptMap goes only to the new endpoint.
     */
    private void queryQueueInfo(boolean isNewPass, QueueOperateType queueOperateType, HashMap<String, Object> scriptMap) {
        if (DebugConfig.enabled) {
            Logger.d(TAG, "queryQueueInfo gid = " + mPlayInfo.gameInfo.getGid() + ", QueueUpdateType = " + queueOperateType);
        }
        if (isNewPass) {
            JSONObject response = QueueRequest.queryQueueInfo(mContext, mPlayInfo.gameInfo.getGid(), scriptMap);
            parseQueueQuery(response, queueOperateType);
        } else {
            JSONObject response = OldQueueRequest.queryQueueInfo(mContext, mPlayInfo.gameInfo.getGid());
            parseOldQueueQuery(response, queueOperateType);
        }
    }

    /**
     * A null reply gives QUERY_FAILED and leaves mIsQueuing as it is, so polling goes on. A reply
     * without queueInfo, or with a negative ranking (a missing one reads as -1), gives NO_QUEUE
     * and ends queuing. Ranking 0 stores the device and gives HAS_DEVICE, and a positive ranking
     * updates the rank and gives IS_QUEUING. The method returns true only for rankings of 0 or
     * more.
     */
    private boolean parseQueueQuery(JSONObject response, QueueOperateType queueOperateType) {
        if (response != null) {
            if (DebugConfig.enabled) {
                Logger.log(TAG, "parseQueueQuery response: " + response);
            }
            QueueRankInfoInner queueRankInfo = parseRankInfo(response);
            long queueRanking = -1;
            if (queueRankInfo == null
                    || ((queueRanking = queueRankInfo.queueRanking) < 0)) {
                mIsQueuing = false;
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_NO_QUEUE, queueOperateType);
            } else {
                if (queueRanking == 0) {
                    mIsQueuing = false;
                    // The parsed device replaces the session's DeviceInfo object rather than
                    // filling in the old one.
                    setDeviceInfo(DeviceRequest.parseDeviceInfo(response, true));
                    notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_HAS_DEVICE, queueOperateType);
                } else {
                    updateQueueInfo(queueRankInfo);
                    notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, queueOperateType);
                }
                return true;
            }
        } else {
            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_QUERY_FAILED, queueOperateType);
        }
        return false;
    }

    /**
     * Same outcomes as parseQueueQuery, but queueRanking sits at the top level of the response. A
     * missing value reads as -2 and lands in the NO_QUEUE branch.
     */
    private boolean parseOldQueueQuery(JSONObject response, QueueOperateType queueOperateType) {
        if (response != null) {
            if (DebugConfig.enabled) {
                Logger.d(TAG, "parseQueueQuery response: " + response);
            }
            int queueRanking = response.optInt("queueRanking", -2);
            if (queueRanking == 0) {
                mIsQueuing = false;
                // Unlike the new path, this writes the device fields into the session's existing
                // DeviceInfo, so mPlayInfo.deviceInfo must already be non-null.
                parseDeviceInfo(response, mPlayInfo.deviceInfo);
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_HAS_DEVICE, queueOperateType);
                return true;
            } else if (queueRanking > 0) {
                parseQueueInfo(response);
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, queueOperateType);
                return true;
            } else {
                mIsQueuing = false;
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_NO_QUEUE, queueOperateType);
            }
        } else {
            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_QUERY_FAILED, queueOperateType);
        }
        return false;
    }

    /**
     * Copies only the ranking and wait time into the existing rank object, so a reference taken
     * earlier from getRankInfo sees the new values. The first parsed rank is stored as the object
     * itself.
     */
    private void updateQueueInfo(QueueRankInfoInner queueRankInfo) {
        if (mRankInfo != null) {
            mRankInfo.queueRanking = queueRankInfo.queueRanking;
            mRankInfo.queueWaitTime = queueRankInfo.queueWaitTime;
        } else {
            mRankInfo = queueRankInfo;
        }
        mRankInfo.gameInfo = mPlayInfo.gameInfo;

    }

    /**
     * Returns null when the reply has no queueInfo object. Missing fields inside it default to -1.
     */
    private QueueRankInfoInner parseRankInfo(JSONObject object) {
        JSONObject queueInfo = object.optJSONObject("queueInfo");
        if (queueInfo != null) {
            return new QueueRankInfoInner(queueInfo.optLong("queueRanking", -1), queueInfo.optLong("queueWaitTime", -1));
        }
        return null;
    }

    /**
     * Missing fields become an empty string or 0 through optString and optInt.
     */
    private void parseDeviceInfo(JSONObject object, DeviceInfo deviceInfo) {
        deviceInfo.setDeviceId(object.optString("padCode"));
        deviceInfo.setUsedTime(object.optInt("usedTime"));
        deviceInfo.setTotalTime(object.optInt("totalTime"));
        deviceInfo.setToken(object.optString("deviceToken"));
    }

    private void setDeviceInfo(DeviceInfo deviceInfo) {
        if (mPlayInfo != null) {
            mPlayInfo.deviceInfo = deviceInfo;
        }
    }

    /**
     * Old-endpoint counterpart of updateQueueInfo, reading from the top level of the response. A
     * missing wait time becomes 0.
     */
    private void parseQueueInfo(JSONObject response) {
        if (mRankInfo != null) {
            mRankInfo.queueRanking = response.optInt("queueRanking");
            mRankInfo.queueWaitTime = response.optInt("queueWaitTime");
        } else {
            mRankInfo = new QueueRankInfoInner(
                    response.optInt("queueRanking"), response.optInt("queueWaitTime"));
        }
        mRankInfo.gameInfo = mPlayInfo.gameInfo;
    }

    /**
     * Listeners are held through weak references, so a registered screen can still be collected;
     * cleared entries are dropped during notify. The list is also the single lock for the session
     * state, taken by the join, accelerate and exit tasks and by each poll.
     */
    public final List<WeakReference<QueueQueryCallback>> mQueueQueryCallback = new ArrayList<>();

    /**
     * Ignores null and any listener already present, compared by identity. The list does not keep
     * the listener alive, so the caller must hold its own reference.
     */
    public void registerQueueMoniter(QueueQueryCallback callback) {
        if (DebugConfig.enabled) {
            Logger.d(TAG, "registerQueueQueryCallback");
        }
        if (callback != null) {
            synchronized (mQueueQueryCallback) {
                for (WeakReference<QueueQueryCallback> queueQueryCallback : mQueueQueryCallback) {
                    if (queueQueryCallback.get() == callback) {
                        return;
                    }
                }
                mQueueQueryCallback.add(new WeakReference<>(callback));
            }
        }

    }

    /**
     * Removes the first entry whose referent is this listener. Entries whose referent was
     * collected are left for notify to drop.
     */
    public void unregisterQueueMoniter(QueueQueryCallback callback) {
        if (callback != null) {
            synchronized (mQueueQueryCallback) {
                int size = mQueueQueryCallback.size();
                for (int i = 0; i < size; i++) {
                    if (mQueueQueryCallback.get(i).get() == callback) {
                        mQueueQueryCallback.remove(mQueueQueryCallback.get(i));
                        return;
                    }
                }
            }
        }
    }

    /**
     * NO_QUEUE and HAS_DEVICE end the queuing state. QUERY_FAILED leaves it unchanged, so polling
     * continues after a failed request.
     */
    public enum QueueStatus {
        MSG_QUEUE_IS_QUEUING, MSG_QUEUE_HAS_DEVICE, MSG_QUEUE_NO_QUEUE, MSG_QUEUE_QUERY_FAILED, MSG_QUEUE_EXIT_SUCCESS, MSG_QUEUE_EXIT_FAILED
    }

    /**
     * Tells listeners which action produced a result: JOIN_QUEUE for the join and INTERVAL_UPDATE
     * for polls. ACCELERATE_BEFORE and ACCELERATE_AFTER mark the queries around a jump request,
     * and EXIT marks the exit.
     */
    public enum QueueOperateType {
        JOIN_QUEUE, INTERVAL_UPDATE, ACCELERATE_BEFORE, ACCELERATE, ACCELERATE_AFTER, EXIT
    }


    /**
     * Calls each live listener in turn on the calling thread, the pool task or the monitor
     * HandlerThread, while holding the list's lock. A slow listener therefore delays the next poll
     * and any waiting join, accelerate or exit task.
     */
    private void notifyQueueQueryCallback(final QueueStatus queueStatus, final QueueOperateType queueOperateType) {
        if (DebugConfig.enabled) {
            Logger.d(TAG, "notifyQueueQueryCallback QueueStatus: " + queueStatus + ", QueueOperateType: " + queueOperateType);
        }

        synchronized (mQueueQueryCallback) {
            QueueQueryCallback callback = null;
            for (int i = 0; i < mQueueQueryCallback.size(); i++) {
                callback = mQueueQueryCallback.get(i).get();
                if (callback != null) {
                    callback.onQueueQueryResult(queueStatus, queueOperateType);
                } else {
                    mQueueQueryCallback.remove(mQueueQueryCallback.get(i));
                    // stay on this index, the next entry has moved into it
                    i--;
                }
            }
        }
    }

    /**
     * Receives each outcome together with the action that caused it.
     */
    public interface QueueQueryCallback {
        public void onQueueQueryResult(QueueStatus queueStatus, QueueOperateType queueUpdateType);
    }

    /**
     * Holder for a device id and its token, with public fields and setters.
     */
    public static class BaseDeviceInfo {
        public String deviceId;
        public String token;

        public void setToken(String token) {
            this.token = token;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    /**
     * The constructor stores its ranking argument in playCount.
     */
    public static class QueueInfo {
        public long playCount;
        public long queueWaitTime;

        public QueueInfo(long ranking, long waitTime) {
            this.playCount = ranking;
            this.queueWaitTime = waitTime;
        }

        @Override
        public String toString() {
            return "QueueInfo{" +
                    "playCount=" + playCount +
                    "queueWaitTime=" + queueWaitTime +
                    '}';
        }
    }
}
