/*
 * Callback interface through which SDK calls return a result object and an integer result code.
 */
package com.yd.elvetia.gameboxlib;

/**
 * Result callback of the SDK API: data is the result (may be null), code the result code.
 */
public interface APICallback<T> {
    void onAPICallback(T data, int code);
}
