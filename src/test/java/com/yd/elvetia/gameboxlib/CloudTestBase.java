/*
 * Base for the cloud tests. A JUnit @Before starts a CloudServer on a free port from a JSON data
 * file, exports its address through system properties the SDK reads, and clears three singletons
 * so each test begins with uninitialised managers; @After stops the server. Subclasses drive the
 * SDK through its asynchronous APICallback interface, capture answers in Result and wait with
 * await, which keeps idling Robolectric's main looper so callbacks posted there are delivered. The
 * remaining helpers let tests go offline, act as another user on the server, and get an Activity
 * holding the CONTAINER view a game is shown in.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.FrameLayout;

import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import cloudserver.CloudServer;

/**
 * Starts a fresh stand-in cloud server on 127.0.0.1 for each test, points the SDK's settings at it
 * and drops the SDK's process-wide singletons, which outlive a test in Robolectric's sandbox.
 */
public abstract class CloudTestBase {
    /**
     * The same key is sent as the appKey header by postAsOtherUser, so the server sees the other
     * user under this app.
     */
    protected static final String APP_KEY = "test-app-key";
    protected static final String APP_SECRET = "test-app-secret";
    /** Id of the view a game is shown in, see activityWithContainer. */
    protected static final int CONTAINER = 0x7f0a0001;

    /**
     * Replaced by restartServer; subclasses read its baseUrl and device state.
     */
    protected CloudServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // A relative path, so the tests must run with the project directory as working directory.
        startServer(new File("stubs/cloud-server/cloud-data.json"));
    }

    /** Stops the stand-in and starts one on data (e.g. the data file with a change), settings pointed at it. */
    protected void restartServer(JSONObject data) throws Exception {
        server.stop();
        // CloudServer reads its data from a File; deleteOnExit removes the copy when the JVM ends,
        // not when the test ends.
        File file = File.createTempFile("cloud-data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        startServer(file);
    }

    private void startServer(File data) throws Exception {
        server = new CloudServer(data, new File(System.getProperty("libmci.path")));
        // Port 0 lets the system pick a free port; baseUrl already ends in a slash, since paths
        // such as lib/check are appended without one.
        server.start(0);
        // Set on every start, restartServer included, so the next manager uses the new server's
        // port.
        System.setProperty("gamebox.server.host", server.baseUrl());
        System.setProperty("gamebox.libcheck.url", server.baseUrl() + "lib/check");
        System.setProperty("uploadlog.url", server.baseUrl() + "log/");
        System.setProperty("uploadlog.ip.url", server.baseUrl() + "ip");
        // Static fields survive between tests in the sandbox; a leftover manager would still hold
        // an earlier test's init and device.
        clearStatic(GameBoxManager.class, "instance");
        clearStatic(CloudPhoneManager.class, "sInstance");
        clearStatic(QueueManager.class, "sQueueManager");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Makes Android report no active network. */
    protected void goOffline() {
        // Only connectivity is faked; the server keeps running unless the test stops it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Posts a plain JSON body to the stand-in's new API as another app user would, e.g. to take its devices. */
    protected JSONObject postAsOtherUser(String api, String json) throws Exception {
        // Prefixes the new API's base path; api is appended as given, e.g. /device/connect/apply.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + "api/armcmapi/sdk/v1" + api).openConnection();
        // With doOutput set and a body written, HttpURLConnection sends a POST.
        conn.setDoOutput(true);
        conn.setRequestProperty("appKey", APP_KEY);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response throws IOException on an HTTP error status, so a refused request
        // fails the test.
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Sets a static field to null by reflection; a name not declared on that exact class makes
     * getDeclaredField throw NoSuchFieldException.
     */
    protected static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A started Activity whose content is an empty FrameLayout with id CONTAINER. */
    protected static Activity activityWithContainer() {
        // setup drives the Activity through create, start and resume before the container is set
        // as its content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        return activity;
    }

    /** Runs the main looper until the condition holds; the SDK answers from its pool threads and the main thread. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s; the condition is checked before each idle, so one already met
        // returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs work posted to the main thread; the sleep leaves time for the SDK's pool
            // threads between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Keeps the last callback of an APICallback. */
    protected static class Result<T> implements APICallback<T> {
        /**
         * volatile because the callback may write on a pool thread while the test thread reads.
         */
        public volatile T data;
        /**
         * An Integer so null means no callback yet; each callback overwrites the last, so code
         * holds only the latest.
         */
        public volatile Integer code;

        @Override
        public void onAPICallback(T data, int code) {
            this.data = data;
            this.code = code;
        }

        /**
         * Returns on the first callback; a later one, like the 1011 after stopGame, is seen only
         * by reading code again.
         */
        public int await() throws Exception {
            CloudTestBase.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return code != null;
                }
            });
            return code;
        }
    }
}
