/*
 * Sends signed, encrypted JSON POST requests to a remote service on background threads and hands
 * each reply to a callback. Each public request method builds a JSON parameter string and passes
 * it, with the credentials from an SWSign (or MCIPaasApi), to a fresh UrlSigner. It then starts a
 * RequestThread, whose run calls request and then the listener with a result code and a body.
 * request reports 0 with the body on HTTP 200, the HTTP status with the error body for other
 * replies, and ERROR_EXCEPTION with the exception text when anything throws. The connect variants
 * wrap the caller's listener so that failed or unparsable replies are also reported through
 * HandleUploadLog after the caller has been told.
 */
package com.nortetec.commonplaysdk;

import android.text.TextUtils;

import com.nortetec.api.ConnectDevicesParams;
import com.nortetec.api.MCIPaasApi;
import com.nortetec.play.SWLog;
import com.nortetec.play.SWPlayInfo;
import com.nortetec.play.SWRuntime;
import com.nortetec.play.log.HandleUploadLog;
import com.nortetec.play.log.MCILog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SWHttp {
    private static final String TAG = "SWHttp";

    /**
     * Result code used by request when any exception is thrown; it cannot collide with HTTP status
     * codes, which are positive.
     */
    static public final int ERROR_EXCEPTION = -100;

    /**
     * Outcome of one request: result is 0 for HTTP 200, the status code for other replies, or
     * ERROR_EXCEPTION; content holds the body or the exception text and defaults to empty.
     */
    static public class Result {
        public int result = 0;
        public String content = "";
    }

    /**
     * Blocks the calling thread for the whole exchange; every request method here reaches it
     * through RequestThread.run. Returns null only for a null urlSigner. timeout is in
     * milliseconds and is applied both to connecting and to reading.
     */
    static public Result request(UrlSigner urlSigner, int timeout) {
        if (urlSigner == null) {
            return null;
        }

        Result result = new Result();

        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlSigner.getSignedUrl());
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            // setDoOutput is required for the body write below.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("accept", "application/json");

            final String encryptedParams = urlSigner.getEncryptedParams();
            // The body is written only when sign produced encrypted parameters; when encryption
            // failed, getEncryptedParams is null and the POST goes out with no body instead of
            // failing here.
            if (encryptedParams != null && !"".equals(encryptedParams.trim())) {
                byte[] data = encryptedParams.getBytes();
                // Content-Length is the byte count of the encoded body, not its character count.
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(data);
                outputStream.flush();
                outputStream.close();
            }

            int responseCode = conn.getResponseCode();// 调用此方法就不必再使用conn.connect()方法
            // Only 200 counts as success; every other code, including other 2xx ones, comes back
            // with its status as result and whatever error body the connection offers.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                result.result = 0;
                result.content = responseToString(conn.getInputStream());
            } else {
                result.result = responseCode;
                result.content = responseToString(conn.getErrorStream());
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.result = ERROR_EXCEPTION;
            result.content = e.toString();
            SWLog.debug(TAG, "request, failed:(" + result.result + "), " +result.content);
        }
        return result;
    }

    /**
     * Joins lines without their line separators, so a multi-line body comes back as one line; for
     * example "a\nb" becomes "ab".
     */
    static private String responseToString(InputStream inputStream) throws IOException {
        // A non-200 reply without a body has no error stream.
        if (inputStream == null) return "";
        InputStreamReader reader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder resultBuilder = new StringBuilder();
        try {
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                resultBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read cut off partway goes to request's catch, not out as a whole body.
            throw e;
        } finally {
            // Each close has its own try, so a failing close does not skip the later ones.
            try {
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resultBuilder.toString();
    }

    /**
     * Signs an empty JSON object as the parameters and starts the request at once; the returned
     * thread can be cancelled to suppress the callback. Returns null and sends nothing when
     * listener is null; swSign is dereferenced without a check.
     */
    static public RequestThread appListRequest(SWSign swSign, int timeout, OnResponseListener listener) {
        if (listener == null) {
            return null;
        }

        UrlSigner urlSigner = new UrlSigner();
        urlSigner.sign(swSign.getAppListURL(), swSign.getAppKey(), swSign.getAuthVer(), swSign.getAppSecret(), swSign.getDesKey(), "{}");

        RequestThread rt = new RequestThread(urlSigner, timeout, listener);
        rt.start();
        return rt;
    }

    /**
     * Unlike the other requests, this one uses MCIPaasApi's own auth version and prepends its host
     * when hasHttpHead reports that the URL lacks one. Nothing is returned, so this request cannot
     * be cancelled.
     */
    static public void simulatePhoneInfo(MCIPaasApi mciPaasApi, int timeout, int page, int rows, OnResponseListener listener) {
        if (listener == null || mciPaasApi == null || mciPaasApi.getSwSign() == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page", page);
            jsonObject.put("rows", rows);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        SWSign swSign = mciPaasApi.getSwSign();
        UrlSigner urlSigner = new UrlSigner();
        String url = mciPaasApi.getSimulatePhoneInfoURl();
        if (!mciPaasApi.hasHttpHead(mciPaasApi.getSimulatePhoneInfoURl())){
            String host = mciPaasApi.getHost();
            url = host + url;
        }
        urlSigner.sign(url, swSign.getAppKey(), mciPaasApi.getAuthVer(), swSign.getAppSecret(), swSign.getDesKey(), jsonObject.toString());

        RequestThread rt = new RequestThread(urlSigner, timeout, listener);
        rt.start();
    }

    /**
     * groupId goes into the body only when it is positive, so 0 or a negative value leaves the key
     * out.
     */
    static public void devicesListRequest(SWSign swSign, int timeout, int page, int rows, int groupId, OnResponseListener listener) {
        if (listener == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("page", page);
            jsonObject.put("rows", rows);
            if(groupId > 0){
                jsonObject.put("groupId",groupId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        UrlSigner urlSigner = new UrlSigner();
        urlSigner.sign(swSign.getDevicesListURL(), swSign.getAppKey(), swSign.getAuthVer(), swSign.getAppSecret(), swSign.getDesKey(), jsonObject.toString());

        RequestThread rt = new RequestThread(urlSigner, timeout, listener);
        rt.start();
    }

    /**
     * Builds the connect body. A blank uuid falls back to SWRuntime's getAndroidId, padType is
     * always "0", and autoIP is sent as "on" or "off". A non-empty packageName replaces appId,
     * which is otherwise sent unless it is -1; for example packageName "x" with appId 5 sends only
     * packageName. A JSONException keeps the fields already added and still returns the partial
     * object.
     */
    static private String createConnectParam(String padCode, long onlineTime, int groupId,
                                             int appId, String uuid, int reserveImg, String packageName,boolean autoIP) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (padCode != null) {
                jsonObject.put("padCode", padCode);
            }

            if (uuid == null || uuid.trim().length() <= 0) {
                uuid = SWRuntime.getInstance().getAndroidId();
            }

            jsonObject.put("uuid", uuid);
            jsonObject.put("padType","0");
            jsonObject.put("onlineTime",onlineTime);
            if(groupId > 0){
                jsonObject.put("groupId",groupId);
            }

            if(autoIP){
                jsonObject.put("autoIP","on");
            }else{
                jsonObject.put("autoIP","off");
            }
            if (TextUtils.isEmpty(packageName)){
                if (appId != -1){
                    jsonObject.put("appId", appId);
                }
            }else{
                jsonObject.put("packageName", packageName);
            }
            jsonObject.put("reserveImg", reserveImg);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    static public RequestThread connectRequest(SWSign swSign, String padCode, long onlineTime, int groupId,
                                               int appId, String uuid,
                                               int reserveImg, int timeout, boolean autoIP, final OnResponseListener listener) {
        // Connects by appId; the null packageName makes createConnectParam send appId unless it is
        // -1.
        return connectRequest(swSign, padCode, onlineTime, groupId, appId, null, uuid, reserveImg, timeout, autoIP, listener);
    }

    static public RequestThread connectRequest(SWSign swSign, String padCode, long onlineTime, int groupId,
                                               String packageName, String uuid,
                                               int reserveImg, int timeout, boolean autoIP, final OnResponseListener listener) {
        // Connects by packageName; -1 as appId keeps appId out of the body even if packageName is
        // empty.
        return connectRequest(swSign, padCode, onlineTime, groupId, -1, packageName, uuid, reserveImg, timeout, autoIP, listener);
    }

    static private RequestThread connectRequest(SWSign swSign, String padCode, long onlineTime, int groupId,
                                                int appId, final String packageName, String uuid,
                                                int reserveImg, int timeout, boolean autoIP, final OnResponseListener listener) {
        if (listener == null) {
            return null;
        }

        // Resets HandleUploadLog before each connect attempt, ahead of any failure report the
        // wrapper below may send.
        HandleUploadLog.getInstance().reset();

        String jsonParams = createConnectParam(padCode, onlineTime, groupId, appId, uuid, reserveImg, packageName, autoIP);
        UrlSigner urlSigner = new UrlSigner();

        // Wraps the caller's listener. The caller always hears the raw result first. A failure is
        // then reported via uploadLog when the transport failed, when the body does not parse as
        // SWPlayInfo, or when its result code is non-zero. The wrapper runs on the RequestThread,
        // not on the caller's thread.
        OnResponseListener listenerToReplace = new OnResponseListener() {
            @Override
            public void onResponse(int result, String content) {
                listener.onResponse(result, content);
                if (result != 0){
                    String sDesc = "resultCode : " + result + " ; errMsg : " + content;
                    HandleUploadLog.getInstance().uploadLog(1003, "20001", sDesc, null);
                    return;
                }

                SWPlayInfo swPlayInfo = SWPlayInfo.parse(content);
                if (swPlayInfo == null){
                    String sDesc = "resultCode : " + result + " ; errMsg : " + content;
                    HandleUploadLog.getInstance().uploadLog(1003, "20001", sDesc, null);
                    return;
                }

                if (swPlayInfo.getResultCode()!= 0){
                    String sDesc = "resultCode : " + result + " ; errMsg : " + content;
                    HandleUploadLog.getInstance().uploadLog(1003, "20001", sDesc, null);
                    return;
                }
            }
        };

        urlSigner.sign(swSign.getConnectURL(), swSign.getAppKey(), swSign.getAuthVer(), swSign.getAppSecret(), swSign.getDesKey(), jsonParams);

        // Cancelling the returned thread stops both the caller's callback and the failure report,
        // since both sit inside the wrapper.
        RequestThread rt = new RequestThread(urlSigner, timeout, listenerToReplace);
        rt.start();
        return rt;
    }

    /**
     * Follows the same flow as the private connectRequest, but the body and timeout come from
     * ConnectDevicesParams and no thread is returned, so the request cannot be cancelled. Null
     * arguments make it return silently without resetting the log.
     */
    static public void connectRequest(SWSign swSign, ConnectDevicesParams params, final OnResponseListener listener) {
        if (swSign == null || params == null || listener == null) {
            return;
        }

        HandleUploadLog.getInstance().reset();

        String jsonParams = params.createConnectParams();
        MCILog.logDebug(7, "connectRequest params = " + jsonParams);
        UrlSigner urlSigner = new UrlSigner();

        OnResponseListener listenerToReplace = new OnResponseListener() {
            @Override
            public void onResponse(int result, String content) {
                listener.onResponse(result, content);
                if (result != 0){
                    String sDesc = "resultCode : " + result + " ; errMsg : " + content;
                    HandleUploadLog.getInstance().uploadLog(1003, "20001", sDesc, null);
                    return;
                }
                SWPlayInfo swPlayInfo = SWPlayInfo.parse(content);
                if (swPlayInfo == null){
                    String sDesc = "resultCode : " + result + " ; errMsg : " + content;
                    HandleUploadLog.getInstance().uploadLog(1003, "20001", sDesc, null);
                    return;
                }

                if (swPlayInfo.getResultCode()!= 0){
                    String sDesc = "resultCode : " + result + " ; errMsg : " + content;
                    HandleUploadLog.getInstance().uploadLog(1003, "20001", sDesc, null);
                    return;
                }

            }
        };

        urlSigner.sign(swSign.getConnectURL(), swSign.getAppKey(), swSign.getAuthVer(), swSign.getAppSecret(), swSign.getDesKey(), jsonParams);

        RequestThread rt = new RequestThread(urlSigner, params.getConnectTimeout(), listenerToReplace);
        rt.start();
    }

    /**
     * Unlike createConnectParam, padCode is put even when null, which JSONObject.put treats as
     * removing the key, and appId is always sent.
     */
    static private String createDisconnectParam(String padCode, int appId, String uuid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("padCode", padCode);

            if (uuid == null || uuid.trim().length() <= 0) {
                uuid = SWRuntime.getInstance().getAndroidId();
            }

            jsonObject.put("uuid", uuid);
            jsonObject.put("appId",appId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /**
     * Sends the request and forgets it: a fixed 10-second timeout, a listener that ignores the
     * reply, and no handle to cancel, so the caller never learns of a failure.
     */
    static public void disconnectRequest(SWSign swSign, String padCode, int appId, String uuid) {
        UrlSigner urlSigner = new UrlSigner();
        String jsonParams = createDisconnectParam(padCode, appId, uuid);
        urlSigner.sign(swSign.getDisconnectURL(), swSign.getAppKey(), swSign.getAuthVer(), swSign.getAppSecret(), swSign.getDesKey(), jsonParams);

        int timeout = 10000;//10s
        RequestThread rt = new RequestThread(urlSigner, timeout, new OnResponseListener() {
            @Override
            public void onResponse(int result, String content) {
                // do nothing.
            }
        });
        rt.start();
    }

    /**
     * Called at most once per request, on the RequestThread, with result and content as described
     * for Result.
     */
    static public interface OnResponseListener {
        void onResponse(int result, String content);
    }

    /**
     * Credentials and endpoint URLs that the signed requests read; simulatePhoneInfo takes its
     * auth version from MCIPaasApi instead of getAuthVer.
     */
    static public interface SWSign {
        public String getAppKey();

        public String getAuthVer();

        public String getAppSecret();

        public String getDesKey();

        public String getConnectURL();

        public String getDisconnectURL();

        public String getDevicesListURL();

        public String getAppListURL();
    }

    /**
     * Runs one request and delivers its result unless cancel was called first.
     */
    static public class RequestThread extends Thread {
        /**
         * Zero-length array used only as a monitor shared by run and cancel.
         */
        private final byte[] lock = new byte[0];
        private final UrlSigner urlSigner;
        private final OnResponseListener listener;
        private boolean isCancel = false;
        private final int timeout;

        public RequestThread(UrlSigner urlSigner, int timeout, OnResponseListener listener) {
            this.urlSigner = urlSigner;
            this.listener = listener;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            Result result = request(urlSigner, timeout);
            // The flag check and the listener call happen under the same lock, so once cancel
            // returns no callback can start. A cancel issued while the listener runs blocks until
            // the listener finishes. Cancelling never aborts the HTTP exchange itself.
            synchronized (lock) {
                if (!isCancel) {
                    listener.onResponse(result.result, result.content);
                }
            }
        }

        public void cancel() {
            synchronized (lock) {
                isCancel = true;
            }
        }
    }
}
