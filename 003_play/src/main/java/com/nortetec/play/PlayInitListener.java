/*
 * Interface that the library initialization uses to report its single outcome back to the caller.
 */
package com.nortetec.play;

/**
 * Result of PlaySdkManager.init. resultCode 0 means the library is loaded; 10005 means it failed,
 * and msg says why.
 */
public interface PlayInitListener {
    void initCallBack(int resultCode, String msg);
}
