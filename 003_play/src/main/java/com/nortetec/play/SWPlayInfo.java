/*
 * Parses a session JSON string into an SWPlayInfo: pad code, resolution, session and user ids,
 * control endpoint, stream parameters, and up to three VideoLevel presets. parse returns null if
 * the JSON does not parse or padCode is missing or empty. Otherwise it returns an object whose
 * resultCode is 0, or -1 with errorInfo set when a key read in the main block throws; fields read
 * before the failure are kept. Other classes in the package read the package-private fields
 * directly.
 */
package com.nortetec.play;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SWPlayInfo {

	private static final String TAG = "SWPlayInfo";

	/**
	 * One encoding preset. The no-argument constructor keeps these defaults, and parse overwrites
	 * them from each config entry.
	 */
	public static class VideoLevel{
		public int encodetype = SWPlayer.DECODE_TYPE_HARD;
		public int width = 576;
		public int height = 1024;
		public int maxfps = 20;
		public int minfps = 15;
		public int bitrate = 2048;
		public int gop = 60;
		public int resolutionLevel = 0;
		public int videoQuality = 0;
		int maxDelay = 0;
		int minDelay = 0;

		public VideoLevel(){

		}

		/**
		 * resolutionLevel is copied into videoQuality here, and both delays stay 0.
		 */
		public VideoLevel(int encodetype, int width, int height, int maxfps, int minfps, int bitrate, int gop, int resolutionLevel){
			this.encodetype = encodetype;
			this.width = width;
			this.height = height;
			this.maxfps = maxfps;
			this.minfps = minfps;
			this.bitrate = bitrate;
			this.gop = gop;
			this.resolutionLevel = resolutionLevel;
			this.videoQuality = resolutionLevel;
		}

		public VideoLevel(int encodetype, int width, int height, int maxfps, int minfps, int bitrate, int gop, int resolutionLevel, int videoQuality, int maxDelay, int minDelay){
			this.encodetype = encodetype;
			this.width = width;
			this.height = height;
			this.maxfps = maxfps;
			this.minfps = minfps;
			this.bitrate = bitrate;
			this.gop = gop;
			this.resolutionLevel = resolutionLevel;
			this.videoQuality = videoQuality;
			this.maxDelay = maxDelay;
			this.minDelay = minDelay;
		}
	}

	public static SWPlayInfo parse(String json){
		JSONObject jsonobj = null;
		try {
			jsonobj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(jsonobj == null){
			return null;
		}

		SWPlayInfo info = new SWPlayInfo();
		// Set before anything else is read. Only the outer catch below changes it to -1.
		info.resultCode = 0;

		String padcode = null;
		try {
			// getString throws when the key is absent. The exception is caught, padcode stays
			// null, and parse returns null.
			padcode = jsonobj.getString("padCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(TextUtils.isEmpty(padcode)){
			return null;
		}
		info.padCode = padcode;

		// 获取分辨率
		if(jsonobj.has("resolutionRatio")){
			// This block has its own catch, so a bad resolution string never sets resultCode to
			// -1.
			try {
				String resolution = jsonobj.getString("resolutionRatio");
				if(!TextUtils.isEmpty(resolution)){
					// Expects uppercase X with a space on each side. For example, "720 X 1280"
					// gives width 720 and height 1280. A part that is not bare digits throws
					// NumberFormatException, and that part and any after it keep their defaults.
					String[] arr = resolution.split(" X ");
					if(arr != null && arr.length == 2){
					    info.width = Integer.valueOf(arr[0]);
						info.height = Integer.valueOf(arr[1]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try{
			// Session keys are read from the nested resultInfo object when present, otherwise from
			// the top level. sessionId and controlList are required: a missing one throws into the
			// outer catch. A missing userId gives -1.
			JSONObject resultjson = jsonobj;
			if(jsonobj.has("resultInfo")){
				resultjson = jsonobj.getJSONObject("resultInfo");
			}
			info.sessionId = resultjson.getString("sessionId");
			if(resultjson.has("userId")){
				info.userId = resultjson.getInt("userId");
			}
			else {
				info.userId = -1;
			}
			JSONArray jsonarr = resultjson.getJSONArray("controlList");
			// Only the first controlInfoList entry of the first controlList entry is used. Empty
			// arrays leave controlIp as "" and controlPort as 0.
			if(jsonarr != null && jsonarr.length() > 0){
				jsonarr = jsonarr.getJSONObject(0).getJSONArray("controlInfoList");
				if(jsonarr != null && jsonarr.length() > 0){
					resultjson = jsonarr.getJSONObject(0);
					info.controlIp = resultjson.getString("controlIp");
					info.controlPort = resultjson.getInt("controlPort");
				}
			}
			// 获取参数
			if(jsonobj.has("gameVideoQuality")){
				info.videoQuality = jsonobj.getInt("gameVideoQuality");
			}
			if(jsonobj.has("gameTrialTime")){
				// if have the gameTrialTime key, playOnLineTime is 0
				try {
					int gameTrialTime = Integer.parseInt(jsonobj.getString("gameTrialTime"));
				} catch (Exception e) {
				}
				info.playOnLineTime = 0;
			}
			if(jsonobj.has("gameDownloadUrl")){
				info.gameDownloadUrl = jsonobj.getString("gameDownloadUrl");
			}
			// An absent key takes the default written here rather than the field initializer. For
			// example, maxFPS becomes 30, not 20, and bitrate becomes 4096, not 1024.
			if(jsonobj.has("maxFPS")){
				info.maxFPS = jsonobj.getInt("maxFPS");
			}
			else {
				info.maxFPS = 30;
			}
			if(jsonobj.has("minFPS")){
				info.minFPS = jsonobj.getInt("minFPS");
			}
			else {
				info.minFPS = 15;
			}
			if(jsonobj.has("bitrate")){
				info.bitrate = jsonobj.getInt("bitrate");
			}
			else {
				info.bitrate = 4096;
			}
			// 分辨率等级
			if(jsonobj.has("resolutionRatio")){
				//1280x720, 864x480, 656x368, 512x288
				String resolutionRatio = jsonobj.getString("resolutionRatio");
				info.resolutionLevel = getResolutionLevelType(resolutionRatio);
			}
			else {
				info.resolutionLevel = 1;
			}
			info.resolutionLevel = info.videoQuality;
			Log.d(TAG, "info.resolutionLevel : " + info.resolutionLevel);

			if(jsonobj.has("encodeType")){
				info.encodeType = jsonobj.getInt("encodeType");
			}
			else {
				info.encodeType = SWPlayer.DECODE_TYPE_HARD;
			}
			if(jsonobj.has("GOP")){
				info.gop = jsonobj.getInt("GOP");

            }
			else {
			    info.gop = 45;
            }
			if(jsonobj.has("isAudio")){
				info.playAudio = jsonobj.getInt("isAudio");
            }
			else {
			    info.playAudio = 1;
            }

			if(jsonobj.has("appConfigList")) {
				// A present but empty list returns early with the initial array of three nulls. An
				// entry missing any of its seven numeric keys or "level" throws, giving resultCode
				// -1, with entries placed before it kept. An entry whose level is not high, medium
				// or low is dropped.
				JSONArray appConfigArr = jsonobj.getJSONArray("appConfigList");
				int length = appConfigArr.length();
				if (appConfigArr == null || length <= 0) {
					return info;
				}
				else{
					// Each entry is placed by its level: high at 0, medium at 1, low at 2. A level
					// missing from the list leaves its slot null, e.g. high and low give
					// {high, null, low}.
					info.videoLevels = new VideoLevel[3];
					for(int i = 0 ; i < info.videoLevels.length ; i++){
						info.videoLevels[0] = null;
					}
					for(int i = 0 ; i < length ; i++){
						JSONObject appConfig = appConfigArr.getJSONObject(i);
						VideoLevel videoLevel = new VideoLevel();
						videoLevel.encodetype = appConfig.getInt("encodeType");
						videoLevel.width = appConfig.getInt("width");
						videoLevel.height = appConfig.getInt("height");
						videoLevel.maxfps = appConfig.getInt("maxFPS");
						videoLevel.minfps = appConfig.getInt("minFPS");
						videoLevel.bitrate = appConfig.getInt("bitrate");
						videoLevel.gop = appConfig.getInt("GOP");

						String level = appConfig.getString("level");
						if (level != null) {
							if ("high".equals(level.trim())) {
								videoLevel.resolutionLevel = 0;
								videoLevel.videoQuality = 1;
								info.videoLevels[0] = videoLevel;
							} else if ("medium".equals(level.trim())) {
								videoLevel.resolutionLevel = 1;
								videoLevel.videoQuality = 2;
								info.videoLevels[1] = videoLevel;
							} else if ("low".equals(level.trim())) {
								videoLevel.resolutionLevel = 2;
								videoLevel.videoQuality = 3;
								info.videoLevels[2] = videoLevel;
							}
						}
					}
				}

			}
			else {
					// Without appConfigList, three presets are built from the top-level values.
					// They differ only in resolutionLevel 0 to 2, videoQuality 1 to 3, and bitrate
					// 4096, 2048 and 1023.
					for(int i = 0 ; i < 3 ; i++){
						VideoLevel videoLevel = new VideoLevel();
						videoLevel.encodetype = info.encodeType;
						videoLevel.width = info.width;
						videoLevel.height = info.height;
						videoLevel.maxfps = info.maxFPS;
						videoLevel.minfps = info.minFPS;
						videoLevel.gop = info.gop;
						switch (i){
							case 0:
								videoLevel.resolutionLevel = 0;
								videoLevel.bitrate = 4096;
								videoLevel.videoQuality = 1;
								break;
							case 1:
								videoLevel.resolutionLevel = 1;
								videoLevel.bitrate = 2048;
								videoLevel.videoQuality = 2;
								break;
							case 2:
								videoLevel.resolutionLevel = 2;
								videoLevel.bitrate = 1023;
								videoLevel.videoQuality = 3;
								break;

							default:
								break;
						}

						info.videoLevels[i] = videoLevel;
					}
			}
		} catch (Exception e) {
			e.printStackTrace();

			info.resultCode = -1;
			info.errorInfo = e.toString();

			SWLog.e(TAG, "parse, error:" + json);
			SWLog.e(TAG, "parse, reason:" + info.errorInfo);
		}

		return info;
	}

	// 根据分辨率比例，返回resolutionLevelType
	// 720 X 1280       480 X 864       368 X 656       288 X 512
	static int getResolutionLevelType(String resolution){
		// Matching is exact apart from letter case, so "480 x 864" gives 2. Null, empty or
		// unlisted strings give 3.
		int resolutionLevelType = 1;
		if(TextUtils.isEmpty(resolution)){
			return 3;
		}
		if("720 X 1280".equalsIgnoreCase(resolution)) resolutionLevelType = 1;
		else if("480 X 864".equalsIgnoreCase(resolution)) resolutionLevelType = 2;
		else if("368 X 656".equalsIgnoreCase(resolution)) resolutionLevelType = 3;
		else if("288 X 512".equalsIgnoreCase(resolution)) resolutionLevelType = 4;
		else resolutionLevelType = 3;

		return resolutionLevelType;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String getPadCode() {
		return padCode;
	}

	public long getPlayOnLineTime() {
		return playOnLineTime;
	}

	public String getGameDownloadUrl() {
		return gameDownloadUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * These initializers survive wherever parse does not assign the field. videoLevels starts as
	 * three null slots.
	 */
	String padCode = "";
	String controlIp = "";
	int controlPort = 0;
	String sessionId = "";
	int userId = 0;

	int videoQuality = 1;
	long playOnLineTime = 10000;
	int maxFPS = 20;
	int minFPS = 15;
	int bitrate = 1024;
	int resolutionLevel = 1;
	int encodeType = SWPlayer.DECODE_TYPE_HARD;
	int gop = 150;
	int playAudio = 1;
	String gameDownloadUrl = "";

	/**
	 * -1 until parse sets it to 0, so an instance built directly without parse reports failure.
	 */
	int resultCode = -1;
	String errorInfo = "";
	int width = 720;
	int height = 1280;
	VideoLevel[] videoLevels = new VideoLevel[3];
}
