/*
 * Turns event values into a JSON array string and passes it, together with the key, to the
 * RealTimeRepoter singleton.
 */
package elvetia.gamebox;

import android.content.Context;

import com.yd.elvetia.gameboxlib.impl.net.RealTimeRepoter;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.List;

/**
 * Event reports. Each event goes to RealTimeRepoter (started on first use) as
 * {"key": key, "value": "<JSON array of the values>"}.
 */
public class StatsReporter {

    public static void report(Context context, String key, Object... values) {
        RealTimeRepoter.getInstance(context).reportEvent(key, new JSONArray(Arrays.asList(values)).toString());
    }

    /**
     * A list of samples, of which at most the first maxLen are sent.
     */
    public static void report(Context context, String key, String name, List<Integer> list, int maxLen) {
        // Passes name and the sublist as two values, so the array becomes [name, [samples]]. The
        // sublist is a view of the caller's list, not a copy.
        report(context, key, name, list.subList(0, Math.min(list.size(), maxLen)));
    }
}
