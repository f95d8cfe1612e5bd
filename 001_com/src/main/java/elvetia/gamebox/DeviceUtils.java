/*
 * Three per-install identifiers share one lookup, keyed by name in a private preferences file.
 */
package elvetia.gamebox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Ids of this install: each is a random UUID made on first use and kept in SharedPreferences,
 * so it stays the same until the app data is cleared.
 */
public class DeviceUtils {
    private static final String PREFS_FILE = "gamebox_device";

    public static String getUserId(Context context) {
        return getId(context, "user_id");
    }

    public static String getCuid(Context context) {
        return getId(context, "cuid");
    }

    public static String getSessionId(Context context) {
        return getId(context, "session_id");
    }

    /**
     * synchronized so that two threads asking for the same key on first use both get one UUID.
     * apply writes to disk asynchronously, but the in-memory preferences already hold the value
     * for the next read.
     */
    private static synchronized String getId(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
