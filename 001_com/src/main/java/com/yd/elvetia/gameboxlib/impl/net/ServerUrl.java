/*
 * Holds the global endpoint URLs and API credentials used by the request classes, all as mutable
 * static fields. Every URL derives from SERVER_HOST, which comes from the gamebox.server.host
 * system property with a built-in default. init re-reads that property, rebuilds each URL through
 * initUrl, and passes the key, secret and channel to HttpClient. init must run before any
 * encrypted request, since HTTP_API_APPSECRET stays null until then.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.text.TextUtils;
import android.util.Log;

import elvetia.gamebox.HttpClient;
import elvetia.gamebox.LogManager;

public class ServerUrl {
    public static String HTTP_API_APPKEY;
    public static String HTTP_API_APPSECRET;
    public static String DISTRIBUTE_CHANNEL;
    public static String SUB_CHANNEL;
    public static boolean IS_NEW_PASS = true;

    /**
     * The host must end with a slash, because paths such as "api/v1" are appended without one.
     */
    private static String SERVER_HOST = System.getProperty("gamebox.server.host", "https://cloud-api.example/");

    public static String GAME_HOST = ServerUrl.SERVER_HOST +"api/armcmapi/sdk/v1";
    public static String OLD_GAME_HOST = ServerUrl.SERVER_HOST +"api/v1";
    public static String REPORT_URL = GAME_HOST + "/report/android";

    public static String GAME_LIST_URL = GAME_HOST + "/app/list/page";
    public static String DEVICE_CONNECT_URL = GAME_HOST + "/device/connect/apply";
    public static String QUEUE_JOIN_URL = GAME_HOST + "/queue/join";
    public static String QUEUE_INFO_URL = GAME_HOST + "/queue/info";
    public static String QUEUE_JUMP_URL = GAME_HOST + "/queue/jump";
    public static String QUEUE_EXIT_URL = GAME_HOST + "/queue/exit";

    public static void init(String key, String secret, String channel) {
        init(key,secret,channel,true);
    }

    /**
     * The property is re-read before initUrl so that every derived URL reflects its current value.
     * The credentials and channel are then handed to HttpClient.
     */
    public static void init(String key, String secret, String channel,boolean isNewPass) {
        ServerUrl.HTTP_API_APPKEY = key;
        ServerUrl.HTTP_API_APPSECRET = secret;
        ServerUrl.IS_NEW_PASS = isNewPass;
        ServerUrl.SERVER_HOST = System.getProperty("gamebox.server.host", "https://cloud-api.example/");
        initUrl();
        HttpClient.setCredentials(key, secret);
        HttpClient.setChannel(channel);
        ServerUrl.DISTRIBUTE_CHANNEL = channel;
    }

    /**
     * Rebuilds the URLs in dependency order: the two host bases first, then the endpoints built on
     * GAME_HOST.
     */
    private static void initUrl(){
        ServerUrl.GAME_HOST = ServerUrl.SERVER_HOST +"api/armcmapi/sdk/v1";
        ServerUrl.OLD_GAME_HOST = ServerUrl.SERVER_HOST +"api/v1";
        ServerUrl.REPORT_URL = ServerUrl.GAME_HOST + "/report/android";
        ServerUrl.GAME_LIST_URL = ServerUrl.GAME_HOST + "/app/list/page";
        ServerUrl.DEVICE_CONNECT_URL = ServerUrl.GAME_HOST + "/device/connect/apply";
        ServerUrl.QUEUE_JOIN_URL = ServerUrl.GAME_HOST + "/queue/join";
        ServerUrl.QUEUE_INFO_URL = ServerUrl.GAME_HOST + "/queue/info";
        ServerUrl.QUEUE_JUMP_URL = ServerUrl.GAME_HOST + "/queue/jump";
        ServerUrl.QUEUE_EXIT_URL = ServerUrl.GAME_HOST + "/queue/exit";
    }

    /**
     * An empty channel reaches HttpClient as null, but SUB_CHANNEL keeps the argument as given, so
     * it may be "".
     */
    public static void setSubChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            HttpClient.setSubChannel(channel);
        }else {
            HttpClient.setSubChannel(null);
        }
        ServerUrl.SUB_CHANNEL = channel;
    }

    /**
     * Only a non-empty dir switches LogManager to debug level and file output. Any Throwable is
     * swallowed, so a failure here is never reported.
     */
    public static void initLc(String dir) {
        try {
            if (!TextUtils.isEmpty(dir)) {
                LogManager.setLevel(Log.DEBUG);
                LogManager.setFilePath(dir);
            }
        } catch (Throwable e) {
        }
    }
}
