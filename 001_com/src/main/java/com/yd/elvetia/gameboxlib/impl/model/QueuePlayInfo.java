/*
 * Groups the game, the assigned device and the priority of one queue entry, with a poll interval
 * that defaults to 5 seconds.
 */
package com.yd.elvetia.gameboxlib.impl.model;

/**
 * 一次排队的游戏与设备信息
 */
public class QueuePlayInfo {
    // 排队信息查询间隔，单位秒
    private static final int DEFAULT_UPDATE_INTERVAL = 5;

    public GameInfoInner gameInfo;
    // 排到后分配的设备
    public DeviceInfo deviceInfo;
    public int priority;
    /**
     * Public and mutable, so a caller may override the 5 second default for each entry.
     */
    public int queueUpdateInterval = DEFAULT_UPDATE_INTERVAL;

    public QueuePlayInfo(GameInfoInner gameInfo, DeviceInfo deviceInfo, int priority) {
        this.gameInfo = gameInfo;
        this.deviceInfo = deviceInfo;
        this.priority = priority;
    }
}
