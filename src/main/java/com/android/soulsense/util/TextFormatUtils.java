/*
 * Formats byte counts as readable sizes using 1024-based units, and builds a greeting as HTML
 * markup from two string resources with the user's name between them in a darker grey.
 */
package com.android.soulsense.util;

import android.content.Context;

import com.android.soulsense.R;

import java.text.DecimalFormat;

public class TextFormatUtils {
    public static String formatFileSize(long size) {
        // "###.00" always prints two decimals, so 1536 bytes gives 1.5 KB printed as "1.50KB".
        DecimalFormat format = new DecimalFormat("###.00");
        String result = "";
        if(size < 1024L) {
            result = size + "bytes";
        } else if(size < 1048576L) {
            result = format.format((double)((float)size / 1024.0F)) + "KB";
        } else if(size < 1073741824L) {
            result = format.format((double)((float)size / 1024.0F / 1024.0F)) + "MB";
        } else if(size < 1099511627776L) {
            result = format.format((double)((float)size / 1024.0F / 1024.0F / 1024.0F)) + "GB";
        } else {
            // Reached at 1024^4 bytes and above; negative sizes never get here, since they take
            // the first branch and print as bytes.
            result = "error";
        }

        return result;
    }

    public static String buildWelcomeText(Context context, String name) {
        // The name is placed between the welcome and come_to strings, each in its own font color,
        // with two spaces on either side.
        return "<font color='#bdbdbd'>" + context.getResources().getString(R.string.welcome) + "  " + "</font>" + "<font color='#686868'>" + name + "</font>" + "  <font color='#bdbdbd'>" + context.getResources().getString(R.string.come_to) + "</font>";
    }
}
