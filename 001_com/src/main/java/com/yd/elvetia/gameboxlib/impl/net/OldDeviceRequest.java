/*
 * Talks to the older device API under ServerUrl.OLD_GAME_HOST to apply for, configure, operate and
 * release remote devices. It turns the JSON replies into DeviceInfo and GameQualityInfo objects.
 * Each public request builds a JSON body, usually carrying the cuid from DeviceUtils, wraps it
 * with RequestHelper.encryptPostBody and posts it with HttpClient. Where a device comes back, the
 * "response" object goes to a private parser. Exceptions inside a request are caught and logged
 * only when DebugConfig.enabled is set, so callers get null or false instead. operateDevice and
 * releaseCloudPhone send back the padCode and deviceToken that the parsers stored in DeviceInfo.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.DeviceUtils;
import elvetia.gamebox.HttpClient;
import elvetia.gamebox.HttpClient.HttpRequestConfig;
import elvetia.gamebox.Logger;

public class OldDeviceRequest {
    private static final String TAG = "OldDeviceRequest";


    /**
     * Applies for a device for gameId through /device/apply, with the type field taken from
     * deviceType.getType(). The playQueue flag is sent to the server and also decides whether
     * parseDeviceInfo reads queue data. Returns null when the reply is not JSON, lacks a usable
     * "response" object, or any step throws.
     */
    public static DeviceInfo acquireDevice(Context context, String gameId, boolean playQueue, DeviceInfo.DeviceType deviceType) {
        DeviceInfo deviceInfo = null;
        try {
            JSONObject post = new JSONObject();
            post.put("cuid", DeviceUtils.getCuid(context));
            post.put("type", deviceType.getType());
            post.put("appId", gameId);
            post.put("playQueue", playQueue);
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "acquireDevice post = " + post.toString());
            }
            String response = HttpClient.post(context, ServerUrl.OLD_GAME_HOST + "/device/apply", RequestHelper.encryptPostBody(post.toString()));
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "acquireDevice response = " + response);
            }
            // A missing "response" object makes the check below throw, and the catch turns that
            // into a null result.
            JSONObject responseObj = new JSONObject(response).optJSONObject("response");
            if (TextUtils.isEmpty(responseObj.toString())) {
                return null;
            }
            deviceInfo = parseDeviceInfo(responseObj, playQueue);

        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.error(TAG, "acquireDevice : ", e);
            }
        }
        return deviceInfo;
    }

    /**
     * Applies for a device by padCode through /pip/search/apply instead of by game id. The reply
     * goes to parsePhoneDeviceInfo, which keeps only the base device fields and attaches fixed
     * quality settings rather than reading any from the server.
     */
    public static DeviceInfo acquirePhoneDevice(Context context,String padCode,  DeviceInfo.DeviceType deviceType) {
        DeviceInfo deviceInfo = null;
        try {
            JSONObject post = new JSONObject();
            post.put("cuid", DeviceUtils.getCuid(context));
            post.put("type", deviceType.getType());
            post.put("padCode", padCode);
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "acquireDevice post = " + post.toString());
            }
            String response = HttpClient.post(context, ServerUrl.OLD_GAME_HOST + "/pip/search/apply", RequestHelper.encryptPostBody(post.toString()));
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "acquireDevice response = " + response);
            }
            JSONObject responseObj = new JSONObject(response).optJSONObject("response");
            if (TextUtils.isEmpty(responseObj.toString())) {
                return null;
            }
            deviceInfo = parsePhoneDeviceInfo(responseObj);

        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.error(TAG, "acquireDevice : ", e);
            }
        }
        return deviceInfo;
    }

    /**
     * Delegates with a null package name, so no packageName field is sent.
     */
    public static void mockDeviceInfo(Context context, String padCode, Map<String, String> param) {
        mockDeviceInfo(context, padCode, null, param);
    }

    /**
     * Posts the param entries as string fields of padInfo to /device/baseinfo, with packageName
     * added only when pkgName is non-empty. The reply is only logged, nothing is returned, and
     * errors are swallowed, so the caller cannot tell whether it worked.
     */
    public static void mockDeviceInfo(Context context, String padCode, String pkgName, Map<String, String> param) {
        try {
            JSONObject post = new JSONObject();
            // pad is put into post before it is filled; org.json keeps the object reference, so
            // the keys added below still appear when post is serialized.
            JSONObject pad = new JSONObject();
            post.put("padCode", padCode);
            post.put("padInfo", pad);
            if (!TextUtils.isEmpty(pkgName)) {
                post.put("packageName", pkgName);
            }
            // A null or empty map still sends padInfo, as an empty object.
            if (param != null && param.size() > 0) {
                Set<String> keySet = param.keySet();
                for (String key : keySet) {
                    pad.put(key, param.get(key));
                }
            }
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "mockDeviceInfo post = " + post.toString());
            }
            String response = HttpClient.post(context, ServerUrl.OLD_GAME_HOST + "/device/baseinfo", RequestHelper.encryptPostBody(post.toString()));
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "mockDeviceInfo response = " + response);
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.error(TAG, "mockDeviceInfo : ", e);
            }
        }
    }

    /**
     * Posts cuid, padCode, deviceToken and appId to "/device" followed by method, with no
     * separator added, so method must begin with a slash. Connect and read timeouts are both set
     * to 240000 in the HttpRequestConfig. Returns true whenever the reply parses as a JSON object,
     * whatever it contains, and false on any exception.
     */
    public static boolean operateDevice(Context context, final String method, DeviceInfo deviceInfo, String gid) {
        try {
            HttpRequestConfig httpRequestConfig = new HttpRequestConfig();
            httpRequestConfig.connectTimeout = 240000;
            httpRequestConfig.readTimeout = 240000;
            JSONObject post = new JSONObject();
            post.put("cuid", DeviceUtils.getCuid(context));
            post.put("padCode", deviceInfo.getDeviceId());
            post.put("deviceToken", deviceInfo.getToken());
            post.put("appId", gid);
            String response = HttpClient.postBytes(context, ServerUrl.OLD_GAME_HOST + "/device" + method,RequestHelper.encryptPostBody(post.toString()).getBytes(), httpRequestConfig);
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "operateDevice = " + response);
            }
            // The result is discarded; this parse only makes a missing or non-JSON reply throw, so
            // the method returns false.
            new JSONObject(response).optJSONObject("response");

        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.error(TAG, "operateDevice : ", e);
            }
            return false;
        }
        return true;
    }

    /**
     * Copies padCode, status, usedTime, totalTime and deviceToken, with absent keys becoming "" or
     * 0. It then builds the quality list from app.demoAdapt.values. If app or demoAdapt is absent,
     * the null access throws inside the try. That case, and a values array shorter than 3, leave
     * the quality list and default index unset while the base fields stay filled.
     */
    private static DeviceInfo parseDeviceInfo(JSONObject data, boolean playQueue) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(data.optString("padCode"));
        deviceInfo.setStatus(data.optInt("status"));
        deviceInfo.setUsedTime(data.optInt("usedTime"));
        deviceInfo.setTotalTime(data.optInt("totalTime"));
        deviceInfo.setToken(data.optString("deviceToken"));
        // Even when requested, parseQueueInfo can return null, so callers must handle a missing
        // queue object.
        if (playQueue) {
            deviceInfo.setQueueInfo(parseQueueInfo(data));
        }
        try {
            JSONObject appObj = data.optJSONObject("app");
            JSONObject demoAdaptObj = appObj.optJSONObject("demoAdapt");
            JSONArray values = demoAdaptObj.optJSONArray("values");
            if (values != null && values.length() >= 3) {
                GameQualityInfo[] gameQualityInfos = new GameQualityInfo[values.length()];
                for (int i = 0; i < values.length(); i++) {
                    GameQualityInfo info = parseGameQualityInfo(values.getJSONObject(i));
                    // Levels count down from the array length: with 3 entries, indexes 0, 1 and 2
                    // get levels 3, 2 and 1. This replaces the 5 - resolution level that
                    // parseGameQualityInfo set a line earlier.
                    info.setResolutionLevel(values.length() - i);
                    gameQualityInfos[i] = info;
                }
                deviceInfo.setGameQualityInfos(new ArrayList<>(Arrays.asList(gameQualityInfos)));
                // 服务端下标从0开始，这里转换为从1开始
                deviceInfo.setDefaultGameQualityIndex(demoAdaptObj.optInt("defaultIndex", 1) + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceInfo;
    }

    /**
     * Keeps the raw JSON on the object and fixes compression type at 2. It derives the resolution
     * level as 5 - resolution: resolution 2 gives level 3 and resolution 4 gives level 1. A
     * missing resolution reads as 0 and gives level 5.
     */
    public static GameQualityInfo parseGameQualityInfo(JSONObject data) {
        GameQualityInfo gameQualityInfo = new GameQualityInfo();
        gameQualityInfo.setRaw(data);
        gameQualityInfo.setGOP(data.optInt("GOP"));
        gameQualityInfo.setBitRate(data.optInt("bitRate"));
        gameQualityInfo.setCompressionType(2);

        gameQualityInfo.setMaxDescentFrame(data.optInt("maxDescentFrame"));
        gameQualityInfo.setMinDescentFrame(data.optInt("minDescentFrame"));
        gameQualityInfo.setMaxFrameRate(data.optInt("maxFrameRate"));
        gameQualityInfo.setMinFrameRate(data.optInt("minFrameRate"));
        gameQualityInfo.setResolution(data.optInt("resolution"));
        gameQualityInfo.setResolutionLevel(5 - gameQualityInfo.getResolution());
        gameQualityInfo.setSound(data.optInt("sound"));
        return gameQualityInfo;
    }

    /**
     * Builds three presets with resolutions 2, 3 and 4 and matching levels 3, 2 and 1, which
     * agrees with the 5 - resolution rule in parseGameQualityInfo. Bitrate doubles per step: 2048,
     * 4096, 8192. Every preset shares GOP 50, frame rates 20 to 25, compression type 2 and sound
     * 1.
     */
    private static List<GameQualityInfo> getDefaultList() {
        List<GameQualityInfo> gameQualityInfos = new ArrayList<GameQualityInfo>();
        for (int i = 0; i < 3; i++) {
            GameQualityInfo gameQualityInfo = new GameQualityInfo();
            gameQualityInfo.setGOP(50);
            gameQualityInfo.setCompressionType(2);
            gameQualityInfo.setMaxDescentFrame(1);
            gameQualityInfo.setMaxFrameRate(25);
            gameQualityInfo.setMinDescentFrame(1);
            gameQualityInfo.setMinFrameRate(20);
            gameQualityInfo.setResolution(2 + i);
            if (i == 0) {
                gameQualityInfo.setBitRate(2048);
                gameQualityInfo.setResolutionLevel(3);
            } else if (i == 1) {
                gameQualityInfo.setBitRate(4096);
                gameQualityInfo.setResolutionLevel(2);
            } else if (i == 2) {
                gameQualityInfo.setBitRate(8192);
                gameQualityInfo.setResolutionLevel(1);
            }
            gameQualityInfo.setSound(1);
            gameQualityInfos.add(gameQualityInfo);
        }
        return gameQualityInfos;
    }

    /**
     * queueRanking and playQueueCount default to -1 when absent. Queue info is returned only for a
     * positive ranking, so an absent ranking or a ranking of 0 yields null.
     */
    private static QueueRankInfoInner parseQueueInfo(JSONObject responseObj) {
        QueueRankInfoInner queueRankInfo = new QueueRankInfoInner();
        queueRankInfo.queueRanking = responseObj.optInt("queueRanking", -1);
        queueRankInfo.playQueueCount = responseObj.optInt("playQueueCount", -1);
        queueRankInfo.queueWaitTime = responseObj.optInt("queueWaitTime");
        queueRankInfo.supportPlayQueue = responseObj.optBoolean("supportPlayQueue");
        return queueRankInfo.queueRanking > 0 ? queueRankInfo : null;
    }

    /**
     * Same request pattern and 240000 timeouts as operateDevice, but it posts only cuid, padCode
     * and deviceToken to /pip/search/release. It returns true for any reply that parses as a JSON
     * object.
     */
    public static boolean releaseCloudPhone(Context context, DeviceInfo deviceInfo) {
        try {
            HttpRequestConfig httpRequestConfig = new HttpRequestConfig();
            httpRequestConfig.connectTimeout = 240000;
            httpRequestConfig.readTimeout = 240000;
            JSONObject post = new JSONObject();
            post.put("cuid", DeviceUtils.getCuid(context));
            post.put("padCode", deviceInfo.getDeviceId());
            post.put("deviceToken", deviceInfo.getToken());
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "operateDevice = " + deviceInfo);
            }
            String response = HttpClient.postBytes(context, ServerUrl.OLD_GAME_HOST + "/pip/search/release",RequestHelper.encryptPostBody(post.toString()).getBytes(), httpRequestConfig);
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "operateDevice = " + response);
            }
            new JSONObject(response).optJSONObject("response");

        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.error(TAG, "operateDevice : ", e);
            }
            return false;
        }
        return true;
    }
    /**
     * Reads the same five base fields as parseDeviceInfo. In place of a server-supplied list, it
     * attaches one fixed compat GameQualityInfo (compression type 0, bitrate 2048, level 3) and
     * sets the default quality index to 1.
     */
    private static DeviceInfo parsePhoneDeviceInfo(JSONObject data) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceId(data.optString("padCode"));
        deviceInfo.setStatus(data.optInt("status"));
        deviceInfo.setUsedTime(data.optInt("usedTime"));
        deviceInfo.setTotalTime(data.optInt("totalTime"));
        deviceInfo.setToken(data.optString("deviceToken"));
        deviceInfo.setDefaultGameQualityIndex(1);
        GameQualityInfo gameQualityInfo = new GameQualityInfo();
        deviceInfo.setCompatGameQualityInfo(gameQualityInfo);
        gameQualityInfo.setGOP(50);
        gameQualityInfo.setBitRate(2048);
        gameQualityInfo.setCompressionType(0);
        gameQualityInfo.setMaxDescentFrame(1);
        gameQualityInfo.setMaxFrameRate(25);
        gameQualityInfo.setMinDescentFrame(1);
        gameQualityInfo.setMinFrameRate(20);
        gameQualityInfo.setResolutionLevel(3);
        gameQualityInfo.setSound(1);
        return deviceInfo;
    }

}
