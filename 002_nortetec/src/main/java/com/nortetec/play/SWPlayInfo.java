/*
 * Turns a JSON response into session settings: result code, pad code, session, control endpoint,
 * encoding parameters and three video-quality levels. parse returns null when the text is not JSON
 * or has no integer resultCode, and also when a success response has no padCode. A non-zero
 * resultCode returns an object carrying only the error text. After the pad code, the resolution
 * string sets width and height, and then resultInfo and the optional keys are read. Any exception
 * in that last stage yields an object with resultCode -1 and the exception text.
 */
package com.nortetec.play;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SWPlayInfo {
    String padCode = "";
    String controlIp = "";
    int controlPort = 0;
    String sessionId = "";
    int userId = 0;

    /**
     * parse writes its own values when a key is absent (maxFps 30, encodeType 2, gop 45). These
     * initial values therefore remain only if parse returns or throws before those reads.
     */
    int videoQuality = 1;
    int maxFps = 20;
    int minFps = 15;
    int bitrate = 1024;

    int resolutionLevel = 1;        //分辨率 1=720*1280 2=480*864 3=368*656 4=288*512
    int encodeType = 1;
    int gop = 150;
    int audioEnabled = 1;

    //请求结果
    int resultCode = -1;           //获取接口结果 状态码 0成功 其他失败
    String errorMessage = ""; //获取接口结果 失败描述

    int width = 720;
    int height = 1280;
    /**
     * Three slots, indexed by level: 0 high, 1 medium, 2 low. They stay null on the error path.
     */
    VideoLevel[] levels = new VideoLevel[3];

    public static SWPlayInfo parse(String result) {
        JSONObject jsonObject = null;
        // Integer.MIN_VALUE is the "missing" sentinel, so a resultCode actually equal to it is
        // also treated as missing.
        int resultCode = Integer.MIN_VALUE;
        try {
            jsonObject = new JSONObject(result);
            resultCode = jsonObject.getInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null || resultCode == Integer.MIN_VALUE) {
            return null;
        }

        SWPlayInfo info = new SWPlayInfo();
        info.resultCode = resultCode;

        if (resultCode != 0) {
            try {
                // If resultInfo is missing, the exception is swallowed and errorMessage stays
                // empty.
                info.errorMessage = jsonObject.getString("resultInfo");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return info;
        }

        try {
            info.padCode = jsonObject.getString("padCode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(info.padCode)) {
            return null;
        }

        if (jsonObject.has("resolutionRatio")) {
            try {
                String resolutionRatio = jsonObject.getString("resolutionRatio");
                if (!TextUtils.isEmpty(resolutionRatio)) {
                    // The separator must be exactly " X " with spaces. "720 X 1280" gives 720 and
                    // 1280, while "720x1280" yields one part and keeps the 720x1280 defaults.
                    String[] sizeArr = resolutionRatio.split(" X ");
                    if (sizeArr != null && sizeArr.length == 2) {
                        info.width = Integer.valueOf(sizeArr[0]);
                        info.height = Integer.valueOf(sizeArr[1]);
                    }
                }
            } catch (Exception e) {
                // A part that is not bare digits throws NumberFormatException, and that part and
                // any after it keep their defaults.
                e.printStackTrace();
            }
        }

        try {
            // On the success path resultInfo must be an object holding sessionId. Otherwise the
            // outer catch turns the result into -1.
            JSONObject resultInfo = jsonObject.getJSONObject("resultInfo");
            info.sessionId = resultInfo.getString("sessionId");
            if(resultInfo.has("userId")){
                info.userId = resultInfo.getInt("userId");
            }else{
                // An absent userId is stored as -1, unlike the field default of 0.
                info.userId = -1;
            }

            JSONArray controlList = resultInfo.getJSONArray("controlList");
            // Only the first control entry, and its first control info, is used.
            if (controlList != null && controlList.length() > 0) {
                JSONArray controlInfoList = controlList.getJSONObject(0).getJSONArray("controlInfoList");
                if (controlInfoList != null && controlInfoList.length() > 0) {
                    JSONObject controlInfo = controlInfoList.getJSONObject(0);
                    info.controlIp = controlInfo.getString("controlIp");
                    info.controlPort = controlInfo.getInt("controlPort");
                }
            }

            //解析其他参数
			if(jsonObject.has("gameVideoQuality")) {
				info.videoQuality = jsonObject.getInt("gameVideoQuality");
			}

			if(jsonObject.has("gameTrialTime")) {
                try {
                    // The parsed value is discarded, and any failure is swallowed.
                    Integer.parseInt(jsonObject.getString("gameTrialTime"));
                } catch (Exception e) {
                }
			}

			if(jsonObject.has("gameDownloadUrl")) {
                // The value is read and not stored.
                jsonObject.getString("gameDownloadUrl");
			}
			if(jsonObject.has("maxFPS")) {
				info.maxFps = jsonObject.getInt("maxFPS");
			}else{
                info.maxFps = 30;
            }
			if(jsonObject.has("minFPS")) {
				info.minFps = jsonObject.getInt("minFPS");
			}else{
                info.minFps = 15;
            }
			if(jsonObject.has("bitrate")) {
				info.bitrate = jsonObject.getInt("bitrate");
			}else{
                info.bitrate = 1024;
            }
            if(jsonObject.has("resolutionRatio")) {
                // For example, "480 X 864" gives 2. Empty or unrecognised text gives 3.
                info.resolutionLevel = parseResolutionLevel(jsonObject.getString("resolutionRatio"));
            }else{
                info.resolutionLevel = 1;
            }

            // This overwrite is unconditional, so resolutionLevel ends up equal to videoQuality,
            // which is 1 unless gameVideoQuality is present.
            info.resolutionLevel = info.videoQuality;
            Log.d("SWPlayInfo", "info.resolutionLevel : " + info.resolutionLevel);

			if(jsonObject.has("encodeType")) {
				info.encodeType = jsonObject.getInt("encodeType");
			}else{
                info.encodeType = 2;
            }
			if(jsonObject.has("GOP")) {
				info.gop = jsonObject.getInt("GOP");
			}else{
                info.gop = 45;
            }
			if(jsonObject.has("isAudio")) {
				info.audioEnabled = jsonObject.getInt("isAudio");
			}else{
                info.audioEnabled = 1;
            }

			if(jsonObject.has("appConfigList")) {
                JSONArray appConfigArray = jsonObject.getJSONArray("appConfigList");
                int count = appConfigArray.length();
                // An empty appConfigList skips this block and the default levels too, so all three
                // slots stay null.
                if (appConfigArray != null && count > 0) {
                    // Slots are chosen by level name: high 0, medium 1, low 2, so the array keeps
                    // three slots whatever the entry count. Other names are skipped, and a repeated
                    // name overwrites the earlier entry.
                    info.levels = new VideoLevel[3];
                    for (int i = 0; i < info.levels.length; i++) {
                        info.levels[0] = null;
                    }
                    for (int i = 0; i < count; i++) {
                        JSONObject object = appConfigArray.getJSONObject(i);
                        VideoLevel videoLevel = new VideoLevel();
                        // Each entry needs all of these integer keys plus a level string. One
                        // missing key throws to the outer catch, which sets resultCode -1.
                        videoLevel.encodetype = object.getInt("encodeType");
                        videoLevel.width = object.getInt("width");
                        videoLevel.height = object.getInt("height");
                        videoLevel.maxfps = object.getInt("maxFPS");
                        videoLevel.minfps = object.getInt("minFPS");
                        videoLevel.bitrate = object.getInt("bitrate");
                        videoLevel.gop = object.getInt("GOP");

                        String level = object.getString("level");
                        if (level != null) {
                            if ("high".equals(level.trim())) {
                                videoLevel.resolutionLevel = 0;
                                info.levels[0] = videoLevel;
                            } else if ("medium".equals(level.trim())) {
                                videoLevel.resolutionLevel = 1;
                                info.levels[1] = videoLevel;
                            } else if ("low".equals(level.trim())) {
                                videoLevel.resolutionLevel = 2;
                                info.levels[2] = videoLevel;
                            }
                        }
					}
				}
            } else {
                // 没有 appConfigList 时生成默认的三档配置
                for (int i = 0; i < 3; i++) {
                    // Each default level copies the parsed encoding, size, frame-rate and GOP
                    // values. Only the bitrate differs (4096, 2048, 1023), and resolutionLevel
                    // equals the slot index.
                    VideoLevel videoLevel = new VideoLevel();
                    videoLevel.encodetype = info.encodeType;
                    videoLevel.width = info.width;
                    videoLevel.height = info.height;
                    videoLevel.maxfps = info.maxFps;
                    videoLevel.minfps = info.minFps;
                    videoLevel.gop = info.gop;

                    switch (i){
                        case 0:
                            videoLevel.resolutionLevel = 0;
                            videoLevel.bitrate = 4096;
                            break;
                        case 1:
                            videoLevel.resolutionLevel = 1;
                            videoLevel.bitrate = 2048;
                            break;
                        case 2:
                            videoLevel.resolutionLevel = 2;
                            videoLevel.bitrate = 1023;
                            break;
                    }

                    info.levels[i] = videoLevel;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // The partly filled info is still returned, so callers must check resultCode rather
            // than null.
            info.resultCode = -1;
            info.errorMessage = e.toString();

            SWLog.debug("SWPlayInfo", "parse, error:" + result);
            SWLog.debug("SWPlayInfo", "parse, reason:" + info.errorMessage);

            return info;
        }

        return info;
    }

    /**
     * Requires an exact, case-insensitive match of one of four strings. Empty or unknown text
     * gives 3, the same as "368 X 656".
     */
    static int parseResolutionLevel(String resolutionRatio) {
        int resolutionLevel = 3;
        if (TextUtils.isEmpty(resolutionRatio)) {
            return resolutionLevel;
        }
        if ("720 X 1280".equalsIgnoreCase(resolutionRatio)) {   // 高
            resolutionLevel = 1;
        } else if ("480 X 864".equalsIgnoreCase(resolutionRatio)) {     // 中
            resolutionLevel = 2;
        } else if ("368 X 656".equalsIgnoreCase(resolutionRatio)) {     // 低
            resolutionLevel = 3;
        } else if ("288 X 512".equalsIgnoreCase(resolutionRatio)) {     // 极低
            resolutionLevel = 4;
        }
        return resolutionLevel;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getPadCode() {
        return padCode;
    }

    /**
     * One quality tier. parse sets the public fields, while videoQuality, maxDelay and minDelay
     * keep their values from the field initializers.
     */
    public static class VideoLevel {
        public int encodetype = 2;  //编码方式
        public int width = 576;     //画面宽
        public int height = 1024;   //画面高
        public int maxfps = 20;     //最大帧率
        public int minfps = 15;     //最小帧率
        public int bitrate = 2048;  //码率
        public int gop = 60;        //GOP
        public int resolutionLevel = 2;

        int videoQuality = 2;
        int maxDelay = 0;
        int minDelay = 0;

        public VideoLevel() {

        }

        /**
         * This form copies resolutionLevel into videoQuality and leaves maxDelay and minDelay at
         * 0.
         */
        public VideoLevel(int encodeType, int width, int height, int maxfps,
            int minfps, int bitrate, int gop, int resolutionLevel) {
            this.encodetype = encodeType;
            this.width = width;
            this.height = height;
            this.maxfps = maxfps;
            this.minfps = minfps;
            this.bitrate = bitrate;
            this.gop = gop;
            this.resolutionLevel = resolutionLevel;
            this.videoQuality = resolutionLevel;
        }

        /**
         * This form sets every field directly, including videoQuality and the two delays.
         */
        public VideoLevel(int encodeType, int width, int height, int maxfps,
                int minfps, int bitrate, int gop, int resolutionLevel,
                int videoQuality, int maxDelay, int minDelay) {
            this.encodetype = encodeType;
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
}
