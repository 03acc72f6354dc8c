/*
 * Static grid settings that PickerActivity reads for columns and gutters.
 */
package com.android.soulsense.custom.mediapicker;

public class PickerConfig {

    public static int columnCount = 3;
    public static int spacing = 4;
}
