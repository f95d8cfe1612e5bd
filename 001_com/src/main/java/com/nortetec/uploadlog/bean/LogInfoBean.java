/*
 * Holds one log record with device, session and error details for upload, and turns it into a JSON
 * string in toString. Fields start out null, or at the sentinel -9999 for network, videoMode and
 * action, and are filled only through the setters. toString writes every field into a JSONObject.
 * It skips network and videoMode while they still hold -9999, and the JSON library drops any key
 * whose value is null, so unset string fields do not appear in the output.
 */
package com.nortetec.uploadlog.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInfoBean {
    private String ip = null;
    private String clientType = null;
    private String sdkVersion = null;
    /**
     * -9999 marks network as unset, and toString leaves the key out while it holds this value.
     */
    private int network = -9999;
    /**
     * Uses the same -9999 unset marker as network, so videoMode is also left out of the JSON until
     * a setter stores another value.
     */
    private int videoMode = -9999;
    private String romVersion = null;
    private String memorySize = null;
    private String availMemorySize = null;
    private String deviceModel = null;
    private String resolution = null;
    private String deviceBrand = null;
    private String imei = null;
    private String uuid = null;
    private String sessionId = null;
    private String packageName = null;
    private String appkey = null;
    /**
     * Starts at -9999 like network and videoMode, but toString writes action without that check,
     * so an unset record still carries "action":-9999.
     */
    private int action = -9999;
    private String errorCode = null;
    private String errorMessage = null;
    private String padCode = null;
    private String uniqueId = null;
    private String module = null;
    private String playId = null;
    /**
     * Defaults to 0 rather than the -9999 marker, and toString always writes it, so the JSON has
     * "showVideo":0 unless a setter changes it.
     */
    private int showVideo = 0;

    public LogInfoBean() {
        // clientType is the only string filled in by construction, so a new bean already
        // serialises with "clientType":"android".
        clientType = "android";
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public int getNetwork() {
        return network;
    }

    /**
     * Passing -9999 here hides the network key from toString again, because that value is the
     * unset marker.
     */
    public void setNetwork(int network) {
        this.network = network;
    }

    public int getVideoMode() {
        return videoMode;
    }

    /**
     * Passing -9999 makes toString leave videoMode out, the same as a bean whose setter was never
     * called.
     */
    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
    }

    public String getRomVersion() {
        return romVersion;
    }

    public void setRomVersion(String romVersion) {
        this.romVersion = romVersion;
    }

    public String getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(String memorySize) {
        this.memorySize = memorySize;
    }

    public String getAvailMemorySize() {
        return availMemorySize;
    }

    public void setAvailMemorySize(String availMemorySize) {
        this.availMemorySize = availMemorySize;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getPadCode() {
        return padCode;
    }

    public void setPadCode(String padCode) {
        this.padCode = padCode;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getPlayId() {
        return playId;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public int getShowVideo() {
        return showVideo;
    }

    public void setShowVideo(int showVideo) {
        this.showVideo = showVideo;
    }

    @Override
    public String toString() {
        // A fresh JSONObject is built on each call, so the string always shows the field values at
        // the time of the call.
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key rather than storing null, so every
            // string field that is still null is missing from the result.
            jsonObject.put("ip", ip);
            jsonObject.put("clientType", clientType);
            jsonObject.put("sdkVersion", sdkVersion);
            // Only the two marker-checked fields are guarded here; for example, network 1 and
            // videoMode -9999 give a JSON with "network":1 and no videoMode key.
            if(network != -9999) {
                jsonObject.put("network", network);
            }
            if(videoMode != -9999) {
                jsonObject.put("videoMode", videoMode);
            }
            jsonObject.put("romVersion", romVersion);
            jsonObject.put("memorySize", memorySize);
            jsonObject.put("availMemorySize", availMemorySize);
            jsonObject.put("deviceModel", deviceModel);
            jsonObject.put("resolution", resolution);
            jsonObject.put("deviceBrand", deviceBrand);
            jsonObject.put("imei", imei);
            jsonObject.put("uuid", uuid);
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("packageName", packageName);
            jsonObject.put("appkey", appkey);
            jsonObject.put("uniqueId", uniqueId);
            jsonObject.put("module", module);
            // action is not compared against -9999, so the marker value itself reaches the upload
            // when no action was set.
            jsonObject.put("action", action);
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMessage", errorMessage);
            jsonObject.put("padCode", padCode);
            jsonObject.put("playId", playId);
            jsonObject.put("showVideo", showVideo);
        } catch (JSONException e) {
            // On an exception the method still returns the JSON holding the keys added before the
            // failing put.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
