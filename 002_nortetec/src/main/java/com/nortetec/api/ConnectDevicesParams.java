/*
 * Turns a subclass's connection settings into the JSON string sent to connect to a device, and can
 * nest a "padModel" object of device identity values. Subclasses supply onlineTime and the
 * timeout, and override the other getters. createConnectParams reads each getter, writes only the
 * keys whose values pass its checks, and calls combPadModel to build the nested object. Both
 * methods add string values through handlerPadModelParams, which bumps the shared mParamsNum
 * counter on each put. The counter is how createConnectParams tells whether the nested object came
 * out empty.
 */
package com.nortetec.api;

import android.text.TextUtils;

import com.nortetec.play.SWRuntime;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectDevicesParams {

    /**
     * Plain holder of device details; combPadModel copies the listed fields into the padModel JSON
     * under keys spelled like the field names, and drops null or empty ones.
     */
    public static class PadModel {
        /**
         * <p>{@link android.os.Build#BRAND}</p>
         * <p>设备品牌</p>
         */
        public String brand;
        /**
         * <p>{@link android.os.Build#MODEL}</p>
         * <p>设备型号</p>
         */
        public String model;
        /**
         * <p>{@link android.os.Build#MANUFACTURER}</p>
         * <p>设备制造商</p>
         */
        public String manufacturer;
        /**
         * Written under the key "wifimac"; if left null or empty the key is left out.
         */
        public String wifimac;
        /**
         * <p>{@link android.os.Build#SERIAL}</p>
         * <p>硬件序列号</p>
         */
        public String serialno;
        /**
         * <p>基带版本（注意这个不是系统版本号），即无线电固件版本</p>
         */
        public String baseband;
        /**
         * <p>{@link android.os.Build#DISPLAY} </p>
         * <p>手机系统版本号</p>
         */
        public String displayId;
        /**
         * <p>{@link android.os.Build#DEVICE} </p>
         * <p>手机设备名称</p>
         */
        public String device;

        /**
         * <p>{@link android.os.Build#FINGERPRINT}</p>
         * <p>手机设备特征值</p>
         */
        public String fingerprint;

        /**
         * <P>{@link android.os.Build#PRODUCT}</P>
         * <p>设备产品名称</p>
         */
        public String productName;

        /**
         * <P>{@link android.os.Build#ID}</P>
         * <p>构建ID</p>
         */
        public String buildId;
        /**
         * <P>{@link android.os.Build#HOST}</P>
         * <p>编译主机</p>
         */
        public String buildHost;
        /**
         * Written as "bootloader" when non-empty, like the other Build-derived strings.
         */
        public String bootloader;
        /**
         * <P>{@link android.os.Build#TAGS}</P>
         * <p>编译标签</p>
         */
        public String buildTags;
        /**
         * <P>{@link android.os.Build#TYPE}</P>
         * <p>编译类型</p>
         */
        public String buildType;
        /**
         * buildVersionInc and buildDescription follow the same rule: only non-empty values reach
         * the JSON.
         */
        public String buildVersionInc;
        /**
         * <P>{@link android.os.Build#TIME} 编译时间</P>
         */
        public String buildDateUtc;
        public String buildDescription;
        /**
         * 设备唯一标识
         */
        public String imei;
        /**
         * 手机号码
         */
        public String phonenum;
        /**
         * sim卡唯一标识
         */
        public String iccid;
        /**
         * imsi是区别移动用户的标志，储存在SIM卡中
         */
        public String imsi;
        /**
         * 位置区码
         */
        public String lac;
        /**
         * 基站号
         */
        public String cid;
        /**
         * 移动国家码
         */
        public String mcc;
        /**
         * 网络识别码（运营商）
         */
        public String mnc;
        /**
         * These SIM and radio strings are copied under identical key names, in this order, by
         * combPadModel, each skipped when empty.
         */
        public String bsss;
        public String simserial;
        public String networkor;
        public String simopename;
        public String countrycode;
        public String simstate;
        public String imeisv;
        public String esn;
        public String meid;
        public String spn;
        /**
         * WLAN名称
         */
        public String wifiname;
        /**
         * Android ID
         */
        public String androidid;
        /**
         * Sent under "board"; it sits between "androidid" and "bssid" in the key order
         * combPadModel writes.
         */
        public String board;
        /**
         * 所连WLAN的BSSID
         */
        public String bssid;

        public String rawData;
    }

    /**
     * Counts successful puts made by handlerPadModelParams on this instance; only combPadModel
     * resets it, so it also counts the top-level uuid, padCode and clientIP puts.
     */
    private int mParamsNum = 0;
    /**
     * Always written as "onlineTime", with no range check.
     */
    public abstract long getOnlineTime();
    /**
     * Defaults to whatever SWRuntime's getAndroidId returns; a null or empty result leaves "uuid"
     * out of the JSON.
     */
    public String getUuid(){
        return SWRuntime.getInstance().getAndroidId();
    }
    /**
     * A null default leaves "padCode" out of the JSON.
     */
    public String getPadCode(){
        return null;
    };
    public abstract int getConnectTimeout();
    /**
     * Only values above 0 are sent, so the default -1 (or 0) leaves "groupId" out.
     */
    public int getGroupId(){
        return -1;
    }
    /**
     * The default -1 equals AUTO_APPID, so "appId" is left out unless a subclass returns another
     * value.
     */
    public int getAppId(){
        return -1;
    }
    public String getPackageName(){
        return null;
    }
    /**
     * Always sent, as the string "on" or "off", never as a JSON boolean.
     */
    public boolean getAutoIP(){
        return false;
    }
    public String getClientIP(){
        return null;
    }

    /**
     * Returning null makes combPadModel return null, so no "padModel" key is written.
     */
    public PadModel getPadModel(){
        return null;
    }

    /**
     * Example: groupId 3, packageName empty, appId 7, autoIP false gives onlineTime, "groupId":3,
     * "autoIP":"off", "appId":7, plus any non-empty uuid, padCode and clientIP.
     */
    public String createConnectParams(){
        JSONObject jsonObject = new JSONObject();

        handlerPadModelParams(jsonObject,"uuid",getUuid());
        handlerPadModelParams(jsonObject,"padCode",getPadCode());
        handlerPadModelParams(jsonObject,"clientIP",getClientIP());

        // If a put throws, the trace is printed and the keys written so far are still returned.
        try {
            long onlineTime = getOnlineTime();
            int groupId = getGroupId();
            int appId = getAppId();
            boolean autoIP = getAutoIP();
            String packageName = getPackageName();

            jsonObject.put("onlineTime", onlineTime);
            if(groupId >0){
                jsonObject.put("groupId", groupId);
            }
            if(autoIP) {
                jsonObject.put("autoIP", "on");
            }else{
                jsonObject.put("autoIP", "off");
            }

            // packageName wins over appId: when it is non-empty, appId is never written even if
            // set.
            if(TextUtils.isEmpty(packageName)){
                if(appId != AUTO_APPID){
                    jsonObject.put("appId", appId);
                }
            }else {
                jsonObject.put("packageName", packageName);
            }

            // combPadModel must run before the count check: it resets mParamsNum and counts only
            // pad fields, so an all-empty PadModel yields 0 and the key is skipped; the second
            // call rebuilds the object from getPadModel.
            if(combPadModel() != null && mParamsNum > 0){
                jsonObject.put("padModel",combPadModel());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Marks "no app id given"; an appId equal to it is never sent.
     */
    private static final int AUTO_APPID = -1;

    /**
     * Returns null when there is no PadModel; otherwise returns an object, possibly empty, and
     * leaves mParamsNum equal to the number of fields it wrote.
     */
    public JSONObject combPadModel(){
        PadModel padModel = getPadModel();
        JSONObject jsonObject = null;
        if (padModel != null) {
            jsonObject = new JSONObject();
            mParamsNum = 0;

            handlerPadModelParams(jsonObject,"brand",padModel.brand);
            handlerPadModelParams(jsonObject,"model",padModel.model);
            handlerPadModelParams(jsonObject,"manufacturer",padModel.manufacturer);
            handlerPadModelParams(jsonObject,"wifimac",padModel.wifimac);
            handlerPadModelParams(jsonObject,"serialno",padModel.serialno);
            handlerPadModelParams(jsonObject,"baseband",padModel.baseband);
            handlerPadModelParams(jsonObject,"displayId",padModel.displayId);
            handlerPadModelParams(jsonObject,"device",padModel.device);
            handlerPadModelParams(jsonObject,"fingerprint",padModel.fingerprint);
            handlerPadModelParams(jsonObject,"productName",padModel.productName);
            handlerPadModelParams(jsonObject,"buildId",padModel.buildId);
            handlerPadModelParams(jsonObject,"buildHost",padModel.buildHost);
            handlerPadModelParams(jsonObject,"bootloader",padModel.bootloader);
            handlerPadModelParams(jsonObject,"buildTags",padModel.buildTags);
            handlerPadModelParams(jsonObject,"buildType",padModel.buildType);
            handlerPadModelParams(jsonObject,"buildVersionInc",padModel.buildVersionInc);
            handlerPadModelParams(jsonObject,"buildDateUtc",padModel.buildDateUtc);
            handlerPadModelParams(jsonObject,"buildDescription",padModel.buildDescription);
            handlerPadModelParams(jsonObject,"imei",padModel.imei);
            handlerPadModelParams(jsonObject,"phonenum",padModel.phonenum);
            handlerPadModelParams(jsonObject,"iccid",padModel.iccid);
            handlerPadModelParams(jsonObject,"imsi",padModel.imsi);
            handlerPadModelParams(jsonObject,"lac",padModel.lac);
            handlerPadModelParams(jsonObject,"cid",padModel.cid);
            handlerPadModelParams(jsonObject,"mcc",padModel.mcc);
            handlerPadModelParams(jsonObject,"mnc",padModel.mnc);
            handlerPadModelParams(jsonObject,"bsss",padModel.bsss);
            handlerPadModelParams(jsonObject,"simserial",padModel.simserial);
            handlerPadModelParams(jsonObject,"networkor",padModel.networkor);
            handlerPadModelParams(jsonObject,"simopename",padModel.simopename);
            handlerPadModelParams(jsonObject,"countrycode",padModel.countrycode);
            handlerPadModelParams(jsonObject,"simstate",padModel.simstate);
            handlerPadModelParams(jsonObject,"imeisv",padModel.imeisv);
            handlerPadModelParams(jsonObject,"esn",padModel.esn);
            handlerPadModelParams(jsonObject,"meid",padModel.meid);
            handlerPadModelParams(jsonObject,"spn",padModel.spn);
            handlerPadModelParams(jsonObject,"wifiname",padModel.wifiname);
            handlerPadModelParams(jsonObject,"androidid",padModel.androidid);
            handlerPadModelParams(jsonObject,"board",padModel.board);
            handlerPadModelParams(jsonObject,"bssid",padModel.bssid);
        }
        return jsonObject;
    }

    /**
     * Skips the put when the object is null or the key or value is null or empty; the counter
     * rises only after a put succeeds.
     */
    private void handlerPadModelParams(JSONObject jsonObject,String key,String value){
        if(jsonObject != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
            try {
                jsonObject.put(key,value);
                mParamsNum++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
