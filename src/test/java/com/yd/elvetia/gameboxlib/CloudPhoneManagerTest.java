/*
 * Exercises CloudPhoneManager against the local CloudServer that CloudTestBase starts for each
 * test. The tests cover applying a device by user tag, releasing it, handing it over by token,
 * listing devices, and the code each failure path reports. newManager drops the singleton first,
 * so every call yields a new instance that must be initialised again; this is how a restarted
 * process is modelled. Callbacks are collected in a Result and awaited while the main looper runs.
 * The server's view of a device is read through queryDeviceInfo, where padStatus goes from 1 to 0
 * once the device is freed.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CloudPhoneManagerTest extends CloudTestBase {

    /**
     * Clearing sInstance before getInstance makes the restart case see a new object rather than
     * the one already holding the device; useNewServer and silence are passed straight to init.
     */
    private CloudPhoneManager newManager(boolean useNewServer, boolean silence) throws Exception {
        clearStatic(CloudPhoneManager.class, "sInstance");
        CloudPhoneManager manager = CloudPhoneManager.getInstance(app);
        manager.init(APP_KEY, APP_SECRET, "test", useNewServer, silence);
        return manager;
    }

    /**
     * Returns without awaiting, so callers can inspect state before the callback arrives;
     * errorPathsGiveTheirCodes relies on this to catch the IllegalStateException an uninitialised
     * manager throws from the call itself.
     */
    private static Result<DeviceControl> apply(CloudPhoneManager manager, String userTag) {
        Result<DeviceControl> result = new Result<>();
        manager.applyCloudDevice(userTag, result);
        return result;
    }

    /**
     * Passes null for the second and fourth arguments, so only the server flag and the device say
     * what is released; blocks until a code arrives and returns it.
     */
    private static int release(CloudPhoneManager manager, boolean newServer, DeviceInfo device) throws Exception {
        Result<String> result = new Result<>();
        manager.releaseCloudDevice(newServer, null, device, null, result);
        return result.await();
    }

    @Test
    public void applyCloudDeviceKeepsTheDevicePerUserTag() throws Exception {
        CloudPhoneManager manager = newManager(true, true);
        Result<DeviceControl> result = apply(manager, "phone-a");
        assertEquals(1000, result.await());
        assertEquals("phone-a", result.data.getDeviceId());
        String token = manager.getDeviceInfo().getToken();

        // a new instance restores the stored device before it asks the server again
        CloudPhoneManager restarted = newManager(true, true);
        // The stored device and its unchanged token must already be visible through getDeviceInfo
        // here, before the new apply's callback is awaited.
        Result<DeviceControl> again = apply(restarted, "phone-a");
        assertEquals("phone-a", restarted.getDeviceInfo().getDeviceId());
        assertEquals(token, restarted.getDeviceInfo().getToken());
        assertEquals(1000, again.await());
    }

    @Test
    public void releaseFreesTheDeviceAndTheTag() throws Exception {
        CloudPhoneManager manager = newManager(true, true);
        apply(manager, "phone-a").await();
        String token = manager.getDeviceInfo().getToken();
        // 1011 is also the code a started game's callback gets once stopGame has released its
        // device, so it marks a finished release here too.
        assertEquals(1011, release(manager, true, manager.getDeviceInfo()));
        assertEquals(0, manager.queryDeviceInfo("phone-a").padStatus);

        Result<DeviceControl> again = apply(manager, "phone-a");
        assertEquals(1000, again.await());
        // Re-applying the freed tag succeeds with a different token, so release also dropped the
        // stored device that the restart test restores.
        assertNotEquals(token, again.data.getDeviceInfo().getToken());
    }

    @Test
    public void applyAndReleaseOnTheOldServer() throws Exception {
        // Both flags false; the release below must then be sent with newServer false as well.
        CloudPhoneManager manager = newManager(false, false);
        Result<DeviceControl> result = apply(manager, "phone-a");
        assertEquals(1000, result.await());
        assertEquals("phone-a", result.data.getDeviceId());
        assertEquals(1011, release(manager, false, manager.getDeviceInfo()));
    }

    @Test
    public void applyCloudDeviceWithTokenConnectsToTheDevice() throws Exception {
        CloudPhoneManager manager = newManager(true, false);
        apply(manager, "phone-a").await();
        // The device token is Base64-encoded from its UTF-8 bytes, the form this manager's
        // applyCloudDeviceWithToken is given.
        String token = Base64.getEncoder().encodeToString(manager.getDeviceInfoToken().getBytes(StandardCharsets.UTF_8));

        Result<DeviceControl> result = new Result<>();
        // A second manager that never applied for the device takes it over from the token alone.
        newManager(true, false).applyCloudDeviceWithToken(token, result);
        assertEquals(1000, result.await());
        assertEquals("phone-a", result.data.getDeviceId());

        // With the library path set, startGame uses the native library named by libmci.path
        // instead of fetching one.
        GameBoxManager.getInstance(app).setSoilePath(System.getProperty("libmci.path"));
        final Result<String> played = new Result<>();
        result.data.startGame(activityWithContainer(), CONTAINER, played);
        assertEquals(1002, played.await());
        result.data.stopGame();
        // The start callback is reused: after stopGame its code changes from 1002 to 1011, so
        // polling until then waits for the release to finish.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return played.code == 1011;
            }
        });
    }

    @Test
    public void queryDeviceListAndInfo() throws Exception {
        CloudPhoneManager manager = newManager(true, false);
        // The data file loaded by CloudTestBase yields two devices for the query (0, 10).
        assertEquals(2, manager.queryDeviceList(0, 10).size());
        assertEquals("pad-2", manager.queryDeviceInfo("pad-2").padCode);
    }

    @Test
    public void errorPathsGiveTheirCodes() throws Exception {
        // No newManager here: the base class already cleared the singleton, so this instance is
        // uninitialised and apply must throw.
        CloudPhoneManager manager = CloudPhoneManager.getInstance(app);
        try {
            apply(manager, "phone-a");
            fail("no init");
        } catch (IllegalStateException expected) {
        }
        // The checks below run in an order that matters: the server is stopped and the network
        // taken away last, since each breaks every later call.
        manager.init(APP_KEY, APP_SECRET, "test", true);

        // Another user takes phone-b on the server first, so this manager's apply for it is
        // refused with -1001.
        postAsOtherUser("/device/connect/apply", "{\"userId\":\"u2\",\"padType\":1,\"padCode\":\"phone-b\"}");
        assertEquals(-1001, apply(manager, "phone-b").await());
        DeviceInfo unknown = new DeviceInfo();
        unknown.setDeviceId("phone-x");
        // A device the server never handed out cannot be released.
        assertEquals(-1011, release(manager, true, unknown));

        Result<DeviceControl> empty = new Result<>();
        // An empty token is refused with -1010 while no device is held.
        manager.applyCloudDeviceWithToken("", empty);
        assertEquals(-1010, empty.await());
        Result<DeviceControl> held = apply(manager, "phone-a");
        held.await();
        Result<DeviceControl> busy = new Result<>();
        // While phone-a is held, any token is refused with -1005 and the callback gets the device
        // already held, which assertSame checks.
        manager.applyCloudDeviceWithToken("e30=", busy);
        assertEquals(-1005, busy.await());
        assertSame(held.data, busy.data);
        // Freed before the server stops, so the -1004 below comes from the unreachable server and
        // not from a device still held.
        release(manager, true, manager.getDeviceInfo());
        server.stop();
        assertEquals(-1004, apply(manager, "phone-c").await());

        // With no active network both paths answer -1002 although the server is already stopped,
        // so the connectivity check runs before any request.
        goOffline();
        assertEquals(-1002, apply(manager, "phone-a").await());
        Result<DeviceControl> offline = new Result<>();
        manager.applyCloudDeviceWithToken("e30=", offline);
        assertEquals(-1002, offline.await());
    }
}
