/*
 * Public queue status for one game: its position and estimated wait, together with the game
 * record.
 */
package com.yd.elvetia.gameboxlib;

/**
 * 排队信息（对外）
 */
public class QueueRankInfo {
    public GameInfo gameInfo;
    // 排队位置
    public long queueRanking;
    // 预计等待时间
    public long queueWaitTime;

    @Override
    public String toString() {
        // Prints gid 0 when no game is attached, so toString never dereferences a null gameInfo.
        return "QueueRankInfo{" +
                "gid=" + (gameInfo == null ? 0 : gameInfo.gid) +
                ", queueRanking=" + queueRanking +
                ", queueWaitTime=" + queueWaitTime +
                '}';
    }
}
