/*
 * Callback reporting a String chosen from some selection.
 */
package com.android.soulsense.abs;

/**
 * description:字符串被选择监听
 */

public interface StringSelectListener {

    void onStringSelected(String str);
}
