/*
 * Gathers device details into a LogPayload and posts its text form to a configurable server
 * through HttpUploader. Callers are expected to run collectInfo before uploadLog; collectInfo also
 * starts a public IP lookup whose callback writes into the same payload only when a non-empty IP
 * is found. reset clears the payload and URL and shuts down the shared ThreadPool, after which
 * uploadLog returns null.
 */
package com.nortetec.uploadlog;

import android.content.Context;
import android.text.TextUtils;

import com.nortetec.uploadlog.executor.ThreadPool;
import com.nortetec.uploadlog.http.HttpUploader;
import com.nortetec.uploadlog.model.LogPayload;
import com.nortetec.uploadlog.device.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {

	private LogPayload logInfo = null;
	private String serverUrl = null;

	public LogUploader() {
		logInfo = new LogPayload();
		serverUrl = "https://10.100.0.240/";
	}

	/**
	 * Null or empty input falls back to the default the constructor sets.
	 */
	public void setServerUrl(String url){
		if(TextUtils.isEmpty(url)){
			serverUrl = "https://10.100.0.240/";
		} else {
			serverUrl = url;
		}
	}

	/**
	 * collect info for log
	 */
	public void collectInfo(Context ctx){
		fetchIp();
		if(logInfo != null){
			// One try covers every setter, so the first exception skips all remaining fields.
			try{
				logInfo.setOsVersion(DeviceInfo.getOsVersion());
				logInfo.setMemTotal(DeviceInfo.getMemTotal(ctx));
				logInfo.setMemFree(DeviceInfo.getMemFree(ctx));
				logInfo.setDeviceModel(DeviceInfo.getDeviceModel());
				logInfo.setDeviceBrand(DeviceInfo.getDeviceBrand());
				logInfo.setImei(DeviceInfo.getImei(ctx));
				logInfo.setAndroidId(DeviceInfo.getAndroidId(ctx));
				logInfo.setScreenResolution(DeviceInfo.getScreenResolution(ctx));
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	public void fetchIp(){
		String url = "http://pv.sohu.com/cityjson?ie=utf-8";
		HttpUploader.upload(url, null, new HttpUploader.UploadCallback() {
			public void onResult(int respCode, String respInfo) {
				String cip = null;
				if(respCode == 200 && !TextUtils.isEmpty(respInfo)) {
					StringBuilder responseBuilder = new StringBuilder(respInfo);
					// get json include ip
					int startIndex = responseBuilder.indexOf("{");
					int endIndex = responseBuilder.indexOf("}");
					if(startIndex > 0 && endIndex > 0 && responseBuilder.length() > 0) {
						try{
							respInfo = responseBuilder.substring(startIndex, endIndex + 1);
						} catch (Exception e){
							return;
						}
						if(!TextUtils.isEmpty(respInfo)){
							try {
								JSONObject ipJson = new JSONObject(respInfo);
								// optString yields an empty string when "cip" is absent, which
								// leaves any stored IP unchanged.
								cip = ipJson.optString("cip");
							} catch (JSONException e) {
								return;
							}
						}
					}
				}
				// Checked again here because reset may have set logInfo to null before the
				// callback runs.
				if(logInfo != null){
					if(!TextUtils.isEmpty(cip)) {
						logInfo.setIp(cip);
					}
				}
			}
		});
	}

	/**
	 * Upload log
	 */
	public String uploadLog() {
		if(logInfo == null){
			return null;
		}
		// The response to the post is ignored, and the same text is returned to the caller
		// whatever the outcome, including when it is empty.
		String formatLog = logInfo.toString();
		if(!TextUtils.isEmpty(formatLog)) {
			HttpUploader.upload(serverUrl, formatLog, new HttpUploader.UploadCallback() {
				public void onResult(int respCode, String respInfo) {
				}
			});
		}
		return formatLog;
	}

	/**
	 * reset
	 */
	public void reset(){
		// Afterwards uploadLog returns null and collectInfo stores nothing until a new LogUploader
		// is made.
		logInfo = null;
		serverUrl = null;
		ThreadPool.shutdown();
	}

	/**
	 * get log info
	 */
	public LogPayload getLogInfo(){
		return this.logInfo;
	}

}
