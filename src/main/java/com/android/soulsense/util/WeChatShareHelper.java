/*
 * Packs music, video, web page, mini program and image shares into WeChat SDK requests and sends
 * them through a single static IWXAPI. The first getInstance call builds the helper from the
 * application context and registers the app with the SDK, and later calls reuse that instance.
 * Share methods fill a WXMediaMessage from a params map and, when they attach a thumbnail, shrink
 * it with scaleThumbnail or scaleMediaThumbnail and encode it to PNG bytes with bitmapToBytes.
 * Each share method returns whatever api.sendReq reports. The scale helpers keep dividing the
 * target size by 1.2 until the pixel buffer fits a fixed byte cap.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class WeChatShareHelper {
    private static WeChatShareHelper instance;
    private static IWXAPI api;
    private Context context;

    /**
     * Creation is double-checked under the class lock. Only the application context is kept, so
     * passing an Activity does not keep that Activity referenced.
     */
    public static WeChatShareHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WeChatShareHelper.class) {
                if (instance == null || api == null)
                    instance = new WeChatShareHelper(context.getApplicationContext());
            }
        }
        return instance;
    }

    private WeChatShareHelper(Context context) {
        this.context = context;
        // api is static and is replaced each time this constructor runs; registerApp runs here,
        // before any share method uses api.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
    }

    /**
     * Shares a music card to the timeline when isShareToTimeline is true, otherwise to a chat
     * session. Title and description are copied only when the key is present and the value
     * non-empty; otherwise the field stays unset.
     */
    public boolean shareMusic(Bitmap mediaThumb, Bitmap defaultThumb, Map<String, String> params, boolean isShareToTimeline) {
        WXMusicObject musicObject = new WXMusicObject();
        // Both URLs are set only when "music_url" exists: the page link comes from "url" and the
        // stream from "music_url".
        if (params.containsKey("music_url")) {
            musicObject.musicUrl = params.get("url");
            musicObject.musicDataUrl = params.get("music_url");
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = musicObject;
        if (params.containsKey("title")) {
            String title = params.get("title");
            if (!TextUtils.isEmpty(title)) {
                msg.title = title;
            }
        }
        if (params.containsKey("desc")) {
            String description = params.get("desc");
            if (!TextUtils.isEmpty(description)) {
                msg.description = description;
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = isShareToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // The transaction id is the scene value, then "music", then the current time in
        // milliseconds, joined by buildTransaction.
        req.transaction = buildTransaction(req.scene + "music");
        // A thumbnail is attached only when the "image" key exists. A non-empty value picks
        // defaultThumb, and an empty or null value picks mediaThumb. bitmapToBytes recycles the
        // scaled bitmap only when it is not the caller's own, which scaleThumbnail may return when
        // it is already small.
        if (params.containsKey("image")) {
            if (!TextUtils.isEmpty(params.get("image"))) {
                Bitmap scaled = scaleThumbnail(defaultThumb);
                msg.thumbData = bitmapToBytes(scaled, scaled != defaultThumb);
            } else {
                Bitmap scaled = scaleThumbnail(mediaThumb);
                msg.thumbData = bitmapToBytes(scaled, scaled != mediaThumb);
            }
        }
        req.message = msg;
        return api.sendReq(req);
    }

    /**
     * Same flow as shareMusic with a video object. Its URL is set only when "video_url" exists,
     * and the value comes from the "url" entry.
     */
    public boolean shareVideo(Bitmap mediaThumb, Bitmap defaultThumb, Map<String, String> params, boolean isShareToTimeline) {
        WXVideoObject videoObject = new WXVideoObject();
        if (params.containsKey("video_url")) {
            videoObject.videoUrl = params.get("url");
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = videoObject;
        if (params.containsKey("title")) {
            String title = params.get("title");
            if (!TextUtils.isEmpty(title)) {
                msg.title = title;
            }
        }
        if (params.containsKey("desc")) {
            String description = params.get("desc");
            if (!TextUtils.isEmpty(description)) {
                msg.description = description;
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = isShareToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        req.transaction = buildTransaction(req.scene + "video");
        if (params.containsKey("image")) {
            if (!TextUtils.isEmpty(params.get("image"))) {
                Bitmap scaled = scaleThumbnail(defaultThumb);
                msg.thumbData = bitmapToBytes(scaled, scaled != defaultThumb);
            } else {
                Bitmap scaled = scaleThumbnail(mediaThumb);
                msg.thumbData = bitmapToBytes(scaled, scaled != mediaThumb);
            }
        }
        req.message = msg;
        return api.sendReq(req);
    }

    /**
     * Web-page form: webpageUrl comes from "url", and the object goes into the WXMediaMessage
     * constructor instead of being assigned afterwards.
     */
    public boolean shareWebpage(Bitmap mediaThumb, Bitmap defaultThumb, Map<String, String> params, boolean isShareToTimeline) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        if (params.containsKey("url")) {
            webpageObject.webpageUrl = params.get("url");
        }
        WXMediaMessage msg = new WXMediaMessage(webpageObject);

        if (params.containsKey("title")) {
            String title = params.get("title");
            if (!TextUtils.isEmpty(title)) {
                msg.title = title;
            }
        }
        if (params.containsKey("desc")) {
            String description = params.get("desc");
            if (!TextUtils.isEmpty(description)) {
                msg.description = description;
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = isShareToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        req.transaction = buildTransaction(req.scene + "webpage");

        if (params.containsKey("image")) {
            if (!TextUtils.isEmpty(params.get("image"))) {
                Bitmap scaled = scaleThumbnail(defaultThumb);
                msg.thumbData = bitmapToBytes(scaled, scaled != defaultThumb);
            } else {
                Bitmap scaled = scaleThumbnail(mediaThumb);
                msg.thumbData = bitmapToBytes(scaled, scaled != mediaThumb);
            }
        }
        req.message = msg;
        return api.sendReq(req);
    }

    /**
     * Sent only to a chat session, as the release mini program type with a fixed description. The
     * thumbnail is built on every call with scaleMediaThumbnail, and the encoded bitmap is then
     * recycled.
     */
    public boolean shareMiniProgram(String title, final Bitmap defaultBitmap, Map<String, String> params) {
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        if (params.containsKey("url")) {
            miniProgramObj.webpageUrl = params.get("url");
        }
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;

        if (params.containsKey("userName")) {
            miniProgramObj.userName = params.get("userName"); // 小程序原始id
        }
        if (params.containsKey("path")) {
            miniProgramObj.path = params.get("path");
        }
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;
        msg.description = "Cool & Sexy\u624d\u662fSoulSense\u2026\u2026";

        msg.thumbData = bitmapToBytes(scaleMediaThumbnail(defaultBitmap), true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // This transaction id has no scene prefix, only "webpage" and the time.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        return api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        // A null type yields only the millisecond timestamp; otherwise the type comes first, so
        // "webpage" becomes "webpage" followed by the current millis.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Crops to a centred 126-pixel square, then shrinks until the pixel data fits 15 * 2048 =
     * 30,720 bytes. The edge starts at 126 and is divided by 1.2 on each pass, whatever size the
     * crop returned. At 4 bytes per pixel, 126 gives 504 * 126 = 63,504 bytes, 105 gives 44,100,
     * and 87 gives 348 * 87 = 30,276, which fits, so an 87 x 87 bitmap is returned.
     */
    public Bitmap scaleThumbnail(Bitmap bitmap) {
        int width = 126;
        int heigth = 126;
        Bitmap tempBitmap = cropCenterSquare(bitmap, 126);
        while (true) {
            // getRowBytes() * getHeight() is the byte size of the pixel buffer, counting any row
            // padding.
            if (tempBitmap.getRowBytes() * tempBitmap.getHeight() > 15 * 2048) {
                width = (int) (width / 1.2);
                heigth = (int) (heigth / 1.2);
                tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, heigth, true);
            } else {
                return tempBitmap;
            }
        }
    }

    /**
     * Scales to 200 x 160 without cropping, so other aspect ratios are stretched, then shrinks by
     * 1.2 per pass until the buffer fits 64 * 2048 = 131,072 bytes. At 4 bytes per pixel the first
     * size already fits, since 800 * 160 = 128,000, so a 200 x 160 bitmap is returned.
     */
    public Bitmap scaleMediaThumbnail(Bitmap bitmap) {
        int width = 200;
        int heigth = 160;
        Bitmap tempBitmap = Bitmap.createScaledBitmap(bitmap, width, heigth, true);
        while (true) {
            if (tempBitmap.getRowBytes() * tempBitmap.getHeight() > 64 * 2048) {
                width = (int) (width / 1.2);
                heigth = (int) (heigth / 1.2);
                tempBitmap = Bitmap.createScaledBitmap(tempBitmap, width, heigth, true);
            } else {
                return tempBitmap;
            }
        }
    }

    /**
     * Scales the shorter side down to desiredSize while keeping the aspect ratio, then cuts out
     * the centred desiredSize square. With 300 x 200 and 126: heightScale = 300 * 126 / 200 = 189,
     * so the bitmap scales to 189 x 126 and the crop starts at x = (189 - 126) / 2 = 31, y = 0. A
     * null bitmap, a size of zero or less, or a failed scale or crop gives null.
     */
    public static Bitmap cropCenterSquare(Bitmap bitmap, int desiredSize) {
        Bitmap bmpWithBorder = null;
        if ((bitmap == null) || (desiredSize <= 0)) {
            return bmpWithBorder;
        }
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        // Both sides must exceed desiredSize; a bitmap with either side at or below it takes the
        // else branch.
        if (srcWidth > desiredSize && srcHeight > desiredSize) {
            int heightScale = (Math.max(srcWidth, srcHeight) * desiredSize) / (Math.min(srcWidth, srcHeight));
            int desiredWidth;
            int desiredHeight;
            if (srcWidth > srcHeight) {
                desiredWidth = heightScale;
            } else {
                desiredWidth = desiredSize;
            }
            if (srcWidth > srcHeight) {
                desiredHeight = desiredSize;
            } else {
                desiredHeight = heightScale;
            }
            try {
                bmpWithBorder = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            } catch (Exception e) {
                return bmpWithBorder;
            }
            int x = (desiredWidth - desiredSize) / 2;
            int y = (desiredHeight - desiredSize) / 2;
            Bitmap cropped = null;
            try {
                cropped = Bitmap.createBitmap(bmpWithBorder, x, y,
                        desiredSize, desiredSize);
                bmpWithBorder.recycle();
            } catch (Exception e) {
                return null;
            }
            return cropped;
        } else {
            // Small enough already: the source is returned unchanged
            return bitmap;
        }
    }

    /**
     * 微信分享图片
     */
    public boolean shareImage(Bitmap contentBitmap, boolean isTimeLine, String content) {
        // The full bitmap goes into WXImageObject, and content is used as both title and
        // description.
        WXImageObject imgObj = new WXImageObject(contentBitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // 设置缩略图
        final Bitmap defaultBitmap = scaleThumbnail(contentBitmap);
        // contentBitmap is recycled as soon as the thumbnail has been derived, so callers must not
        // draw it after this call.
        contentBitmap.recycle();
        msg.thumbData = WeChatShareHelper.bitmapToBytes(defaultBitmap, true);
        msg.description = content;
        msg.title = content;
        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + String.valueOf(System.currentTimeMillis()); // transaction字段用于唯一标识一个请求
        req.message = msg;
        req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // 调用api接口发送数据到微信
        return api.sendReq(req);
    }

    /**
     * Encodes as PNG and, when needRecycle is set, recycles the source once it is compressed; the
     * quality of 100 is ignored for this lossless format. A null or already recycled bitmap gives
     * null, which leaves the message without a thumbnail.
     */
    public static byte[] bitmapToBytes(final Bitmap bitmap, final boolean needRecycle) {
        byte[] result = null;
        if (bitmap != null && !bitmap.isRecycled()) {

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            if (needRecycle) {
                bitmap.recycle();
            }

            result = output.toByteArray();
            try {
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
