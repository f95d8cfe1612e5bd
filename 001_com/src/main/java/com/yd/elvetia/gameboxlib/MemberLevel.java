/*
 * Membership tiers, whose ordinals follow declaration order: 0, 1, 2.
 */
package com.yd.elvetia.gameboxlib;

/**
 * 会员等级，排队时以ordinal发送给服务端
 */
public enum MemberLevel {
    NORMAL, VIP, SVIP
}
