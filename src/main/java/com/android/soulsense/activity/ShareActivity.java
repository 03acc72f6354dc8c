/*
 * Abstract activity that shares cards, articles, topics and battles to WeChat, Weibo and QQ/Qzone,
 * and reports successful card and article shares through postStats. initData builds the three
 * share helpers and one shared QQ listener, lets the subclass run initShare, and then subscribes
 * to WeChat result events on RxBus. Each share method turns its model into a string-keyed map with
 * a private build method, loads a thumbnail with Glide where needed, and hands the result to a
 * helper. Card and article shares store their id in msgId or articleId, and each result path posts
 * stats only for a non-empty id and then clears both. On API 23 and above, QQ shares run only
 * after the storage-permission callback reports the permission granted.
 */
package com.android.soulsense.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.TopicDescInfo;
import com.android.soulsense.modle.WXShareStateInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ImageStorage;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.QzoneShare;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.WeChatShareHelper;
import com.android.soulsense.util.WeiboShareHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.List;

/**
 * Handle all sorts of sharing operations, including share the article to Timeline/SESSION, and share topic to weibo client.
 */
public abstract class ShareActivity extends BaseActivity implements WbShareCallback {
    /**
     * Qzone helper created in initData; every QQ share passes qqListener to it along with a map of
     * its own keys (image or imageLocalUrl, title, targetUrl, summary).
     */
    private QzoneShare qqShareHelper;
    /**
     * WeChat helper from the application context. Its share calls take the launcher or battle
     * icon, an optional loaded thumbnail, a param map, and a flag that the session methods pass as
     * false and the timeline methods as true.
     */
    private WeChatShareHelper shareHelper;
    /**
     * Weibo handler; initData calls registerApp on it, and onNewIntent dereferences it, so
     * initData must have run before a Weibo result intent arrives.
     */
    private WbShareHandler shareHandler;
    /**
     * Read only through getSmallUrl, which supplies the thumbnail URL for voice cards that have no
     * thumbnail.
     */
    private AppPreferences imageStore;
    /**
     * Ids of the last card (msgId) and article (articleId) handed to a share. The success
     * callbacks read them to post stats. Both are cleared once a share's result arrives.
     */
    private String msgId,articleId;
    /**
     * A single listener shared by every Qzone share and by onActivityResult, so QQ results for
     * cards, articles, topics and battles all land in the same three callbacks.
     */
    private IUiListener qqListener;
    /**
     * Kept so onDestroy can unsubscribe; it carries WeChat BaseResp events that post stats.
     */
    private Subscription responseSubscription;
    /**
     * Kept so onDestroy can unsubscribe; it carries the WeChat state event that ends a WeChat
     * share.
     */
    private Subscription shareStateSubscription;
    /**
     * The only permission requested before QQ shares on API 23 and above. The QQ param builders
     * may save the launcher or battle icon to storage and pass its path as imageLocalUrl.
     */
    private String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (responseSubscription != null && !responseSubscription.isUnsubscribed()) {
            responseSubscription.unsubscribe();
        }
        if (shareStateSubscription != null && !shareStateSubscription.isUnsubscribed()) {
            shareStateSubscription.unsubscribe();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        shareHandler.doResultIntent(intent, this);
    }

    /**
     * Subclass setup hook. initData calls it after all helpers and qqListener exist, so an
     * implementation may already start shares, but the RxBus subscriptions are not yet in place at
     * that point.
     */
    protected abstract void initShare();

    @Override
    protected void initData() {
        shareHelper = WeChatShareHelper.getInstance(getApplicationContext());
        qqShareHelper = new QzoneShare(this);
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();
        imageStore = AppPreferences.getInstance(getApplicationContext());
        qqListener = new IUiListener() {
            @Override
            public void onComplete(Object object) {
                // The third postStats argument is 0 for a card id and 1 for an article id. The
                // second argument is 1 on every success path in this class.
                if (!TextUtils.isEmpty(msgId)){
                    postStats(msgId, 1, 0);
                }
                if (!TextUtils.isEmpty(articleId)){
                    postStats(articleId, 1, 1);
                }
                // Both ids are cleared so that a later share, for example a topic share that sets
                // no id, does not post stats again for this card or article.
                msgId = articleId = null;
                ToastUtils.showToast(getApplicationContext(), "分享成功");
                finishShare();
            }

            @Override
            public void onError(UiError uiError) {
                // Errors and cancels clear the ids without posting stats. Only onError shows a
                // toast.
                msgId = articleId = null;
                ToastUtils.showToast(getApplicationContext(), "分享失败");
                finishShare();
            }

            @Override
            public void onCancel() {
                msgId = articleId = null;
                finishShare();
            }
        };
        initShare();
        subscribeEvents();
    }

    private void subscribeEvents() {
        // Each BaseResp on the bus posts stats for whichever ids are set. This subscriber does not
        // call finishShare, which is left to the WXShareStateInfo subscriber.
        responseSubscription = RxBus.getInstance().observe(BaseResp.class).subscribe(new Action1<BaseResp>() {
            @Override
            public void call(BaseResp baseResp) {
                if (!TextUtils.isEmpty(msgId)){
                    postStats(msgId, 1, 0);
                }
                if (!TextUtils.isEmpty(articleId)){
                    postStats(articleId, 1, 1);
                }
                // The ids are cleared here too, so a second BaseResp for the same share finds them
                // empty and posts nothing.
                msgId = articleId = null;
            }


        });

        shareStateSubscription = RxBus.getInstance().observe(WXShareStateInfo.class).subscribe(new Action1<WXShareStateInfo>() {
            @Override
            public void call(WXShareStateInfo wxShareState) {
                // Every WeChat outcome ends here; a cancel or a failure posts no BaseResp.
                msgId = articleId = null;
                finishShare();
            }
        });
    }

    /**
     * Called after every QQ and Weibo result and after each WeChat state event. It is not called
     * when a BaseResp arrives, and it is not called by any method that starts a share.
     */
    public void finishShare() {
        //Hook for subclasses, does nothing by default
    }

    /**
     * Media choice: when an image URL exists, music beats video beats webpage. Without one, only
     * music or webpage is tried, so a video card with no thumbnail and no voice URL is shared as a
     * webpage. Example: thumbs empty, voice empty, video set gives image "", so the else branch
     * runs, musicUrl is empty, and shareWebpage is called with a null thumbnail.
     */
    public void shareCardToSession(final CardInfo card) {
        // This map is read only to choose the branch. Every helper call below builds a fresh map
        // with buildCardParams.
        HashMap<String, String> map = buildCardParams(card);
        final String imageUrl = map.get("image");
        final String musicUrl = map.get("music_url");
        final String videoUrl = map.get("video_url");
        // msgId is set before the asynchronous image load, so it is already in place when the
        // result comes back through RxBus.
        msgId = card.getMsg_id();
        // imageUrl is the first thumbnail, or getSmallUrl for a voice card without thumbnails, or
        // "" otherwise. A voice-only card therefore still goes through Glide.
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (!TextUtils.isEmpty(musicUrl)) {
                        // If the helper returns false, the same call is made once more with a
                        // freshly decoded icon and a rebuilt map. The second result is ignored.
                        if (!shareHelper.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), false)) {
                            shareHelper.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), false);
                        }
                    } else if (!TextUtils.isEmpty(videoUrl)) {
                        if (!shareHelper.shareVideo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), false)) {
                            shareHelper.shareVideo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), false);
                        }
                    } else {
                        if (!shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), false)) {
                            shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), false);
                        }
                    }
                }
            });
        } else {
            // This branch sees a non-empty musicUrl only when the card has a voice URL but
            // getSmallUrl returned an empty string. Otherwise it falls to the webpage share.
            if (!TextUtils.isEmpty(musicUrl)) {
                shareHelper.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildCardParams(card), false);
            } else {
                shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildCardParams(card), false);
            }
        }
    }

    /**
     * Same flow as shareCardToSession, except the helper flag is true. Keep the two in step when
     * changing media precedence.
     */
    public void shareCardToTimeline(final CardInfo card) {
        HashMap<String, String> map = buildCardParams(card);
        final String imageUrl = map.get("image");
        final String musicUrl = map.get("music_url");
        final String videoUrl = map.get("video_url");
        // Set before the load, as in the session path, so RxBus results can post stats for this
        // card.
        msgId = card.getMsg_id();
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (!TextUtils.isEmpty(musicUrl)) {
                        if (!shareHelper.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), true)) {
                            shareHelper.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), true);
                        }
                    } else if (!TextUtils.isEmpty(videoUrl)) {
                        if (!shareHelper.shareVideo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), true)) {
                            shareHelper.shareVideo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), true);

                        }
                    } else {
                        if (!shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), true)) {
                            shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(card), true);
                        }
                    }
                }
            });
        } else {
            // As in the session path, the video URL is not considered when there is no image.
            if (!TextUtils.isEmpty(musicUrl)) {
                shareHelper.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildCardParams(card), true);
            } else {
                shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildCardParams(card), true);
            }
        }
    }

    /**
     * Builds the title by formatting share_topic with the topic title and uses the launcher icon.
     * No id is set, so onWbShareSuccess posts no stats for topic shares.
     */
    public void shareTopicToWeibo(TopicDescInfo topicDescInfo) {
        String desc = getResources().getString(R.string.et_desc);
        String fromat_title = String.format(getResources().getString(R.string.share_topic), topicDescInfo.getData().getTitle());

        WeiboMultiMessage weiboMessage = WeiboShareHelper.createBattleShareMessage(this, fromat_title, topicDescInfo.getData().getShare().getUrl(), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch));
        // The result comes back through onNewIntent and then the WbShareCallback methods.
        shareHandler.shareMessage(weiboMessage, false);
    }

    /**
     * Vote 1 formats its title with leftName only; votes 2, 3 and 4 use both names. Any other
     * value, for example 0, keeps the plain share_battle_over title. No id is set, so a successful
     * battle share posts no stats.
     */
    public void shareBattleToWeibo(String url, int vote, String leftName, String rightName){
        String title = getResources().getString(R.string.share_battle_over);
        if(vote == 1){
            title = String.format(getResources().getString(R.string.share_battle_already_vote), leftName);
        }else if(vote == 2){
            title = String.format(getResources().getString(R.string.share_battle_un_vote), leftName, rightName);
        }else if(vote == 3){
            title = String.format(getResources().getString(R.string.share_battle_no_start), leftName, rightName);
        }else if(vote == 4){
            title = String.format(getResources().getString(R.string.share_battle_playback), leftName, rightName);
        }
        // Uses the large battle icon rather than the launcher icon used by other Weibo shares.
        WeiboMultiMessage weiboMessage = WeiboShareHelper.createBattleShareMessage(this, title, url, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle_big));
        shareHandler.shareMessage(weiboMessage, false);
    }

    /**
     * Shares to Weibo through shareHandler, with the first thumbnail or the launcher icon. msgId is
     * set only just before shareMessage, which means inside the load callback when an image is
     * fetched.
     */
    public void shareCardToWeibo(final CardInfo card) {
        List<String> thumbList = card.getThumbList();
        // thumb stays "" for a null or empty list, or when the first entry is empty, and each of
        // these leads to the launcher-icon branch.
        String thumb = "";
        if (ListUtil.isNotEmpty(thumbList)) {
            thumb = thumbList.get(0);
        }

        if (!TextUtils.isEmpty(thumb)) {
            Glide
                    .with(this)
                    .load(thumb)
                    .asBitmap()//Controls the image's bitmap decode method
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The card content goes in as text without the 128-character
                            // truncation that buildCardParams applies.
                            WeiboMultiMessage message = WeiboShareHelper.createShareMessage(ShareActivity.this, card.getContent(), card.getShare().getUrl(), resource);
                            msgId = card.getMsg_id();
                            shareHandler.shareMessage(message, false);
                        }
                    });

        } else {
            //Fall back to the launcher icon when the card has no picture
            WeiboMultiMessage message = WeiboShareHelper.createShareMessage(this, card.getContent(), card.getShare().getUrl(), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch));
            // Set just before shareMessage so the id is present when the Weibo result reaches
            // onWbShareSuccess.
            msgId = card.getMsg_id();
            shareHandler.shareMessage(message, false);
        }
    }

    /**
     * Shares an article to Weibo, using its first image as thumbnail when present.
     *
     * @param articleInfo
     */
    public void shareArticleToWeibo(final ArticleInfo articleInfo) {
        List<String> imageList = articleInfo.getImage_list();
        // An empty image list leaves imageUrl as "", which selects the launcher-icon branch below.
        String imageUrl = "";
        if (ListUtil.isNotEmpty(imageList)) {
            imageUrl = imageList.get(0);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide
                    .with(this)
                    .load(imageUrl)
                    .asBitmap()//Controls the image's bitmap decode method
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            WeiboMultiMessage message = WeiboShareHelper.createShareMessage(ShareActivity.this, articleInfo.getContent(), articleInfo.getShare().getUrl(), resource);
                            // articleId is set inside the callback, so no id is stored until the
                            // thumbnail has loaded.
                            articleId = articleInfo.getArticle_id();
                            shareHandler.shareMessage(message, false);
                        }
                    });

        } else {
            //Fall back to the launcher icon when the article has no picture
            WeiboMultiMessage message = WeiboShareHelper.createShareMessage(this, articleInfo.getContent(), articleInfo.getShare().getUrl(), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch));
            articleId = articleInfo.getArticle_id();
            shareHandler.shareMessage(message, false);
        }
    }

    /**
     * Builds the WeChat card map with the keys image, title, url, desc, music_url and video_url.
     * The image is the first thumbnail, else getSmallUrl when a voice URL exists, else "".
     * card.getShare() is dereferenced, so a card must carry share info.
     */
    private HashMap<String, String> buildCardParams(CardInfo card) {
        HashMap<String, String> params = new HashMap<>();

        if (ListUtil.isNotEmpty(card.getThumbList())) {
            params.put("image", card.getThumbList().get(0));
        } else {
            if (TextUtils.isEmpty(card.getVoiceurl())) {
                params.put("image", "");
            }else {
                params.put("image", imageStore.getSmallUrl());
            }
        }
        // Empty content falls back to share_url_to_weixin. Content longer than 128 characters is
        // cut: a 200-character text becomes its first 128 characters, and exactly 128 is kept
        // whole.
        if (TextUtils.isEmpty(card.getContent())) {
            params.put("title", getResources().getString(R.string.share_url_to_weixin));
        } else if (card.getContent().length() > 128) {
            params.put("title", card.getContent().substring(0, 128));
        } else {
            params.put("title", card.getContent());
        }

        params.put("url", card.getShare().getUrl());
        params.put("desc", getResources().getString(R.string.share_weixin_desc));
        // Stored as returned, so shareCardToSession and shareCardToTimeline test these with
        // TextUtils.isEmpty rather than comparing against "".
        params.put("music_url", card.getVoiceurl());
        params.put("video_url", card.getVideo_url());
        return params;
    }

    /**
     * Unlike buildCardParams, there is no "image" entry when the list is empty, so
     * map.get("image") returns null. The title is the full article content with no length limit.
     */
    private HashMap<String, String> buildArticleParams(ArticleInfo article) {
        HashMap<String, String> params = new HashMap<>();
        List<String> imageList = article.getImage_list();

        if (ListUtil.isNotEmpty(imageList)) {
            params.put("image", imageList.get(0));
        }
        params.put("title", article.getContent());
        params.put("url", article.getShare().getUrl());
        params.put("desc", getResources().getString(R.string.share_weixin_desc));
        return params;
    }

    /**
     * msgId is not touched here. Nothing is shared when the article has no image.
     */
    public void shareArticleToTimeline(final ArticleInfo article) {
        HashMap<String, String> map = buildArticleParams(article);
        String imageUrl = map.get("image");
        // Set before the image check, so it is stored even when the method goes on to share
        // nothing.
        articleId = article.getArticle_id();
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this)
                    .load(imageUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // Same single retry as the card paths: on false, the call is repeated
                            // with a rebuilt map and its result is ignored.
                            if (!shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildArticleParams(article), true)) {
                                shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildArticleParams(article), true);
                            }
                        }
                    });
        }
    }

    public void shareArticleToSession(final ArticleInfo article) {
        // There is no image check here, unlike shareArticleToTimeline. The Glide load starts with
        // whatever map.get("image") returned, and the share runs only from onResourceReady.
        HashMap<String, String> map = buildArticleParams(article);
        String imageUrl = map.get("image");
        // Set before the load so an RxBus BaseResp can post the article's stats once WeChat
        // reports back.
        articleId = article.getArticle_id();
        Glide.with(this)
                .load(imageUrl)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (!shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildArticleParams(article), false)) {
                            shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildArticleParams(article), false);
                        }
                    }
                });
    }

    /**
     * On API 23 and above, nothing is shared until the storage check reports granted. Only then is
     * articleId set and the Qzone share started. On denial, a dialog offers to open the app's
     * management screen, and its other button does nothing.
     */
    public void shareArticleViaQq(final ArticleInfo article) {
        List<String> list;
        final HashMap<String, String> params = new HashMap<>();
        list = article.getImage_list();

        if (Build.VERSION.SDK_INT>=23){
            checkPermissions(storagePermissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    articleId = article.getArticle_id();
                    // buildArticleQqParams may run its own permission check for the icon fallback,
                    // so a granted share can pass through a second check.
                    qqShareHelper.shareToQzone(buildArticleQqParams(article), qqListener);
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityLauncher.openManageApplications(ShareActivity.this);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });
        }else {
            articleId = article.getArticle_id();
            qqShareHelper.shareToQzone(buildArticleQqParams(article), qqListener);
        }

    }

    /**
     * Builds the Qzone map with the first article image as a remote "image". With no images, the
     * launcher icon is saved by ImageStorage.savePng and its returned path is stored as
     * imageLocalUrl. On API 23 and above, that put happens only inside onGranted, not before
     * return.
     */
    private HashMap<String, String> buildArticleQqParams(ArticleInfo article) {
        final HashMap<String, String> params = new HashMap<>();
        List<String> imageList = article.getImage_list();

        if (ListUtil.isNotEmpty(imageList)) {
            params.put("image", imageList.get(0));
        } else {
            if (Build.VERSION.SDK_INT>=23){
                checkPermissions(storagePermissions, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        params.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
                    }

                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onDenied() {
                        showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityLauncher.openManageApplications(ShareActivity.this);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                });
            }else {
                params.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
            }
        }
        // Titles are not truncated here, unlike buildCardQqParams, which cuts them at 50
        // characters.
        params.put("title", article.getContent());
        // QQ uses targetUrl and summary where the WeChat maps use url and desc.
        params.put("targetUrl", article.getShare().getUrl());
        params.put("summary", getResources().getString(R.string.share_weixin_desc));
        return params;
    }

    /**
     * The permission gate applies only when the card has no thumbnail and no voice URL, the one
     * case where buildCardQqParams saves the icon to storage. Example: a card with a thumbnail
     * goes straight to the else branch, sets msgId and shares at once.
     */
    public void shareCardViaQq(final CardInfo card) {
        List<String> imageList;
        final HashMap<String, String> params = new HashMap<>();
        imageList = card.getThumbList();
        if (!ListUtil.isNotEmpty(imageList) && TextUtils.isEmpty(card.getVoiceurl())) {
            if (Build.VERSION.SDK_INT>=23){
                checkPermissions(storagePermissions, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // msgId is set only once the share actually starts, so a denied permission
                        // leaves any earlier id untouched.
                        msgId = card.getMsg_id();
                        qqShareHelper.shareToQzone(buildCardQqParams(card), qqListener);
                    }

                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onDenied() {
                        showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityLauncher.openManageApplications(ShareActivity.this);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    }
                });
            }else {
                msgId = card.getMsg_id();
                qqShareHelper.shareToQzone(buildCardQqParams(card), qqListener);
            }

        } else {
            msgId = card.getMsg_id();
            qqShareHelper.shareToQzone(buildCardQqParams(card), qqListener);
        }

    }



    /**
     * No id is set, so a successful topic share only shows the toast and calls finishShare through
     * qqListener.
     */
    public void shareTopicViaQq(final TopicDescInfo info) {
        if (Build.VERSION.SDK_INT>=23){
            checkPermissions(storagePermissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    // buildTopicQqParams runs a second permission check for the icon it saves.
                    qqShareHelper.shareToQzone(buildTopicQqParams(info.getData().getShare().getUrl(), info.getData().getTitle()), qqListener);
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityLauncher.openManageApplications(ShareActivity.this);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });
        }else {
            qqShareHelper.shareToQzone(buildTopicQqParams(info.getData().getShare().getUrl(), info.getData().getTitle()), qqListener);
        }
    }

    /**
     * Every topic share stores the saved launcher icon as imageLocalUrl, put directly below API 23
     * and from onGranted above it. The title is share_topic formatted with the topic, and the
     * summary is et_desc, matching the Weibo topic text.
     */
    private HashMap<String, String> buildTopicQqParams(String url, String topic) {
        final HashMap<String, String> params = new HashMap<>();

        if (Build.VERSION.SDK_INT>=23){
            checkPermissions(storagePermissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    params.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityLauncher.openManageApplications(ShareActivity.this);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });
        }else {
            params.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
        }
        params.put("targetUrl", url);
        String fromat_title = String.format(getResources().getString(R.string.share_topic), topic);
        String desc = getResources().getString(R.string.et_desc);

        params.put("title", fromat_title);
        params.put("summary", desc);

        return params;
    }

    /**
     * Image order matches buildCardParams: first thumbnail, then getSmallUrl for voice cards. With
     * neither, the launcher icon is saved locally as imageLocalUrl instead of an empty image.
     */
    private HashMap<String, String> buildCardQqParams(CardInfo card) {
        final HashMap<String, String> params = new HashMap<>();

        if (ListUtil.isNotEmpty(card.getThumbList())) {
            params.put("image", card.getThumbList().get(0));
        } else {
            if (!TextUtils.isEmpty(card.getVoiceurl())) {
                params.put("image", imageStore.getSmallUrl());
            }else {
                if (Build.VERSION.SDK_INT>=23){
                    checkPermissions(storagePermissions, new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            params.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
                        }

                        @RequiresApi(api = Build.VERSION_CODES.M)
                        @Override
                        public void onDenied() {
                            showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityLauncher.openManageApplications(ShareActivity.this);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                    });
                }else {
                    params.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
                }
            }
        }
        // The QQ title limit is 50 characters: 80 characters of content become the first 50. Empty
        // content uses share_url_to_weixin, as in the WeChat map.
        if (TextUtils.isEmpty(card.getContent())) {
            params.put("title", getResources().getString(R.string.share_url_to_weixin));
        } else if (card.getContent().length() > 50) {
            params.put("title", card.getContent().substring(0, 50));
        } else {
            params.put("title", card.getContent());
        }
        params.put("targetUrl", card.getShare().getUrl());
        params.put("summary", getResources().getString(R.string.share_weixin_desc));
        return params;
    }

    /**
     * Uses the same vote mapping as shareBattleToWeibo, but also picks a matching summary. Any
     * other vote value keeps share_battle_over with share_battle_over_desc. The battle image is
     * saved as a JPG rather than a PNG.
     */
    private HashMap<String, String> buildBattleQqParams(String url, int vote, String leftName, String rightName) {
        final HashMap<String, String> params = new HashMap<>();

        if (Build.VERSION.SDK_INT>=23){
            checkPermissions(storagePermissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    // The battle icon is written with saveJpg and its returned path is stored as
                    // imageLocalUrl.
                    params.put("imageLocalUrl", ImageStorage.saveJpg(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle)));
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityLauncher.openManageApplications(ShareActivity.this);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });
        }else {
            params.put("imageLocalUrl", ImageStorage.saveJpg(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle)));
        }
        params.put("targetUrl", url);
        String title = getResources().getString(R.string.share_battle_over);
        String desc = getResources().getString(R.string.share_battle_over_desc);
        // The chain is the same as in shareBattleToWeibo and buildBattleParams. A change to the
        // vote mapping has to be made in all three places.
        if(vote == 1){
            title = String.format(getResources().getString(R.string.share_battle_already_vote), leftName);
            desc = getResources().getString(R.string.share_battle_ing);
        }else if(vote == 2){
            title = String.format(getResources().getString(R.string.share_battle_un_vote), leftName, rightName);
            desc = getResources().getString(R.string.share_battle_un_vote_desc);
        }else if(vote == 3){
            title = String.format(getResources().getString(R.string.share_battle_no_start), leftName, rightName);
            desc = getResources().getString(R.string.share_battle_no_start_desc);
        }else if(vote == 4){
            title = String.format(getResources().getString(R.string.share_battle_playback), leftName, rightName);
            desc = getResources().getString(R.string.share_battle_playback_desc);
        }

        params.put("title", title);
        params.put("summary", desc);
        return params;
    }

    /**
     * No id is set, so completion posts no stats. The map builder runs its own permission check
     * for the saved battle icon.
     */
    public void shareBattleViaQq(final String url, final int vote, final String leftName , final String rightName){
        if (Build.VERSION.SDK_INT>=23){
            checkPermissions(storagePermissions, new PermissionCallback() {
                @Override
                public void onGranted() {
                    qqShareHelper.shareToQzone(buildBattleQqParams(url, vote, leftName, rightName), qqListener);
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityLauncher.openManageApplications(ShareActivity.this);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });
        }else {
            qqShareHelper.shareToQzone(buildBattleQqParams(url, vote, leftName, rightName), qqListener);
        }
    }

    /**
     * The image is "", and callers pass the battle icon directly as the bitmap. The vote mapping
     * matches buildBattleQqParams, but the map uses the WeChat keys url and desc.
     */
    private HashMap<String, String> buildBattleParams(String url, int vote, String leftName , String rightName) {
        HashMap<String, String> params = new HashMap<>();
        params.put("image", "");

        String title = getResources().getString(R.string.share_battle_over);
        String desc = getResources().getString(R.string.share_battle_over_desc);
        if(vote == 1){
            title = String.format(getResources().getString(R.string.share_battle_already_vote), leftName);
            desc = getResources().getString(R.string.share_battle_ing);
        }else if(vote == 2){
            title = String.format(getResources().getString(R.string.share_battle_un_vote), leftName, rightName);
            desc = getResources().getString(R.string.share_battle_un_vote_desc);
        }else if(vote == 3){
            title = String.format(getResources().getString(R.string.share_battle_no_start), leftName, rightName);
            desc = getResources().getString(R.string.share_battle_no_start_desc);
        }else if(vote == 4){
            title = String.format(getResources().getString(R.string.share_battle_playback), leftName, rightName);
            desc = getResources().getString(R.string.share_battle_playback_desc);
        }

        params.put("title", title);
        params.put("url", url);
        params.put("desc", desc);

        return params;
    }

    public void shareBattleToSession(final String url, final int vote, final String leftName , final String rightName){
        // No id is set, so the BaseResp subscriber posts nothing for a battle share. The
        // WXShareStateInfo event still ends it with finishShare.
        shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle), null, buildBattleParams(url, vote, leftName, rightName), false);
    }

    public void shareBattleToTimeline(final String url, final int vote, final String leftName , final String rightName){
        // Same map and icon as shareBattleToSession; only the helper flag is true.
        shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle), null, buildBattleParams(url, vote, leftName, rightName), true);
    }

    /**
     * The image is "", the title is share_topic formatted with the topic name, and the description
     * is et_desc, the same text as the Weibo and QQ topic shares.
     */
    private HashMap<String, String> buildTopicParams(String url, String topic) {
        HashMap<String, String> params = new HashMap<>();
        params.put("image", "");

        String fromat_title = String.format(getResources().getString(R.string.share_topic), topic);
        String desc = getResources().getString(R.string.et_desc);

        params.put("title", fromat_title);
        params.put("url", url);
        params.put("desc", desc);

        return params;
    }

    /**
     * Builds the mini-program map. userName holds the given id, path is path.toString() or "" when
     * path is null, and url is the fallback web link.
     */
    private HashMap<String, String> buildUserParams(String url, String id, Object path) {
        HashMap<String, String> params = new HashMap<>();
        String paths = "";
        if (path != null) {
            paths = path.toString();
        }
        params.put("userName", id);
        params.put("path", paths);
        params.put("url", url);
        return params;
    }

    public void shareMiniProgram(final TopicDescInfo info) {

        // A mini-program share needs both a mini-program id and an image. If either is null, the
        // topic is shared to a WeChat session as an ordinary webpage.
        if (info.getData().getMinapp_id() != null && info.getData().getMinapp_image() != null) {
            Glide.with(this).load(info.getData().getMinapp_image()).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    // Uses the topic's descript text as the message and replaces a null bitmap
                    // with the launcher icon.
                    shareHelper.shareMiniProgram(info.getData().getDescript()
                            , bitmap == null?BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch):bitmap
                            , buildUserParams(info.getData().getShare().getUrl(), info.getData().getMinapp_id().toString(), info.getData().getMinapp_path()));

                }
            });
        } else {
            shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildTopicParams(info.getData().getShare().getUrl(), info.getData().getTitle()), false);
        }
    }

    public void shareTopicToTimeline(final TopicDescInfo info) {
        // Timeline topic shares always use a webpage, never the mini-program form, and carry no
        // thumbnail bitmap.
        shareHelper.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildTopicParams(info.getData().getShare().getUrl(), info.getData().getTitle()), true);
    }


    /**
     * Only success posts stats. Cancel and failure show a toast, clear the ids and call finishShare.
     */
    @Override
    public void onWbShareSuccess() {
        // The same stats rule applies as in qqListener and the BaseResp subscriber: 0 marks a card
        // id and 1 an article id.
        if (!TextUtils.isEmpty(msgId)){
            postStats(msgId, 1, 0);
        }
        if (!TextUtils.isEmpty(articleId)){
            postStats(articleId, 1, 1);
        }
        msgId = articleId = null;
        ToastUtils.showShortToast(this, R.string.wb_share_success);
        finishShare();
    }

    @Override
    public void onWbShareCancel() {
        msgId = articleId = null;
        ToastUtils.showShortToast(this, R.string.wb_share_cancle);
        finishShare();
    }

    @Override
    public void onWbShareFail() {
        msgId = articleId = null;
        ToastUtils.showShortToast(this, R.string.wb_share_failed);
        finishShare();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with null data are ignored. Otherwise each result goes to
        // Tencent.onActivityResultData with qqListener. When requestCode is 10100 and resultCode
        // is 10103, 10104 or 11103, it is also passed to handleResultData.
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null){
            Tencent.onActivityResultData(requestCode,resultCode,data,qqListener);
            if(requestCode == 10100) {
                if(resultCode == 10103 ||
                        resultCode == 10104 ||
                        resultCode == 11103) {
                    Tencent.handleResultData(data, qqListener);
                }
            }

        }
    }
}
