/*
 * Argument-free callback invoked to signal that some operation has finished.
 */
package com.android.soulsense.abs;

/**
 * description:完成监听
 */

public interface CompleteListener {

    void onComplete();
}
