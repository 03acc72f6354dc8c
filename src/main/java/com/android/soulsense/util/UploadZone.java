package com.android.soulsense.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.qiniu.android.common.AutoZone;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.common.Zone;

/**
 * Upload zone of the Qiniu uploads. The host setting (AppPreferences.getHost()) sends the uploads to
 * that server (the backend stand-in on this machine takes them at its root); empty keeps AutoZone.
 */
public class UploadZone {

    public static Zone get(Context context) {
        String host = AppPreferences.getInstance(context.getApplicationContext()).getHost();
        if (TextUtils.isEmpty(host)) {
            return AutoZone.autoZone;
        }
        Uri uri = Uri.parse(host.contains("://") ? host : "http://" + host);
        String upHost = uri.getPort() > 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
        return new FixedZone(new String[]{upHost});
    }
}
