/*
 * Sends a string body by HTTP POST on a ThreadPool worker and reports the outcome through
 * UploadCallback. Each attempt opens a fresh connection with 5-second connect and read timeouts,
 * writes the content as UTF-8 when it is non-empty, and reads the response body when the status is
 * not 4xx or 5xx. Failing statuses and exceptions are retried after a 200 ms pause, for up to
 * three attempts in all. The callback receives the last status code, or 1024 after an exception,
 * together with the body or the error message.
 */
package com.nortetec.uploadlog.net;

import android.text.TextUtils;

import com.nortetec.uploadlog.device.DeviceInfo;
import com.nortetec.uploadlog.executor.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogUploader {

    public static void upload(final String url, final String content, final UploadCallback callback) {

        // A null or empty URL returns at once, and the callback is never called.
        if (TextUtils.isEmpty(url)) return;

        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                String msg = null;
                OutputStream stream = null;
                InputStream inputStream = null;
                HttpURLConnection conn = null;
                // up to three attempts on 4xx/5xx responses or errors
                int count = 3;
                do {
                    try {
                        URL requestUrl = new URL(url);
                        conn = (HttpURLConnection) requestUrl.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        if (!TextUtils.isEmpty(content)) {
                            stream = conn.getOutputStream();
                            stream.write(content.getBytes("UTF-8"));
                            stream.flush();
                            stream.close();
                        }
                        code = conn.getResponseCode();
                        String myCode = String.valueOf(code);
                        // The status is classified by its first digit, so 2xx and 3xx responses
                        // count as success and their body is read.
                        if (myCode.startsWith("4") || myCode.startsWith("5")) {
                            count--;
                            Thread.sleep(200);
                            // In a do-while, continue jumps to the count > 0 test: three 500
                            // responses take count from 3 to 2, 1 and 0, and the callback then
                            // gets 500 with msg null.
                            continue;
                        }
                        inputStream = conn.getInputStream();
                        msg = DeviceInfo.readStream(inputStream);
                        break;
                    } catch (Exception e) {
                        // 1024 is the code reported for an exception; a later successful attempt
                        // overwrites both code and msg.
                        code = 1024;
                        msg = e.getMessage();
                        if (count > 0) {
                            count--;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();

                            }
                        }
                    } finally {
                        // Each attempt opens its own connection, so each one is closed here.
                        if (conn != null) conn.disconnect();
                    }
                } while (count > 0);

                try {
                    if (stream != null) stream.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    // The callback runs on the pool thread that ran this Runnable, not on the
                    // thread that called upload.
                    callback.onResult(code, msg);
                }
            }
        });
    }

    public static interface UploadCallback {
        void onResult(int code, String msg);
    }

}
