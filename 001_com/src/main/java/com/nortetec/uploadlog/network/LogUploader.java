/*
 * Posts a log payload to a URL on a background task and reports the HTTP status code and body to a
 * callback. Each attempt opens a new HttpURLConnection with 5-second connect and read timeouts and
 * sends the data as UTF-8. Responses in the 4xx or 5xx range and thrown exceptions use up one of
 * three attempts, with a 200 ms pause between them. The response body is read with
 * DeviceInfoUtils.readStream.
 */
package com.nortetec.uploadlog.network;

import android.text.TextUtils;

import com.nortetec.uploadlog.device.DeviceInfoUtils;
import com.nortetec.uploadlog.thread.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LogUploader {

    /**
     * code is an HTTP status, or 1024 when the last attempt threw. response is the body on
     * success, the exception message after a throw, or null after 4xx or 5xx replies.
     */
    public interface UploadCallback {
        void onResult(int code, String response);
    }

    public static void upload(String url, final String logData, final UploadCallback callback) {
        // An empty url returns at once without running the task, so the callback is never invoked
        // in that case.
        if(TextUtils.isEmpty(url)) {
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String response = null;
                // 1024 marks a failure that never produced an HTTP status; the catch block sets it
                // again.
                int code = 1024;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                // Counts the attempts left; the loop exits once it reaches zero or a non-4xx/5xx
                // reply arrives.
                int repeat = 3;

                do{
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("POST");
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);

                        // With an empty payload nothing is written, and the POST goes out without
                        // a body.
                        if (!TextUtils.isEmpty(logData)) {
                            outputStream = connection.getOutputStream();
                            outputStream.write(logData.getBytes("UTF-8"));
                            outputStream.flush();
                            outputStream.close();
                        }

                        code = connection.getResponseCode();
                        // A reply counts as success when its status does not start with 4 or 5, so
                        // 1xx and 3xx codes also stop the retries and have their body read.
                        if (!String.valueOf(code).startsWith("4") && !String.valueOf(code).startsWith("5")) {
                            inputStream = connection.getInputStream();
                            response = DeviceInfoUtils.readStream(inputStream);
                            break;
                        }else{
                            // For example, three replies of 503 take repeat from 3 to 0, and the
                            // callback gets 503 with a null response.
                            repeat--;
                            Thread.sleep(200);
                        }
                    } catch (Exception e) {
                        // A throw replaces code and response, so an exception on the last attempt
                        // hides any HTTP status seen earlier.
                        code = 1024;
                        response = e.getMessage();
                        if(repeat > 0){
                            repeat--;
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }while (repeat > 0);

                try {
                    if(outputStream != null) {
                        outputStream.close();
                    }
                    if(inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The callback runs on the task's thread, not the thread that called upload.
                if(callback != null) {
                    callback.onResult(code, response);
                }
            }
        });
    }
}
