/*
 * Gathers device details and the public IP into one LogInfoBean and sends the bean's string form
 * to an upload URL. setCommonLogInfo fills the device fields directly, while the IP is written
 * from inside a LogUploader callback into the same bean. uploadLog sends logInfo.toString() and
 * returns it. destroy clears both fields and shuts down the shared TaskExecutor pool, after which
 * uploadLog returns null.
 */
package com.nortetec.uploadlog;

import android.content.Context;
import android.text.TextUtils;

import com.nortetec.uploadlog.bean.LogInfoBean;
import com.nortetec.uploadlog.device.DeviceInfoUtils;
import com.nortetec.uploadlog.network.LogUploader;
import com.nortetec.uploadlog.thread.TaskExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleLog {

    /**
     * Shared by the IP callback and the device setters. It is null only after destroy.
     */
    private LogInfoBean logInfo;
    private String uploadUrl;

    public HandleLog() {
        logInfo = null;
        uploadUrl = null;

        logInfo = new LogInfoBean();
        // A value in the uploadlog.url system property replaces the built-in default.
        uploadUrl = System.getProperty("uploadlog.url", "https://10.100.0.240/");
    }

    /**
     * 设置上传日志的url，为空时使用默认地址
     * @param url
     */
    public void setUploadLogUrl(String url){
        // A null or empty url restores the property or the default, so an empty upload address is
        // never stored.
        if(TextUtils.isEmpty(url)){
            uploadUrl = System.getProperty("uploadlog.url", "https://10.100.0.240/");
        } else {
            uploadUrl = url;
        }
    }

    /**
     * 获取手机型号、品牌、ROM版本，UUID，IMEI，IP，分辨率，内存总大小，可用内存大小等信息
     */
    public void setCommonLogInfo(Context context) {
        // Called first. Its callback sets the IP separately, so the IP does not depend on the
        // device getters below succeeding.
        setOutsideNetworkIp();

        if (logInfo != null) {
            // All getters share one try, so the first exception skips the remaining setters and
            // keeps the fields already set.
            try {
                logInfo.setRomVersion(DeviceInfoUtils.getOsVersion()); // ROM版本
                logInfo.setMemorySize(DeviceInfoUtils.getMemTotal(context)); // 内存大小
                logInfo.setAvailMemorySize(DeviceInfoUtils.getMemFree(context));//可用内存
                logInfo.setDeviceModel(DeviceInfoUtils.getDeviceModel()); //设备型号
                logInfo.setDeviceBrand(DeviceInfoUtils.getDeviceBrand()); //设备品牌
                logInfo.setImei(DeviceInfoUtils.getImei(context)); //IMEI
                logInfo.setUuid(DeviceInfoUtils.getAndroidId(context)); //UUID
                logInfo.setResolution(DeviceInfoUtils.getResolution(context));//分辨率
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 请求外网IP，从返回内容中截取JSON并读取 cip 字段
     */
    public void setOutsideNetworkIp(){
        String url = System.getProperty("uploadlog.ip.url", "http://pv.sohu.com/cityjson?ie=utf-8");
        // Passes no body. Only the response code and text are used.
        LogUploader.upload(url, null, new LogUploader.UploadCallback() {
            @Override
            public void onResult(int code, String result) {
                String ip = null;
                if (code == 200 && !TextUtils.isEmpty(result)) {

                    StringBuilder stringBuilder = new StringBuilder(result);
                    // The JSON is cut out of the surrounding text, from the first '{' to the first
                    // '}' inclusive.
                    int start = stringBuilder.indexOf("{");
                    int end = stringBuilder.indexOf("}");

                    if (start > 0 && end > 0 && stringBuilder.length() > 0) {
                        String substring;
                        try {
                            substring = stringBuilder.substring(start, end + 1);
                        } catch (Exception e) {
                            // Every failure path returns without touching logInfo, so any
                            // previously stored IP is kept.
                            return;
                        }

                        if (!TextUtils.isEmpty(substring)) {
                            try {
                                JSONObject jsonObject = new JSONObject(substring);
                                // optString yields an empty string when cip is absent, and the
                                // check below rejects that.
                                ip = jsonObject.optString("cip");
                            } catch (JSONException e) {
                                return;
                            }
                        }
                    }
                }

                if (logInfo != null && !TextUtils.isEmpty(ip)) {
                    logInfo.setIp(ip);  //IP地址
                }
            }
        });
    }

    public String uploadLog() {
        if (logInfo == null) {
            return null;
        }

        String infoString = logInfo.toString();
        if (!TextUtils.isEmpty(infoString)) {
            // The callback ignores the outcome, so the returned string shows what was sent, not
            // whether the upload succeeded.
            LogUploader.upload(uploadUrl, infoString, new LogUploader.UploadCallback() {
                @Override
                public void onResult(int code, String result) {

                }
            });
        }
        return infoString;
    }


    /**
     * After this, setUploadLogUrl can restore a URL, but logInfo stays null until a new HandleLog
     * is built.
     */
    public void destroy() {
        logInfo = null;
        uploadUrl = null;

        // The pool is static, so every HandleLog and any other TaskExecutor user loses it.
        TaskExecutor.shutdown();
    }

    public LogInfoBean getLogInfoBean(){
        return logInfo;
    }
}
