/*
 * Static HTTP helpers that build a HttpRequestConfig, stamp the stored appKey, channel and
 * subChannel headers onto it in withHeaders, and hand it to HttpRequestExecutor. The three header
 * values live in volatile static fields, written by the setters and read on every request from any
 * thread. GET appends the query string to the url; POST turns a string body into bytes in the
 * config charset and goes through postBytes. Every IOException becomes a null return, logged only
 * when DebugConfig.enabled is set.
 */
package elvetia.gamebox;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Static front over HttpRequestExecutor. Every request carries the "appKey" and "channel" headers
 * (and "subChannel" when set). Failures are logged and returned as null, never thrown.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";

    private static volatile String sAppKey;
    private static volatile String sChannel;
    private static volatile String sSubChannel;

    /**
     * Only the key is sent; the secret stays with the caller, which encrypts bodies with it.
     */
    public static void setCredentials(String appKey, String appSecret) {
        // appSecret is accepted but neither stored nor read by this class.
        sAppKey = appKey;
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    /**
     * null drops the "subChannel" header.
     */
    public static void setSubChannel(String subChannel) {
        sSubChannel = subChannel;
    }

    public static String get(Context context, String url, String query) {
        return get(context, url, query, null);
    }

    /**
     * params holds the same values as query; only the query string is sent.
     */
    public static String get(Context context, String url, String query, Map<String, Object> params) {
        if (!TextUtils.isEmpty(query)) {
            // A null or empty query leaves the url unchanged. Otherwise the query is appended
            // exactly as given, with no encoding, so it must arrive already encoded.
            url = url + "?" + query;
        }
        HttpRequestConfig config = new HttpRequestConfig();
        try {
            // The HttpStatusException thrown for a non-200 GET is an IOException, so a bad status
            // also ends in a null return.
            return HttpRequestExecutor.getInstance().get(context, url, withHeaders(config));
        } catch (IOException e) {
            if (DebugConfig.enabled) {
                Logger.e(TAG, "get " + url + " failed", e);
            }
            return null;
        }
    }

    public static String post(Context context, String url, String body) {
        return post(context, url, body, null);
    }

    /**
     * contentType, when given, goes out as "Content-Type"; the body is encoded in the config
     * charset.
     */
    public static String post(Context context, String url, String body, String contentType) {
        HttpRequestConfig config = new HttpRequestConfig();
        if (contentType != null) {
            // The config is new, so headers is always null at this point; withHeaders later adds
            // the shared headers to this same map.
            config.headers = new HashMap<String, String>();
            config.headers.put("Content-Type", contentType);
        }
        try {
            // postBytes already returns null on request failures, so this catch only meets an
            // UnsupportedEncodingException from getBytes, and it does not log. A null body throws
            // NullPointerException.
            return postBytes(context, url, body.getBytes(config.charset), config);
        } catch (IOException e) {
            return null;
        }
    }

    public static String postBytes(Context context, String url, byte[] body) {
        // Uses the default settings: 15000 for both timeouts, UTF-8, no gzip and no extra headers.
        return postBytes(context, url, body, new HttpRequestConfig());
    }

    public static String postBytes(Context context, String url, byte[] body, HttpRequestConfig config) {
        try {
            return HttpRequestExecutor.getInstance().post(context, url, body, withHeaders(config));
        } catch (IOException e) {
            if (DebugConfig.enabled) {
                Logger.e(TAG, "post " + url + " failed", e);
            }
            return null;
        }
    }

    /**
     * Mutates and returns the same config object. Caller headers with the same names are
     * overwritten, and a null stored value adds no header.
     */
    private static HttpRequestConfig withHeaders(HttpRequestConfig config) {
        if (config.headers == null) {
            config.headers = new HashMap<String, String>();
        }
        if (sAppKey != null) {
            config.headers.put("appKey", sAppKey);
        }
        if (sChannel != null) {
            config.headers.put("channel", sChannel);
        }
        if (sSubChannel != null) {
            config.headers.put("subChannel", sSubChannel);
        }
        return config;
    }

    /**
     * Settings of one request; HttpRequestExecutor reads them and writes back responseCode.
     */
    public static class HttpRequestConfig {
        public int connectTimeout = 15000;
        public int readTimeout = 15000;
        public String charset = "UTF-8";
        public HashMap<String, String> headers;
        public SSLContext sslContext;
        // gzip the POST body (sent with "Content-Encoding: gzip")
        public boolean gzip;
        // read the error body instead of failing on an error status (POST only)
        public boolean allowErrorStream;
        // response headers to copy into responseHeaders
        public List<String> responseHeaderNames;
        public HashMap<String, List<String>> responseHeaders;
        public int responseCode;
    }

    /**
     * A GET answered with a status other than 200.
     */
    public static class HttpStatusException extends IOException {
        /**
         * The status code appears only in the message text; callers cannot read it back as a
         * field.
         */
        public HttpStatusException(int statusCode) {
            super("HTTP status " + statusCode);
        }
    }
}
