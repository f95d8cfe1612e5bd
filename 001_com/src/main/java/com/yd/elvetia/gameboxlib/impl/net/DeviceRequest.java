/*
 * Wraps the device-service HTTP calls and turns their JSON replies into DeviceInfo,
 * DeviceStateInfo, GameQualityInfo and queue models. The calls acquire a remote device for a game
 * or for a given device id, post device info, run device operations and page the device list. Each
 * request method catches its own exceptions and logs them only when DebugConfig.enabled is set.
 * Callers therefore see failure as a null, false or empty result, or not at all. Both
 * acquireDevice overloads run the reply through ResponseParser and hand the code and data to
 * parseDeviceInfo. That method derives a status, copies connection fields, attaches queue info and
 * builds a preset list that is either sorted by level or defaulted.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.DeviceStateInfo;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;
import com.yd.elvetia.gameboxlib.impl.model.QueueRankInfoInner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.DeviceUtils;
import elvetia.gamebox.HttpClient;
import elvetia.gamebox.Logger;
import elvetia.gamebox.ResponseParser;

public class DeviceRequest {
    private static final String TAG = "DeviceRequest";

    /**
     * Codes that parseDeviceInfo compares against. Success yields status 0 or 1 depending on
     * connectInfo, the time-out code yields status 2, and every other code yields status 1.
     */
    private static final int RESPONSE_CODE_SUCCESS = 0;
    private static final int RESPONSE_CODE_NO_DEVICE = 5803002;
    private static final int RESPONSE_CODE_TIME_OUT = 5804003;

    /**
     * Only the scriptUrl and params entries of the map are forwarded; other keys are ignored. Any
     * network, JSON or parsing exception returns null instead of a DeviceInfo.
     */
    public static DeviceInfo acquireDevice(Context context, String appId, boolean isWait, DeviceInfo.DeviceType deviceType, HashMap<String, String> params) {
        DeviceInfo deviceInfo = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", DeviceUtils.getUserId(context));
            jsonObject.put("padType", deviceType.getType());
            jsonObject.put("appId", appId);
            // joinQueue is sent as 0 when the caller will wait and 1 when not. isWait also decides
            // which queue field parseQueueInfo reads.
            jsonObject.put("joinQueue", isWait ? 0 : 1);
            if (params != null) {
                if (params.containsKey("scriptUrl")) {
                    jsonObject.put("scriptUrl", params.get("scriptUrl"));
                }
                if (params.containsKey("params")) {
                    jsonObject.put("params", params.get("params"));
                }
            }

            if (DebugConfig.enabled) {
                Logger.d(TAG, "acquireDevice post = " + jsonObject.toString());
            }
            String responseData = HttpClient.post(context, ServerUrl.DEVICE_CONNECT_URL,
                    jsonObject.toString(), "application/json;charset=utf-8");
            if (DebugConfig.enabled) {
                Logger.d(TAG, "acquireDevice response = " + responseData);
            }
            ResponseParser.Result result = ResponseParser.parseResult(responseData);
            deviceInfo = parseDeviceInfo(result.code, result.data, isWait);
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.e(TAG, "acquireDevice : ", e);
            }
        }
        return deviceInfo;
    }

    /**
     * Requests a specific device by its code with padType fixed at 1 and no appId or joinQueue.
     * isWait is passed as false, so any queue position is read from preCount.
     */
    public static DeviceInfo acquireDevice(Context context, String deviceId, HashMap<String, String> params) {
        DeviceInfo deviceInfo = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", DeviceUtils.getUserId(context));
            jsonObject.put("padType", 1);
            jsonObject.put("padCode", deviceId);
            if (params != null) {
                if (params.containsKey("scriptUrl")) {
                    jsonObject.put("scriptUrl", params.get("scriptUrl"));
                }
                if (params.containsKey("params")) {
                    jsonObject.put("params", params.get("params"));
                }
            }
            if (DebugConfig.enabled) {
                Logger.d(TAG, "acquireDevice post = " + jsonObject.toString());
            }
            String responseData = HttpClient.post(context, ServerUrl.DEVICE_CONNECT_URL,
                    jsonObject.toString(), "application/json;charset=utf-8");
            if (DebugConfig.enabled) {
                Logger.d(TAG, "acquireDevice response = " + responseData);
            }
            ResponseParser.Result result = ResponseParser.parseResult(responseData);
            deviceInfo = parseDeviceInfo(result.code, result.data, false);
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.e(TAG, "acquireDevice : ", e);
            }
        }
        return deviceInfo;
    }

    /**
     * Posts an encrypted body to /device/baseinfo and only logs the reply. Map entries are copied
     * after padCode, so a "padCode" key in the map replaces deviceId.
     */
    public static void mockDeviceInfo(Context context, String deviceId, Map<String, String> paramMap) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("padCode", deviceId);
            if (paramMap != null && paramMap.size() > 0) {
                Set<String> keySet = paramMap.keySet();
                for (String key : keySet) {
                    jsonObject.put(key, paramMap.get(key));
                }
            }
            if (DebugConfig.enabled) {
                Logger.d(TAG, "mockDeviceInfo post = " + jsonObject.toString());
            }
            String responseData = HttpClient.post(context, ServerUrl.GAME_HOST + "/device/baseinfo",
                    RequestHelper.encryptPostBody(jsonObject.toString()));
            if (DebugConfig.enabled) {
                Logger.d(TAG, "mockDeviceInfo response = " + responseData);
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.e(TAG, "mockDeviceInfo : ", e);
            }
        }
    }

    /**
     * path is appended straight after "/device", so it needs its own leading slash. The method
     * returns true whenever posting and parsing the reply as a JSON object succeed. A null
     * deviceInfo, a failed request or a non-JSON reply ends in the catch and yields false.
     */
    public static boolean operateDevice(Context context, String path, DeviceInfo deviceInfo, HashMap<String, Object> params) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", DeviceUtils.getUserId(context));
            jsonObject.put("padCode", deviceInfo.getDeviceId());
            if (params != null) {
                if (params.containsKey("scriptUrl")) {
                    jsonObject.put("scriptUrl", params.get("scriptUrl"));
                }
                if (params.containsKey("params")) {
                    jsonObject.put("params", params.get("params"));
                }
                if (params.containsKey("delayTime")) {
                    jsonObject.put("delayTime", params.get("delayTime"));
                }
            }
            String responseData = HttpClient.post(context, ServerUrl.GAME_HOST + "/device" + path,
                    jsonObject.toString(), "application/json;charset=utf-8");
            if (DebugConfig.enabled) {
                Logger.d(TAG, "operateDevice = " + responseData);
            }
            JSONObject rootJson = new JSONObject(responseData);
            JSONObject responseJson = rootJson.optJSONObject("response");
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.e(TAG, "operateDevice : ", e);
            }
            return false;
        }
        return true;
    }

    /**
     * The query string and the params map carry the same keys, and padCodes is included only when
     * deviceIds is non-empty. The result is never null. A missing "data" array gives an empty
     * list, and an error part-way through the loop keeps the items already added.
     */
    public static List<DeviceStateInfo> queryDeviceList(Context context, String deviceIds, int isSupportMirror, int pageNo, int pageSize) {
        List<DeviceStateInfo> infos = new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> params = new HashMap<>();
            sb.append("pageNo=" + pageNo);
            sb.append("&pageSize=" + pageSize);
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);
            if (!TextUtils.isEmpty(deviceIds)) {
                sb.append("&padCodes=" + deviceIds);
                params.put("padCodes", deviceIds);
            }
            sb.append("&isSupportMirror=" + isSupportMirror);
            params.put("isSupportMirror", isSupportMirror);
            String responseData = HttpClient.get(context, ServerUrl.GAME_HOST + "/device/list/page",
                    sb.toString(), params);
            if (DebugConfig.enabled) {
                Logger.d(TAG, "queryDeviceList = " + responseData);
            }

            JSONObject jsonObject = new JSONObject(responseData);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject gives null for a non-object entry, and parseDeviceStateInfo
                    // then throws, which stops the loop through the catch.
                    JSONObject item = jsonArray.optJSONObject(i);
                    DeviceStateInfo deviceStateInfo = parseDeviceStateInfo(item);
                    infos.add(deviceStateInfo);
                }
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.e(TAG, "queryDeviceList : ", e);
            }
        }
        return infos;
    }

    /**
     * Missing fields become 0 for the integers and an empty string for the text values.
     */
    private static DeviceStateInfo parseDeviceStateInfo(JSONObject jsonObject) {
        DeviceStateInfo deviceStateInfo = new DeviceStateInfo();
        deviceStateInfo.padStatus = jsonObject.optInt("padStatus");
        deviceStateInfo.id = jsonObject.optInt("id");
        deviceStateInfo.padCode = jsonObject.optString("padCode");
        deviceStateInfo.idcAddress = jsonObject.optString("idcAddress");
        return deviceStateInfo;
    }

    /**
     * Treats data as a successful reply by passing code 0, so status depends only on whether
     * connectInfo is present.
     */
    public static DeviceInfo parseDeviceInfo(JSONObject data, boolean isWait) {
        return parseDeviceInfo(0, data, isWait);
    }

    /**
     * Null data yields a DeviceInfo with only status 1 set. When appSetting is absent, three
     * built-in presets are used with default index 3. When appSetting has no list or fewer than 3
     * entries, the method returns with no presets and no default index. Otherwise each entry is
     * parsed, the list is sorted by level, and settingLevel, defaulting to 1, becomes the default
     * index.
     */
    private static DeviceInfo parseDeviceInfo(int code, JSONObject data, boolean isWait) {
        DeviceInfo deviceInfo = new DeviceInfo();
        if (data == null) {
            deviceInfo.setStatus(1);
            return deviceInfo;
        }
        JSONObject connectInfo = data.optJSONObject("connectInfo");
        int status = 1;
        // For example, code 0 with connectInfo gives 0, code 0 without it gives 1, the time-out
        // code gives 2, and any other code keeps 1.
        if (code == RESPONSE_CODE_SUCCESS) {
            status = connectInfo != null ? 0 : 1;
        } else if (code == RESPONSE_CODE_TIME_OUT) {
            status = 2;
        }
        deviceInfo.setStatus(status);
        if (connectInfo != null) {
            deviceInfo.setDeviceId(connectInfo.optString("padCode"));
            deviceInfo.setGroupId(connectInfo.optInt("groupId"));
            deviceInfo.setToken(connectInfo.optString("deviceToken"));
        }
        // parseQueueInfo may return null, so the queue info is set to null when the ranking is not
        // positive.
        JSONObject queueInfo = data.optJSONObject("queueInfo");
        if (queueInfo != null) {
            deviceInfo.setQueueInfo(parseQueueInfo(queueInfo, isWait));
        }
        JSONObject gameQualityInfo = data.optJSONObject("appSetting");
        if (gameQualityInfo != null) {
            try {
                int defaultIndex = gameQualityInfo.optInt("settingLevel", 1);
                JSONArray gameQualityInfoArray = gameQualityInfo.optJSONArray("appSettingList");
                if (gameQualityInfoArray == null || gameQualityInfoArray.length() < 3) {
                    return deviceInfo;
                }

                List<GameQualityInfo> gameQualityList = new ArrayList<>();
                for (int i = 0; i < gameQualityInfoArray.length(); i++) {
                    // getJSONObject throws on a non-object entry. The catch below then returns
                    // deviceInfo with no presets set, even though status and connection fields are
                    // already filled.
                    JSONObject gameQualityInfoJson = gameQualityInfoArray.getJSONObject(i);
                    gameQualityList.add(parseGameQualityInfo(gameQualityInfoJson));
                }
                Collections.sort(gameQualityList);
                deviceInfo.setGameQualityInfos(gameQualityList);
                deviceInfo.setDefaultGameQualityIndex(defaultIndex);
            } catch (Exception e) {
                // Logged regardless of DebugConfig.enabled, unlike the request methods.
                Logger.e(TAG, "parseDeviceInfo() error!", e);
            }
        } else {
            deviceInfo.setDefaultGameQualityIndex(3);
            deviceInfo.setGameQualityInfos(getDefaultList());
        }
        return deviceInfo;
    }

    /**
     * Builds three presets with GOP 50, compression 2, frame rates 20 to 25, drop frames 1 and
     * sound on. Resolutions 2, 3 and 4 read back as 576x1024, 720x1280 and 1080x1920. Bit rates
     * are 2048, 4096 and 8192 with resolution levels 3, 2 and 1. level stays 0 on all three and
     * the list is not sorted, so list order alone ranks them.
     */
    private static List<GameQualityInfo> getDefaultList() {
        List<GameQualityInfo> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            GameQualityInfo gameQualityInfo = new GameQualityInfo();
            gameQualityInfo.setGOP(50);
            gameQualityInfo.setCompressionType(2);
            gameQualityInfo.setMaxDescentFrame(1);
            gameQualityInfo.setMaxFrameRate(25);
            gameQualityInfo.setMinDescentFrame(1);
            gameQualityInfo.setMinFrameRate(20);
            gameQualityInfo.setResolution(i + 2);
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
            list.add(gameQualityInfo);
        }
        return list;
    }

    /**
     * Both resolutionLevel and resolution come from the "resolution" key with a default of 3.
     * Width and height are left at 0, so they are derived from resolution when read. A missing
     * compactedType stores 0, which getCompressionType reports as 2. The "level" key sets the sort
     * key used by parseDeviceInfo.
     */
    public static GameQualityInfo parseGameQualityInfo(JSONObject gameQualityInfoJson) {
        GameQualityInfo gameQualityInfo = new GameQualityInfo();
        gameQualityInfo.setRaw(gameQualityInfoJson);
        gameQualityInfo.setResolutionLevel(gameQualityInfoJson.optInt("resolution", 3));
        gameQualityInfo.setResolution(gameQualityInfoJson.optInt("resolution", 3));
        gameQualityInfo.setGOP(gameQualityInfoJson.optInt("gop"));

        gameQualityInfo.setBitRate(gameQualityInfoJson.optInt("codeRate"));
        gameQualityInfo.setCompressionType(gameQualityInfoJson.optInt("compactedType"));

        gameQualityInfo.setMaxDescentFrame(gameQualityInfoJson.optInt("maxDropFrame"));
        gameQualityInfo.setMinDescentFrame(gameQualityInfoJson.optInt("minDropFrame"));
        gameQualityInfo.setMaxFrameRate(gameQualityInfoJson.optInt("maxFrameRate"));
        gameQualityInfo.setMinFrameRate(gameQualityInfoJson.optInt("minFrameRate"));
        gameQualityInfo.setSound(gameQualityInfoJson.optInt("voiceStatus"));

        gameQualityInfo.setLevel(gameQualityInfoJson.optInt("level"));
        return gameQualityInfo;
    }

    /**
     * Unlike parseGameQualityInfo, resolutionLevel comes from "level" with a default of -1, and
     * the sort key level is left at 0. resolution defaults to 0, so width and height fall back to
     * 720x1280 unless "resolution" is 1 to 4.
     */
    public static GameQualityInfo parseGameQualityInfoToken(JSONObject gameQualityInfoJson) {
        GameQualityInfo gameQualityInfo = new GameQualityInfo();
        gameQualityInfo.setRaw(gameQualityInfoJson);
        gameQualityInfo.setResolutionLevel(gameQualityInfoJson.optInt("level", -1));
        gameQualityInfo.setGOP(gameQualityInfoJson.optInt("gop"));
        gameQualityInfo.setBitRate(gameQualityInfoJson.optInt("codeRate"));
        if (gameQualityInfoJson.has("compressionType")) {
            gameQualityInfo.setCompressionType(gameQualityInfoJson.optInt("compressionType", 2));
        }
        // Read after compressionType, so compactedType wins when both keys are present.
        if (gameQualityInfoJson.has("compactedType")) {
            gameQualityInfo.setCompressionType(gameQualityInfoJson.optInt("compactedType", 2));
        }
        gameQualityInfo.setMaxDescentFrame(gameQualityInfoJson.optInt("maxDropFrame"));
        gameQualityInfo.setMinDescentFrame(gameQualityInfoJson.optInt("minDropFrame"));
        gameQualityInfo.setMaxFrameRate(gameQualityInfoJson.optInt("maxFrameRate"));
        gameQualityInfo.setMinFrameRate(gameQualityInfoJson.optInt("minFrameRate"));
        gameQualityInfo.setResolution(gameQualityInfoJson.optInt("resolution"));
        gameQualityInfo.setSound(gameQualityInfoJson.optInt("voiceStatus"));
        return gameQualityInfo;
    }

    /**
     * queueRanking is read when waiting and preCount otherwise, each defaulting to -1. The model
     * is returned only when that value is above 0; for example, a preCount of 0 returns null.
     * playQueueCount defaults to -1 and queueWaitTime to 0.
     */
    public static QueueRankInfoInner parseQueueInfo(JSONObject queueInforJson, boolean isWait) {
        QueueRankInfoInner info = new QueueRankInfoInner();
        int queueRanking = isWait ? queueInforJson.optInt("queueRanking", -1) : queueInforJson.optInt("preCount", -1);
        info.queueRanking = queueRanking;
        info.playQueueCount = queueInforJson.optInt("playQueueCount", -1);
        info.queueWaitTime = queueInforJson.optInt("queueWaitTime");
        info.supportPlayQueue = queueInforJson.optBoolean("supportPlayQueue");
        if (queueRanking > 0) {
            return info;
        }
        return null;
    }
}
