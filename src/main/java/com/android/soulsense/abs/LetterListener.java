/*
 * Callback pair: one reports a letter position, the other a selected LetterInfo at a position.
 */
package com.android.soulsense.abs;

import com.android.soulsense.modle.LetterInfo;

public interface LetterListener {

    void onLetterChanged(int pos);

    void onLetterInfoSelected(int position, LetterInfo data);
}
