/*
 * Exercises PlaySdkManager under Robolectric against the server provided by CloudTestBase. Most
 * tests first load the native library through the static init and an InitResult. startSession then
 * builds an Activity with an attached MCISdkView, calls setParams with CONNECT_INFO, calls start
 * and waits for onConnected. Events collects the listener callbacks in thread-safe fields, so the
 * test thread can poll them while player threads write. Timing checks move the main looper clock
 * with advance and add real sleeps, because the player's handlers run on other threads. Static
 * switches in Util are always restored in finally blocks, so one test's settings never leak into
 * the next.
 */
package com.nortetec.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;

import com.yd.elvetia.gameboxlib.CloudTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cloudserver.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PlaySdkManagerTest extends CloudTestBase {
    /**
     * Valid connect info: pad P1, session s1, user 7 and one control endpoint on the local host.
     * levelsInfo and the size check both build on it.
     */
    private static final String CONNECT_INFO = "{\"padCode\":\"P1\",\"resultInfo\":{\"sessionId\":\"s1\",\"userId\":7,"
            + "\"controlList\":[{\"controlInfoList\":[{\"controlIp\":\"127.0.0.1\",\"controlPort\":9000}]}]}}";

    /** Keeps the last initCallBack. */
    private static class InitResult implements PlayInitListener {
        volatile Integer code;
        volatile String msg;

        @Override
        public void initCallBack(int resultCode, String msg) {
            // msg is written before code. Because both are volatile, a waiter that sees a non-null
            // code also sees that call's msg.
            this.msg = msg;
            this.code = resultCode;
        }

        /**
         * Polls through CloudTestBase.await until a result arrives. Each init call uses a fresh
         * InitResult, so an earlier result is never read.
         */
        int await() throws Exception {
            CloudTestBase.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return code != null;
                }
            });
            return code;
        }
    }

    /** Records what the player reports. */
    private static class Events extends SWDataSourceListener {
        volatile boolean connected;
        volatile int firstFrames;
        /**
         * Copy-on-write lists let the test call contains and equals while player threads add to
         * them.
         */
        final List<Integer> disconnects = new CopyOnWriteArrayList<Integer>();
        final List<Integer> timeOuts = new CopyOnWriteArrayList<Integer>();

        @Override
        public void onRenderedFirstFrame(SWPlayer player, int videoWidth, int videoHeight) {
            firstFrames++;
        }

        @Override
        public void onConnected() {
            connected = true;
        }

        @Override
        public void onDisconnected(int errorCode) {
            disconnects.add(errorCode);
        }

        @Override
        public void onTimeOut(int type, long playTime) {
            timeOuts.add(type);
        }
    }

    /**
     * The message from the most recent init, kept for checks on the failure text.
     */
    private String initMsg;

    /**
     * A non-empty libPath loads from that path; an empty one with a check URL downloads the
     * library, as the init tests below show.
     */
    private int init(String libPath, String checkUrl) throws Exception {
        InitResult result = new InitResult();
        PlaySdkManager.init(app, libPath, 1, false, result, checkUrl, "test", "sub", false, null);
        int code = result.await();
        initMsg = result.msg;
        return code;
    }

    /**
     * Returns only after onConnected; if that never comes, await fails the test.
     */
    private PlaySdkManager startSession(boolean softDecode, final Events events) throws Exception {
        assertEquals(0, init(System.getProperty("libmci.path"), null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MCISdkView view = new MCISdkView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        PlaySdkManager manager = new PlaySdkManager(activity, softDecode);
        // 0 from setParams means the connect info was accepted.
        assertEquals(0, manager.setParams(CONNECT_INFO, "com.example.racer", 1, 0, view, events));
        manager.start();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.connected;
            }
        });
        return manager;
    }

    @Test
    public void initLoadsTheLibraryFromAPath() throws Exception {
        assertEquals(0, init(System.getProperty("libmci.path"), null));
        // A path with no file yields 10005, the failure code of PlayInitListener.
        assertEquals(10005, init("/nonexistent/libmci.so", null));
    }

    @Test
    public void initDownloadsTheLibraryFromTheCheckUrl() throws Exception {
        assertEquals(0, init("", System.getProperty("gamebox.libcheck.url")));
    }

    @Test
    public void initReportsLoaderFailuresAs10005() throws Exception {
        File data = new File("stubs/cloud-server/cloud-data.json");
        CloudServer noLibrary = new CloudServer(data, new File("missing.so"));
        // Serves a file that is no library: System.load fails, and init tries twice more.
        CloudServer badLibrary = new CloudServer(data, data);
        // Both servers run at the same time and are addressed through their own baseUrl.
        noLibrary.start(0);
        badLibrary.start(0);
        try {
            assertEquals(10005, init("", noLibrary.baseUrl() + "lib/check"));
            assertEquals(10005, init("", badLibrary.baseUrl() + "lib/check"));
            // Only the second message is checked: -11 is the code LibraryLoader gives when
            // System.load fails.
            assertTrue(initMsg.contains("-11"));
        } finally {
            noLibrary.stop();
            badLibrary.stop();
        }
    }

    @Test
    public void hardDecodeSessionConnects() throws Exception {
        PlaySdkManager manager = startSession(false, new Events());
        manager.stop();
        manager.release();
    }

    @Test
    public void softDecodeSessionConnects() throws Exception {
        PlaySdkManager manager = startSession(true, new Events());
        manager.stop();
        manager.release();
    }

    @Test
    public void setParamsRejectsConnectInfoWithoutASession() throws Exception {
        assertEquals(0, init(System.getProperty("libmci.path"), null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        PlaySdkManager manager = new PlaySdkManager(activity, false);
        // Connect info without resultInfo is rejected with -2. The listener hears exactly one
        // PARSE_CONNECT_INFO_FAILED, and start afterwards returns -1.
        assertEquals(-2, manager.setParams("{\"padCode\":\"P1\"}", "com.example.racer", 1, 0, new MCISdkView(activity), events));
        assertEquals(Arrays.asList(PlaySdkManager.PARSE_CONNECT_INFO_FAILED), events.disconnects);
        assertEquals(-1, manager.start());
        manager.release();
    }

    /** Moves the clock the player's handler threads wait on in steps, giving them time to run. */
    private static void advance(long millis) throws Exception {
        // Each step moves the looper clock by 100 ms and then sleeps 10 ms of real time. For
        // example, advance(500) makes five steps.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static void awaitContains(final List<Integer> list, final int value) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.contains(value);
            }
        });
    }

    /**
     * The no-video check (10010) waits while paused (or stopped) and runs once after resume (or a
     * new start).
     */
    private void pauseHoldsTheNoVideoCheck(boolean softDecode, boolean restart) throws Exception {
        // Lowered so the no-video check can fire within the test; the finally block sets it back
        // to 15000.
        Util.setNoVideoDataTimeout(200);
        try {
            Events events = new Events();
            PlaySdkManager manager = startSession(softDecode, events);
            if (restart) {
                manager.stop();
            } else {
                manager.pause();
            }
            // 300 ms of real time plus 500 ms of looper time both pass the 200 ms timeout, so a
            // check that ran while paused or stopped would already show in disconnects.
            Thread.sleep(300);
            advance(500);
            assertTrue(events.disconnects.isEmpty());
            if (restart) {
                manager.start();
            } else {
                manager.resume();
            }
            Thread.sleep(300);
            advance(300);
            // After resume or restart, the same kind of wait lets the check fire, and
            // awaitContains waits for its 10010.
            awaitContains(events.disconnects, 10010);
            advance(500);
            // The list holds exactly one 10010 after a further 500 ms, so the check ran only once.
            assertEquals(Arrays.asList(10010), events.disconnects);
            manager.stop();
            manager.release();
        } finally {
            Util.setNoVideoDataTimeout(15000);
        }
    }

    @Test
    public void pauseHoldsTheNoVideoCheckOfAHardDecodeSession() throws Exception {
        pauseHoldsTheNoVideoCheck(false, false);
    }

    @Test
    public void pauseHoldsTheNoVideoCheckOfASoftDecodeSession() throws Exception {
        pauseHoldsTheNoVideoCheck(true, false);
    }

    @Test
    public void stopHoldsTheNoVideoCheckAndARestartRunsOne() throws Exception {
        // Both decode modes go through the stop-and-restart path.
        pauseHoldsTheNoVideoCheck(false, true);
        pauseHoldsTheNoVideoCheck(true, true);
    }

    @Test
    public void pauseCountsTheBackgroundNoOpsTimeout() throws Exception {
        Events events = new Events();
        PlaySdkManager manager = startSession(true, events);
        // First case: pause followed at once by resume, then 2000 ms of looper time, must produce
        // no timeout. Second case: staying paused for 2000 ms must produce onTimeOut with type 1.
        manager.setNoOpsTimeOut(3600, 1);
        manager.pause();
        manager.resume();
        advance(2000);
        assertTrue(events.timeOuts.isEmpty());
        manager.pause();
        advance(2000);
        awaitContains(events.timeOuts, 1);
        manager.stop();
        manager.release();
    }

    @Test
    public void decoderErrorIsUploadedAndEndsTheSession() throws Exception {
        Events events = new Events();
        PlaySdkManager manager = startSession(false, events);
        // Registered after the session has started. The decoder throws when it is configured,
        // which is how the refusal reaches startDecoder.
        addAacDecoder("no AAC decoder");
        // The stand-in library reports no audio stream, so the renderer the player builds for one
        // is built here, for a decoder that refuses its format.
        MediaCodecAudioRenderer renderer = new MediaCodecAudioRenderer();
        renderer.startDecoder(aacSource());
        renderer.stopDecoder();
        // Checked without waiting, so the 100041 disconnect has already been delivered when
        // stopDecoder returns. The upload happens later, hence the await that follows.
        assertEquals(Arrays.asList(100041), events.disconnects);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.logUploads().isEmpty();
            }
        });
        // The first uploaded record carries action 1003, the code as the string "100041" and the
        // decoder's own refusal text.
        JSONObject log = new JSONObject(server.logUploads().get(0));
        assertEquals(1003, log.getInt("action"));
        assertEquals("100041", log.getString("errorCode"));
        assertEquals("no AAC decoder", log.getString("errorMessage"));
        manager.release();
    }

    private static SWPlayer playerOf(PlaySdkManager manager) throws Exception {
        // The player is read by reflection from the private mSwPlayer field, so tests can drive
        // the exact instance the manager holds.
        Field field = PlaySdkManager.class.getDeclaredField("mSwPlayer");
        field.setAccessible(true);
        return (SWPlayer) field.get(manager);
    }

    private static String levelsInfo(String... levels) throws Exception {
        JSONObject info = new JSONObject(CONNECT_INFO);
        // append adds one appConfigList entry per level. All entries share the same size, rate and
        // bitrate values and differ only by level.
        for (String level : levels) {
            info.append("appConfigList", new JSONObject().put("level", level).put("encodeType", 2)
                    .put("width", 720).put("height", 1280).put("maxFPS", 30).put("minFPS", 15)
                    .put("bitrate", 4096).put("GOP", 60));
        }
        return info.toString();
    }

    @Test
    public void connectInfoKeepsEachLevelInItsSlotAndDefaultsForAnUnreadableSize() throws Exception {
        SWPlayInfo info = SWPlayInfo.parse(levelsInfo("high", "low"));
        assertEquals(0, info.getResultCode());
        // High goes to slot 0 and low to slot 2, leaving slot 1 empty. A level lands in its own
        // slot rather than following its position in the list.
        assertEquals(0, info.videoLevels[0].resolutionLevel);
        assertNull(info.videoLevels[1]);
        assertEquals(2, info.videoLevels[2].resolutionLevel);
        // Without a high level the session takes the top-level size.
        assertEquals(0, init(System.getProperty("libmci.path"), null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlaySdkManager manager = new PlaySdkManager(activity, false);
        // Connect info with only medium and low levels is still accepted.
        assertEquals(0, manager.setParams(levelsInfo("medium", "low"), "com.example.racer", 1, 0,
                new MCISdkView(activity), new Events()));
        manager.release();
        // A size part that is not bare digits keeps its default.
        SWPlayInfo sized = SWPlayInfo.parse(new JSONObject(CONNECT_INFO).put("resolutionRatio", "720 X 1280p").toString());
        assertEquals(0, sized.getResultCode());
        assertEquals(720, sized.width);
        assertEquals(1280, sized.height);
    }

    /** stop() after detachDisplay() still stops the player. */
    private void stopAfterDetachDisplay(boolean softDecode) throws Exception {
        PlaySdkManager manager = startSession(softDecode, new Events());
        SWPlayer player = playerOf(manager);
        // detachDisplay returns non-null on a connected session. stop must still stop the player
        // afterwards, and start then returns -1.
        assertNotNull(player.detachDisplay());
        manager.stop();
        assertEquals(-1, manager.start());
        manager.release();
    }

    @Test
    public void stopAfterDetachDisplayOfHardAndSoftDecodeSessions() throws Exception {
        stopAfterDetachDisplay(false);
        stopAfterDetachDisplay(true);
    }

    private static void awaitFirstFrames(final Events events, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return events.firstFrames == count;
            }
        });
    }

    @Test
    public void eachHardDecodeStartReportsItsFirstFrame() throws Exception {
        final Events events = new Events();
        PlaySdkManager manager = startSession(false, events);
        SWPlayerHardImpl player = (SWPlayerHardImpl) playerOf(manager);
        // A video format is set before notifyFirstFrame, as it would be for a real stream.
        player.getDataSource().setVideoFormat(CodecConfig.createVideoConfig("video/avc", 720, 1280, 30, null));
        player.notifyFirstFrame();
        awaitFirstFrames(events, 1);
        manager.stop();
        // Unlike the detach case above, start after a plain stop succeeds with 0, and its first
        // frame counts again, bringing the total to 2.
        assertEquals(0, manager.start());
        player.notifyFirstFrame();
        awaitFirstFrames(events, 2);
        manager.stop();
        manager.release();
    }

    /** An AAC decoder that refuses its format with the given message, or takes it when null. */
    private static void addAacDecoder(final String refusal) {
        // Robolectric's ShadowMediaCodec picks this decoder for the AAC mime type. process does
        // nothing, and onConfigured either throws the refusal or accepts the format.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(512, 512,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (refusal != null) {
                            throw new IllegalStateException(refusal);
                        }
                    }
                }));
    }

    private static DataSource aacSource() {
        DataSource source = new DataSource();
        // The mime type matches the one addAacDecoder registers, so the shadow codec is the one
        // that gets configured.
        source.setAudioFormat(CodecConfig.createAudioConfig("audio/mp4a-latm", 2, 44100, 1, null));
        return source;
    }

    private static boolean audioThreadRuns() {
        // Looks for a live thread named "AudioTrackThread-j" among all threads of the JVM.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("AudioTrackThread-j".equals(thread.getName()) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSecondDecoderStartLeavesNoFeedingThreadAfterStop() throws Exception {
        addAacDecoder(null);
        MediaCodecAudioRenderer renderer = new MediaCodecAudioRenderer();
        assertEquals(0, renderer.startDecoder(aacSource()));
        // A second start on the same renderer also returns 0. After stopDecoder and 200 ms of
        // grace, no thread by that name may still be alive.
        assertEquals(0, renderer.startDecoder(aacSource()));
        renderer.stopDecoder();
        Thread.sleep(200);
        assertFalse(audioThreadRuns());
    }

    @Test
    public void aSizeAfterRemoveAllIsIgnored() throws Exception {
        // Forced portrait is switched on for this case only and switched off again in finally. The
        // test passes as long as no call throws.
        Util.setForcePortrait(true);
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            MCISdkView view = new MCISdkView(activity);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
            // Runs what the view posted when it was attached before removeAll, so the size calls
            // come strictly after it.
            shadowOf(Looper.getMainLooper()).idle();
            view.removeAll();
            view.setVideoOrientation(0);
            view.setVideoSize(1280, 720);
        } finally {
            Util.setForcePortrait(false);
        }
    }
}
