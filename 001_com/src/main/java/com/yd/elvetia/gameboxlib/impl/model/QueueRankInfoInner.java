/*
 * Internal queue status for one game: its position, estimated wait, queue length and whether
 * queueing is supported.
 */
package com.yd.elvetia.gameboxlib.impl.model;

/**
 * 排队信息（内部）
 */
public class QueueRankInfoInner {
    // 所属游戏
    public GameInfoInner gameInfo;
    // 排队位置，大于0表示排队中
    public long queueRanking;
    // 预计等待时间
    public long queueWaitTime;
    // 排队总人数
    public int playQueueCount;
    // 是否支持排队
    public boolean supportPlayQueue;

    /**
     * Leaves every field at its default: ranking 0, wait 0, no game, and queueing not supported.
     */
    public QueueRankInfoInner() {
    }

    public QueueRankInfoInner(long queueRanking, long queueWaitTime) {
        this.queueRanking = queueRanking;
        this.queueWaitTime = queueWaitTime;
    }

    @Override
    public String toString() {
        // Omits gameInfo, unlike the public QueueRankInfo.toString.
        return "QueueRankInfoInner{" +
                "queueRanking=" + queueRanking +
                ", queueWaitTime=" + queueWaitTime +
                ", playQueueCount=" + playQueueCount +
                ", supportPlayQueue=" + supportPlayQueue +
                '}';
    }
}
