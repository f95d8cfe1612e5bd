package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud platform: the server that hands out cloud devices (game devices and
 * cloud phones) and commands them. It serves, on 127.0.0.1 only, the new API
 * (/api/armcmapi/sdk/v1) and the old API (/api/v1) the SDK calls, the player library check and
 * download (/lib/check, /lib/libmci.so), log uploads (/log...) and the outside-IP lookup (/ip).
 * <p>
 * It keeps, in memory: the app key and secret, the games and the quality presets (from the data
 * file), a pool of game devices, one cloud phone per requested padCode, one waiting queue, the
 * event reports, the log uploads and the mock info sent per device.
 * It does not run devices or stream anything (the player's native library is a stand-in too),
 * does not count play time (usedTime stays as in the data file), keeps no user accounts (each
 * caller id just gets a number for the device token), and forgets everything when stopped.
 * <p>
 * Queue: joining puts the user at the end with ranking = busy pool devices + position. Each info
 * poll lowers the ranking by one, a jump by jumpCount, never below the position. The head of
 * the queue gets a device (ranking 0) on its join or info call when a pool device is free.
 */
public class CloudServer implements HttpHandler {
    private static final String NEW_API = "/api/armcmapi/sdk/v1";
    private static final String OLD_API = "/api/v1";
    private static final int CODE_OK = 0;
    private static final int CODE_NO_DEVICE = 5803002;
    private static final int CODE_TIME_OUT = 5804003;

    private static class Device {
        String padCode;
        boolean phone;
        String holder;
        String appId;
        String token;
    }

    private static class Waiter {
        String user;
        String appId;
        int ranking;
    }

    private final String appKey;
    private final String appSecret;
    private final int controlPort;
    private final List<JSONObject> games = new ArrayList<>();
    private final JSONObject quality;
    private final File libmciFile;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Waiter> queue = new ArrayList<>();
    private final Map<String, Integer> userNumbers = new HashMap<>();
    private final Map<String, JSONObject> mockInfo = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final List<String> logUploads = new ArrayList<>();
    private int sessions;
    private HttpServer server;

    public CloudServer(File dataFile, File libmciFile) throws IOException {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            appKey = data.getString("appKey");
            appSecret = data.getString("appSecret");
            controlPort = data.getInt("controlPort");
            quality = data.getJSONObject("quality");
            JSONArray list = data.getJSONArray("games");
            for (int i = 0; i < list.length(); i++) {
                games.add(list.getJSONObject(i));
            }
            JSONArray pads = data.getJSONArray("devices");
            for (int i = 0; i < pads.length(); i++) {
                Device d = new Device();
                d.padCode = pads.getString(i);
                devices.put(d.padCode, d);
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile, e);
        }
        this.libmciFile = libmciFile;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<String> logUploads() {
        return new ArrayList<>(logUploads);
    }

    public synchronized int freeDevices() {
        int n = 0;
        for (Device d : devices.values()) {
            if (!d.phone && d.holder == null) {
                n++;
            }
        }
        return n;
    }

    /** The last mock info sent for padCode (old API: the padInfo object), or null. */
    public synchronized JSONObject mockInfo(String padCode) {
        return mockInfo.get(padCode);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/lib/libmci.so") && libmciFile != null && libmciFile.isFile()) {
                ex.sendResponseHeaders(200, libmciFile.length());
                OutputStream out = ex.getResponseBody();
                Files.copy(libmciFile.toPath(), out);
                out.close();
                return;
            }
            String answer;
            synchronized (this) {
                answer = route(ex, path);
            }
            if (answer == null) {
                send(ex, 404, "not found");
            } else {
                send(ex, 200, answer);
            }
        } catch (SecurityException e) {
            send(ex, 401, "unknown app key");
        } catch (Exception e) {
            send(ex, 400, "bad request: " + e);
        }
    }

    /** Returns the answer body, or null for an unknown path or device. */
    private String route(HttpExchange ex, String path) throws Exception {
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/log")) {
            logUploads.add(new String(body(ex), StandardCharsets.UTF_8));
            return "ok";
        }
        if (path.equals("/ip")) {
            return "var returnCitySN = {\"cip\": \"" + ex.getRemoteAddress().getAddress().getHostAddress()
                    + "\", \"cname\": \"local\"};";
        }
        if (path.equals("/lib/check")) {
            JSONObject o = new JSONObject();
            boolean has = libmciFile != null && libmciFile.isFile();
            o.put("code", has ? 0 : 1);
            o.put(has ? "url" : "msg", has ? baseUrl() + "lib/libmci.so" : "no library");
            return o.toString();
        }
        boolean old = path.startsWith(OLD_API + "/");
        if (!old && !path.startsWith(NEW_API + "/")) {
            return null;
        }
        if (!appKey.equals(ex.getRequestHeaders().getFirst("appKey"))) {
            throw new SecurityException();
        }
        String api = path.substring(old ? OLD_API.length() : NEW_API.length());
        if (!post) {
            if (!old && api.equals("/app/list/page")) {
                return answer(CODE_OK, listGames(query, false));
            } else if (!old && api.equals("/device/list/page")) {
                return answer(CODE_OK, listDevices(query));
            } else if (old && api.equals("/apps")) {
                return old(new JSONObject().put("apps", listGames(query, true)));
            }
            return null;
        }
        JSONObject req = new JSONObject(old || api.equals("/device/baseinfo") || api.equals("/report/android")
                ? decrypt(new String(body(ex), StandardCharsets.UTF_8))
                : new String(body(ex), StandardCharsets.UTF_8));
        return old ? oldApi(api, req) : newApi(api, req);
    }

    private String newApi(String api, JSONObject req) throws Exception {
        String user = req.optString("userId");
        String appId = req.optString("appId");
        if (api.equals("/device/connect/apply")) {
            Device d;
            if (req.optInt("padType") == 1) {
                d = phone(req.optString("padCode"), user);
            } else {
                if (timeIsUp(appId)) {
                    return answer(CODE_TIME_OUT, new JSONObject());
                }
                d = take(user, appId);
                // the client sends joinQueue 0 when it wants to wait
                if (d == null && req.optInt("joinQueue", 1) == 0) {
                    Waiter w = enqueue(user, appId);
                    JSONObject queueInfo = queueInfo(w.ranking);
                    queueInfo.put("playQueueCount", queue.size());
                    queueInfo.put("supportPlayQueue", true);
                    return answer(CODE_NO_DEVICE, new JSONObject().put("queueInfo", queueInfo));
                }
            }
            if (d == null) {
                return answer(CODE_NO_DEVICE, new JSONObject());
            }
            return answer(CODE_OK, connected(d));
        } else if (api.equals("/device/disconnect/apply")) {
            return release(req.optString("padCode")) ? answer(CODE_OK, new JSONObject()) : null;
        } else if (api.equals("/device/baseinfo")) {
            mockInfo.put(req.optString("padCode"), req);
            return answer(CODE_OK, new JSONObject());
        } else if (api.equals("/queue/join") || api.equals("/queue/info")) {
            if (api.equals("/queue/join")) {
                enqueue(user, appId);
            }
            Waiter w = waiter(user);
            Device d = serve(w, api.equals("/queue/info"));
            JSONObject data = d != null ? connected(d) : new JSONObject();
            return answer(CODE_OK, data.put("queueInfo", queueInfo(d != null ? 0 : ranking(w))));
        } else if (api.equals("/queue/jump")) {
            Waiter w = jump(user, req.optInt("jumpCount"));
            return answer(CODE_OK, new JSONObject().put("queueInfo", queueInfo(ranking(w))));
        } else if (api.equals("/queue/exit")) {
            queue.remove(waiter(user));
            return answer(CODE_OK, new JSONObject());
        } else if (api.equals("/report/android")) {
            reports.add(req);
            return new JSONObject().put("responseHeader", new JSONObject().put("status", 200)).toString();
        }
        return null;
    }

    private String oldApi(String api, JSONObject req) throws Exception {
        String user = req.optString("cuid");
        String appId = req.optString("appId");
        JSONObject res = new JSONObject();
        if (api.equals("/device/apply")) {
            JSONObject game = game(appId);
            if (game != null) {
                res.put("usedTime", game.optInt("usedTime")).put("totalTime", game.optInt("totalTime"));
            }
            Device d = timeIsUp(appId) ? null : take(user, appId);
            if (d != null) {
                oldConnected(res, d);
                res.put("app", new JSONObject().put("id", appId).put("demoAdapt", demoAdapt()));
            } else if (timeIsUp(appId)) {
                res.put("status", 2);
            } else {
                res.put("status", 1);
                if (req.optBoolean("playQueue")) {
                    Waiter w = enqueue(user, appId);
                    res.put("queueRanking", w.ranking).put("queueWaitTime", waitTime(w.ranking));
                    res.put("playQueueCount", queue.size()).put("supportPlayQueue", true);
                }
            }
        } else if (api.equals("/pip/search/apply")) {
            Device d = phone(req.optString("padCode"), user);
            if (d != null) {
                oldConnected(res, d);
            } else {
                res.put("status", 1);
            }
        } else if (api.equals("/device/disconnect") || api.equals("/pip/search/release")) {
            if (!release(req.optString("padCode"))) {
                return null;
            }
            res.put("status", 0);
        } else if (api.equals("/device/baseinfo")) {
            mockInfo.put(req.optString("padCode"), req.optJSONObject("padInfo"));
            res.put("status", 0);
        } else if (api.equals("/play/queue/in") || api.equals("/play/queue/info")) {
            if (api.equals("/play/queue/in")) {
                enqueue(user, appId);
            }
            Waiter w = waiter(user);
            Device d = serve(w, api.equals("/play/queue/info"));
            if (d != null) {
                JSONObject game = game(d.appId);
                oldConnected(res, d);
                res.put("usedTime", game != null ? game.optInt("usedTime") : 0);
                res.put("totalTime", game != null ? game.optInt("totalTime") : 0);
            }
            res.put("queueRanking", d != null ? 0 : ranking(w));
            res.put("queueWaitTime", d != null ? 0 : waitTime(ranking(w)));
        } else if (api.equals("/play/queue/jump")) {
            Waiter w = jump(user, req.optInt("jumpCount"));
            res.put("queueRanking", ranking(w)).put("queueWaitTime", waitTime(ranking(w)));
        } else if (api.equals("/play/queue/exit")) {
            queue.remove(waiter(user));
            res.put("status", 0);
        } else {
            return null;
        }
        return old(res);
    }

    // ---- devices ----

    /** The pool device the user holds, else a free one, taken for appId; null when none is free. */
    private Device take(String user, String appId) throws JSONException {
        Device free = null;
        for (Device d : devices.values()) {
            if (!d.phone && user.equals(d.holder)) {
                return d;
            }
            if (!d.phone && d.holder == null && free == null) {
                free = d;
            }
        }
        if (free != null) {
            hold(free, user, appId);
            queue.remove(waiter(user));
            JSONObject game = game(appId);
            if (game != null) {
                game.put("launchCount", game.optInt("launchCount") + 1);
            }
        }
        return free;
    }

    /** The device named padCode (a new cloud phone when unknown); null when another user holds it. */
    private Device phone(String padCode, String user) throws JSONException {
        Device d = devices.get(padCode);
        if (d == null) {
            d = new Device();
            d.padCode = padCode;
            d.phone = true;
            devices.put(padCode, d);
        }
        if (d.holder == null) {
            hold(d, user, null);
        }
        return user.equals(d.holder) ? d : null;
    }

    private void hold(Device d, String user, String appId) throws JSONException {
        Integer number = userNumbers.get(user);
        if (number == null) {
            number = userNumbers.size() + 1;
            userNumbers.put(user, number);
        }
        d.holder = user;
        d.appId = appId;
        JSONObject control = new JSONObject().put("controlIp", "127.0.0.1").put("controlPort", controlPort);
        JSONObject token = new JSONObject();
        token.put("padCode", d.padCode);
        token.put("sessionId", "session-" + (++sessions));
        token.put("userId", number);
        token.put("controlList", new JSONArray().put(new JSONObject().put("controlInfoList", new JSONArray().put(control))));
        d.token = token.toString();
    }

    private boolean release(String padCode) {
        Device d = devices.get(padCode);
        if (d == null) {
            return false;
        }
        d.holder = null;
        d.appId = null;
        d.token = null;
        return true;
    }

    private boolean timeIsUp(String appId) {
        JSONObject game = game(appId);
        return game != null && game.optInt("usedTime") >= game.optInt("totalTime");
    }

    private JSONObject connected(Device d) throws JSONException {
        JSONObject connectInfo = new JSONObject().put("padCode", d.padCode).put("groupId", 1).put("deviceToken", d.token);
        JSONObject data = new JSONObject().put("connectInfo", connectInfo);
        if (!d.phone) {
            JSONArray list = new JSONArray();
            JSONArray levels = quality.getJSONArray("levels");
            for (int i = 0; i < levels.length(); i++) {
                JSONObject q = levels.getJSONObject(i);
                list.put(new JSONObject().put("level", q.getInt("level")).put("resolution", q.getInt("level"))
                        .put("gop", q.getInt("gop")).put("codeRate", q.getInt("bitRate")).put("compactedType", 2)
                        .put("maxDropFrame", q.getInt("maxDropFrame")).put("minDropFrame", q.getInt("minDropFrame"))
                        .put("maxFrameRate", q.getInt("maxFrameRate")).put("minFrameRate", q.getInt("minFrameRate"))
                        .put("voiceStatus", q.getInt("sound")));
            }
            data.put("appSetting", new JSONObject().put("settingLevel", quality.getInt("defaultLevel")).put("appSettingList", list));
        }
        return data;
    }

    private void oldConnected(JSONObject res, Device d) throws JSONException {
        res.put("padCode", d.padCode).put("status", 0).put("deviceToken", d.token);
    }

    /** Old presets run from the highest level down to level 1 (the client numbers them so); resolution = 5 - level. */
    private JSONObject demoAdapt() throws JSONException {
        JSONArray levels = quality.getJSONArray("levels");
        JSONArray values = new JSONArray();
        for (int level = levels.length(); level >= 1; level--) {
            for (int i = 0; i < levels.length(); i++) {
                JSONObject q = levels.getJSONObject(i);
                if (q.getInt("level") == level) {
                    values.put(new JSONObject().put("GOP", q.getInt("gop")).put("bitRate", q.getInt("bitRate"))
                            .put("maxDescentFrame", q.getInt("maxDropFrame")).put("minDescentFrame", q.getInt("minDropFrame"))
                            .put("maxFrameRate", q.getInt("maxFrameRate")).put("minFrameRate", q.getInt("minFrameRate"))
                            .put("resolution", 5 - level).put("sound", q.getInt("sound")));
                }
            }
        }
        return new JSONObject().put("values", values).put("defaultIndex", levels.length() - quality.getInt("defaultLevel"));
    }

    private JSONArray listDevices(Map<String, String> query) throws JSONException {
        String padCodes = query.get("padCodes");
        List<JSONObject> found = new ArrayList<>();
        int id = 0;
        for (Device d : devices.values()) {
            id++;
            if (padCodes == null || padCodes.isEmpty() || Arrays.asList(padCodes.split(",")).contains(d.padCode)) {
                found.add(new JSONObject().put("id", id).put("padCode", d.padCode)
                        .put("padStatus", d.holder != null ? 1 : 0).put("idcAddress", "127.0.0.1"));
            }
        }
        return page(found, Integer.parseInt(query.get("pageNo")) - 1, Integer.parseInt(query.get("pageSize")));
    }

    // ---- queue ----

    private Waiter waiter(String user) {
        for (Waiter w : queue) {
            if (w.user.equals(user)) {
                return w;
            }
        }
        return null;
    }

    private Waiter enqueue(String user, String appId) {
        Waiter w = waiter(user);
        if (w == null) {
            w = new Waiter();
            w.user = user;
            w.appId = appId;
            queue.add(w);
            w.ranking = queue.size();
            for (Device d : devices.values()) {
                if (!d.phone && d.holder != null) {
                    w.ranking++;
                }
            }
        }
        return w;
    }

    /** Gives the head a free device (and drops it from the queue); else a poll lowers its ranking by one. */
    private Device serve(Waiter w, boolean poll) throws JSONException {
        if (w == null) {
            return null;
        }
        int position = queue.indexOf(w) + 1;
        if (position == 1 && freeDevices() > 0) {
            return take(w.user, w.appId);
        }
        if (poll) {
            w.ranking = Math.max(position, w.ranking - 1);
        }
        return null;
    }

    private Waiter jump(String user, int jumpCount) {
        Waiter w = waiter(user);
        if (w != null) {
            w.ranking = Math.max(queue.indexOf(w) + 1, w.ranking - jumpCount);
        }
        return w;
    }

    /** -1 when not queued. */
    private static int ranking(Waiter w) {
        return w != null ? w.ranking : -1;
    }

    private static JSONObject queueInfo(int ranking) throws JSONException {
        return new JSONObject().put("queueRanking", ranking).put("queueWaitTime", waitTime(ranking));
    }

    /** A minute per place ahead. */
    private static int waitTime(int ranking) {
        return Math.max(0, ranking) * 60;
    }

    // ---- games ----

    private JSONObject game(String id) {
        for (JSONObject g : games) {
            if (String.valueOf(g.optInt("id")).equals(id)) {
                return g;
            }
        }
        return null;
    }

    /**
     * New API: pageNo (from 1), pageSize, id, packageName, name (part of). Old API: start (page
     * index from 0, as the client derives it from the page number), limit, appid, pkgname.
     */
    private JSONArray listGames(Map<String, String> query, boolean old) throws JSONException {
        String id = query.get(old ? "appid" : "id");
        String pkg = query.get(old ? "pkgname" : "packageName");
        String name = old ? null : query.get("name");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject g : games) {
            if ((id == null || id.equals(String.valueOf(g.optInt("id"))))
                    && (pkg == null || pkg.equals(g.optString("packageName")))
                    && (name == null || g.optString("name").contains(name))) {
                found.add(old ? oldGame(g) : g);
            }
        }
        if (old) {
            return query.containsKey("start") ? page(found, Integer.parseInt(query.get("start")), Integer.parseInt(query.get("limit")))
                    : new JSONArray(found);
        }
        return page(found, Integer.parseInt(query.get("pageNo")) - 1, Integer.parseInt(query.get("pageSize")));
    }

    private JSONObject oldGame(JSONObject g) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", g.optInt("id")).put("pkgName", g.optString("packageName")).put("name", g.optString("name"));
        o.put("size", g.optLong("size")).put("logo", g.optString("logoUrl")).put("banner", g.optString("bannerUrl"));
        o.put("intro", g.optString("desc")).put("downloadUrl", g.optString("downloadUrl"));
        o.put("launchCount", g.optInt("launchCount")).put("totalTime", g.optInt("totalTime"));
        o.put("usedTime", g.optInt("usedTime")).put("demoPkgName", g.optString("demoPkgName"));
        o.put("appCarousel", g.optJSONArray("appCarousel"));
        return o;
    }

    private static JSONArray page(List<JSONObject> items, int pageIndex, int pageSize) {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, pageIndex * pageSize); i < items.size() && i < (pageIndex + 1) * pageSize; i++) {
            out.put(items.get(i));
        }
        return out;
    }

    // ---- transport ----

    private static String answer(int code, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("data", data).toString();
    }

    private static String old(JSONObject response) throws JSONException {
        return new JSONObject().put("response", response).toString();
    }

    /** {"createTime": t, "msg": Base64(AES/CBC/PKCS5(text))} with key MD5(secret), IV MD5(String.valueOf(t)). */
    private String decrypt(String body) throws Exception {
        JSONObject env = new JSONObject(body);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = md5.digest(appSecret.getBytes(StandardCharsets.UTF_8));
        byte[] iv = md5.digest(String.valueOf(env.getLong("createTime")).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return new String(cipher.doFinal(Base64.getDecoder().decode(env.getString("msg"))), StandardCharsets.UTF_8);
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** java cloudserver.CloudServer --port N --data cloud-data.json --lib libmci.so */
    public static void main(String[] args) throws IOException {
        int port = 0;
        File data = new File("cloud-data.json");
        File lib = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = new File(args[i + 1]);
            } else if (args[i].equals("--lib")) {
                lib = new File(args[i + 1]);
            }
        }
        CloudServer server = new CloudServer(data, lib);
        server.start(port);
        System.out.println(server.baseUrl());
    }
}
