/*
 * Callback that hands a single String result back to its caller.
 */
package com.android.soulsense.abs;

/**
 * description: 字符串结果监听
 */

public interface StringResultListener {

    void onResult(String str);
}
