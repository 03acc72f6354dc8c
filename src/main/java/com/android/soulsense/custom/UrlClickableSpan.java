/*
 * A text span that, when tapped, opens WebActivity through ActivityLauncher with the stored url
 * passed under the key "url".
 */
package com.android.soulsense.custom;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.view.View;

import com.android.soulsense.activity.WebActivity;
import com.android.soulsense.util.ActivityLauncher;

public class UrlClickableSpan extends ClickableSpan {
    private String url;

    /**
     * This context is used to launch the activity, so the span keeps it.
     */
    private Context context;

    public UrlClickableSpan(Context context, String url) {
        this.url = url;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        ActivityLauncher.startActivityWithSerializable(context, WebActivity.class, "url", url);
    }
}
