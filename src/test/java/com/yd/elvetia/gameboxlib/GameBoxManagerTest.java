package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameBoxManagerTest extends CloudTestBase {

    @Test
    public void queryGameListReturnsTheServersGames() {
        GameBoxManager manager = GameBoxManager.getInstance(app);
        manager.init(APP_KEY, APP_SECRET, "test");
        List<GameInfo> games = manager.queryGameList(0, 10);
        assertEquals(3, games.size());
        assertEquals("com.example.racer", games.get(0).pkgName);
    }
}
