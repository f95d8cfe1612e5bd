/*
 * Sends event reports to ServerUrl.REPORT_URL away from the caller's thread. One shared instance
 * owns a HandlerThread named "real-time". reportEvent wraps a key and value into a {key, value}
 * JSON string and queues it as a message. The handler thread encrypts and posts the messages one
 * at a time, in the order they arrive. Delivery is fire-and-forget: failures are only logged and
 * nothing is retried.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.HttpClient;
import elvetia.gamebox.Logger;

public class RealTimeRepoter {
    private static final int MSG_REPORT_EVENT_JSON = 1;

    private static final String TAG = "RealTimeReporter";
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private Context mContext;
    /**
     * volatile so the double-checked locking in getInstance never exposes a partly built instance
     * to another thread.
     */
    private static volatile RealTimeRepoter sRepoter;

    /**
     * Stores the application context instead of the one passed in, then starts the background
     * thread.
     */
    private RealTimeRepoter(Context context) {
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * The first call creates the instance and its thread; later calls return it and ignore their
     * context argument.
     */
    public static RealTimeRepoter getInstance(Context context) {
        if (null == sRepoter) {
            synchronized (RealTimeRepoter.class) {
                if (null == sRepoter) {
                    sRepoter = new RealTimeRepoter(context);
                }
            }
        }
        return sRepoter;
    }

    private void init() {
        mHandlerThread = new HandlerThread("real-time");
        mHandlerThread.start();
        // The Handler is bound to the background looper, so processMsg and its network calls run
        // there, never on the caller's thread.
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMsg(msg);
            }
        };
    }

    private void processMsg(Message msg) {
        switch (msg.what) {
            case MSG_REPORT_EVENT_JSON:
                // REPORT_URL is read when the message is handled rather than when it is queued, so
                // a ServerUrl.init in between changes where queued events go.
                reportToServer((String) msg.obj, ServerUrl.REPORT_URL);
                break;
            default:
                break;
        }
    }

    /**
     * Success means responseHeader.status equals 200. A null reply, non-JSON text, a missing
     * header or any exception leave status at -1 and only log a warning. processMsg ignores the
     * returned flag.
     */
    private boolean reportToServer(final String post, String url) {
        if (DebugConfig.enabled) {
            Logger.debug(TAG, "reportToServer post = " + post);
        }
        int status = -1;
        try {
            String response = HttpClient.postBytes(mContext, url,RequestHelper.encryptPostBody(post).getBytes());
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "reportToServer response = " + response);
            }
            if (response != null) {
                JSONObject responseHeader = new JSONObject(response).optJSONObject("responseHeader");
                if (responseHeader != null) {
                    status = responseHeader.optInt("status", -1);
                }
            }
        } catch (Exception e) {
        }
        boolean success = (status == 200);
        if (!success) {
            Logger.warn(TAG, "reportToServer post = %s, error!! " + post);
        }
        return success;
    }

    /**
     * Nests value as a JSON object under "value". A JSONException while building the object drops
     * the event silently.
     */
    public void reportEvent(String key, JSONObject value) {
        JSONObject object = new JSONObject();
        try {
            object.put("key", key);
            object.put("value", value);
            Message message = mHandler.obtainMessage();
            message.what = MSG_REPORT_EVENT_JSON;
            message.obj = object.toString();
            mHandler.sendMessage(message);
        } catch (JSONException e) {
        }
    }


    /**
     * Same as the JSONObject overload, except that value is stored as a string.
     */
    public void reportEvent(String key, String value) {
        JSONObject object = new JSONObject();
        try {
            object.put("key", key);
            object.put("value", value);
            Message message = mHandler.obtainMessage();
            message.what = MSG_REPORT_EVENT_JSON;
            message.obj = object.toString();
            mHandler.sendMessage(message);
        } catch (JSONException e) {
        }
    }


}
