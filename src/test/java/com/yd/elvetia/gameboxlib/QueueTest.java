/*
 * Drives the SDK's play queue end to end. Each test applies with queuing allowed and gets a
 * DeviceControl that has no device yet, then joins the queue and follows the codes that the queue
 * callback reports. Updates records each callback so that a test can wait for a code and read the
 * ranking that came with it. awaitQueuing waits for the QueueManager singleton to start before any
 * test moves the clock.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.yd.elvetia.gameboxlib.impl.queue.QueueManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.lang.ref.Reference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import elvetia.gamebox.DeviceUtils;

/**
 * The queue for game 1001 while both pool devices are held by two other users, who take them
 * straight at the server (the SDK has one user id per install). The queue polls every 5 s of the
 * looper clock: the tests move Robolectric's clock instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueTest extends CloudTestBase {
    private GameBoxManager manager;
    private GameInfo game;

    /** Every queue callback, in order. */
    private static class Updates implements APICallback<QueueRankInfo> {
        /**
         * Thread-safe lists, since callbacks append to them while await reads them; codes and
         * ranks stay parallel, with one entry each per callback and -1 when no data came.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final List<Long> ranks = new CopyOnWriteArrayList<>();

        @Override
        public void onAPICallback(QueueRankInfo data, int code) {
            codes.add(code);
            ranks.add(data == null ? -1 : data.queueRanking);
        }

        void await(final int code) throws Exception {
            CloudTestBase.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return codes.contains(code);
                }
            });
        }

        /**
         * Gives the ranking of the first callback with that code; call it only after await has
         * seen the code, as indexOf gives -1 otherwise.
         */
        long rankOf(int code) {
            return ranks.get(codes.indexOf(code));
        }
    }

    @Before
    public void fillThePool() throws Exception {
        manager = GameBoxManager.getInstance(app);
        manager.init(APP_KEY, APP_SECRET, "test");
        manager.setSoilePath(System.getProperty("libmci.path"));
        game = manager.queryGame(1001);
        // Both pool devices go to other users before any test applies, so every apply for game
        // 1001 finds the pool full.
        connect("other-1");
        connect("other-2");
    }

    /** Another user takes a pool device, straight at the server. */
    private void connect(String user) throws Exception {
        // appId 1002 and joinQueue 1: the server queues only on joinQueue 0, so these users hold
        // devices without entering the queue the tests watch.
        post("device/connect/apply", new JSONObject().put("userId", user).put("padType", 0).put("appId", "1002").put("joinQueue", 1));
    }

    private JSONObject post(String api, JSONObject body) throws Exception {
        return postAsOtherUser("/" + api, body.toString());
    }

    private DeviceControl applyQueued() throws Exception {
        Result<DeviceControl> applied = new Result<>();
        // true allows queuing, so a full pool answers 1003 with a control that has no device yet.
        manager.applyCloudDevice(game, true, applied);
        assertEquals(1003, applied.await());
        return applied.data;
    }

    private void awaitQueuing() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return QueueManager.getInstance().isQueuing();
            }
        });
    }

    @Test
    public void aQueuedControlStartsOnceTheQueueHandsItAFreedDevice() throws Exception {
        DeviceControl control = applyQueued();
        Result<String> early = new Result<>();
        // Starting before the queue has handed the control a device gives -1008.
        control.startGame(activityWithContainer(), CONTAINER, early);
        assertEquals(-1008, early.await());

        Updates updates = new Updates();
        assertTrue(manager.joinQueue(game, 0, updates));
        awaitQueuing();
        // Moving the looper clock by one interval runs exactly one poll, which takes the server's
        // ranking from 3 to 2.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        updates.await(1004);
        // joined at 2 busy devices + place 1; each poll moves one up
        assertEquals(2, updates.rankOf(1004));

        // A jump of 1 lowers the ranking from 2 to 1, and place 1 is the floor, so both 1005 and
        // 1006 carry ranking 1.
        manager.accelerateQueue(1, null);
        updates.await(1006);
        assertEquals(1, updates.rankOf(1005));
        assertEquals(1, updates.rankOf(1006));

        // other-1 gives pad-1 back; on the next poll the server hands it to the head of its queue,
        // this user, and the control takes pad-1 with code 1007.
        post("device/disconnect/apply", new JSONObject().put("userId", "other-1").put("padCode", "pad-1"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        updates.await(1007);
        assertEquals("pad-1", control.getDeviceId());
        assertFalse(QueueManager.getInstance().isQueuing());

        Result<String> started = new Result<>();
        control.startGame(activityWithContainer(), CONTAINER, started);
        // Now that the control holds a device, the same start call gives 1002.
        assertEquals(1002, started.await());
        control.stopGame();
    }

    @Test
    public void exitQueueLeavesTheServersQueueAndStopsPolling() throws Exception {
        // The host keeps its control, as the queue manager holds its listeners weakly.
        DeviceControl control = applyQueued();
        Updates updates = new Updates();
        assertTrue(manager.joinQueue(game, 0, updates));
        awaitQueuing();
        manager.exitQueue();
        updates.await(1008);
        // Keeps control reachable until the exit code has come, so that its weakly held listener
        // is not collected mid-test.
        Reference.reachabilityFence(control);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !QueueManager.getInstance().isQueuing();
            }
        });
        // Asked as this install's user, the server answers ranking -1, so the user is no longer in
        // its queue.
        JSONObject info = post("queue/info", new JSONObject().put("userId", DeviceUtils.getUserId(app)).put("appId", 1001));
        assertEquals(-1, info.getJSONObject("data").getJSONObject("queueInfo").getInt("queueRanking"));
    }

    @Test
    public void aFullPoolQueuesOnlyWhenAllowedAndOneControlAtATime() throws Exception {
        Result<DeviceControl> refused = new Result<>();
        manager.applyCloudDevice(game, false, refused);
        // Without queuing allowed, the full pool is refused with -1001.
        assertEquals(-1001, refused.await());
        applyQueued();
        Result<DeviceControl> second = new Result<>();
        // A second queued apply while the first control is still waiting gets -1009.
        manager.applyCloudDevice(game, true, second);
        assertEquals(-1009, second.await());
    }

    @Test
    public void aQueueTheServerNoLongerHoldsEndsWith1010() throws Exception {
        applyQueued();
        Updates updates = new Updates();
        assertTrue(manager.joinQueue(game, 0, updates));
        awaitQueuing();
        // Removes the user from the server's queue without the SDK knowing; the next poll then
        // answers ranking -1, which ends the queue with 1010.
        post("queue/exit", new JSONObject().put("userId", DeviceUtils.getUserId(app)).put("appId", 1001));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        updates.await(1010);
        assertFalse(QueueManager.getInstance().isQueuing());
    }
}
