// Stand-in for the RD SDK live-service client. The vendor's live service is not reachable from
// this machine, so nothing is sent: requests fail through the handler, posts return null.
package com.rd.auth;

import android.content.Context;
import android.os.Build;

import com.rd.http.AsyncHttpResponseHandler;

import java.io.IOException;

public class LiveUtils {
    private static String deviceInfo = "";

    public static void initApp(Context context, String appKey, String appSecret) {
    }

    public static void initDeviceinfo(Context context) {
        deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        return deviceInfo;
    }

    public static void getUserinfo(AsyncHttpResponseHandler handler, String uid) {
        refuse(handler);
    }

    public static void getuploadpath(AsyncHttpResponseHandler handler, String liveId) {
        refuse(handler);
    }

    /** Returns the server's answer; null, as nothing is sent. */
    public static String postFile(String uploadPath, String filePath, String liveId) {
        return null;
    }

    public static void setLiveEnd(String liveId) {
    }

    public static void setLivePausing(String liveId) {
    }

    public static void setReconnection(String liveId) {
    }

    private static void refuse(AsyncHttpResponseHandler handler) {
        if (handler != null) {
            handler.sendFailureMessage(new IOException("live service not reachable"), null);
        }
    }
}
