/*
 * Shares an image, title, summary and target link to Qzone through a Tencent SDK instance. The
 * constructor creates that instance from the application context, while each share call casts the
 * stored context to Activity. The object must therefore be built with an Activity, or sharing
 * throws ClassCastException. Both methods fill a Bundle with the same keys and pass it, with the
 * caller's listener, to the SDK's shareToQzone.
 */
package com.android.soulsense.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;

public class QzoneShare {
    private Context context;
    private Tencent tencent;

    public QzoneShare(Context context) {
        this.context = context;
        this.tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.context.getApplicationContext());
    }

    /**
     * Only the image URL varies; title, summary, target link and app name are fixed strings.
     */
    public void shareImageToQzone(String imageUrl, IUiListener listener) {
        Bundle bundle = new Bundle();
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        bundle.putInt("req_type", 1);
        bundle.putString("title", "标题");
        bundle.putString("summary", "摘要");
        bundle.putString("targetUrl", "https://app.example/");
        bundle.putString("appName", "SampleApp");
        bundle.putStringArrayList("imageUrl", imageUrls);
        this.tencent.shareToQzone((Activity)this.context, bundle, listener);
    }

    /**
     * Reads the keys "image", "imageLocalUrl", "title", "summary" and "targetUrl"; any missing key
     * puts null into the bundle.
     */
    public void shareToQzone(HashMap<String, String> params, IUiListener listener) {
        Bundle bundle = new Bundle();
        ArrayList imageUrls = new ArrayList();
        // A non-empty "image" wins; otherwise "imageLocalUrl" is used even when absent, leaving a
        // null entry in the image list.
        if (!TextUtils.isEmpty(params.get("image"))) {
            imageUrls.add(params.get("image"));
            bundle.putStringArrayList("imageUrl", imageUrls);
        } else {
            imageUrls.add(params.get("imageLocalUrl"));
            bundle.putStringArrayList("imageUrl", imageUrls);
        }

        bundle.putInt("req_type", 1);
        bundle.putString("title", params.get("title"));
        bundle.putString("summary", params.get("summary"));
        bundle.putString("targetUrl", params.get("targetUrl"));
        bundle.putString("appName", "SampleApp");
        this.tencent.shareToQzone((Activity)this.context, bundle, listener);
    }
}
