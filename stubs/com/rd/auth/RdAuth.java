// Stand-in for the RD SDK licence check. The licence stays in force and always refuses: no key
// exists for this app here, so export is never enabled and the live services are not opened.
package com.rd.auth;

import android.content.Context;

public class RdAuth {
    /** enableLiveBase/enableLiveYun: 0 enabled, 1 expired, anything else not opened. */
    private static final int NOT_OPENED = 2;

    public static void init(Context context, String appKey, String appSecret) {
    }

    public static void checkExport() {
    }

    public static boolean exportEnable() {
        return false;
    }

    public static String exportFailedMsg() {
        return "RdVECore licence check failed: export is not enabled for this app.";
    }

    public static int enableLiveBase() {
        return NOT_OPENED;
    }

    public static int enableLiveYun() {
        return NOT_OPENED;
    }

    /** Would ask the vendor for a push address; refused here, so no address is ever broadcast. */
    public static void getUidRtmp(String request) {
    }
}
