/*
 * Public-field holder for one device entry: id, code, status and machine-room address.
 */
package com.yd.elvetia.gameboxlib;

/**
 * 设备列表中的设备状态
 */
public class DeviceStateInfo {
    public int id;
    // 设备编码
    public String padCode;
    // 设备状态
    public int padStatus;
    // 机房地址
    public String idcAddress;
}
