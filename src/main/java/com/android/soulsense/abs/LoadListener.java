/*
 * Callback pair reporting whether a load succeeded or failed, without arguments.
 */
package com.android.soulsense.abs;

/**
 * description: 加载完成监听
 */

public interface LoadListener {

    void onSuccess();

    void onFailure();
}
