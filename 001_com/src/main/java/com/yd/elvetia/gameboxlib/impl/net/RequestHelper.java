/*
 * Wraps a plain JSON body into the envelope that every request in this package posts: createTime
 * holds the current time, and msg holds the body encrypted by Encryptor with
 * ServerUrl.HTTP_API_APPSECRET and that same time.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.Encryptor;

public class RequestHelper {
    public static String encryptPostBody(String postStr) throws JSONException {
        long t = System.currentTimeMillis();
        String encrypt = Encryptor.encrypt(ServerUrl.HTTP_API_APPSECRET, t, postStr);
        JSONObject object = new JSONObject();
        object.put("createTime", t);
        object.put("msg", encrypt);
        return object.toString();
    }
}
