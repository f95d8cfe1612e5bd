/*
 * Plays devices end to end through DeviceControl. Each test applies a game through GameBoxManager
 * or a phone through CloudPhoneManager, usually starts it in an Activity holding the CONTAINER
 * view, drives one feature and checks what reached the player, the native layer or the server. The
 * usual order is apply, set options, start, act, stopGame; options set before start are read when
 * the player is built. Native calls are checked in ShadowLog messages, some of which are written
 * only once MCILog.addLogSwitchTypes enables their number. Player state is read by reflection from
 * the PlaySdkManager inside the control, and answers are awaited through Result or the base
 * class's looper-idling await.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.nortetec.play.MCISdkView;
import com.nortetec.play.PlaySdkManager;
import com.nortetec.play.SWPlayInfo;
import com.nortetec.play.Util;
import com.nortetec.play.log.MCILog;
import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sessions of devices handed out by GameBoxManager (and CloudPhoneManager), played through the
 * stand-in libmci.
 * The stand-in records nothing, so what reaches it is read where the player's Java side logs the
 * values it passes on to the native call (ShadowLog), or read back through the player.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest extends CloudTestBase {

    /**
     * Initialises the manager the base class left cleared and applies for the game with that id;
     * fails the test unless the apply answers 1000.
     */
    private DeviceControl applyGame(int gid) throws Exception {
        GameBoxManager manager = GameBoxManager.getInstance(app);
        manager.init(APP_KEY, APP_SECRET, "test");
        Result<DeviceControl> applied = new Result<>();
        manager.applyCloudDevice(manager.queryGame(gid), applied);
        assertEquals(1000, applied.await());
        return applied.data;
    }

    /**
     * The phone is asked for by its pad code on the new server, as in CloudPhoneManagerTest.
     */
    private DeviceControl applyPhone(String padCode) throws Exception {
        CloudPhoneManager phones = CloudPhoneManager.getInstance(app);
        phones.init(APP_KEY, APP_SECRET, "test", true);
        Result<DeviceControl> applied = new Result<>();
        phones.applyCloudDevice(padCode, applied);
        assertEquals(1000, applied.await());
        return applied.data;
    }

    /** Collects what the device sends to control. */
    private static List<Map<String, String>> receivedData(DeviceControl control) {
        // Returned live: it grows as data arrives, so callers poll its size.
        final List<Map<String, String>> received = new ArrayList<>();
        control.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            @Override
            public void onReceiveData(Map<String, String> data) {
                received.add(data);
            }

            // Failed sends are ignored, so a send error shows only as the list not growing and the
            // wait timing out.
            @Override
            public void onSendFailed(int errorCode) {
            }
        });
        return received;
    }

    /** Starts control in activity with the library from libmci.path; returns the start callback. */
    private Result<String> start(DeviceControl control, Activity activity) throws Exception {
        // Setting the library path first skips the library check; without it startGame fetches the
        // library through lib/check.
        GameBoxManager.getInstance(app).setSoilePath(System.getProperty("libmci.path"));
        Result<String> started = new Result<>();
        control.startGame(activity, CONTAINER, started);
        // 1002 is the first code of every started session here; the same Result later gets 1011
        // when the device is released.
        assertEquals(1002, started.await());
        return started;
    }

    private static PlaySdkManager player(DeviceControl control) throws Exception {
        // Reads the private mPlaySdkManager of the control; callers read it only after start.
        return (PlaySdkManager) field(control, "mPlaySdkManager");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** How many of this process's open file descriptors point at path (Linux). */
    private static int openDescriptors(String path) throws Exception {
        int n = 0;
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor has open;
        // listFiles returns null where the directory does not exist, which makes this Linux-only.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor closed between listing and reading throws and is skipped.
                n += Files.readSymbolicLink(fd.toPath()).toString().equals(path) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        return n;
    }

    /** Messages starting with prefix logged under tag since the test began. */
    private static List<String> logs(String tag, String prefix) {
        List<String> messages = new ArrayList<>();
        // ShadowLog keeps logs for the whole test, so all matching messages since it began are
        // returned in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @Test
    public void startGameConnectsAndStopGameReleasesTheDevice() throws Exception {
        DeviceControl control = applyGame(1001);
        // The data file starts with two free devices and the apply took one.
        assertEquals(1, server.freeDevices());
        Activity activity = activityWithContainer();
        Result<String> started = start(control, activity);
        // The player's view is the container's only child.
        View view = ((FrameLayout) activity.findViewById(CONTAINER)).getChildAt(0);
        assertTrue(view instanceof MCISdkView);
        // the player's init read the memory sizes for its log and closed the file again
        assertEquals(0, openDescriptors("/proc/meminfo"));

        // stopGame returns before the release completes; the server's free count returning to 2
        // marks its end.
        control.stopGame();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.freeDevices() == 2;
            }
        });
        // The start callback received a second code once the device was released.
        assertEquals(1011, (int) started.code);
        assertTrue(control.isReleased());
    }

    @Test
    public void stopGameOfACloudPhoneReleasesThePhone() throws Exception {
        final DeviceControl control = applyPhone("phone-1");
        // padStatus is 1 while the phone is held and 0 once it is freed.
        assertEquals(1, CloudPhoneManager.getInstance(app).queryDeviceInfo("phone-1").padStatus);
        start(control, activityWithContainer());
        // a phone has no game time: the game's timer does not end its session, the device answers
        final List<Map<String, String>> received = receivedData(control);
        // Sent to an explicit package with no pairs; one reply proves the session still runs after
        // start.
        control.sendMessageToDevice("com.example.phone", new HashMap<String, String>());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.size() == 1;
            }
        });
        control.stopGame();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CloudPhoneManager.getInstance(app).queryDeviceInfo("phone-1").padStatus == 0;
            }
        });
        assertTrue(control.isReleased());
    }

    @Test
    public void theSessionEndDoesNotCrashWhenNoPlayerWasBuilt() throws Exception {
        // Copy-on-write because uncaught exceptions are reported on other threads.
        final List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous handler is saved and put back in finally, so other tests keep their crash
        // handling even if this one fails.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            // game 1003 has no time left, so its session ends at once; the server hands it out
            // only through a device token
            JSONObject token = new JSONObject(applyGame(1001).getDeviceToken()).put("gid", 1003);
            // A new GameBoxManager, since the first still holds the 1001 device and would refuse a
            // token with -1005.
            clearStatic(GameBoxManager.class, "instance");
            GameBoxManager manager = GameBoxManager.getInstance(app);
            manager.init(APP_KEY, APP_SECRET, "test");
            manager.setSoilePath(System.getProperty("libmci.path"));
            Result<DeviceControl> taken = new Result<>();
            manager.applyCloudDeviceWithToken(token.toString(), taken);
            assertEquals(1000, taken.await());
            DeviceControl control = taken.data;
            // no view with that id: no player is built
            control.startGame(activityWithContainer(), CONTAINER + 1, new Result<String>());
            // Runs the queued main-thread work, then waits so a crash on a pool thread has time to
            // reach the handler; the test passes only if nothing was recorded.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void startGameFetchesTheLibraryThroughTheLibraryCheckWhenNoPathIsSet() throws Exception {
        // Game 1002 and no setSoilePath on this test's new manager, so the library has to come
        // from the server's lib/check.
        DeviceControl control = applyGame(1002);
        Result<String> started = new Result<>();
        control.startGame(activityWithContainer(), CONTAINER, started);
        assertEquals(1002, started.await());
        control.stopGame();
    }

    @Test
    public void startGameReportsMinus1006WhenTheLibraryCannotBeHad() throws Exception {
        // Set after the base class's startServer, so it replaces the value pointing at lib/check
        // for this test.
        System.setProperty("gamebox.libcheck.url", server.baseUrl() + "lib/none");
        DeviceControl control = applyGame(1001);
        Result<String> started = new Result<>();
        control.startGame(activityWithContainer(), CONTAINER, started);
        assertEquals(-1006, started.await());
    }

    @Test
    public void keysAndGamePadKeysReachTheNativeLayer() throws Exception {
        DeviceControl control = applyGame(1001);
        start(control, activityWithContainer());
        // One key code sends a down and an up; the two-argument form with -1 sends a single press.
        // Gamepad A sends only a down, HOME a down and an up.
        control.sendKeyEvent(KeyEvent.KEYCODE_A);
        control.sendKeyEvent(-1, KeyEvent.KEYCODE_BACK);
        control.setGamePadKey(GamePadKey.GAMEPAD_A);
        control.setGamePadKey(GamePadKey.GAMEPAD_HOME);
        // actions: 1 down, 2 up, 3 press; back and home go as the device's scan codes
        assertEquals(Arrays.asList("action : 1, scanCode : 29", "action : 2, scanCode : 29",
                "action : 3, scanCode : 158", "action : 1, scanCode : 304",
                "action : 1, scanCode : 172", "action : 2, scanCode : 172"), logs("SWDataSourcer-j", "action"));
        control.stopGame();
    }

    @Test
    public void aTouchOnTheViewReachesTheNativeLayerInStreamCoordinates() throws Exception {
        // Enables the MCI16 log so the touch below is written.
        MCILog.addLogSwitchTypes("16");
        DeviceControl control = applyGame(1001);
        // Set before start, so the player is built with the cloud mouse off.
        control.setUseCloudMouse(false);
        Activity activity = activityWithContainer();
        start(control, activity);
        MCISdkView view = (MCISdkView) ((FrameLayout) activity.findViewById(CONTAINER)).getChildAt(0);
        View display = view.getSwDisplay();
        long now = SystemClock.uptimeMillis();
        // Coordinates are in view pixels; the native layer gets them in stream pixels, so the
        // view's centre becomes 360, 640.
        display.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                display.getWidth() / 2f, display.getHeight() / 2f, 0));
        // the middle of the view is the middle of the 720x1280 stream
        assertEquals(Arrays.asList("eventAction: 0, x: 360, y: 640"), logs("MCI16", "eventAction"));
        control.stopGame();
    }

    @Test
    public void messagesToTheDeviceComeBackDecodedToTheDataListener() throws Exception {
        DeviceControl control = applyGame(1001);
        start(control, activityWithContainer());
        final List<Map<String, String>> received = receivedData(control);
        Map<String, String> msg = new HashMap<>();
        msg.put("score", "12");
        // The one-argument form sends to the game's own package, which the reply reports as
        // com.example.racer.
        control.sendMessageToDevice(msg);
        control.sendMessageToDevice("com.example.other", msg);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.size() == 2;
            }
        });
        // Replies carry the sent pairs plus action and packageName, in sending order.
        assertEquals("12", received.get(0).get("score"));
        assertEquals("CUSTOM_DATA", received.get(0).get("action"));
        assertEquals("com.example.racer", received.get(0).get("packageName"));
        assertEquals("com.example.other", received.get(1).get("packageName"));
        control.stopGame();
    }

    @Test
    public void sensorDataReachesTheMatchingNativeSends() throws Exception {
        // Enables logs 11 and 12, where the sensor and location sends and the audio and video
        // sends are written.
        MCILog.addLogSwitchTypes("11,12");
        DeviceControl control = applyGame(1001);
        start(control, activityWithContainer());
        control.sendSensorInputData(PlaySdkManager.SENSOR_TYPE_ACCELEROMETER, PlaySdkManager.SENSOR_TYPE_ACCELEROMETER, 1f, 2f, 3f);
        control.sendSensorInputData(PlaySdkManager.SENSOR_TYPE_GYRO, PlaySdkManager.SENSOR_TYPE_GYRO, 1f, 2f);
        // Location takes eight values, the first two being longitude and latitude.
        control.sendSensorInputData(PlaySdkManager.SENSOR_TYPE_LOCATION, 0, 1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f);
        // Audio and front video take raw bytes and a frame type; len is the array length.
        control.sendSensorInputData(PlaySdkManager.SENSOR_TYPE_AUDIO, PlaySdkManager.AUDIO_ENCODEC_AAC_ORDINARY_FRAME, new byte[4]);
        control.sendSensorInputData(PlaySdkManager.SENSOR_TYPE_FRONT_VIDEO, PlaySdkManager.AUDIO_ENCODEC_H264_I_FRAME, new byte[8]);
        List<String> sent = logs("MCI11", "send");
        // a motion sensor needs three values: the gyro sample of two is dropped
        assertEquals(2, sent.size());
        assertEquals("sendSensorData type = 202, x: 1.0, y: 2.0, z: 3.0", sent.get(0));
        assertTrue(sent.get(1).startsWith("sendLocationData longitude: 1.0, latitude: 2.0"));
        // front camera frames go out as video of type 212
        assertEquals(Arrays.asList("sendAVData avType: 211, frameType: 1, len: 4",
                "sendAVData avType: 212, frameType: 2, len: 8"), logs("MCI12", "send"));
        control.stopGame();
    }

    @Test
    public void qualityListAndQualitySwitchReachThePlayer() throws Exception {
        DeviceControl control = applyGame(1001);
        // Before any list is set, the control reports level 2 as its default.
        assertEquals(2, control.getDefaultGameLevel());
        List<GameQualityInfo> levels = new ArrayList<>();
        // the setter takes any list of three or more; all of it reaches the player
        for (int i = 1; i <= 4; i++) {
            GameQualityInfo level = new GameQualityInfo();
            level.setResolutionLevel(i);
            // Bit rates of 1000 to 4000 let the first and last entries be told apart in the
            // player.
            level.setBitRate(1000 * i);
            levels.add(level);
        }
        control.setGameQualityList(levels);
        // Both settings are kept by the control and handed to the player when start builds it.
        control.setAutoControlVideoQuality(1);
        start(control, activityWithContainer());
        PlaySdkManager player = player(control);
        assertEquals(1000, ((SWPlayInfo.VideoLevel[]) field(player, "mVideoLevels"))[0].bitrate);
        assertEquals(4000, ((SWPlayInfo.VideoLevel[]) field(player, "mVideoLevels"))[3].bitrate);
        assertEquals(1, field(player, "mAutoControlVideoQuality"));
        // switchQuality acts on the running player at once.
        control.switchQuality(APIConstants.VIDEO_QUALITY_LOW);
        assertEquals(APIConstants.VIDEO_QUALITY_LOW, player.getVideoLevel());
        control.stopGame();
    }

    @Test
    public void viewAndAudioOptionsReachThePlayer() throws Exception {
        DeviceControl control = applyGame(1001);
        // These options land in the static Util, shared by the whole process; the finally block
        // resets them so later tests are not affected.
        control.setForcePortrait(true);
        control.setUseCloudMouse(true);
        // The control passes 5 on in milliseconds: Util then reports 5000.
        control.setAdjustCloudMouse(5);
        try {
            start(control, activityWithContainer());
            assertTrue(Util.getForcePortrait());
            assertTrue(Util.isUseMouse());
            assertEquals(5000, Util.getAdjustMouseCursorTime());
            // The audio switch acts on the running player straight away, in both directions.
            control.setAudioSwitch(false);
            assertFalse(Util.isAudioResume());
            control.setAudioSwitch(true);
            assertTrue(Util.isAudioResume());
        } finally {
            Util.setForcePortrait(false);
            Util.setUseMouse(false);
            Util.setAdjustMouseCursorTime(15);
        }
        control.stopGame();
    }

    @Test
    public void aNoOpsTimeoutReachesThePlayListenerAndFinishesTheActivity() throws Exception {
        DeviceControl control = applyGame(1001);
        // Index 0 takes the timeout type and index 1 its time, both written by the listener.
        final long[] timeout = new long[2];
        control.setPlayListener(new DeviceControl.PlayListener() {
            @Override
            public void onPingUpdate(int ping) {
            }

            @Override
            public boolean onNoOpsTimeout(int timeoutType, long time) {
                timeout[0] = timeoutType;
                timeout[1] = time;
                // Returning false leaves the handling to the SDK, which finishes the activity.
                return false;
            }

            @Override
            public void onVideoSizeChanged(int w, int h) {
            }

            @Override
            public void onControlVideo(int action, int value) {
            }
        });
        control.setNoOpsTimeout(2, 3);
        final Activity activity = activityWithContainer();
        start(control, activity);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll moves the clock by 200 ms, so the 2 s timeout passes after about ten
                // polls without real waiting.
                ShadowSystemClock.advanceBy(Duration.ofMillis(200));
                return activity.isFinishing();
            }
        });
        // 2 is the foreground timeout, given in seconds and reported in milliseconds
        assertEquals(2, timeout[0]);
        assertEquals(2000, timeout[1]);
        control.stopGame();
    }

    @Test
    public void theCountdownRunsFromTheGamesRemainingTime() throws Exception {
        DeviceControl control = applyGame(1001);
        start(control, activityWithContainer());
        final List<Integer> left = new ArrayList<>();
        // Registered after start; the list gets every tick, and two are awaited.
        control.setTimeCountDownListener(0, new DeviceControl.TimeCountDownListener() {
            @Override
            public void countDown(int seconds) {
                left.add(seconds);
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return left.size() >= 2;
            }
        });
        // game 1001 has 3600 s left and ticks come every second
        assertTrue(left.get(0) > 3590 && left.get(0) <= 3600);
        // Strictly lower, so the second tick really counted down.
        assertTrue(left.get(1) < left.get(0));
        control.stopGame();
    }

    @Test
    public void mockDeviceInfoSendsTheMockPairsForTheDevice() throws Exception {
        GameBoxManager manager = GameBoxManager.getInstance(app);
        manager.init(APP_KEY, APP_SECRET, "test", false);
        // The pair is added to the manager before the apply; mockDeviceInfo on the control then
        // sends it for that device.
        manager.addDeviceMockInfo("model", "X1");
        Result<DeviceControl> applied = new Result<>();
        manager.applyCloudDevice(manager.queryGame(1001), applied);
        assertEquals(1000, applied.await());
        applied.data.mockDeviceInfo();
        // The server stores mock info per device id, read back here.
        assertEquals("X1", server.mockInfo(applied.data.getDeviceId()).getString("model"));
    }

    @Test
    public void aDeviceTokenHandsTheDeviceToAnotherManagerThatPlaysIt() throws Exception {
        DeviceControl control = applyGame(1001);
        // The token is JSON, whose timeStamp field another test changes.
        String token = control.getDeviceToken();
        // another process: a manager of its own
        clearStatic(GameBoxManager.class, "instance");
        GameBoxManager other = GameBoxManager.getInstance(app);
        other.init(APP_KEY, APP_SECRET, "test");
        Result<DeviceControl> taken = new Result<>();
        other.applyCloudDeviceWithToken(token, taken);
        assertEquals(1000, taken.await());
        assertEquals(control.getDeviceId(), taken.data.getDeviceId());
        // The default level travels with the token: the taking manager reports the same 2.
        assertEquals(2, taken.data.getDefaultGameLevel());
        start(taken.data, activityWithContainer());
        taken.data.stopGame();
    }

    @Test
    public void applyWithTokenRefusesBadOrOldTokensAndABusyManager() throws Exception {
        final DeviceControl control = applyGame(1001);
        JSONObject token = new JSONObject(control.getDeviceToken());
        GameBoxManager manager = GameBoxManager.getInstance(app);
        Result<DeviceControl> busy = new Result<>();
        manager.applyCloudDeviceWithToken(token.toString(), busy);
        // The busy refusal arrives within the call, so code is read without awaiting.
        assertEquals(-1005, (int) busy.code);

        control.stopGame();
        // The first device must be released before the manager accepts another token.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return control.isReleased();
            }
        });
        Result<DeviceControl> garbled = new Result<>();
        manager.applyCloudDeviceWithToken("not a token", garbled);
        // Also answered within the call; a string that is not JSON is refused like an expired
        // token.
        assertEquals(-1010, (int) garbled.code);
        // a token is good for two minutes
        token.put("timeStamp", token.getLong("timeStamp") - 121000);
        Result<DeviceControl> old = new Result<>();
        manager.applyCloudDeviceWithToken(token.toString(), old);
        assertEquals(-1010, (int) old.code);
    }

    @Test
    public void setDeviceTokenReplacesTheTokenTheSessionLogsInWith() throws Exception {
        final DeviceControl control = applyGame(1001);
        // no session id, no control address: the player cannot parse it
        control.setDeviceToken("{}");
        Result<String> started = new Result<>();
        GameBoxManager.getInstance(app).setSoilePath(System.getProperty("libmci.path"));
        control.startGame(activityWithContainer(), CONTAINER, started);
        // The replaced token is what the player parses at start, so one without those fields fails
        // with PARSE_CONNECT_INFO_FAILED.
        assertEquals(PlaySdkManager.PARSE_CONNECT_INFO_FAILED, started.await());
        // Released before the next apply, so the manager is free to take another device.
        control.stopGame();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return control.isReleased();
            }
        });
        // nor a token that is not JSON
        DeviceControl other = applyGame(1001);
        other.setDeviceToken("not json");
        Result<String> refused = new Result<>();
        other.startGame(activityWithContainer(), CONTAINER, refused);
        assertEquals(PlaySdkManager.PARSE_CONNECT_INFO_FAILED, refused.await());
    }
}
