/*
 * Fetches game catalogue entries from the game list endpoint, with paging and optional id, package
 * name and name filters, and maps each JSON item into a GameInfoInner. queryGameInfo narrows this
 * to one game by asking for page 1 of size 1 filtered by id, and the two-argument overload pages
 * without filters. A failed request or a failed top-level parse is logged when debugging and
 * reported as null rather than as an empty list.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.text.TextUtils;

import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.DebugConfig;
import elvetia.gamebox.HttpClient;
import elvetia.gamebox.Logger;

public class GameRequest {
    private static final String TAG = "GameRequest";

    /**
     * Returns null both when the request fails and when no game matches the id.
     */
    public static GameInfoInner queryGameInfo(Context context, int gid) {
        List<GameInfoInner> gameInfos = queryGameInfos(context, 1, 1, String.valueOf(gid), null, null);
        if (gameInfos == null || gameInfos.isEmpty()) {
            return null;
        } else {
            return gameInfos.get(0);
        }
    }

    public static List<GameInfoInner> queryGameInfos(Context context, int pageNo, int pageSize) {
        return queryGameInfos(context, pageNo, pageSize, null, null, null);
    }

    /**
     * The query string and the params map carry the same keys. The list is empty when "data" is an
     * empty array, and null on any exception, including a missing "data" key.
     */
    public static List<GameInfoInner> queryGameInfos(Context context, int pageNo, int pageSize,
                                                String id, String packageName, String name) {
        List<GameInfoInner> infos = new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder();
            Map<String, Object> params = new HashMap<>();
            sb.append("pageNo=" + pageNo);
            sb.append("&pageSize=" + pageSize);
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);
            if (!TextUtils.isEmpty(id)) {
                sb.append("&id=" + id);
                params.put("id", id);
            }
            if (!TextUtils.isEmpty(packageName)) {
                sb.append("&packageName=" + packageName);
                params.put("packageName", packageName);
            }
            if (!TextUtils.isEmpty(name)) {
                // Only the name is URL-encoded in the query string, using the platform default
                // charset, so a space becomes '+'. The map keeps the raw name, and id and package
                // name are appended as given.
                sb.append("&name=" + URLEncoder.encode(name));
                params.put("name", name);
            }
            String responseData = HttpClient.get(context, ServerUrl.GAME_LIST_URL,
                    sb.toString(), params);
            if (DebugConfig.enabled) {
                Logger.d(TAG, "queryGameInfo = " + responseData);
            }
            JSONObject jsonObject = new JSONObject(responseData);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-object entry gives null here, and parseGameInfo then throws a
                    // NullPointerException. Its own catch handles only JSONException, so the outer
                    // catch makes the whole call return null.
                    JSONObject item = jsonArray.optJSONObject(i);
                    GameInfoInner gameInfo = parseGameInfo(item);
                    infos.add(gameInfo);
                }
            }
        } catch (Exception e) {
            if (DebugConfig.enabled) {
                Logger.e(TAG, "queryGameInfos = ", e);
            }
            return null;
        }
        return infos;
    }

    /**
     * Missing fields become 0 or an empty string. Snapshot URLs are set only for a non-empty
     * appCarousel. A JSONException while reading the carousel is swallowed, and the game is
     * returned without a snapshot list.
     */
    private static GameInfoInner parseGameInfo(JSONObject jsonObject) {
        GameInfoInner gameInfo = new GameInfoInner();
        try {
            gameInfo.setGid(jsonObject.optInt("id"));
            gameInfo.setPkgName(jsonObject.optString("packageName"));
            gameInfo.setName(jsonObject.optString("name"));
            gameInfo.setSize(jsonObject.optInt("size"));
            gameInfo.setIconUrl(jsonObject.optString("logoUrl"));
            gameInfo.setBannerUrl(jsonObject.optString("bannerUrl"));
            gameInfo.setDescription(jsonObject.optString("desc"));
            gameInfo.setDownloadUrl(jsonObject.optString("downloadUrl"));
            gameInfo.setPlayCount(jsonObject.optInt("launchCount"));
            gameInfo.setTotalTime(jsonObject.optInt("totalTime"));
            gameInfo.setUsedTime(jsonObject.optInt("usedTime"));
            // 试玩包包名 和 游戏包包名 默认同一个
            gameInfo.setDemoPkgName(jsonObject.optString("packageName"));
            JSONArray jsonArray = jsonObject.optJSONArray("appCarousel");
            if (jsonArray != null && jsonArray.length() > 0) {
                List<String> snapshotUrlList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    snapshotUrlList.add(jsonArray.getString(i));
                }
                gameInfo.setSnapshotUrl(snapshotUrlList);
            }
        } catch (JSONException e) {
        }
        return gameInfo;
    }
}
