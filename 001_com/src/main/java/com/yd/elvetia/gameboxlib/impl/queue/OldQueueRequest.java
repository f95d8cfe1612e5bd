/*
 * Sends the queue requests for the older game host: query the position, jump ahead, leave and
 * join. Every method builds a JSON body with the device cuid and the game id as appId. It passes
 * the body's text through RequestHelper.encryptPostBody and posts it with HttpClient to a path
 * under ServerUrl.OLD_GAME_HOST. It then unwraps the "response" object of the reply. The class
 * keeps no state, so the calls may come in any order; QueueManager makes them only from background
 * tasks.
 */
package com.yd.elvetia.gameboxlib.impl.queue;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.net.RequestHelper;
import com.yd.elvetia.gameboxlib.impl.net.ServerUrl;

import org.json.JSONObject;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.DeviceUtils;
import elvetia.gamebox.HttpClient;
import elvetia.gamebox.Logger;

public class OldQueueRequest {
    private static final String TAG = "QueueRequest";

    /**
     * 查询排队信息
     */
    public static JSONObject queryQueueInfo(Context context, int gid) {

        // Returns the server's "response" object, which QueueManager.parseOldQueueQuery reads for
        // queueRanking and the device fields. It returns null when the reply is empty or anything
        // throws, including a reply with no "response" key, because getJSONObject throws
        // JSONException for that.
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("cuid", DeviceUtils.getCuid(context));
            postBody.put("appId", gid);

            if (DebugConfig.enabled) {
                Logger.d(TAG, "queryQueueInfo postBody: " + postBody.toString());
            }
            String response = HttpClient.post(context,
                    ServerUrl.OLD_GAME_HOST + "/play/queue/info", RequestHelper.encryptPostBody(postBody.toString()));
            if (DebugConfig.enabled)
                Logger.d(TAG, "queryQueueInfo() response = " + response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject object = new JSONObject(response);
                return object.getJSONObject("response");
            }

        } catch (Exception e) {
            // Every failure ends here, and callers see only the null result.
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Same body as the query plus jumpCount and memberLevel (QueueManager passes the member
     * level's enum ordinal), posted to /play/queue/jump. The response object is returned as it is,
     * or null on an empty reply or any exception. QueueManager only logs it.
     */
    public static JSONObject accelerateQueue(Context context, int gid, int jumpCount, int memberLevel) {

        try {
            JSONObject postBody = new JSONObject();
            postBody.put("cuid", DeviceUtils.getCuid(context));
            postBody.put("appId", gid);
            postBody.put("jumpCount", jumpCount);
            postBody.put("memberLevel", memberLevel);

            if (DebugConfig.enabled) {
                Logger.d(TAG, "accelerateQueue postBody: " + postBody.toString());
            }
            String response = HttpClient.post(context,
                    ServerUrl.OLD_GAME_HOST + "/play/queue/jump", RequestHelper.encryptPostBody(postBody.toString()));
            if (DebugConfig.enabled)
                Logger.d(TAG, "accelerateQueue response = " + response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject object = new JSONObject(response);
                return object.getJSONObject("response");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Returns the status field of the response object, and QueueManager counts 0 as success. -1
     * covers every failure here: an empty reply, an exception, a missing response object or a
     * response without status. A server status of -1 therefore looks the same as those failures.
     */
    public static int exitQueue(Context context, int gid) {

        try {
            JSONObject postBody = new JSONObject();
            postBody.put("cuid", DeviceUtils.getCuid(context));
            postBody.put("appId", gid);

            if (DebugConfig.enabled) {
                Logger.d(TAG, "exitQueue postBody: " + postBody.toString());
            }
            String response = HttpClient.post(context,
                    ServerUrl.OLD_GAME_HOST + "/play/queue/exit", RequestHelper.encryptPostBody(postBody.toString()));
            if (DebugConfig.enabled)
                Logger.d(TAG, "exitQueue response = " + response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject object = new JSONObject(response);
                JSONObject result = object.getJSONObject("response");
                return result.optInt("status", -1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Same body as the query plus memberLevel, posted to /play/queue/in. The result goes to
     * parseOldQueueQuery, which reads a null result as a failed query.
     */
    public static JSONObject joinQueue(Context context, int gid, int memberLevel) {
        try {
            JSONObject postBody = new JSONObject();
            postBody.put("cuid", DeviceUtils.getCuid(context));
            postBody.put("appId", gid);
            postBody.put("memberLevel", memberLevel);

            if (DebugConfig.enabled) {
                Logger.d(TAG, "exitQueue postBody: " + postBody.toString());
            }
            String response = HttpClient.post(context,
                    ServerUrl.OLD_GAME_HOST + "/play/queue/in", RequestHelper.encryptPostBody(postBody.toString()));
            if (DebugConfig.enabled)
                Logger.d(TAG, "exitQueue response = " + response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject object = new JSONObject(response);
                return object.getJSONObject("response");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }


}
