/*
 * Callback pair notified separately when a toggle switches on or off.
 */
package com.android.soulsense.abs;

/**
 * description:按钮开关监听
 */

public interface ToggleListener {

    void onToggleOn();

    void onToggleOff();
}
