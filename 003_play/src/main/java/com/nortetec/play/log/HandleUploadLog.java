/*
 * Builds and sends log records for the player through a single shared HandleLog. setAppKey must
 * come before init, because init copies the matching key into the record at that moment. init
 * replaces the HandleLog and fills the fields every record shares. sendLogToServer then overwrites
 * the per-record fields on that same bean and hands it to uploadLog. Both methods are
 * synchronized, so a send never sees a half-initialised bean and two sends cannot mix their
 * fields.
 */
package com.nortetec.play.log;

import android.app.Application;

import com.nortetec.uploadlog.HandleLog;
import com.nortetec.uploadlog.bean.LogInfoBean;

/**
 * Player side of the log upload: one HandleLog per process. init fills the fields every record
 * shares, and sendLogToServer posts one record with its own action, code and message.
 */
public class HandleUploadLog {
    /**
     * Read only by init, so a later setAppKey takes effect at the next init and not before.
     */
    private static String sAppKeyDebug;
    private static String sAppKeyCommercial;

    private static final HandleUploadLog sInstance = new HandleUploadLog();

    /**
     * Used as is when sendLogToServer is called before any init, in which case the record carries
     * none of init's fields.
     */
    private HandleLog mHandleLog = new HandleLog();

    private HandleUploadLog() {
    }

    public static void setAppKey(String appKeyDebug, String appKeyCommercial) {
        sAppKeyDebug = appKeyDebug;
        sAppKeyCommercial = appKeyCommercial;
    }

    public static HandleUploadLog getInstance() {
        return sInstance;
    }

    /**
     * Starts a fresh HandleLog, so its upload URL is read again. isCommercial picks which of the
     * two keys goes into the records. Device info includes an outside IP request.
     */
    public synchronized void init(Application application, String sdkVersion, String packageName, boolean isCommercial) {
        mHandleLog = new HandleLog();
        LogInfoBean logInfo = mHandleLog.getLogInfoBean();
        logInfo.setSdkVersion(sdkVersion);
        logInfo.setPackageName(packageName);
        logInfo.setAppkey(isCommercial ? sAppKeyCommercial : sAppKeyDebug);
        mHandleLog.setCommonLogInfo(application);
    }

    /**
     * Posts off the calling thread. Returns at once; the fields are read into the JSON before it
     * returns, so the next call does not change this record.
     */
    public synchronized void sendLogToServer(int action, String errorCode, String errorMessage, String padCode) {
        // The same bean serves every call. Each send sets all four per-record fields, so no value
        // from the previous record carries over.
        LogInfoBean logInfo = mHandleLog.getLogInfoBean();
        logInfo.setAction(action);
        logInfo.setErrorCode(errorCode);
        logInfo.setErrorMessage(errorMessage);
        logInfo.setPadCode(padCode);
        mHandleLog.uploadLog();
    }
}
