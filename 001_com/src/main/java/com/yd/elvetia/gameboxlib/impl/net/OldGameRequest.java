/*
 * Fetches game catalogue entries from the /apps endpoint under ServerUrl.OLD_GAME_HOST with GET
 * requests and maps each JSON entry to a GameInfoInner through parseGameInfo. The three queries
 * differ only in their query string: a page by start and limit, a single app id, or a package
 * name. Each one adds the URL-encoded cuid from DeviceUtils and reads the "apps" array inside the
 * reply's "response" object.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;

import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.DeviceUtils;
import elvetia.gamebox.HttpClient;
import elvetia.gamebox.Logger;

public class OldGameRequest {
    private static final String TAG = "OldGameRequest";

    /**
     * Returns an empty list when "apps" is empty and null when anything throws, so callers can
     * tell "no games" from a failed request. Example: start=1, limit=20 sends "start=0&limit=20".
     */
    public static List<GameInfoInner> queryGameInfos(Context context, int start, int limit) {
        List<GameInfoInner> games = new ArrayList<GameInfoInner>();
        // 调用方的start从1开始，接口从0开始
        start--;
        try {
            String response = HttpClient.get(context, ServerUrl.OLD_GAME_HOST + "/apps", "start=" + start + "&limit=" + limit + "&cuid=" + URLEncoder.encode(DeviceUtils.getCuid(context)));
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "queryGameInfos = " + response);
            }
            // getJSONArray throws when "apps" is absent, and a missing "response" throws a null
            // access. Both cases end in the catch and return null rather than taking the
            // empty-list branch.
            JSONArray array = new JSONObject(response).optJSONObject("response").getJSONArray("apps");
            if (array == null || array.length() <= 0) {
                return games;
            }
            for (int i = 0; i < array.length(); i++) {
                GameInfoInner game = parseGameInfo(array.optJSONObject(i));
                games.add(game);
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.error(TAG, "queryGameInfos = ", e);
            }
            return null;
        }
        return games;
    }

    /**
     * Looks up a game by app id and keeps only the first entry of "apps". Unlike the list queries,
     * it returns null both for an empty result and for a failure.
     */
    public static GameInfoInner queryGameInfo(Context context, int id) {
        GameInfoInner game = null;
        try {
            String response = HttpClient.get(context, ServerUrl.OLD_GAME_HOST + "/apps", "appid=" + id + "&cuid=" + URLEncoder.encode(DeviceUtils.getCuid(context)));
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "queryGameInfo = " + response);
            }
            JSONArray array = new JSONObject(response).optJSONObject("response").getJSONArray("apps");
            if (array == null || array.length() <= 0) {
                return null;
            }
            game = parseGameInfo(array.getJSONObject(0));
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.error(TAG, "queryGameInfo = ", e);
            }
        }
        return game;
    }

    /**
     * Looks up games by package name, sending the URL-encoded input together with a fixed status=0
     * filter. As with queryGameInfos, it returns an empty list for no matches and null on failure.
     */
    public static List<GameInfoInner> queryGameInfo(Context context, String input) {
        List<GameInfoInner> games = new ArrayList<GameInfoInner>();
        try {
            String response = HttpClient.get(context, ServerUrl.OLD_GAME_HOST + "/apps", "pkgname" + "=" + URLEncoder.encode(input) + "&status=0&cuid=" + URLEncoder.encode(DeviceUtils.getCuid(context)));
            if (DebugConfig.enabled) {
                Logger.debug(TAG, "queryGameInfo = " + response);
            }
            JSONArray array = new JSONObject(response).optJSONObject("response").getJSONArray("apps");
            if (array == null || array.length() <= 0) {
                return games;
            }
            for (int i = 0; i < array.length(); i++) {
                GameInfoInner game = parseGameInfo(array.optJSONObject(i));
                games.add(game);
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.error(TAG, "queryGameInfo = ", e);
            }
            return null;
        }
        return games;
    }

    /**
     * Absent fields fall back to 0 or "" through the opt* getters. Snapshot URLs are set only when
     * appCarousel is non-empty. A JSONException while reading the carousel is swallowed, and the
     * game is still returned with the fields set above but without snapshots.
     */
    private static GameInfoInner parseGameInfo(JSONObject object) {
        GameInfoInner game = new GameInfoInner();
        try {
            game.setGid(object.optInt("id"));
            game.setPkgName(object.optString("pkgName"));
            game.setName(object.optString("name"));
            game.setSize(object.optInt("size"));
            game.setIconUrl(object.optString("logo"));
            game.setBannerUrl(object.optString("banner"));
            game.setDescription(object.optString("intro"));
            game.setDownloadUrl(object.optString("downloadUrl"));
            game.setPlayCount(object.optInt("launchCount"));
            game.setTotalTime(object.optInt("totalTime"));
            game.setUsedTime(object.optInt("usedTime"));
            game.setDemoPkgName(object.optString("demoPkgName"));

            JSONArray appCarousel = object.optJSONArray("appCarousel");
            if (appCarousel != null && appCarousel.length() > 0) {
                List<String> snapshots = new ArrayList<String>();
                for (int j = 0; j < appCarousel.length(); j++) {
                    snapshots.add(appCarousel.getString(j));
                }
                game.setSnapshotUrl(snapshots);
            }
        } catch (JSONException e) {
        }
        return game;
    }
}
