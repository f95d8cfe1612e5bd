/*
 * Holds one cloud device allocation, meaning its ids, connection token, usage times, queue ranking
 * and picture-quality settings, and converts it to and from JSON. buildJson writes the same keys
 * that parseJson reads, and GameBoxManager rebuilds a device from a token string this way.
 * parseCloudJson reads a smaller set of keys, and for the new server it rewrites the token to
 * carry the sessionId and a random userId. Quality settings are kept in two places: a compat entry
 * used when no per-level list exists, and a three-slot list that getDefaultGameQuality picks from
 * by defaultGameQualityIndex.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云设备信息
 */
public class DeviceInfo implements Serializable {
    /**
     * 设备类型
     */
    public enum DeviceType {
        /**
         * 手机
         */
        PHONE(1),
        /**
         * 游戏
         */
        GAME(0);

        int type;

        DeviceType(int type) {
            this.type = type;
        }

        /**
         * The numeric code of the type, where GAME is 0 and PHONE is 1.
         */
        public int getType() {
            return type;
        }
    }

    /**
     * Marks that no default quality was chosen, which makes getDefaultGameQuality fall back to the
     * compat entry.
     */
    public static final int GAME_QUALITY_INDEX_UNKNOWN = -1;
    /**
     * Quality indices 0..2 double as list positions. parseJson places each entry at its resolution
     * level (1..3) less one.
     */
    public static final int GAME_QUALITY_SIZE = 3;
    public static final int GAME_QUALITY_INDEX_LOW = 0;
    public static final int GAME_QUALITY_INDEX_MEDIUM = 1;
    public static final int GAME_QUALITY_INDEX_HIGH = 2;

    public static final int GAME_QUALITY_DEFAULT_INDEX = GAME_QUALITY_INDEX_MEDIUM;

    // 默认画质级别, 0: low, 1： medium ， 2： high
    private int defaultGameQualityIndex = GAME_QUALITY_INDEX_UNKNOWN;

    /**
     * Starts empty and is replaced as a whole by setGameQualityInfos or parseJson; the getter
     * returns this same list.
     */
    private List<GameQualityInfo> gameQualityInfos = new ArrayList<>();

    // 当没有多画质信息的时候, 用来兼容以前的单画质;也用于获取当前分配到云设备时的那种画质.
    private GameQualityInfo compatGameQualityInfo;

    /**
     * Neither buildJson nor parseJson handles id, and groupId is handled the same way; both are
     * set only through their setters.
     */
    private int id;

    /**
     * 分配给设备的ID
     */
    private String deviceId;

    /**
     * 设备状态
     */
    private int status;

    /**
     * 用于与设备建立连接的token
     */
    private String token;

    /**
     * 设备类型
     */
    private int type;

    /**
     * 使用时长
     */
    private int usedTime;

    /**
     * 总时长
     */
    private int totalTime;

    /**
     * 分组id
     */
    private int groupId;

    /**
     * 排队信息
     */
    private QueueRankInfoInner queueInfo;

    /**
     * 是否超时（内部使用）
     */
    public boolean isExpired() {
        // A fresh object with both times at zero already counts as expired. For example, 30 of 60
        // is not expired, while 60 of 60 is.
        return usedTime >= totalTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 获取设备的类型。
     *
     * @return 设备的类型。
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public GameQualityInfo getCompatGameQualityInfo() {
        return this.compatGameQualityInfo;
    }

    public GameQualityInfo getDefaultGameQuality() {
        // Falls back to the compat entry for -1, for any out-of-range index, for an empty list
        // and for an empty slot.
        if (defaultGameQualityIndex >= 0 && defaultGameQualityIndex < gameQualityInfos.size()
                && gameQualityInfos.get(defaultGameQualityIndex) != null) {
            return gameQualityInfos.get(defaultGameQualityIndex);
        }
        return compatGameQualityInfo;
    }

    public void setCompatGameQualityInfo(GameQualityInfo gameQualityInfo) {
        this.compatGameQualityInfo = gameQualityInfo;
    }

    public QueueRankInfoInner getQueueInfo() {
        return queueInfo;
    }

    public void setQueueInfo(QueueRankInfoInner queueInfo) {
        this.queueInfo = queueInfo;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "defaultGameQualityIndex=" + defaultGameQualityIndex +
                ", gameQualityInfos=" + gameQualityInfos +
                ", compatGameQualityInfo=" + compatGameQualityInfo +
                ", id=" + id +
                ", status=" + status +
                ", deviceId='" + deviceId + '\'' +
                ", token='" + token + '\'' +
                ", type=" + type +
                ", usedTime=" + usedTime +
                ", totalTime=" + totalTime +
                ", groupId=" + groupId +
                ", queueInfo=" + queueInfo +
                '}';
    }

    public String buildJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // The JSON keys match those parseJson reads, which lets GameBoxManager rebuild a
            // device from this string.
            jsonObject.put("defaultGameQualityIndex", defaultGameQualityIndex);
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("status", status);
            jsonObject.put("usedTime", usedTime);
            jsonObject.put("totalTime", totalTime);
            jsonObject.put("token", token);
            jsonObject.put("type", type);
            // add game2 defaultAppStting setting
            if (compatGameQualityInfo != null) {
                jsonObject.put("defaultAppSetting", getGame2Json(compatGameQualityInfo));
            }

            // add queue info
            if (queueInfo != null) {
                JSONObject queueJson = new JSONObject();
                queueJson.put("playQueueCount", queueInfo.playQueueCount);
                queueJson.put("queueRanking", queueInfo.queueRanking);
                queueJson.put("supportPlayQueue", queueInfo.supportPlayQueue);
                queueJson.put("queueWaitTime", queueInfo.queueWaitTime);
                jsonObject.put("queueInfo", queueJson);
            }

            // add game2 app setting list
            if (gameQualityInfos != null) {
                JSONArray settingList = new JSONArray();
                for (int i = 0; i < gameQualityInfos.size(); ++i) {
                    settingList.put(getGame2Json(gameQualityInfos.get(i)));
                }
                jsonObject.put("appSettingList", settingList);
            }
        } catch (JSONException e) {
            // On an error the object is returned with whatever keys were put before the failure.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * A null info yields an empty object. The resolution level is written under both level and
     * resolution, and the other getters are stored under different key names.
     */
    public JSONObject getGame2Json(GameQualityInfo info) {
        JSONObject jsonObject = new JSONObject();
        if (info != null) {
            try {
                jsonObject.put("level", info.getResolutionLevel());
                jsonObject.put("gop", info.getGOP());
                jsonObject.put("codeRate", info.getBitRate());
                jsonObject.put("compactedType", info.getCompressionType());
                jsonObject.put("maxDropFrame", info.getMaxDescentFrame());
                jsonObject.put("minDropFrame", info.getMinDescentFrame());
                jsonObject.put("maxFrameRate", info.getMaxFrameRate());
                jsonObject.put("minFrameRate", info.getMinFrameRate());
                jsonObject.put("resolution", info.getResolutionLevel());
                jsonObject.put("voiceStatus",info.getSound());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Missing string keys become empty strings and missing numbers become 0. The default setting,
     * the queue info and the quality list keep their earlier values when their keys are absent,
     * and any exception leaves the object partly updated.
     */
    public void parseJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            deviceId = jsonObject.optString("deviceId");
            status = jsonObject.optInt("status");
            usedTime = jsonObject.optInt("usedTime");
            totalTime = jsonObject.optInt("totalTime");
            token = jsonObject.optString("token");
            type = jsonObject.optInt("type");
            // A missing key yields GAME_QUALITY_INDEX_UNKNOWN.
            defaultGameQualityIndex = jsonObject.optInt("defaultGameQualityIndex", GAME_QUALITY_INDEX_UNKNOWN);
            // parse game2 default setting
            JSONObject defaultSetting = jsonObject.optJSONObject("defaultAppSetting");
            if (defaultSetting != null) {
                compatGameQualityInfo = DeviceRequest.parseGameQualityInfoToken(defaultSetting);
            }

            // parse queue info
            JSONObject queueJson = jsonObject.optJSONObject("queueInfo");
            if (queueJson != null) {
                QueueRankInfoInner queueInfo = new QueueRankInfoInner();
                queueInfo.queueWaitTime = queueJson.optInt("queueWaitTime");
                queueInfo.playQueueCount = queueJson.optInt("playQueueCount");
                queueInfo.queueRanking = queueJson.optInt("queueRanking");
                // A missing supportPlayQueue key counts as true.
                queueInfo.supportPlayQueue = queueJson.optBoolean("supportPlayQueue", true);
                queueInfo.queueWaitTime = queueJson.optInt("queueWaitTime");
                this.queueInfo = queueInfo;
            }

            JSONArray gameQualityJsonInfos = jsonObject.optJSONArray("appSettingList");
            // A list with fewer than three entries is ignored entirely, so a two-entry list keeps
            // the previous gameQualityInfos.
            if (gameQualityJsonInfos == null || gameQualityJsonInfos.length() < GAME_QUALITY_SIZE) {
                return;
            }
            // The array is indexed by resolution level 1..3 at positions 0..2. Other levels are
            // skipped, a later entry with the same level replaces an earlier one, and a missing
            // level leaves a null slot. The list is therefore always exactly three long.
            GameQualityInfo[] gameQualityInfos = new GameQualityInfo[GAME_QUALITY_SIZE];
            for (int i = 0; i < gameQualityJsonInfos.length(); ++i) {
                GameQualityInfo gameQualityInfo = DeviceRequest.parseGameQualityInfoToken(gameQualityJsonInfos.getJSONObject(i));
                // For example, level 2 goes to slot 1 (medium), while levels 0 or 4 are skipped.
                int resolutinLevel = gameQualityInfo.getResolutionLevel() - 1;
                if (resolutinLevel < 0 || resolutinLevel >= GAME_QUALITY_SIZE ) {
                    continue;
                }
                gameQualityInfos[resolutinLevel] = gameQualityInfo;
            }
            // The fixed-size Arrays.asList view is copied into an ArrayList, so the stored list
            // can be resized later.
            this.setGameQualityInfos(new ArrayList<>(Arrays.asList(gameQualityInfos)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike parseJson, this reads neither type, queueInfo nor appSettingList, and it catches only
     * JSONException.
     */
    public void parseCloudJson(String jsonStr, boolean isNewServer) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            deviceId = jsonObject.optString("deviceId");
            status = jsonObject.optInt("status");
            usedTime = jsonObject.optInt("usedTime");
            totalTime = jsonObject.optInt("totalTime");
            token = jsonObject.optString("token");
            if (isNewServer){
                // This runs after the token is read and uses the current sessionId, so
                // setSessionId has to come before this call for the token to carry it.
                resetToken();
            }
            defaultGameQualityIndex = jsonObject.optInt("defaultGameQualityIndex", GAME_QUALITY_INDEX_UNKNOWN);
            // parse game2 default setting
            JSONObject defaultSetting = jsonObject.optJSONObject("defaultAppSetting");
            if (defaultSetting != null) {
                compatGameQualityInfo = DeviceRequest.parseGameQualityInfoToken(defaultSetting);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public int getDefaultGameQualityIndex() {
        return defaultGameQualityIndex;
    }

    public void setDefaultGameQualityIndex(int index) {
        defaultGameQualityIndex = index;
    }

    public List<GameQualityInfo> getGameQualityInfos() {
        return gameQualityInfos;
    }

    public void setGameQualityInfos(List<GameQualityInfo> infos) {
        gameQualityInfos = infos;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private  String sessionId;
    /**
     * The token must be JSON object text; otherwise the exception is caught and the token stays
     * unchanged. If sessionId is null, org.json leaves that key out. The userId is a whole-valued
     * double, for example a random value of 0.123454 gives ceil(12345.4) = 12346.0, and the range
     * is 1 to 100000 unless random returns exactly 0.
     */
    public void resetToken() {
        try {
            JSONObject jsonObject = new JSONObject(token);
            jsonObject.put("sessionId",sessionId);
            jsonObject.put("userId", Math.ceil(Math.random()*100000));
            token = jsonObject.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }
}
