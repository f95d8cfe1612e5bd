/*
 * Delivers MciPlayer.init's result as a code and message; 0 means success.
 */
package com.nortetec.play;

/**
 * 初始化回调
 */
public interface InitCallback
{
    void onInitResult(int ret, String info);
}
