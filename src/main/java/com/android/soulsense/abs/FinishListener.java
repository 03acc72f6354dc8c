/*
 * Argument-free callback, onDone, signalling that an action has been finished.
 */
package com.android.soulsense.abs;

/**
 * description:完成行为监听
 */

public interface FinishListener {

    void onDone();
}
