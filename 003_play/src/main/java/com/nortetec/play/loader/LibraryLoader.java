/*
 * Fetches and loads the player's native library on a background thread. init stores the listener
 * and starts the thread. load then runs three stages in a fixed order: ask the check URL, download
 * to a temporary file and rename it, then System.load. Each stage reports a failure through
 * callBack and returns, so the listener hears exactly one result per init. The only state shared
 * between the caller's thread and the worker is mListener, which release clears to silence a
 * pending report.
 */
package com.nortetec.play.loader;

import android.app.Application;

import com.nortetec.play.PlayInitListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the player library: asks checkUrl which file fits the channel and ABI, downloads it to
 * <files dir>/mci/libmci.so and loads it. The work runs on its own thread, and the listener is
 * called there once: 0 on success, 10005 with "errCode：<n>, info: <reason>" on failure.
 * -1 check request failed, -2 check answer without a file, -3 download failed, -11 System.load
 * failed (info is the loader's own text).
 */
public class LibraryLoader {
    private static final int RESULT_OK = 0;
    private static final int RESULT_FAILED = 10005;

    /**
     * Replaced by every init. A second init before the first thread reports therefore sends the
     * first result to the new listener as well. callBack reads it once per report.
     */
    private PlayInitListener mListener;

    public void init(final String checkUrl, final String channel, final String subChannel, final Boolean use64Bit,
                     final Application application, PlayInitListener listener) {
        mListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Boolean.TRUE.equals turns a null flag into false, so null picks the 32-bit ABI
                // instead of throwing on unboxing.
                load(checkUrl, channel, subChannel, Boolean.TRUE.equals(use64Bit), application);
            }
        }, "LibraryLoader").start();
    }

    /**
     * Drops the listener; a result still pending is then not reported.
     */
    public void release() {
        mListener = null;
    }

    private void load(String checkUrl, String channel, String subChannel, boolean use64Bit, Application application) {
        // The ABI comes only from the caller's flag, never from the running device.
        String abi = use64Bit ? "arm64-v8a" : "armeabi-v7a";
        String libUrl;
        try {
            // The check URL must not carry a query of its own, because '?' is always appended. For
            // example, channel "a b" and a null subChannel give
            // "<checkUrl>?channel=a+b&subChannel=&abi=armeabi-v7a".
            String answer = new String(get(checkUrl + "?channel=" + encode(channel)
                    + "&subChannel=" + encode(subChannel) + "&abi=" + abi), "UTF-8");
            JSONObject json = new JSONObject(answer);
            libUrl = json.optString("url");
            // A missing "url" reads as "" and a missing "code" as -1, so either case is reported
            // as -2. A body that is not JSON throws instead and ends up as -1, like a non-200
            // status or a timeout.
            if (json.optInt("code", -1) != 0 || libUrl.length() == 0) {
                callBack(RESULT_FAILED, "errCode：-2, info: no library for " + abi + ": " + answer);
                return;
            }
        } catch (Exception e) {
            callBack(RESULT_FAILED, "errCode：-1, info: library check failed: " + e);
            return;
        }

        File dir = new File(application.getFilesDir(), "mci");
        File file = new File(dir, "libmci.so");
        try {
            // The return value of mkdirs is ignored. If the folder cannot be made,
            // FileOutputStream throws and the failure is reported as -3.
            dir.mkdirs();
            // Written beside and renamed over, so a copy already loaded from this path stays intact.
            File tmp = new File(dir, "libmci.so.tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
                // get holds the whole body in memory, so the file is written in one call. The
                // finally block closes the stream even when the write fails.
                out.write(get(libUrl));
            } finally {
                out.close();
            }
            // A failed rename becomes an IOException so it goes through the same -3 path as a
            // failed download.
            if (!tmp.renameTo(file)) {
                throw new IOException("rename to " + file + " failed");
            }
        } catch (Exception e) {
            callBack(RESULT_FAILED, "errCode：-3, info: library download failed: " + e);
            return;
        }

        try {
            System.load(file.getAbsolutePath());
        } catch (Throwable tr) {
            callBack(RESULT_FAILED, "errCode：-11, info: " + tr.getMessage());
            return;
        }
        callBack(RESULT_OK, "load remote so!");
    }

    private void callBack(int resultCode, String msg) {
        // Copied to a local, so the null check and the call use the same reference even if release
        // runs on another thread between them.
        PlayInitListener listener = mListener;
        if (listener != null) {
            listener.initCallBack(resultCode, msg);
        }
    }

    private static String encode(String value) throws IOException {
        // A null value becomes an empty parameter instead of the text "null".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Body of a GET that answers 200; any other status throws.
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Up to 10 s to connect and 30 s for each read. A timeout surfaces as an IOException and
        // so ends as -1 in the check stage or -3 in the download stage.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try {
            // getResponseCode is what sends the request, so every connection failure is raised
            // here.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // Runs even when the status check throws, so every path releases the connection.
            connection.disconnect();
        }
    }
}
