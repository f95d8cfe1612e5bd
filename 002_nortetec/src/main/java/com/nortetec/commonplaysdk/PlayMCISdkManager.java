/*
 * Android player manager that adds static server-request helpers and routes player events to a
 * single app callback. The static methods pass their arguments straight on to SWHttp. setParams
 * stores the app callback and registers the internal eventListener with the parent player. The
 * listener then turns each player event into a PlaySdkCallbackInterface call. The callback can be
 * replaced at any time through setSdkCallback.
 */
package com.nortetec.commonplaysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.nortetec.api.ConnectDevicesParams;
import com.nortetec.api.MCIPaasApi;
import com.nortetec.play.InitCallback;
import com.nortetec.play.MCISdkView;
import com.nortetec.play.MciPlayer;
import com.nortetec.play.PlayerListener;
import com.nortetec.play.VideoPlayer;

public class PlayMCISdkManager extends MciPlayer {

    /**
     * Shared callback that ignores the init result, so callers of init get no success or failure
     * notice.
     */
    private static InitCallback noOpCallback = new InitCallback() {
        @Override
        public void onInitResult(int code, String message) {
        }
    };

    /**
     * SDK初始化，使用本地so库
     */
    public static void init(Application context, String serverId, int channelId, boolean debug) {
        // Must be set before MciPlayer.init so that initialization uses the bundled native
        // libraries.
        MciPlayer.setUseLocalSo(true);
        MciPlayer.init(context, serverId, channelId, debug, noOpCallback,
                "http://lib-verify.example", "123", "789", true, "/sdcard/mci/log/client/");

    }

    public interface HttpSign extends SWHttp.SWSign{

    }

    public interface OnResponseListener extends SWHttp.OnResponseListener{

    }

    public static void getGameList(HttpSign sign, int timeoutSec, OnResponseListener listener){
        SWHttp.appListRequest(sign,timeoutSec,listener);
    }

    /**
     * The parameters are passed to SWHttp in the same order; units for timeout are not converted
     * here.
     */
    public static void getdevicesList(HttpSign sign,int appId, int timeout, int pageSize, int groupId, OnResponseListener listener) {
        SWHttp.devicesListRequest(sign, appId, timeout, pageSize, groupId, listener);
    }

    /**
     * Selects a device by appId; the overload below takes an IP address in that position instead.
     */
    public static void connectDevice(HttpSign sign,String uuid,long onlineTime, int groupId, int appId, String packageName, int timeOutSec, int actionTimeoutMSec, boolean freeze,OnResponseListener listener){
        SWHttp.connectRequest(sign,uuid,onlineTime,groupId,appId,packageName,timeOutSec,actionTimeoutMSec,freeze,listener);
    }

    public static void connectDevice(HttpSign sign,String uuid,long onlineTime, int groupId, String ip, String packageName, int timeOutSec, int actionTimeoutMSec, boolean freeze,OnResponseListener listener){
        SWHttp.connectRequest(sign,uuid,onlineTime,groupId,ip,packageName,timeOutSec,actionTimeoutMSec,freeze,listener);
    }

    /**
     * Leaves the request body to SWHttp working with the ConnectDevicesParams subclass.
     */
    public static void connectDevice(HttpSign sign, ConnectDevicesParams connectDevicesParams,OnResponseListener listener){
        SWHttp.connectRequest(sign,connectDevicesParams,listener);
    }

    public static void disconnectDevice(HttpSign sign,String uuid,int groupId,String appCode){
        SWHttp.disconnectRequest(sign,uuid,groupId,appCode);
    }

    public static void simulatePhoneInfo(MCIPaasApi mciPaasApi, int type, int keep,int second, SWHttp.OnResponseListener listener) {
        SWHttp.simulatePhoneInfo(mciPaasApi,type,keep,second,listener);

    }

    /**
     * The parent gets eventListener instead of the app callback, so every player event passes
     * through the mapping below; a null callback just silences the events.
     */
    public int setParams(String uuid, String token, int channel, int serverKey, MCISdkView sdkView, PlaySdkCallbackInterface callback) {
        sdkCallback = callback;
        return super.setParams(uuid, token, channel, serverKey, sdkView, eventListener);
    }

    public void setSdkCallback(PlaySdkCallbackInterface callback) {
        this.sdkCallback = callback;
    }

    /**
     * Package-private and replaceable; each listener method reads it when the event arrives, so a
     * swap takes effect on the next event.
     */
    PlaySdkCallbackInterface sdkCallback = null;

    /**
     * Translates player events: status to onReconnecting, completion to onConnected, play errors
     * and timeouts to onDisconnected, and so on.
     */
    private PlayerListener eventListener = new PlayerListener() {
        @Override
        public void onStatusChanged(int status) {
            if (sdkCallback != null)
                sdkCallback.onReconnecting(status);
        }

        @Override
        public void onCompleted() {
            if (sdkCallback != null)
                sdkCallback.onConnected();
        }

        @Override
        public void onPlayError(int errorCode) {
            if (sdkCallback != null)
                sdkCallback.onDisconnected(errorCode);
        }

        @Override
        public void onTransparentMsg(int msgType, int port, int result, String token, String data) {
            if (sdkCallback != null) {
                sdkCallback.onTransparentMsg(msgType, port, result, token, data);
            }
        }

        // Resizes the attached view before notifying the app, so the view already has the new size
        // when onVideoSizeChanged arrives.
        @Override
        public void onSensorRequest(int width, int height) {
            if (null != getMCISdkView()) {
                getMCISdkView().setVideoSize(width, height);
            }
            if (sdkCallback != null)
                sdkCallback.onVideoSizeChanged(width, height);
        }

        @Override
        public void onStateChanged(int orientation) {
            if (null != getMCISdkView()) {
                getMCISdkView().setVideoOrientation(orientation);
            }
            if (sdkCallback != null)
                sdkCallback.onScreenRotation(orientation);
        }

        @Override
        public void onProgressChanged(int flag, int value) {
            if (sdkCallback != null)
                sdkCallback.onSensorInput(flag, value);
        }

        @Override
        public void onMessage(String value) {
            if (sdkCallback != null)
                sdkCallback.onPlayInfo(value);
        }

        // Turns a timeout into a disconnect code: type 1 gives 20005 and any other type gives
        // 20004; timeoutMs is not passed on.
        @Override
        public void onTimestamp(int timeoutType, long timeoutMs) {
            if (sdkCallback != null) {
                int value;
                switch (timeoutType) {
                    case 1:
                        value = 20005;
                        break;
                    default:
                        value = 20004;
                }
                sdkCallback.onDisconnected(value);
            }
        }

        @Override
        public void onVideoSizeUpdated(VideoPlayer player, int width, int height) {
            if (sdkCallback != null)
                sdkCallback.onVideoSizeChanged(width, height);
        }

        // This player event reaches the app as onRenderedFirstFrame, not as onVideoSizeChanged.
        @Override
        public void onVideoSizeChanged(VideoPlayer player, int width, int height) {
            if (sdkCallback != null)
                sdkCallback.onRenderedFirstFrame(width, height);
        }
    };


    @Deprecated
    public PlayMCISdkManager(Activity activity) {
        this(activity, false);
    }

    /**
     * The deprecated Activity constructor calls this with isSimulatorSDK false.
     */
    public PlayMCISdkManager(Context context, boolean isSimulatorSDK) {
        super(context, isSimulatorSDK);
    }
}
