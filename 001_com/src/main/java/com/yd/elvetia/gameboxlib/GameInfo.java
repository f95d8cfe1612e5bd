/*
 * Public-field game record for SDK users, filled by GameInfoInner.createSimpleObject, with times
 * in seconds.
 */
package com.yd.elvetia.gameboxlib;

/**
 * 游戏信息（对外）
 */
public class GameInfo {
    // 游戏id
    public int gid;
    // 游戏包名
    public String pkgName;
    // 总时长，秒
    public int totalTime;
    // 已用时长，秒
    public int usedTime;
    // 游戏次数
    public int playCount;
    public String downloadUrl;
    public String iconUrl;
    // 包大小
    public int size;
}
