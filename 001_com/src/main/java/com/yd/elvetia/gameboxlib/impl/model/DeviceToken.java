/*
 * Carries a device token together with its game id and creation time, and converts them to and
 * from a small JSON object with the keys token, gid and timeStamp. parseToken reads what buildJson
 * writes, and validToken then accepts the result only for a nonzero gid, a non-empty token and an
 * age of at most two minutes. GameBoxManager checks that before it applies a device by token.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.TokenCodec;

public class DeviceToken {
    private String token;
    /**
     * Defaults to construction time; parseToken overwrites it with the stored value, which is 0
     * when the key is missing and then always fails the age check.
     */
    private long timeStamp = System.currentTimeMillis();
    private int gid;

    public static String buildJson(DeviceToken deviceToken) {
        // A null token gives null rather than an empty JSON object.
        if (deviceToken == null) {
            return null;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", deviceToken.token);
            jsonObject.put("gid", deviceToken.gid);
            jsonObject.put("timeStamp", deviceToken.timeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static DeviceToken parseToken(String jsonData) {
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            DeviceToken deviceToken = new DeviceToken();
            deviceToken.timeStamp = jsonObject.optLong("timeStamp");
            deviceToken.gid = jsonObject.optInt("gid");
            deviceToken.token = jsonObject.optString("token");
            return deviceToken;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The result has gid 0 and a fresh timestamp, so validToken rejects it until setGid supplies a
     * nonzero id.
     */
    public static DeviceToken parsePasToken(String token){
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        DeviceToken deviceToken = new DeviceToken();
        deviceToken.token = TokenCodec.decode(token);
        return deviceToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public boolean validToken() {
        if (gid == 0) {
            return false;
        }

        if (TextUtils.isEmpty(token)) {
            return false;
        }

        // The limit is 120000 ms. A token made 90 s ago passes, one made 121 s ago fails, exactly
        // 120000 ms still passes, and a timestamp in the future also passes.
        if (System.currentTimeMillis() - timeStamp > 2 * 60 * 1000) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("DeviceToken{");
        sb.append("token='").append(token).append('\'');
        sb.append(", timeStamp=").append(timeStamp);
        sb.append(", gid=").append(gid);
        sb.append('}');
        return sb.toString();
    }
}
