/*
 * Static helpers that query the active network through ConnectivityManager and open HTTP
 * connections from URL strings. Both network checks share getActiveNetworkInfo and return false
 * when either the service or the active network is missing.
 */
package elvetia.gamebox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network state checks and connection opening.
 */
public class ConnectionFactory {

    /**
     * True when there is an active network that is available (it may still be connecting).
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Opens, but does not connect, a connection for an http or https url.
     */
    public static HttpURLConnection open(Context context, String url) throws IOException {
        // The cast assumes an http or https url; another scheme gives a ClassCastException, and a
        // malformed url a MalformedURLException, which is an IOException. The context argument is
        // not used.
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
