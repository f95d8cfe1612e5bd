/*
 * Wraps the queue endpoints (query status, join, speed up, leave) as JSON POST calls. Each public
 * method builds a body that always carries the device's user id and the app id, adds its own
 * fields, and logs the body and the reply only while DebugConfig.enabled is true. It then sends
 * the body through postApi to a fixed ServerUrl address. Every exception is caught and printed, so
 * callers see only null or false on failure and cannot tell a network error from a bad reply. No
 * state is kept between calls.
 */
package com.yd.elvetia.gameboxlib.impl.queue;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;

import java.util.HashMap;

import org.json.JSONObject;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.DeviceUtils;
import elvetia.gamebox.HttpClient;
import elvetia.gamebox.Logger;
import elvetia.gamebox.ResponseParser;

/**
 * 排队相关接口。
 */
public class QueueRequest {
    private static final String TAG = "QueueRequest";

    /**
     * 查询当前用户在排队中的信息
     *
     * @param params  scriptUrl,params
     */
    public static JSONObject queryQueueInfo(Context context, int appId, HashMap<String, Object> params) {
        // Returns the reply's "data" object, or null when the reply is empty, lacks "data", or any
        // step throws.
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("userId", DeviceUtils.getUserId(context));
            postBody.put("appId", appId);
            // Only the keys "scriptUrl" and "params" are copied; other map entries are ignored,
            // and a null map sends just userId and appId.
            if (params != null) {
                if (params.containsKey("scriptUrl")) {
                    postBody.put("scriptUrl", params.get("scriptUrl"));
                }
                if (params.containsKey("params")) {
                    postBody.put("params", params.get("params"));
                }
            }

            if (DebugConfig.enabled) {
                Logger.d(TAG, "queryQueueInfo postBody: " + postBody.toString());
            }
            String response = postApi(context, ServerUrl.QUEUE_INFO_URL, postBody);
            if (DebugConfig.enabled) {
                Logger.d(TAG, "queryQueueInfo() response = " + response);
            }
            // An empty or null reply means no information and is not parsed, since building a
            // JSONObject from it would throw.
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            // getJSONObject throws if "data" is missing or not an object; the catch below turns
            // that into null.
            return new JSONObject(response).getJSONObject("data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 加速排队
     */
    public static JSONObject accelerateQueue(Context context, int appId, int jumpCount, int memberLevel) {
        // Sends the jump count and member level and returns ResponseParser.parse's result as is;
        // any exception while building or sending yields null.
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("userId", DeviceUtils.getUserId(context));
            postBody.put("appId", appId);
            postBody.put("jumpCount", jumpCount);
            postBody.put("memberLevel", memberLevel);

            if (DebugConfig.enabled) {
                Logger.d(TAG, "accelerateQueue postBody: " + postBody.toString());
            }
            String response = postApi(context, ServerUrl.QUEUE_JUMP_URL, postBody);
            if (DebugConfig.enabled) {
                Logger.d(TAG, "accelerateQueue response = " + response);
            }
            return ResponseParser.parse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 退出排队
     */
    public static boolean exitQueue(Context context, int appId) {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("userId", DeviceUtils.getUserId(context));
            postBody.put("appId", appId);

            if (DebugConfig.enabled) {
                Logger.d(TAG, "exitQueue postBody: " + postBody.toString());
            }
            String response = postApi(context, ServerUrl.QUEUE_EXIT_URL, postBody);
            if (DebugConfig.enabled) {
                Logger.d(TAG, "exitQueue response = " + response);
            }
            // Only reports whether the parsed result counts as success; an exception, including
            // one from parsing, yields false.
            return ResponseParser.parseResult(response).isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Joins without the optional script fields, since a null map skips them.
     */
    public static JSONObject joinQueue(Context context, int appId, int memberLevel) {
        return joinQueue(context, appId, memberLevel, null);
    }

    /**
     * 加入排队
     *
     * @param params      scriptUrl,params
     */
    public static JSONObject joinQueue(Context context, int appId, int memberLevel, HashMap<String, Object> params) {
        // Copies the optional fields the same way as queryQueueInfo, plus the member level.
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("userId", DeviceUtils.getUserId(context));
            postBody.put("appId", appId);
            postBody.put("memberLevel", memberLevel);
            if (params != null) {
                if (params.containsKey("scriptUrl")) {
                    postBody.put("scriptUrl", params.get("scriptUrl"));
                }
                if (params.containsKey("params")) {
                    postBody.put("params", params.get("params"));
                }
            }

            if (DebugConfig.enabled) {
                Logger.d(TAG, "joinQueue postBody: " + postBody.toString());
            }
            String response = postApi(context, ServerUrl.QUEUE_JOIN_URL, postBody);
            if (DebugConfig.enabled) {
                Logger.d(TAG, "joinQueue response = " + response);
            }
            return ResponseParser.parse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The single send path for every endpoint: the body is serialized to a string and posted with
     * a JSON content type.
     */
    private static String postApi(Context context, String api, JSONObject postBody) {
        return HttpClient.post(context, api, postBody.toString(), "application/json");
    }
}
