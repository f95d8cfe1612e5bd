/*
 * Internal game model, filled field by field through setters when the game list is parsed, with
 * getters only for the fields other code reads. createSimpleObject copies the public subset into a
 * new GameInfo, while name, banner, description, snapshots and the demo package stay internal.
 * getRemainingTime derives the time left from the two second counters.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import com.yd.elvetia.gameboxlib.GameInfo;

import java.util.List;

/**
 * 游戏信息（内部），由游戏列表接口解析得到
 */
public class GameInfoInner {
    private int gid;
    private String pkgName;
    // 试玩包包名，游戏设备启动此包
    private String demoPkgName;
    private String name;
    private int size;
    private String iconUrl;
    private String bannerUrl;
    private String description;
    private String downloadUrl;
    private int playCount;
    // 总时长与已用时长，单位秒
    private int totalTime;
    private int usedTime;
    /**
     * Stored as given; the setter keeps the caller's list reference rather than a copy.
     */
    private List<String> snapshotUrl;

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getDemoPkgName() {
        return demoPkgName;
    }

    public void setDemoPkgName(String demoPkgName) {
        this.demoPkgName = demoPkgName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public void setSnapshotUrl(List<String> snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    /**
     * 剩余时长，单位秒：totalTime - usedTime。已用完时为0或负数。
     */
    public long getRemainingTime() {
        // The cast makes the subtraction run in long, so extreme counter values cannot wrap. For
        // example, total 3600 and used 1200 give 2400, and used 4000 gives -400, which is not
        // clamped to 0.
        return (long) totalTime - usedTime;
    }

    /**
     * 生成对外的游戏对象
     */
    public GameInfo createSimpleObject() {
        // Builds a new object on every call, so later changes to it do not reach this model. The
        // string fields are shared references to immutable values.
        GameInfo gameInfo = new GameInfo();
        gameInfo.gid = gid;
        gameInfo.pkgName = pkgName;
        gameInfo.totalTime = totalTime;
        gameInfo.usedTime = usedTime;
        gameInfo.playCount = playCount;
        gameInfo.downloadUrl = downloadUrl;
        gameInfo.iconUrl = iconUrl;
        gameInfo.size = size;
        return gameInfo;
    }
}
