/*
 * Callback delivering an integer type code with an ImDataInfo payload.
 */
package com.android.soulsense.abs;

import com.android.soulsense.modle.ImDataInfo;

public interface ImDataListener {

    void onImDataReceived(int type,ImDataInfo imDataInfo);
}
