/*
 * Maps a video page URL to the CSS class of that player's fullscreen button, and to a
 * "javascript:" URL that clicks a player control. Most sites match by substring anywhere in the
 * URL, one by exact host label. getFullscreenScript reuses the class lookup to decide whether any
 * site matched. The url must be non-null, since contains is called on it directly.
 */
package com.android.soulsense.util;

import android.net.Uri;
import android.text.TextUtils;

public class FullscreenHelper {
    public static String getFullscreenButtonClass(String url) {
        String className = "";
        // Checks run in this order and the first hit wins, so a URL that contains both "qq" and
        // "youku" anywhere, even in its path or query, gets the qq class.
        if(url.contains("qq")) {
            className = "tvp_fullscreen_button";
        } else if(url.contains("youku")) {
            className = "x-zoomin";
        } else if(url.contains("bilibili")) {
            className = "icon-widescreen";
        } else if(url.contains("acfun")) {
            className = "controller-btn-fullscreen";
        } else if(hasHostLabel(url, "le")) {
            className = "hv_ico_screen";
        }

        return className;
    }

    /**
     * Splits the host on dots and compares whole labels, so host "x.le.y" matches label "le" while
     * a host whose label only contains "le" does not.
     */
    private static boolean hasHostLabel(String url, String label) {
        String host = Uri.parse(url).getHost();
        if(host == null) {
            return false;
        }
        for(String part : host.split("\\.")) {
            if(part.equals(label)) {
                return true;
            }
        }
        return false;
    }

    public static String getFullscreenScript(String url) {
        String script = "javascript:";
        // Only bilibili and youku get a click script; other matched sites and unmatched URLs both
        // return the bare "javascript:" prefix.
        if(!TextUtils.isEmpty(getFullscreenButtonClass(url))) {
            if(url.contains("bilibili")) {
                script = "javascript:$('.player-icon').click()";
            } else if(url.contains("youku")) {
                script = "javascript:$('.x-video-button').click()";
            }
        } else {
            script = "javascript:";
        }

        return script;
    }
}
