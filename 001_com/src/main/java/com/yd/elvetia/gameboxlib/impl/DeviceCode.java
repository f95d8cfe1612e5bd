/*
 * Shared constants for cloud device handling: status codes for acquiring a device, result codes,
 * string keys and device operation selectors. Values repeat across groups, so a number means
 * something only within its own group. For example, 1 is OPERAT_SUCCESS, ACQUIREDEVICE_NO_DEVICE
 * and DEVICE_OPERATE_WIPEDATA.
 */
package com.yd.elvetia.gameboxlib.impl;

public class DeviceCode {
    /**
     * 操作成功
     */
    public static final int OPERAT_SUCCESS = 1;

    /**
     * 获取设备成功,设备可用
     */
    public static final int ACQUIREDEVICE_DEVICE_AVAILABLE = 0;
    /**
     * 当前无可用设备，用户是否加入游戏排队
     */
    public static final int ACQUIREDEVICE_NO_DEVICE = 1;
    /**
     * 游戏即将到期
     */
    public static final int ACQUIREDEVICE_PLAY_TIME_OUT = 2;

    /**
     * 获取设备失败，其它错误
     */
    public static final int ACQUIREDEVICE_OTHER_ERROR = -1;

    /**
     * 网络异常
     */
    public static final int ACQUIREDEVICE_NETWORK_ERROR = -2;

    /**
     * 云手机使用到期
     */
    public static final int ACQUIREDEVICE_EXPIRED = 3;

    /**
     * Result codes. Their values are kept apart from the small acquire status numbers above.
     */
    public static final int RESULT_LAUNCH_DEVICE = 1000;

    public static final int RESULT_CODE_REBOOT = 2000;
    public static final int RESULT_CODE_WIPEDATA = 9527;

    /**
     * String keys under which the device type, pad code, game id, IMEI and queue flag are passed.
     */
    public static final String EXTRA_DEVICE_TYPE = "padType";
    public static final String EXTRA_DEVICE_PADCODE = "padCode";
    public static final String EXTRA_INVITE_GAME_ID = "appId";
    public static final String EXTRA_IMEI = "imei";
    public static final String EXTRA_PLAY_QUEUE = "joinQueue";

    /**
     * Operation selectors. Compare them only with each other, because 1 and 2 are also acquire
     * status values.
     */
    public static final int DEVICE_OPERATE_WIPEDATA = 1;
    public static final int DEVCIE_OPERATE_REBOOT = 2;
}
