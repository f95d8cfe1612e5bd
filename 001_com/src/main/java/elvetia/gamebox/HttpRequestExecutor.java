/*
 * Performs one HTTP GET or POST over HttpURLConnection and returns the reply body as a string.
 * Both paths use createConnection, which applies the timeouts, headers, method and optional SSL
 * context from an HttpClient.HttpRequestConfig. They also share readResponseBody, which picks a
 * decompressing stream from the reply's Content-Encoding. The config object doubles as output:
 * post writes the status code into it, and both methods fill its responseHeaders map when that map
 * and responseHeaderNames are set. Each call opens and disconnects its own connection.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

class HttpRequestExecutor {
    /**
     * Read once when the class is initialized, so switching DebugConfig.enabled on later does not
     * turn these logs on.
     */
    private static final boolean DEBUG = DebugConfig.enabled;

    private HttpRequestExecutor() {
    }

    /**
     * Returns a new instance on each call; the class has no fields, so instances are
     * interchangeable.
     */
    public static HttpRequestExecutor getInstance() {
        return new HttpRequestExecutor();
    }

    private HttpURLConnection createConnection(Context context, String url, boolean post, HttpClient.HttpRequestConfig httpConfig) throws IOException {
        HttpURLConnection httpConn = ConnectionFactory.open(context, url);
        httpConn.setConnectTimeout(httpConfig.connectTimeout);
        httpConn.setReadTimeout(httpConfig.readTimeout);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
        // note: 对于有这个字段也有效果的，我们继续做；没效果的，不干扰。
        httpConn.setRequestProperty("Accept-Encoding", "gzip,deflate");
        httpConn.setRequestProperty("Charset", httpConfig.charset);
        if (httpConfig.headers != null) {
            // Applied after the fixed headers with addRequestProperty, so a caller header with the
            // same name adds a value instead of replacing it.
            applyRequestHeaders(httpConn, httpConfig.headers);
        }
        if (post) {
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
        } else {
            httpConn.setRequestMethod("GET");
        }
        // The SSL context is used only for HTTPS URLs; for plain HTTP it is ignored.
        if (httpConfig.sslContext != null && httpConn instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) httpConn;
            httpsConn.setSSLSocketFactory(httpConfig.sslContext.getSocketFactory());
            return httpsConn;
        }
        return httpConn;
    }

    private void applyRequestHeaders(HttpURLConnection httpConn, HashMap<String, String> headers) {
        Iterator<Entry<String, String>> iter = headers.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            httpConn.addRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    private void extractResponseHeaders(HttpURLConnection httpConn, List<String> headerNames, HashMap<String, List<String>> responseHeaders) {
        // Cleared first so the map holds only this response's headers, even when the config is
        // reused.
        responseHeaders.clear();
        Map<String, List<String>> headers = httpConn.getHeaderFields();
        if (headers == null) {
            return;
        }
        for (String name : headerNames) {
            // Below API 11 a null name is skipped instead of looked up.
            if (Build.VERSION.SDK_INT < 11 && name == null) {
                continue;
            }
            List<String> values = headers.get(name);
            // note: ETag 为空时改取 Custom-ETag
            if (("ETag".equals(name)) && (values == null || values.isEmpty())) {
                values = headers.get("Custom-ETag");
                if (DEBUG) {
                    Log.d("DxHttpClient", "null ETag, then get Custom-ETag");
                }
            }
            // Names absent from the reply are left out rather than stored as empty lists.
            if (values == null || values.isEmpty()) {
                continue;
            }
            responseHeaders.put(name, values);
        }
    }

    private String readResponseBody(HttpURLConnection httpConn, boolean allowErrorStream) throws IOException {
        InputStream inputStream = null;
        InputStream contentStream = null;

        String encoding = httpConn.getContentEncoding();
        if (DEBUG) {
            Log.d("DxHttpClient", "response code: " + httpConn.getResponseCode() + ", encoding: " + encoding + ", method: " + httpConn.getRequestMethod());
        }

        try {
            // getInputStream throws an IOException for error statuses such as 404, so with
            // allowErrorStream the error body is read instead and returned like a normal reply.
            if (allowErrorStream) {
                try {
                    inputStream = httpConn.getInputStream();
                } catch (IOException e) {
                    if (DEBUG) {
                        Log.w("DxHttpClient", "failed to get input stream, to try error stream", e);
                    }
                    inputStream = httpConn.getErrorStream();
                }
            } else {
                inputStream = httpConn.getInputStream();
            }
        } catch (java.lang.IllegalStateException e) {
            // 连接状态异常时 inputStream 保持为 null
        }

        // An IllegalStateException and a null error stream both end here as an IOException.
        if (inputStream == null) {
            throw new IOException("HttpURLConnection.getInputStream() returned null");
        }

        // gzip is checked first, so a value naming both schemes is read as gzip; any other
        // encoding is passed through raw.
        if (encoding != null && encoding.contains("gzip")) {
            contentStream = new GZIPInputStream(inputStream);
        } else if (encoding != null && encoding.contains("deflate")) {
            contentStream = new InflaterInputStream(inputStream);
        } else {
            contentStream = inputStream;
        }

        try {
            byte[] data = StreamUtils.readAll(contentStream);
            if (DEBUG) {
                Log.v("DxHttpClient", "httpConngetResponseCode--->" + httpConn.getResponseCode());
            }
            // Decoded with the platform default charset; httpConfig.charset is only sent as a
            // request header.
            return new String(data);
        } finally {
            IoUtils.close(contentStream);
        }
    }

    public String post(Context context, String url, byte[] body, HttpClient.HttpRequestConfig httpConfig) throws IOException {
        DataOutputStream printout = null;
        // The header goes into the caller's config map, created if absent, so it stays there for
        // later requests that reuse the same config.
        if (httpConfig.gzip) {
            if (httpConfig.headers == null) {
                httpConfig.headers = new HashMap<String, String>();
            }
            httpConfig.headers.put("Content-Encoding", "gzip");
        }
        HttpURLConnection httpConn = createConnection(context, url, true, httpConfig);
        try {
            printout = new DataOutputStream(httpConn.getOutputStream());

            if (httpConfig.gzip) {
                byte[] data = GzipUtils.compress(body);
                printout.write(data);
            } else {
                printout.write(body);
            }

            printout.flush();

            // Headers and status code are captured before the body is read, so they are recorded
            // even for error statuses.
            if (httpConfig.responseHeaderNames != null && httpConfig.responseHeaders != null) {
                extractResponseHeaders(httpConn, httpConfig.responseHeaderNames, httpConfig.responseHeaders);
            }
            httpConfig.responseCode = httpConn.getResponseCode();
            // There is no status check here: an error status either throws from readResponseBody
            // or, with allowErrorStream, returns the error body, so callers must inspect
            // responseCode.
            return readResponseBody(httpConn, httpConfig.allowErrorStream);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Other exceptions are wrapped so callers only handle IOException.
            throw new IOException(e);
        } finally {
            IoUtils.close(printout);
            httpConn.disconnect();
        }
    }

    public String get(Context context, String url, HttpClient.HttpRequestConfig httpConfig) throws IOException {
        HttpURLConnection httpConn = createConnection(context, url, false, httpConfig);

        try {
            httpConn.connect();

            if (httpConfig.responseHeaderNames != null && httpConfig.responseHeaders != null) {
                extractResponseHeaders(httpConn, httpConfig.responseHeaderNames, httpConfig.responseHeaders);
            }

            int statusCode = httpConn.getResponseCode();
            // Only 200 counts as success; for example 204 or 304 throws HttpStatusException with
            // that code, though the headers were already stored.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return readResponseBody(httpConn, false);
            } else {
                throw new HttpClient.HttpStatusException(statusCode);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            httpConn.disconnect();
        }
    }
}
