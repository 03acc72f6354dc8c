/*
 * Builds share payloads for cards, articles, battles and stored promo entries, sends them through
 * WeChat (chat or timeline), Weibo or QQ Zone, and reports successful card and article shares
 * through postStats. initData creates the share helpers and the QQ listener, calls the subclass's
 * initShareViews, then subscribes to RxBus and registers a broadcast receiver; onDestroy releases
 * the subscriptions and the receiver. Card and article shares record msgId or articleId before
 * handing off, and whichever result path fires reports the id that is set and clears both. Weibo
 * outcomes, QQ outcomes and WXShareStateInfo events end in the onShareFinished hook.
 */
package com.android.soulsense.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.ConfigInfo;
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
import com.google.gson.Gson;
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
 * Subclasses supply initShareViews and may override onShareFinished. Implementing WbShareCallback
 * lets shareHandler.doResultIntent deliver Weibo results straight to onWbShareSuccess,
 * onWbShareCancel and onWbShareFail.
 */
public abstract class ShareAnalyActivity extends BaseAnalyActivity implements WbShareCallback {
    /**
     * Created and registered in initData. onNewIntent passes every new intent to it, so it has to
     * exist before any intent arrives.
     */
    private WbShareHandler shareHandler; // 微博分享
    /**
     * Source of the small image URL used for voice cards, and of the stored JSON share entries
     * that the config share methods read.
     */
    private AppPreferences configStore; // 配置文件库存
    /**
     * Shared helper taken from getInstance with the application context. Every WeChat path calls
     * shareWebpage, shareMusic or shareVideo on it, with the launcher or battle icon as the first
     * bitmap.
     */
    private WeChatShareHelper imageShare; // 微信分享
    /**
     * Built with this activity. Every QQ share goes through its shareToQzone with qqListener.
     */
    private QzoneShare qqShare; // qq分享
    /**
     * msgId holds a card's id and articleId an article's. The share methods set one and clear the
     * other, and every share result clears both, so a success reports only the share it ends.
     */
    private String msgId; // 分享成功后上报的消息id
    private String articleId;

    /**
     * Kept so onDestroy can unsubscribe the BaseResp observer set up in subscribeEvents.
     */
    private Subscription rxSubscription;
    /**
     * Counterpart for the WXShareStateInfo observer, also released in onDestroy.
     */
    private Subscription stateSubscription;
    /**
     * One listener serves every shareToQzone call and the results forwarded from onActivityResult,
     * so card, article, battle and config QQ shares all end the same way.
     */
    private IUiListener qqListener;
    /**
     * Created lazily in registerShareReceiver and set back to null in onDestroy after
     * unregistering, so onDestroy unregisters it at most once.
     */
    private BroadcastReceiver shareReceiver;

    /**
     * Checked through checkPermissions on API 23 and up before QQ shares that may write the
     * launcher or battle icon to storage through ImageStorage.
     */
    private String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // 与 Context.RECEIVER_NOT_EXPORTED 取值一致，仅接收本应用发出的广播
    private static final int RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Weibo hands its share result back to this activity as a new intent, and doResultIntent turns
     * it into one of the onWbShare callbacks. shareHandler is set in initData, so this relies on
     * initData having run first.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 处理微博分享结果，回调为当前Activity
        shareHandler.doResultIntent(intent, this);
    }

    /**
     * Order matters here. The helpers, configStore and qqListener are set before initShareViews,
     * so any share the subclass starts while setting up its views finds them ready. The RxBus
     * subscriptions and the receiver follow.
     */
    @Override
    protected void initData() {
        imageShare = WeChatShareHelper.getInstance(getApplicationContext());
        qqShare = new QzoneShare(this);
        // registerApp runs once here. The same handler is then reused for every Weibo share and
        // for doResultIntent.
        shareHandler = new WbShareHandler(ShareAnalyActivity.this);
        shareHandler.registerApp();
        configStore = AppPreferences.getInstance(getApplicationContext());
        // QQ results arrive here both from the share helper and from onActivityResult. Each
        // outcome clears both ids, so a later result cannot report this share's id, and each ends
        // with onShareFinished.
        qqListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                // Card ids are reported with 0 as the third argument and article ids with 1.
                // Battle and config QQ shares set neither id, so for them this reports only an id
                // that an earlier, unfinished card or article share left set.
                if (!TextUtils.isEmpty(msgId)) {
                    postStats(msgId, 1, 0);
                }
                if (!TextUtils.isEmpty(articleId)) {
                    postStats(articleId, 1, 1);
                }
                msgId = articleId = null;
                // An empty BaseResp of type 0 is posted only after the ids are cleared. This
                // activity's own BaseResp observer therefore finds no ids and reports nothing a
                // second time, while any other BaseResp observer still gets a success event.
                RxBus.getInstance().post(new BaseResp() {
                    @Override
                    public int getType() {
                        return 0;
                    }

                    @Override
                    public boolean checkArgs() {
                        return false;
                    }
                });
                ToastUtils.showToast(getApplicationContext(), "分享成功");
                onShareFinished();
            }

            @Override
            public void onError(UiError uiError) {
                // Failure and cancel report nothing. They only clear the ids, so the next result
                // cannot report this share.
                msgId = articleId = null;
                ToastUtils.showToast(getApplicationContext(), "分享失败");
                onShareFinished();
            }

            @Override
            public void onCancel() {
                msgId = articleId = null;
                ToastUtils.showShortToast(getApplicationContext(), R.string.wb_share_cancle);
                onShareFinished();
            }
        };
        // Runs after every helper and listener above is set, and before the RxBus subscriptions
        // and the receiver are registered.
        initShareViews();
        subscribeEvents();
        registerShareReceiver();
    }

    // 注册微信分享事件总线
    private void subscribeEvents() {
        // Any BaseResp on the bus counts as a success: whichever id is set is reported, then both
        // ids are cleared. This observer does not call onShareFinished. Weibo and QQ successes
        // post their empty BaseResp after clearing the ids, so an event from them reports nothing
        // here.
        rxSubscription = RxBus.getInstance().observe(BaseResp.class)
                .subscribe(new Action1<BaseResp>() {
                    @Override
                    public void call(BaseResp baseResp) {
                        Log.e("ShareAnalyActivity", "ShareAnalyActivity");
                        if (!TextUtils.isEmpty(msgId)) {
                            postStats(msgId, 1, 0);
                        }
                        if (!TextUtils.isEmpty(articleId)) {
                            postStats(articleId, 1, 1);
                        }
                        msgId = articleId = null;
                    }
                });
        // A WXShareStateInfo event drops both ids without reporting them and ends the flow through
        // onShareFinished, unlike the BaseResp observer above.
        stateSubscription = RxBus.getInstance().observe(WXShareStateInfo.class)
                .subscribe(new Action1<WXShareStateInfo>() {
                    @Override
                    public void call(WXShareStateInfo stateInfo) {
                        msgId = articleId = null;
                        onShareFinished();
                    }
                });
    }

    /**
     * Called from initData. The receiver object is built once and then reused, and it matches only
     * the "share_weixin_success" action.
     */
    private void registerShareReceiver() {
        if (shareReceiver == null) {
            shareReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.e("ShareAnalyActivity", "onReceive");
                    // Calling equals on the literal keeps a null action from throwing. This path
                    // reports the same way as the BaseResp observer and, like it, does not call
                    // onShareFinished.
                    if ("share_weixin_success".equals(intent.getAction())) {
                        if (!TextUtils.isEmpty(msgId)) {
                            postStats(msgId, 1, 0);
                        }

                        if (!TextUtils.isEmpty(articleId)) {
                            postStats(articleId, 1, 1);
                        }
                        msgId = articleId = null;
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("share_weixin_success");
        // The registerReceiver overload that takes flags exists from API 26 on, so older devices
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(shareReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(shareReceiver, filter);
        }
    }

    /**
     * 分享卡片到微信
     *
     * @param shareInfo
     */
    public void shareCard(CardInfo shareInfo) {
        // The map is built here only to choose a branch; every share call below builds a fresh
        // one. Example: a card with no thumbnails but a voice URL gets image =
        // configStore.getSmallUrl(), so if that URL is non-empty the Glide branch loads it and
        // shareMusic is used.
        HashMap<String, String> paramsMap = buildCardParams(shareInfo);
        String imageUrl = paramsMap.get("image");
        final String musicUrl = paramsMap.get("music_url");
        final String videoUrl = paramsMap.get("video_url");
        // Set before the asynchronous image load, so the id is in place whenever the WeChat result
        // comes back. articleId is cleared so that only this card is reported.
        msgId = shareInfo.getMsg_id();
        articleId = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            // Only onResourceReady is overridden, so if the image fails to load nothing is shared
            // and msgId stays set until a later result clears it.
            Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // With an image, music comes first, then video, then webpage. When a share
                    // call returns false, the same call is made once more and its result is not
                    // checked. The last argument is false here; shareCardTimeline passes true.
                    if (!TextUtils.isEmpty(musicUrl)) {
                        boolean result = imageShare.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), false);
                        if (!result) {
                            imageShare.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), false);
                        }
                    } else if (!TextUtils.isEmpty(videoUrl)) {
                        boolean result = imageShare.shareVideo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), false);
                        if (!result) {
                            imageShare.shareVideo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), false);
                        }
                    } else {
                        boolean result = imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), false);
                        if (!result) {
                            imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), false);
                        }
                    }
                }
            });
        } else {
            // Without an image the second bitmap is null and only music or webpage can be chosen,
            // so a card with just a video URL goes to shareWebpage.
            if (!TextUtils.isEmpty(musicUrl)) {
                imageShare.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildCardParams(shareInfo), false);
            } else {
                imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildCardParams(shareInfo), false);
            }
        }
    }

    /**
     * 分享卡片到朋友圈
     *
     * @param shareInfo
     */
    public void shareCardTimeline(CardInfo shareInfo) {
        // Same branch choice as shareCard, with true as the last argument. Unlike shareCard, the
        // webpage branch here makes a single attempt.
        HashMap<String, String> paramsMap = buildCardParams(shareInfo);
        String imageUrl = paramsMap.get("image");
        final String musicUrl = paramsMap.get("music_url");
        final String videoUrl = paramsMap.get("video_url");
        msgId = shareInfo.getMsg_id();
        articleId = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (!TextUtils.isEmpty(musicUrl)) {
                        boolean result = imageShare.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), true);
                        if (!result) {
                            imageShare.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), true);
                        }
                    } else if (!TextUtils.isEmpty(videoUrl)) {
                        boolean result = imageShare.shareVideo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), true);
                        if (!result) {
                            imageShare.shareVideo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), true);
                        }
                    } else {
                        imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildCardParams(shareInfo), true);
                    }
                }
            });
        } else {
            if (!TextUtils.isEmpty(musicUrl)) {
                imageShare.shareMusic(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildCardParams(shareInfo), true);
            } else {
                imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, buildCardParams(shareInfo), true);
            }
        }
    }

    /**
     * Shares a battle text through the Weibo handler, with the large battle image. textType picks
     * the text: 1 formats with host only, 2 to 4 format with host and guest, and any other value
     * keeps share_battle_over unchanged.
     */
    public void shareBattleWeibo(String shareUrl, int textType, String host, String guest) {
        // Starts from share_battle_over and replaces it only when textType is 1 to 4.
        String text = getResources().getString(R.string.share_battle_over);
        if (textType == 1) {
            text = String.format(getResources().getString(R.string.share_battle_already_vote), host);
        } else if (textType == 2) {
            text = String.format(getResources().getString(R.string.share_battle_un_vote), host, guest);
        } else if (textType == 3) {
            text = String.format(getResources().getString(R.string.share_battle_no_start), host, guest);
        } else if (textType == 4) {
            text = String.format(getResources().getString(R.string.share_battle_playback), host, guest);
        }

        // Battle shares set no id. The big battle icon is decoded from resources on every call.
        WeiboMultiMessage weiboMessage = WeiboShareHelper.createBattleShareMessage(ShareAnalyActivity.this,
                text, shareUrl, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle_big));
        shareHandler.shareMessage(weiboMessage, false);
    }


    /**
     * Uses the first thumbnail as the Weibo image, and falls back to the launcher icon when the
     * list is empty or its first entry is empty. The text is the card content uncut, unlike the
     * 128-character title that buildCardParams makes for WeChat.
     */
    public void shareCardWeibo(final CardInfo shareInfo) {
        List<String> thumbList = shareInfo.getThumbList();
        String url = "";
        if (ListUtil.isNotEmpty(thumbList)) {
            url = thumbList.get(0);
        }
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    WeiboMultiMessage weiboMessage = WeiboShareHelper.createShareMessage(ShareAnalyActivity.this,
                            shareInfo.getContent(), shareInfo.getShare().getUrl(), bitmap);

                    // The ids are set only once the bitmap is ready, just before the share, so a
                    // failed load leaves the previous ids untouched.
                    msgId = shareInfo.getMsg_id();
                    articleId = null;
                    shareHandler.shareMessage(weiboMessage, false);
                }
            });
        } else {
            // With no usable thumbnail, the launcher icon is sent at once and the ids are set just
            // before the share.
            WeiboMultiMessage weiboMessage = WeiboShareHelper.createShareMessage(ShareAnalyActivity.this,
                    shareInfo.getContent(), shareInfo.getShare().getUrl(), BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch));

            msgId = shareInfo.getMsg_id();
            articleId = null;
            shareHandler.shareMessage(weiboMessage, false);
        }
    }

    /**
     * 卡片的微信分享参数
     *
     * @param shareInfo
     * @return
     */
    private HashMap<String, String> buildCardParams(CardInfo shareInfo) {
        // The WeChat maps built here and in buildArticleParams, buildBattleShareMap and
        // buildConfigParams use the keys url and desc. The QQ builders use targetUrl and summary
        // instead.
        HashMap<String, String> paramsMap = new HashMap<>();
        List<String> thumbList = shareInfo.getThumbList();
        // Image rule: the first thumbnail; otherwise the small URL from configStore for a voice
        // card; otherwise an empty string, which shareCard treats as no image.
        if (ListUtil.isNotEmpty(thumbList)) {
            paramsMap.put("image", thumbList.get(0));
        } else {
            if (TextUtils.isEmpty(shareInfo.getVoiceurl())) {
                paramsMap.put("image", "");
            } else {
                paramsMap.put("image", configStore.getSmallUrl());
            }
        }
        if (TextUtils.isEmpty(shareInfo.getContent())) {
            paramsMap.put("title", getResources().getString(R.string.share_url_to_weixin));
        } else {
            // Titles longer than 128 characters are cut. Example: a 200-character content becomes
            // substring(0, 128), its first 128 characters, while exactly 128 characters are kept
            // whole. Empty or null content gets the share_url_to_weixin string.
            if (shareInfo.getContent().length() > 128) {
                paramsMap.put("title", shareInfo.getContent().substring(0, 128));
            } else {
                paramsMap.put("title", shareInfo.getContent());
            }
        }
        paramsMap.put("url", shareInfo.getShare().getUrl());
        paramsMap.put("desc", getResources().getString(R.string.share_weixin_desc));
        // These values may be null or empty. Callers test them with TextUtils.isEmpty, which
        // treats both as empty.
        paramsMap.put("music_url", shareInfo.getVoiceurl());
        paramsMap.put("video_url", shareInfo.getVideo_url());
        return paramsMap;
    }

    /**
     * 文章的微信分享参数
     *
     * @param shareInfo
     * @return
     */
    private HashMap<String, String> buildArticleParams(ArticleInfo shareInfo) {
        // Unlike buildCardParams, image is put only when the list has an entry, so get("image")
        // otherwise returns null. The title is the content uncut, and no music_url or video_url
        // key is ever added.
        HashMap<String, String> paramsMap = new HashMap<>();
        List<String> thumbList = shareInfo.getImage_list();
        if (ListUtil.isNotEmpty(thumbList)) {
            paramsMap.put("image", thumbList.get(0));
        }
        paramsMap.put("title", shareInfo.getContent());
        paramsMap.put("url", shareInfo.getShare().getUrl());
        paramsMap.put("desc", getResources().getString(R.string.share_weixin_desc));
        return paramsMap;
    }

    /**
     * 分享文章到微信
     *
     * @param shareInfo
     */
    public void shareArticle(final ArticleInfo shareInfo) {
        // Shares only when the article has an image. With none, nothing is sent and the ids are
        // not touched. The last argument is true, the value the card methods use for the timeline.
        HashMap<String, String> paramsMap = buildArticleParams(shareInfo);
        String imageUrl = paramsMap.get("image");
        final String musicUrl = paramsMap.get("music_url");
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // The ids are set inside the callback, just before the share, so a failed
                    // image load changes neither of them.
                    articleId = shareInfo.getArticle_id();
                    msgId = null;
                    boolean result = imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildArticleParams(shareInfo), true);
                    if (!result) {
                        imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildArticleParams(shareInfo), true);
                    }
                }
            });
        }
    }

    /**
     * 分享文章到微博
     *
     * @param shareInfo
     */
    public void shareArticleWeibo(final ArticleInfo shareInfo) {
        // Same flow as shareCardWeibo, using the article's image list and id. The content goes to
        // Weibo uncut, with the launcher icon when there is no image.
        List<String> thumbList = shareInfo.getImage_list();
        String url = "";
        if (ListUtil.isNotEmpty(thumbList)) {
            url = thumbList.get(0);
        }
        if (!TextUtils.isEmpty(url)) {
            Glide.with(this).load(url)
                    .asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    WeiboMultiMessage weiboMessage = WeiboShareHelper.createShareMessage(ShareAnalyActivity.this, shareInfo.getContent(), shareInfo.getShare().getUrl(), bitmap);
                    articleId = shareInfo.getArticle_id();
                    msgId = null;
                    shareHandler.shareMessage(weiboMessage, false);
                }
            });
        } else {
            WeiboMultiMessage weiboMessage = WeiboShareHelper.createShareMessage(ShareAnalyActivity.this, shareInfo.getContent(), shareInfo.getShare().getUrl(),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch));
            articleId = shareInfo.getArticle_id();
            msgId = null;
            shareHandler.shareMessage(weiboMessage, false);
        }
    }

    /**
     * 分享文章到朋友圈
     *
     * @param shareInfo
     */
    public void shareArticleTimeline(final ArticleInfo shareInfo) {
        // No empty-image check is made before the load, unlike shareArticle. The last argument is
        // false, the value the card methods use for a chat share.
        HashMap<String, String> paramsMap = buildArticleParams(shareInfo);
        String imageUrl = paramsMap.get("image");
        Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                articleId = shareInfo.getArticle_id();
                msgId = null;
                boolean result = imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildArticleParams(shareInfo), false);
                if (!result) {
                    imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, buildArticleParams(shareInfo), false);
                }
            }
        });
    }

    /**
     * 分享文章到qq
     *
     * @param shareInfo
     */
    public void shareArticleQq(final ArticleInfo shareInfo) {
        // On API 23 and up the share waits for storage permission. Below that, runtime permissions
        // are not requested and the share goes out at once. The ids are set just before each
        // shareToQzone call.
        HashMap<String, String> paramsMap = new HashMap<>();
        List<String> thumbList = shareInfo.getImage_list();
        if (Build.VERSION.SDK_INT < 23) {
            articleId = shareInfo.getArticle_id();
            msgId = null;
            qqShare.shareToQzone(buildArticleQqParams(shareInfo), qqListener);
        } else {
            checkPermissions(storagePermissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    articleId = shareInfo.getArticle_id();
                    msgId = null;
                    qqShare.shareToQzone(buildArticleQqParams(shareInfo), qqListener);
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    // On denial nothing is shared. The dialog's first listener opens the app
                    // management screen and the second does nothing.
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityLauncher.openManageApplications(ShareAnalyActivity.this);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            });
        }

    }

    /**
     * The map is final so that the permission callback can add to it. With a thumbnail, only image
     * is set. Otherwise the launcher icon is written as a PNG by ImageStorage.savePng and the
     * returned value is stored under imageLocalUrl; on API 23 and up that happens only if
     * onGranted runs. shareArticleQq calls this from its own onGranted, so permission is checked
     * again here.
     */
    private HashMap<String, String> buildArticleQqParams(final ArticleInfo shareInfo) {
        final HashMap<String, String> paramsMap = new HashMap<>();
        List<String> thumbList = shareInfo.getImage_list();
        if (ListUtil.isNotEmpty(thumbList)) {
            paramsMap.put("image", thumbList.get(0));
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                paramsMap.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
            } else {
                checkPermissions(storagePermissions, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        paramsMap.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
                    }

                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onDenied() {
                        showPermissionDialog(getResources().getString(R.string.request_storge_permission),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityLauncher.openManageApplications(ShareAnalyActivity.this);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                });
            }
        }
        // The title is the article content uncut, unlike the 50-character cut in
        // buildCardQqParams.
        paramsMap.put("title", shareInfo.getContent());
        paramsMap.put("targetUrl", shareInfo.getShare().getUrl());
        paramsMap.put("summary", getResources().getString(R.string.share_weixin_desc));
        return paramsMap;
    }

    /**
     * A thumbnail or a voice URL means buildCardQqParams sets an image URL and writes no file, so
     * no storage permission is needed. Only a card with neither goes through the permission check.
     */
    public void shareCardQq(final CardInfo shareInfo) {
        HashMap<String, String> paramsMap = new HashMap<>();
        List<String> thumbList = shareInfo.getThumbList();
        if (ListUtil.isNotEmpty(thumbList) || !TextUtils.isEmpty(shareInfo.getVoiceurl())) {
            msgId = shareInfo.getMsg_id();
            articleId = null;
            qqShare.shareToQzone(buildCardQqParams(shareInfo), qqListener);
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                msgId = shareInfo.getMsg_id();
                articleId = null;
                qqShare.shareToQzone(buildCardQqParams(shareInfo), qqListener);
            } else {
                checkPermissions(storagePermissions, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        msgId = shareInfo.getMsg_id();
                        articleId = null;
                        qqShare.shareToQzone(buildCardQqParams(shareInfo), qqListener);
                    }

                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onDenied() {
                        showPermissionDialog(getResources().getString(R.string.request_storge_permission),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityLauncher.openManageApplications(ShareAnalyActivity.this);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * Image rule: the first thumbnail; otherwise the small URL for a voice card; otherwise the
     * launcher icon saved as a PNG, stored under imageLocalUrl rather than image.
     */
    private HashMap<String, String> buildCardQqParams(final CardInfo shareInfo) {
        final HashMap<String, String> paramsMap = new HashMap<>();
        List<String> thumbList = shareInfo.getThumbList();
        if (ListUtil.isNotEmpty(thumbList)) {
            paramsMap.put("image", thumbList.get(0));
        } else {
            if (!TextUtils.isEmpty(shareInfo.getVoiceurl())) {
                paramsMap.put("image", configStore.getSmallUrl());
            } else {
                if (Build.VERSION.SDK_INT < 23) {
                    paramsMap.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
                } else {
                    checkPermissions(storagePermissions, new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            paramsMap.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
                        }

                        @RequiresApi(api = Build.VERSION_CODES.M)
                        @Override
                        public void onDenied() {
                            showPermissionDialog(getResources().getString(R.string.request_storge_permission),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityLauncher.openManageApplications(ShareAnalyActivity.this);
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                        }
                    });
                }
            }
        }
        if (TextUtils.isEmpty(shareInfo.getContent())) {
            paramsMap.put("title", getResources().getString(R.string.share_url_to_weixin));
        } else {
            // QQ titles are cut at 50 characters rather than 128. Example: an 80-character content
            // keeps characters 0 to 49. Empty content gets share_url_to_weixin.
            if (shareInfo.getContent().length() > 50) {
                paramsMap.put("title", shareInfo.getContent().substring(0, 50));
            } else {
                paramsMap.put("title", shareInfo.getContent());
            }
        }
        paramsMap.put("targetUrl", shareInfo.getShare().getUrl());
        paramsMap.put("summary", getResources().getString(R.string.share_weixin_desc));
        return paramsMap;
    }

    /**
     * 对战的qq分享参数
     *
     * @param shareUrl
     * @param textType
     * @param nick_host
     * @param nick_guest
     * @return
     */
    private HashMap<String, String> buildBattleQqParams(final String shareUrl, final int textType, final String nick_host, final String nick_guest) {
        // Every battle QQ share uses the battle icon saved as a JPG and never a remote image, so
        // the file write, and on API 23 and up its permission check, happen on every call.
        final HashMap<String, String> paramsMap = new HashMap<>();
        if (Build.VERSION.SDK_INT < 23) {
            paramsMap.put("imageLocalUrl", ImageStorage.saveJpg(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle)));
        } else {
            checkPermissions(storagePermissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    paramsMap.put("imageLocalUrl", ImageStorage.saveJpg(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle)));
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityLauncher.openManageApplications(ShareAnalyActivity.this);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            });
        }
        // targetUrl is shareUrl exactly as given; it is not combined with any base URL here.
        paramsMap.put("targetUrl", shareUrl);
        String title = getResources().getString(R.string.share_battle_over);
        String summary = getResources().getString(R.string.share_battle_over_desc);
        // Same textType mapping as shareBattleWeibo, except each case also picks a matching summary.
        // Any value outside 1 to 4 keeps the over title and over summary.
        if (textType == 1) {
            title = String.format(getResources().getString(R.string.share_battle_already_vote), nick_host);
            summary = getResources().getString(R.string.share_battle_ing);
        } else if (textType == 2) {
            title = String.format(getResources().getString(R.string.share_battle_un_vote), nick_host, nick_guest);
            summary = getResources().getString(R.string.share_battle_un_vote_desc);
        } else if (textType == 3) {
            title = String.format(getResources().getString(R.string.share_battle_no_start), nick_host, nick_guest);
            summary = getResources().getString(R.string.share_battle_no_start_desc);
        } else if (textType == 4) {
            title = String.format(getResources().getString(R.string.share_battle_playback), nick_host, nick_guest);
            summary = getResources().getString(R.string.share_battle_playback_desc);
        }
        paramsMap.put("title", title);
        paramsMap.put("summary", summary);
        return paramsMap;
    }

    /**
     * 分享对战到qq
     *
     * @param shareUrl
     * @param textType
     * @param nick_host
     * @param nick_guest
     */
    public void shareBattleQq(final String shareUrl, final int textType, final String nick_host, final String nick_guest) {
        // Battle QQ shares set no id. On API 23 and up, buildBattleQqParams runs inside onGranted
        // and calls checkPermissions again itself.
        if (Build.VERSION.SDK_INT < 23) {
            qqShare.shareToQzone(buildBattleQqParams(shareUrl, textType, nick_host, nick_guest), qqListener);
        } else {
            checkPermissions(storagePermissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    qqShare.shareToQzone(buildBattleQqParams(shareUrl, textType, nick_host, nick_guest), qqListener);
                }

                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_storge_permission),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityLauncher.openManageApplications(ShareAnalyActivity.this);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            });
        }

    }

    /**
     * 对战的微信分享参数
     *
     * @param shareUrl
     * @param textType
     * @param nick_host
     * @param nick_guest
     * @return
     */
    private HashMap<String, String> buildBattleShareMap(String shareUrl, int textType, String nick_host, String nick_guest) {
        // image is always the empty string, so battle WeChat shares load no remote image. title
        // and desc follow the same textType table as buildBattleQqParams, with desc holding the
        // summary.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("image", "");
        String title = getResources().getString(R.string.share_battle_over);
        String summary = getResources().getString(R.string.share_battle_over_desc);
        if (textType == 1) {
            title = String.format(getResources().getString(R.string.share_battle_already_vote), nick_host);
            summary = getResources().getString(R.string.share_battle_ing);
        } else if (textType == 2) {
            title = String.format(getResources().getString(R.string.share_battle_un_vote), nick_host, nick_guest);
            summary = getResources().getString(R.string.share_battle_un_vote_desc);
        } else if (textType == 3) {
            title = String.format(getResources().getString(R.string.share_battle_no_start), nick_host, nick_guest);
            summary = getResources().getString(R.string.share_battle_no_start_desc);
        } else if (textType == 4) {
            title = String.format(getResources().getString(R.string.share_battle_playback), nick_host, nick_guest);
            summary = getResources().getString(R.string.share_battle_playback_desc);
        }
        paramsMap.put("title", title);
        paramsMap.put("url", shareUrl);
        paramsMap.put("desc", summary);
        return paramsMap;
    }

    public void shareBattleWeixin(String shareUrl, int textType, String nick_host, String nick_guest) {
        // The last argument is false here and true in shareBattleTimeline; otherwise the two
        // calls are identical.
        imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle), null, buildBattleShareMap(shareUrl, textType, nick_host, nick_guest), false);
    }

    /**
     * Timeline counterpart of shareBattleWeixin, using the same battle icon and the same map.
     */
    public void shareBattleTimeline(String shareUrl, int textType, String nick_host, String nick_guest) {
        imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_share_battle), null, buildBattleShareMap(shareUrl, textType, nick_host, nick_guest), true);
    }

    /**
     * One map is built and passed to both attempts, unlike the card paths, which rebuild it for
     * every call. An empty image URL shares with a null second bitmap. The type picks the stored
     * entry as in buildConfigParams.
     */
    public void shareConfigWeixin(int type) {
        final HashMap<String, String> paramsMap = buildConfigParams(type);
        String imageUrl = paramsMap.get("image");
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    boolean result = imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, paramsMap, false);
                    if (!result) {
                        imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, paramsMap, false);
                    }
                }
            });
        } else {
            boolean result = imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, paramsMap, false);
            if (!result) {
                imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, paramsMap, false);
            }
        }
    }

    /**
     * Identical to shareConfigWeixin except for true as the last argument.
     */
    public void shareConfigTimeline(int type) {
        final HashMap<String, String> paramsMap = buildConfigParams(type);
        String imageUrl = paramsMap.get("image");
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(this).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    boolean result = imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, paramsMap, true);
                    if (!result) {
                        imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), resource, paramsMap, true);
                    }
                }
            });
        } else {
            boolean result = imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, paramsMap, true);
            if (!result) {
                imageShare.shareWebpage(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch), null, paramsMap, true);
            }
        }
    }


    /**
     * type 4 大家 ，5 关注 。6 热文
     */
    public void shareConfigWeibo(int type) {
        // Type 7 reads the battle entry. Any type outside 4 to 7, or an empty stored string,
        // leaves title, url and image empty, which gives a launcher-icon post with empty text and
        // link. Only title, url and img are used; descript is not used for Weibo, and no id is
        // set.
        String image = "";
        String title = "";
        String url = "";
        if (type == 4) {
            String param = configStore.getSwiperAllShare();
            if (!TextUtils.isEmpty(param)) {
                // The stored string is parsed as JSON into ShareInfo, with a new Gson created on
                // each call.
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 5) {
            String param = configStore.getSwiperFollowShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 6) {
            String param = configStore.getSwiperArticleShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 7) {
            String param = configStore.getSwiperBattleShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        }
        if (!TextUtils.isEmpty(image)) {
            final String shareTitle = title;
            final String shareUrl = url;
            Glide.with(this).load(image).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // title and url were copied into final locals so that this callback can use
                    // them.
                    WeiboMultiMessage weiboMessage = WeiboShareHelper.createShareMessage(ShareAnalyActivity.this, shareTitle, shareUrl, resource);
                    shareHandler.shareMessage(weiboMessage, false);
                }
            });
        } else {
            WeiboMultiMessage weiboMessage = WeiboShareHelper.createShareMessage(ShareAnalyActivity.this, title, url,
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch));
            shareHandler.shareMessage(weiboMessage, false);
        }
    }

    /**
     * type 4 大家 ，5 关注 。6 热文
     */
    private HashMap<String, String> buildConfigParams(int type) {
        // All four keys are always put. Unknown types or empty stored entries leave each one as
        // "", and an empty image sends shareConfigWeixin and shareConfigTimeline down their
        // no-image branch.
        HashMap<String, String> paramsMap = new HashMap<>();
        String image = "";
        String title = "";
        String summary = "";
        String url = "";
        if (type == 4) {
            String param = configStore.getSwiperAllShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                summary = shareInfo.getDescript();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 5) {
            String param = configStore.getSwiperFollowShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                summary = shareInfo.getDescript();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 6) {
            String param = configStore.getSwiperArticleShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                summary = shareInfo.getDescript();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 7) {
            String param = configStore.getSwiperBattleShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                summary = shareInfo.getDescript();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        }
        paramsMap.put("title", title);
        paramsMap.put("url", url);
        paramsMap.put("desc", summary);
        paramsMap.put("image", image);
        return paramsMap;
    }

    public void shareConfigQq(int type) {
        // No permission check is made here; buildConfigQqParams runs its own only when no image
        // URL is stored. No id is set.
        qqShare.shareToQzone(buildConfigQqParams(type), qqListener);
    }

    /**
     * Reads the same stored entry per type as buildConfigParams, but emits QQ keys. The map is
     * final so that the permission callback can add imageLocalUrl to it.
     */
    private HashMap<String, String> buildConfigQqParams(final int type) {
        final HashMap<String, String> paramsMap = new HashMap<>();
        String image = "";
        String title = "";
        String summary = "";
        String url = "";
        if (type == 4) {
            String param = configStore.getSwiperAllShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                summary = shareInfo.getDescript();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 5) {
            String param = configStore.getSwiperFollowShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                summary = shareInfo.getDescript();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 6) {
            String param = configStore.getSwiperArticleShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                summary = shareInfo.getDescript();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        } else if (type == 7) {
            String param = configStore.getSwiperBattleShare();
            if (!TextUtils.isEmpty(param)) {
                Gson gson = new Gson();
                ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo shareInfo = gson.fromJson(
                        param, ConfigInfo.OperationBean.SwiperBean.AllBean.ShareInfo.class);
                title = shareInfo.getTitle();
                summary = shareInfo.getDescript();
                url = shareInfo.getUrl();
                image = shareInfo.getImg();
            }
        }
        // A stored image URL is used as it is. Otherwise the launcher icon is saved as a PNG and
        // put under imageLocalUrl, which on API 23 and up happens only after permission is
        // granted.
        if (!TextUtils.isEmpty(image)) {
            paramsMap.put("image", image);
        } else {
            if (Build.VERSION.SDK_INT < 23) {
                paramsMap.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
            } else {
                checkPermissions(storagePermissions, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        paramsMap.put("imageLocalUrl", ImageStorage.savePng(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launch)));
                    }

                    @RequiresApi(api = Build.VERSION_CODES.M)
                    @Override
                    public void onDenied() {
                        showPermissionDialog(getResources().getString(R.string.request_storge_permission),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityLauncher.openManageApplications(ShareAnalyActivity.this);
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                    }
                });
            }
        }
        // An empty title falls back to share_url_to_weixin. targetUrl and summary stay empty
        // strings when nothing was stored.
        if (TextUtils.isEmpty(title)) {
            paramsMap.put("title", getResources().getString(R.string.share_url_to_weixin));
        } else {
            paramsMap.put("title", title);
        }
        paramsMap.put("targetUrl", url);
        paramsMap.put("summary", summary);
        return paramsMap;
    }


    /**
     * Reached through doResultIntent in onNewIntent. Reports whichever id the last card or article
     * Weibo share set, with the same 0 or 1 third argument as the QQ listener.
     */
    @Override
    public void onWbShareSuccess() {
        if (!TextUtils.isEmpty(msgId)) {
            postStats(msgId, 1, 0);
        }
        if (!TextUtils.isEmpty(articleId)) {
            postStats(articleId, 1, 1);
        }
        msgId = articleId = null;
        // Same empty BaseResp as the QQ success path, posted after the ids are reported and cleared.
        RxBus.getInstance().post(new BaseResp() {
            @Override
            public int getType() {
                return 0;
            }

            @Override
            public boolean checkArgs() {
                return false;
            }
        });
        ToastUtils.showShortToast(this, R.string.wb_share_success);
        onShareFinished();
    }

    /**
     * Cancel and failure report nothing and post no BaseResp; they clear the ids, show a toast and
     * end the flow.
     */
    @Override
    public void onWbShareCancel() {
        msgId = articleId = null;
        ToastUtils.showShortToast(this, R.string.wb_share_cancle);
        onShareFinished();
    }

    @Override
    public void onWbShareFail() {
        msgId = articleId = null;
        ToastUtils.showShortToast(this, R.string.wb_share_failed);
        onShareFinished();
    }

    /**
     * QQ results also come back as activity results. With non-null data, every result goes to
     * Tencent.onActivityResultData with qqListener. For request code 10100 with result code 10103,
     * 10104 or 11103, the data is also passed to Tencent.handleResultData. Null data forwards
     * nothing, so qqListener hears nothing from this path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
            if (requestCode == 10100) {
                if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
                    Tencent.handleResultData(data, qqListener);
                }
            }
        }
    }

    /**
     * Undoes subscribeEvents and registerShareReceiver. Each subscription is checked for null and
     * for an earlier unsubscribe first, and the receiver field is cleared after unregistering so
     * it is not unregistered twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rxSubscription != null && !rxSubscription.isUnsubscribed()) {
            rxSubscription.unsubscribe();
        }
        if (stateSubscription != null && !stateSubscription.isUnsubscribed()) {
            stateSubscription.unsubscribe();
        }
        if (shareReceiver != null) {
            unregisterReceiver(shareReceiver);
            shareReceiver = null;
        }
    }

    //初始化
    protected abstract void initShareViews();

    /**
     * Empty hook for subclasses. It is called after every Weibo outcome, every QQ listener outcome
     * and every WXShareStateInfo event, always after the ids are cleared. The BaseResp observer
     * and the broadcast receiver do not call it.
     */
    public void onShareFinished() {

    }
}
