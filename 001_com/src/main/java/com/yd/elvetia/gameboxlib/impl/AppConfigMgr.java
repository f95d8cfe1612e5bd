/*
 * Saves and reads a per-device token in a private preferences file. Each device gets its own
 * entry, keyed by a fixed prefix followed by the device id.
 */
package com.yd.elvetia.gameboxlib.impl;

import android.content.Context;

public class AppConfigMgr {
    private static final String PREFS_FILE = "gb_app_config";
    private static final String PREFS_DEVICE_TOKEN = "device_token";

    public static void setCloudPhoneToken(Context context, String deviceId, String token) {
        // apply() writes asynchronously. The getter returns "" when nothing was saved for that
        // device id.
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(PREFS_DEVICE_TOKEN + deviceId, token).apply();
    }

    public static String getCloudPhoneToken(Context context, String deviceId) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(PREFS_DEVICE_TOKEN + deviceId, "");
    }
}
