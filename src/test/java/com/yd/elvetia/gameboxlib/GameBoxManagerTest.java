/*
 * Checks GameBoxManager against the local cloud test server through both the new and the old API:
 * game queries, applying for a cloud device, taking a device over by its token, and the code each
 * failure gives. Every test gets its manager from the shared getInstance and initialises it for
 * one API. Applies are asynchronous, so each goes into a Result whose await returns the code the
 * callback gave. Where a test needs a manager that holds nothing yet, it clears the static field
 * instance before asking getInstance again.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.yd.elvetia.gameboxlib.impl.model.GameQualityInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GameBoxManagerTest extends CloudTestBase {

    /**
     * Only gid and pkgName are set, and pkgName is a placeholder such as pkg1003 for 1003; the
     * asserts on updateGameInfo show that play time and download URL come back from the server,
     * not from this object.
     */
    private static GameInfo game(int gid) {
        GameInfo game = new GameInfo();
        game.gid = gid;
        game.pkgName = "pkg" + gid;
        return game;
    }

    /**
     * The boolean picks the API the manager talks to, and the shared assertions below must hold
     * for either choice.
     */
    private GameBoxManager newManager(boolean useNewServer) {
        GameBoxManager manager = GameBoxManager.getInstance(app);
        manager.init(APP_KEY, APP_SECRET, "test", useNewServer);
        return manager;
    }

    /**
     * Starts the apply and returns at once; the tests read data only after await has given 1000.
     */
    private static Result<DeviceControl> apply(GameBoxManager manager, int gid) {
        Result<DeviceControl> result = new Result<>();
        manager.applyCloudDevice(game(gid), result);
        return result;
    }

    /**
     * Shared by the new-API and old-API tests, so every assertion here has to hold on both: three
     * games in all, the racer listed first, and game 1003 coming back with play time 600.
     */
    private void assertQueriesAnswer(GameBoxManager manager) {
        List<GameInfo> games = manager.queryGameList(0, 10);
        assertEquals(3, games.size());
        assertEquals("com.example.racer", games.get(0).pkgName);
        // pages count from 0: the second page of two holds the third game
        assertEquals(1003, manager.queryGameList(1, 2).get(0).gid);
        assertEquals("com.example.puzzle", manager.queryGame(1002).pkgName);
        assertEquals(1003, manager.queryGames("com.example.arena").get(0).gid);
        GameInfo updated = manager.updateGameInfo(game(1003));
        assertEquals(600, updated.usedTime);
        assertEquals("http://127.0.0.1/apk/1003.apk", updated.downloadUrl);
    }

    @Test
    public void queriesReturnTheServersGames() {
        GameBoxManager manager = newManager(true);
        assertQueriesAnswer(manager);
        // The new API matches part of the game name, so Demo Puzzle finds game 1002.
        assertEquals(1002, manager.queryNameGames("Demo Puzzle").get(0).gid);
    }

    @Test
    public void queriesReturnTheOldServersGames() {
        GameBoxManager manager = newManager(false);
        assertQueriesAnswer(manager);
        // On the old API a name search gives null here rather than a list.
        assertNull(manager.queryNameGames("Puzzle"));
    }

    @Test
    public void applyCloudDeviceHoldsADeviceAndReports() throws Exception {
        GameBoxManager manager = newManager(true);
        Result<DeviceControl> result = apply(manager, 1001);
        assertEquals(1000, result.await());
        assertEquals("pad-1", result.data.getDeviceId());
        // One of the pool's two devices is still free after pad-1 is taken.
        assertEquals(1, server.freeDevices());
        // A second apply from the same manager while it holds pad-1 is answered -1005 rather than
        // with a second device, even for another game.
        assertEquals(-1005, apply(manager, 1002).await());
        // Event reports are sent in the background, so this retries until both keys have reached
        // the server; the keys are joined with spaces and matched as substrings.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String keys = "";
                for (JSONObject report : server.reports()) {
                    keys += report.optString("key") + " ";
                }
                return keys.contains("prpgp") && keys.contains("gadt");
            }
        });
    }

    @Test
    public void applyCloudDeviceOnTheOldServer() throws Exception {
        Result<DeviceControl> result = apply(newManager(false), 1001);
        assertEquals(1000, result.await());
        assertEquals("pad-1", result.data.getDeviceId());
        assertEquals(3, result.data.getDeviceInfo().getGameQualityInfos().size());

        // a server with a fourth preset lists four values, the highest level first
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/cloud-server/cloud-data.json")), StandardCharsets.UTF_8));
        JSONArray levels = data.getJSONObject("quality").getJSONArray("levels");
        // The copy goes through toString so that setting its level to 4 leaves the first preset
        // unchanged; the server then lists level 4 first and level 1 last.
        levels.put(new JSONObject(levels.getJSONObject(0).toString()).put("level", 4));
        restartServer(data);
        // Cleared so that the apply below comes from a new manager initialised against the
        // restarted server.
        clearStatic(GameBoxManager.class, "instance");
        Result<DeviceControl> four = apply(newManager(false), 1001);
        assertEquals(1000, four.await());
        List<GameQualityInfo> presets = four.data.getDeviceInfo().getGameQualityInfos();
        assertEquals(4, presets.size());
        assertEquals(4, presets.get(0).getResolutionLevel());
        assertEquals(1, presets.get(3).getResolutionLevel());
    }

    @Test
    public void applyCloudDeviceWithTokenTakesTheDeviceOver() throws Exception {
        GameBoxManager manager = newManager(true);
        Result<DeviceControl> first = apply(manager, 1001);
        first.await();
        Result<DeviceControl> busy = new Result<>();
        // Presenting the token on the manager that still holds the device is refused like a second
        // apply.
        manager.applyCloudDeviceWithToken(first.data.getDeviceToken(), busy);
        assertEquals(-1005, busy.await());
        clearStatic(GameBoxManager.class, "instance");
        Result<DeviceControl> result = new Result<>();
        // A new manager that presents the token gets pad-1 back with the same device token instead
        // of a new one.
        newManager(true).applyCloudDeviceWithToken(first.data.getDeviceToken(), result);
        assertEquals(1000, result.await());
        assertEquals("pad-1", result.data.getDeviceId());
        assertEquals(first.data.getDeviceInfo().getToken(), result.data.getDeviceInfo().getToken());
    }

    @Test
    public void errorPathsGiveTheirCodes() throws Exception {
        GameBoxManager manager = GameBoxManager.getInstance(app);
        // Applying before init fails at once with IllegalStateException rather than through the
        // callback.
        try {
            apply(manager, 1001);
            fail("no init");
        } catch (IllegalStateException expected) {
        }
        manager.init(APP_KEY, APP_SECRET, "test", true);

        // Well-formed JSON with a token of {} and timeStamp 1: it parses, yet it is refused with
        // the same -1010 as text that is not JSON at all.
        String stale = new JSONObject().put("token", "{}").put("gid", 1001).put("timeStamp", 1).toString();
        Result<DeviceControl> badToken = new Result<>();
        manager.applyCloudDeviceWithToken("not a token", badToken);
        assertEquals(-1010, badToken.await());
        Result<DeviceControl> staleToken = new Result<>();
        manager.applyCloudDeviceWithToken(stale, staleToken);
        assertEquals(-1010, staleToken.await());

        assertEquals(-1003, apply(manager, 1003).await());
        // both pool devices held by others
        postAsOtherUser("/device/connect/apply", "{\"userId\":\"u2\",\"padType\":0,\"appId\":\"1001\",\"joinQueue\":1}");
        postAsOtherUser("/device/connect/apply", "{\"userId\":\"u3\",\"padType\":0,\"appId\":\"1001\",\"joinQueue\":1}");
        assertEquals(-1001, apply(manager, 1001).await());
        // Frees pad-1 so that a device is available to the next apply.
        postAsOtherUser("/device/disconnect/apply", "{\"userId\":\"u2\",\"padCode\":\"pad-1\"}");
        // a device but no such game
        assertEquals(-1007, apply(manager, 9999).await());
        server.stop();
        // With the server stopped but the network still seen as up, the apply gets -1004.
        assertEquals(-1004, apply(manager, 1001).await());

        goOffline();
        // After goOffline the offline code -1002 wins even though the server is also down, for an
        // apply and for a token alike, so these last checks depend on their order.
        assertEquals(-1002, apply(manager, 1001).await());
        Result<DeviceControl> offline = new Result<>();
        manager.applyCloudDeviceWithToken(stale, offline);
        assertEquals(-1002, offline.await());
    }
}
