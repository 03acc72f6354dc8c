/*
 * Builds Weibo SDK multi-messages that pair a text line with an image. The two factories differ
 * only in the string resource placed between title and link, share_weibo_desc or
 * share_weibo_desc_batlle. Each text is the title, that resource and the link joined with no
 * separator, and the bitmap goes into the ImageObject as given.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.soulsense.R;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WeiboShareHelper {

    public static WeiboMultiMessage createShareMessage(Context context, String title, String link, Bitmap thumbData) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = buildTextObject(context, title, link);
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(thumbData);
        weiboMessage.imageObject = imageObject;
        return weiboMessage;
    }

    public static WeiboMultiMessage createBattleShareMessage(Context context, String title, String link, Bitmap thumbData) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = buildBattleTextObject(context, title, link);
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(thumbData);
        weiboMessage.imageObject = imageObject;
        return weiboMessage;
    }

    private static TextObject buildTextObject(Context context, String title, String link) {
        TextObject textObject = new TextObject();
        StringBuilder summary = new StringBuilder();
        // StringBuilder appends a null title or link as the text "null", so callers should pass
        // non-null strings.
        summary.append(title);
        summary.append(context.getResources().getString(R.string.share_weibo_desc));
        summary.append(link);
        textObject.text = summary.toString();
        return textObject;
    }

    private static TextObject buildBattleTextObject(Context context, String title, String link) {
        TextObject textObject = new TextObject();
        StringBuilder summary = new StringBuilder();
        summary.append(title);
        summary.append(context.getResources().getString(R.string.share_weibo_desc_batlle));
        summary.append(link);
        textObject.text = summary.toString();
        return textObject;
    }
}
