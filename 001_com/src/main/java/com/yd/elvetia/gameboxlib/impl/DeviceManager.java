/*
 * Acquires and releases cloud game or phone devices. The isNewPass flag picks DeviceRequest or
 * OldDeviceRequest for the network call. Acquisition runs inside a task posted to DxOptThreadPool
 * and reports its outcome only through DeviceHandleCallback. Release runs in the caller's thread
 * and returns a boolean. Mock info is sent only for non-developer sessions with a non-empty mock
 * map.
 */
package com.yd.elvetia.gameboxlib.impl;

import android.content.Context;

import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.impl.model.DeviceInfo;
import com.yd.elvetia.gameboxlib.impl.model.GameInfoInner;
import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;
import com.yd.elvetia.gameboxlib.impl.net.OldDeviceRequest;
import com.yd.elvetia.gameboxlib.impl.threadpool.DxOptThreadPool;

import java.util.HashMap;
import java.util.Map;

public class DeviceManager {

    private Context mContext;
    public DeviceManager(Context context) {
        // Keeps the application context, so the manager does not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * For each acquire call with a non-null callback, exactly one of these methods is invoked.
     * acquirePhoneDevice never calls onQueue.
     */
    public interface DeviceHandleCallback {
        /**
         * 获取设备成功回调
         */
        void onSuccess(DeviceInfo deviceInfo);

        /**
         * 获取设备失败回调
         */
        void onFail(int status);

        /**
         * 排队中
         */
        void onQueue(DeviceInfo deviceInfo);
    }

    /**
     * 申请云游戏/手机设备
     *
     * @param type      1手机，0游戏设备
     *                  pas渠道版本，游戏，和手机代码是合并操作
     */
    public void acquireDevice(final boolean isNewPass, final DeviceInfo.DeviceType type, final String appId, final boolean playQueue, final HashMap<String, String> scriptMap, final DeviceHandleCallback callback) {
        // The request and the callback both run inside the posted task, so the method itself
        // returns no result.
        DxOptThreadPool.getInstance().addUiTask(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo;
                if (isNewPass) {
                    deviceInfo = DeviceRequest.acquireDevice(mContext, appId, playQueue, type, scriptMap);
                } else {
                    deviceInfo = OldDeviceRequest.acquireDevice(mContext, appId, playQueue, type);
                }
                // The requested type is stamped only on devices reported as available (status 0).
                if (deviceInfo != null && deviceInfo.getStatus() == DeviceCode.ACQUIREDEVICE_DEVICE_AVAILABLE) {
                    deviceInfo.setType(type.getType());
                }
                if (null != callback) {
                    if (null != deviceInfo) {
                        // Dispatch on the returned status. Status 0 goes to onSuccess. Status 1
                        // with queue info goes to onQueue. Status 1 without queue info goes to
                        // onFail(1), as do other statuses such as 2, 3 or -2.
                        if (deviceInfo.getStatus() == DeviceCode.ACQUIREDEVICE_DEVICE_AVAILABLE) {
                            callback.onSuccess(deviceInfo);
                        } else {
                            if (deviceInfo.getQueueInfo() != null
                                    && deviceInfo.getStatus() == DeviceCode.ACQUIREDEVICE_NO_DEVICE) {
                                callback.onQueue(deviceInfo);
                            } else {
                                callback.onFail(deviceInfo.getStatus());
                            }
                        }
                    } else {
                        // A null response carries no status, so it is reported as
                        // ACQUIREDEVICE_OTHER_ERROR (-1).
                        callback.onFail(DeviceCode.ACQUIREDEVICE_OTHER_ERROR);
                    }
                }
            }
        });
    }

    /**
     * 释放当前设备
     *
     * @param deviceInfo 当前连接设备
     * @return 释放结果
     */
    public boolean releaseDevice(boolean isNewPass, DeviceInfo deviceInfo, GameInfoInner gameInfo, HashMap<String, Object> extraParams) {
        // With a null device, no request is sent and false is returned.
        boolean ret = false;
        if (null != deviceInfo) {
            if (isNewPass) {
                ret = DeviceRequest.operateDevice(mContext, "/disconnect/apply", deviceInfo, extraParams);
            } else {
                // On the old path, missing game info means a cloud phone release. Otherwise the
                // device is disconnected with the game id passed as a string.
                if (gameInfo == null) {
                    ret = OldDeviceRequest.releaseCloudPhone(mContext, deviceInfo);
                } else {
                    ret = OldDeviceRequest.operateDevice(mContext, "/disconnect", deviceInfo, gameInfo.getGid() + "");
                }
            }
        }
        return ret;
    }

    /**
     * Passes null game info and null extra params. On the old path this always takes the cloud
     * phone release.
     */
    public boolean releaseDevice(boolean isNewPass, DeviceInfo deviceInfo) {
        return releaseDevice(isNewPass, deviceInfo, null, null);
    }

    /**
     * 申请云手机
     *
     * @param vmCode 云手机的编码
     */
    public void acquirePhoneDevice(final boolean isNewPass, final DeviceInfo.DeviceType type, final String vmCode, final DeviceHandleCallback callback) {
        DxOptThreadPool.getInstance().addUiTask(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo;
                if (isNewPass) {
                    // The new path does not pass the type to the request. The type is still used
                    // below to stamp an available device.
                    deviceInfo = DeviceRequest.acquireDevice(mContext, vmCode, null);
                } else {
                    deviceInfo = OldDeviceRequest.acquirePhoneDevice(mContext, vmCode, type);
                }
                if (deviceInfo != null && deviceInfo.getStatus() == DeviceCode.ACQUIREDEVICE_DEVICE_AVAILABLE) {
                    deviceInfo.setType(type.getType());
                }
                if (null != callback) {
                    if (null != deviceInfo) {
                        if (deviceInfo.getStatus() == DeviceCode.ACQUIREDEVICE_DEVICE_AVAILABLE) {
                            callback.onSuccess(deviceInfo);
                        } else {
                            // There is no queue branch here, so status 1 ends in onFail like any
                            // other non-zero status.
                            callback.onFail(deviceInfo.getStatus());
                        }
                    } else {
                        callback.onFail(DeviceCode.ACQUIREDEVICE_OTHER_ERROR);
                    }
                }
            }
        });
    }

    /**
     * 获取设备mock信息
     * <p>
     * 设备mock信息仅作mock显示用途，不应用于判断业务逻辑
     */
    public void mockDeviceInfo(DeviceInfo vmInfo, String packageName, boolean isDev) {
        Map mockInfo = GameBoxManager.getInstance(mContext).getDeviceMockInfo();
        if (null == vmInfo) {
            return;
        }
        // For developer debugging, mock reporting is skipped entirely.
        if (isDev) {
            // 特殊处理：如果是开发者调试，关闭mock功能
            return;
        }
        // The request is made only when there is mock data to send.
        if (!mockInfo.isEmpty()) {
            OldDeviceRequest.mockDeviceInfo(mContext, vmInfo.getDeviceId(), packageName, mockInfo);
        }
    }
}
