/*
 * Mutable holder for one log record: callers fill fields through setters, then toString serializes
 * the current values into a JSON string with fixed key names. The only constructor sets clientType
 * to "android", and that field has no setter. The int fields network, videoMode and action start
 * at the -9999 sentinel, and toString leaves out network and videoMode while they still hold it.
 * String fields left null are absent from the output, because org.json's put removes a key when
 * given a null value.
 */
package com.nortetec.uploadlog.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LogPayload {

    private String ip = null;
    private String clientType = null;
    private String sdkVersion = null;
    /**
     * The default of -9999 means not set; toString writes these keys only after a setter has
     * stored a different value.
     */
    private int network = -9999;
    private int videoMode = -9999;
    private String romVersion = null;

    // 单位: MB
    private String memorySize = null;
    // 单位: MB
    private String availMemorySize = null;

    private String deviceModel = null;
    // "1920x1080"
    private String resolution = null;

    private String deviceBrand = null;
    // device id
    private String imei = null;
    private String uuid = null;

    private String sessionId = null;
    // package name
    private String packageName = null;

    private String appkey = null;

    /**
     * Unlike network and videoMode, action is written even at its default, so an unset action
     * appears as -9999 in the JSON.
     */
    private int action = -9999;
    private String errorCode = null;
    private String errorMessage = null;

    // 云手机码
    private String padCode = null;

    private String uniqueId = null;
    private String module = null;
    private String playId = null;
    public void setShowVideo(int showVideo) {
        this.showVideo = showVideo;
    }

    /**
     * Defaults to 0 rather than the -9999 sentinel and is always written, so a payload whose
     * setter was never called reports showVideo as 0.
     */
    private int showVideo = 0;
    public LogPayload() {
        this.clientType = "android";
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
    }

    public void setRomVersion(String romVersion) {
        this.romVersion = romVersion;
    }

    public void setMemorySize(String memorySize) {
        this.memorySize = memorySize;
    }

    public void setAvailMemorySize(String availMemorySize) {
        this.availMemorySize = availMemorySize;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setPadCode(String padCode) {
        this.padCode = padCode;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    @Override
    public String toString() {

        // A new JSONObject is built on every call, so each toString reflects the setter calls made
        // up to that point.
        JSONObject json = new JSONObject();
        try {
            json.put("ip", ip);
            json.put("clientType", clientType);
            json.put("sdkVersion", sdkVersion);
            // -9999 marks an unset value
            if (network != -9999)
                json.put("network", network);

            if (videoMode != -9999)
                json.put("videoMode", videoMode);

            json.put("romVersion", romVersion);
            json.put("memorySize", memorySize);
            json.put("availMemorySize", availMemorySize);
            json.put("deviceModel", deviceModel);
            json.put("resolution", resolution);
            json.put("deviceBrand", deviceBrand);
            json.put("imei", imei);
            json.put("uuid", uuid);
            json.put("sessionId", sessionId);
            json.put("packageName", packageName);
            json.put("appkey", appkey);
            json.put("uniqueId", uniqueId);
            json.put("module", module);

            json.put("action", action);
            json.put("errorCode", errorCode);
            json.put("errorMessage", errorMessage);
            json.put("padCode", padCode);
            json.put("playId", playId);
            json.put("showVideo", showVideo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: with only setNetwork(1) called, the output holds clientType "android", network
        // 1, action -9999 and showVideo 0, with no keys for the null strings.
        return json.toString();
    }
}
