/*
 * Shows one article's image and text above a paged comment list, with a bottom bar that switches
 * between a one-line preview of the draft and an input row for writing a comment. initViews wires
 * the clicks and a keyboard-height observer. initShare then reads the "card_bundle" extra, sizes
 * the image, builds the single comment page and its tab strip, and subscribes to ArticleInfo
 * events on RxBus. sendComment posts the draft; on success it raises the comment count and posts
 * the article on RxBus, so this activity's own subscriber rewrites the tab title. Subscriptions
 * are released in onDestroy.
 */
package com.android.soulsense.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.FinishListener;
import com.android.soulsense.abs.KeyboardHeightObserver;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.HeaderViewPager;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.WatchEditText;
import com.android.soulsense.custom.indicator.MagicIndicator;
import com.android.soulsense.custom.indicator.MagicIndicatorHelper;
import com.android.soulsense.custom.indicator.CommonNavigator;
import com.android.soulsense.custom.indicator.base.NavigatorAdapter;
import com.android.soulsense.custom.indicator.base.PagerIndicator;
import com.android.soulsense.custom.indicator.base.PagerTitleView;
import com.android.soulsense.custom.indicator.indicators.LinePagerIndicator;
import com.android.soulsense.custom.indicator.titles.BadgePagerTitleView;
import com.android.soulsense.custom.indicator.titles.ColorTitleView;
import com.android.soulsense.custom.indicator.titles.SimpleTitleView;
import com.android.soulsense.fragment.ArtCommentFragment;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.sina.weibo.sdk.share.WbShareCallback;

import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideoDetailActivity extends ShareActivity implements View.OnClickListener, FinishListener, WbShareCallback {

    private HeaderViewPager headerViewPager;
    private ImageView shareButton;
    private TextView contentText;
    private ImageView picView;
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Tab titles read by navigatorAdapter. Stays null unless initShare finds an article, and the
     * RxBus subscriber rewrites it.
     */
    private List<String> titles;
    private List<BaseFragment> fragments;
    /**
     * Created in initIndicator. The RxBus subscriber calls notifyDataChanged on it, so it must
     * exist before subscribeEvents runs.
     */
    private NavigatorAdapter navigatorAdapter;

    // 评论
    private WatchEditText commentInput;
    private TextView postButton;
    /**
     * Every toggle in this class flips contentContainer and commentContainer together, so one is
     * shown and the other is gone.
     */
    private LinearLayout contentContainer;
    private LinearLayout commentContainer;
    private TextView commentPreview;

    /**
     * Taken from the launch bundle and replaced by each ArticleInfo event. Its article id is sent
     * as msg_id when posting.
     */
    private ArticleInfo articleInfo;
    private int position;
    /**
     * Only passed on to the comment fragment's arguments.
     */
    private int from;
    private ApiService api;
    private SharePopup sharePopup;
    /**
     * Each subscription is released in onDestroy. commentSubscription holds only the most recent
     * post request.
     */
    private Subscription articleSubscription;
    private Subscription commentSubscription;
    private Subscription pendingSubscription;
    /**
     * Set by replyTo and sent as reply_uid on later posts until the plain comment line is opened.
     */
    private String replyToUid;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_detail;
    }

    @Override
    protected void initViews() {
        picView = (ImageView) findViewById(R.id.iv_pic);
        contentText = (TextView) findViewById(R.id.tv_content);
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        contentContainer = (LinearLayout) findViewById(R.id.ll_contant);
        commentContainer = (LinearLayout) findViewById(R.id.ll_post);
        commentInput = (WatchEditText) findViewById(R.id.et_comment);
        headerViewPager = (HeaderViewPager) findViewById(R.id.scrollableLayout);
        commentPreview = (TextView) findViewById(R.id.tv_comment_show);
        postButton = (TextView) findViewById(R.id.tv_post);

        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);

        findViewById(R.id.fl_comment).setVisibility(View.GONE);
        findViewById(R.id.iv_forward).setVisibility(View.VISIBLE);

        // A tap on the root view goes through onClick, which hides the keyboard and folds the
        // input row back to the preview line.
        findViewById(R.id.rl_root).setOnClickListener(this);

        // Only the hidden callback acts, so closing the keyboard by any means also closes the
        // input row.
        KeyboardHeightObserver observer = new KeyboardHeightObserver(findViewById(R.id.rl_root));
        observer.addKeyboardListener(new KeyboardHeightObserver.KeyboardListener() {
            @Override
            public void onKeyboardShown(int heightInPx) {

            }

            @Override
            public void onKeyboardHidden() {
                // Collapses only an open input row and copies the draft into the preview. A
                // non-empty draft is shown in white; an empty one shows the placeholder in grey.
                // The same steps recur in onClick, onBackPressed and onDone.
                if (commentContainer.getVisibility() == View.VISIBLE) {
                    commentContainer.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.VISIBLE);
                    String comment = commentInput.getText().toString();
                    if (!TextUtils.isEmpty(comment)) {
                        commentPreview.setText(comment);
                        commentPreview.setTextColor(getResources().getColor(R.color.color_ffffff));
                    } else {
                        commentPreview.setText(R.string.say_something);
                        commentPreview.setTextColor(getResources().getColor(R.color.color_444444));
                    }
                }
            }
        });

        shareButton.setOnClickListener(this);
        picView.setOnClickListener(this);
        postButton.setOnClickListener(this);
        contentText.setOnClickListener(this);
        findViewById(R.id.iv_forward).setOnClickListener(this);
        commentPreview.setOnClickListener(this);
        // Registers this activity as the FinishListener of the input, which is how onDone gets
        // called.
        commentInput.setOnPressDownListener(this);
    }

    @Override
    protected void initShare() {
        Intent intent = getIntent();
        // Setup needs both "card_bundle" and "card_info". Without them no page, tab strip or RxBus
        // subscription is made, and api stays null.
        Bundle bundle = intent.getBundleExtra("card_bundle");
        if (bundle != null) {
            // api is created only here, so sendComment depends on this path having run.
            api = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);
            articleInfo = (ArticleInfo) bundle.getSerializable("card_info");
            position = bundle.getInt("position");
            from = bundle.getInt("from");
            UserInfo info = (UserInfo) bundle.getSerializable("user_info");
            if (articleInfo != null) {
                int deviceWidth = ViewUtils.getScreenWidth(this);
                ViewGroup.LayoutParams params = picView.getLayoutParams();
                // Keeps the image at a 406:720 height-to-width ratio of the screen width. For
                // example, a 1080 px wide screen gives 406 * 1080 / 720 = 609 px of height.
                params.height = (int) ((406 * deviceWidth) / 720d);
                params.width = deviceWidth;
                picView.setLayoutParams(params);
                contentText.setText(articleInfo.getContent());
                // Uses the first image, so the article's image list must not be empty.
                GlideUtils.loadB2cImage(this, articleInfo.getImage_list().get(0), picView);
                shareButton.setVisibility(View.VISIBLE);
                titles = new ArrayList<>(1);
                // The only tab title, filled into R.string.comment with the comment count as text.
                titles.add(String.format(getResources().getString(R.string.comment), String.valueOf(articleInfo.getComm_cnt())));

                fragments = new ArrayList<>(1);
                Bundle commentBundle = new Bundle();
                ArtCommentFragment fragment = new ArtCommentFragment();
                commentBundle.putInt("from", from);
                commentBundle.putInt("position", position);
                // The fragment receives the same articleInfo object along with from and position.
                commentBundle.putSerializable("article_info", articleInfo);

                fragment.setArguments(commentBundle);
                fragments.add(fragment);
                CardFragmentAdapter adapter = new CardFragmentAdapter(getSupportFragmentManager(), fragments);

                viewPager.setAdapter(adapter);

                // Must run after titles is filled, because getCount and getTitleView read it. It
                // must also run before subscribeEvents, which needs navigatorAdapter.
                initIndicator();

                // Tells the header which fragment scrolls. The page listener below keeps this in
                // step when the selected page changes.
                headerViewPager.setCurrentScrollableContainer(fragments.get(0));
                viewPager.setOffscreenPageLimit(3);
                viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        headerViewPager.setCurrentScrollableContainer(fragments.get(position));
                    }
                });

                subscribeEvents();
            }
        }
    }

    private void subscribeEvents() {
        // A raw Action1, so each event is cast to ArticleInfo. Each event replaces articleInfo and
        // rebuilds the single tab title from its comment count.
        articleSubscription = RxBus.getInstance().observe(ArticleInfo.class).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                refreshArticle((ArticleInfo) o);
            }

            public void refreshArticle(ArticleInfo articleInfo) {
                VideoDetailActivity.this.articleInfo = articleInfo;

                // Clearing before adding keeps exactly one title, matching the one fragment.
                titles.clear();
                titles.add(String.format(getResources().getString(R.string.comment), String.valueOf(VideoDetailActivity.this.articleInfo.getComm_cnt())));
                // Makes the navigator rebuild its title views from the new titles list.
                navigatorAdapter.notifyDataChanged();
            }
        });
    }

    private void initIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(this);
        navigatorAdapter = new NavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public PagerTitleView getTitleView(Context context, final int index) {
                // Wraps a colour-switching title in a badge view. The title is grey when not
                // selected and white when selected.
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimpleTitleView simplePagerTitleView = new ColorTitleView(context);
                simplePagerTitleView.setNormalColor(Color.GRAY);
                simplePagerTitleView.setSelectedColor(Color.WHITE);
                simplePagerTitleView.setText(titles.get(index));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a tab selects the page at the same index as its title.
                        viewPager.setCurrentItem(index);
                    }
                });
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);

                return badgePagerTitleView;
            }

            @Override
            public PagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        };
        commonNavigator.setAdapter(navigatorAdapter);
        magicIndicator.setNavigator(commonNavigator);
        // The divider is a colourless ColorDrawable whose only effect is a 15dp intrinsic width.
        // With SHOW_DIVIDER_MIDDLE this gap goes only between titles, so a single title gets none.
        LinearLayout titleContainer = commonNavigator.getTitleContainer();
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return ViewUtils.dp2px(VideoDetailActivity.this, 15);
            }
        });
        // Links the indicator to the pager, so swipes move the tab line and selection.
        MagicIndicatorHelper.bind(magicIndicator, viewPager);
    }

    /**
     * Checks, in order, the network, a non-empty trimmed draft, and a length of at most 1000. For
     * example, "  hi  " is sent as "hi", and 1001 characters are refused with a toast. reply_uid
     * is added only when replyToUid is non-empty.
     */
    public void sendComment(String replyToUid) {
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            String comment = commentInput.getText().toString().trim();
            if (TextUtils.isEmpty(comment)) {
                ToastUtils.showShortToast(VideoDetailActivity.this, R.string.add_reviews);
                return;
            } else {
                if (comment.length() > 1000) {
                    ToastUtils.showShortToast(VideoDetailActivity.this, R.string.content_too_long);
                    return;
                }

                // The post button stays unclickable until a result or an error arrives, which
                // blocks a second post while one is pending.
                postButton.setClickable(false);
                HashMap<String, String> params = new HashMap<>();
                params.put("msg_id", articleInfo.getArticle_id());
                params.put("content", comment);
                if (!TextUtils.isEmpty(replyToUid))
                    params.put("reply_uid", replyToUid);

                // The response passes through the inherited getRxTransformer and is cast to
                // HttpResult in onNext.
                commentSubscription = api.postForm("v2/api/pgc/comment/add", params)
                        .compose(getRxTransformer())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onNext(Object o) {
                                handleResult((HttpResult) o);
                            }

                            public void handleResult(HttpResult httpResult) {
                                postButton.setClickable(true);
                                // A null result only re-enables the button; the draft and the bar
                                // stay as they are.
                                if (httpResult != null) {
                                    // Code "501" shows the sensitive-content message and keeps the
                                    // draft. Any other code is taken as success.
                                    if ("501".equals(httpResult.getcCode())) {
                                        ToastUtils.showShortToast(getApplicationContext(), R.string.sensitive);
                                    } else {
                                        ToastUtils.showShortToast(getApplicationContext(), R.string.add_reviews_success);
                                        // The count goes up by one before the post on RxBus, so
                                        // the subscriber's retitle shows the new count.
                                        articleInfo.setComm_cnt(articleInfo.getComm_cnt() + 1);
                                        RxBus.getInstance().post(articleInfo);
                                        // Clears the draft, resets the preview to the grey
                                        // placeholder, folds the input row and hides the keyboard.
                                        commentInput.setText("");
                                        commentPreview.setText(R.string.say_something);
                                        commentPreview.setTextColor(getResources().getColor(R.color.color_444444));
                                        commentContainer.setVisibility(View.GONE);
                                        contentContainer.setVisibility(View.VISIBLE);
                                        hideKeyboard();
                                    }
                                }
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure the button is re-enabled and the draft is kept, so
                                // the user can retry.
                                postButton.setClickable(true);
                                ToastUtils.showToast(getApplicationContext(), "发表评论失败");
                            }
                        });

            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_share:
                // Maps the popup's item ids to the four inherited share methods. Any other id does
                // nothing.
                sharePopup = new SharePopup(this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int resId) {
                        switch (resId) {
                            case R.id.fl_weixin:
                                shareArticleToSession(articleInfo);
                                break;
                            case R.id.fl_friend:
                                shareArticleToTimeline(articleInfo);
                                break;
                            case R.id.fl_qq:
                                shareArticleViaQq(articleInfo);
                                break;
                            case R.id.fl_weibo:
                                shareArticleToWeibo(articleInfo);
                                break;
                        }
                    }
                });
                sharePopup.show(view);
                break;
            case R.id.iv_back:
                finish();
                break;
            // When the input row is open, a tap on the image only closes it. Otherwise the article
            // url opens in X5WebActivity under the key "url".
            case R.id.iv_pic:
                if (commentContainer.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                    commentContainer.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.VISIBLE);
                    String comment = commentInput.getText().toString();
                    if (!TextUtils.isEmpty(comment)) {
                        commentPreview.setText(comment);
                        commentPreview.setTextColor(getResources().getColor(R.color.color_ffffff));
                    } else {
                        commentPreview.setText(R.string.say_something);
                        commentPreview.setTextColor(getResources().getColor(R.color.color_444444));
                    }
                } else {
                    ActivityLauncher.startActivityWithSerializable(this, X5WebActivity.class, "url", articleInfo.getUrl());
                }
                break;
            case R.id.tv_post:
                sendComment(replyToUid);
            case R.id.rl_root:
            case R.id.tv_content:
                hideKeyboard();
                if (commentContainer.getVisibility() == View.VISIBLE) {
                    commentContainer.setVisibility(View.GONE);
                    contentContainer.setVisibility(View.VISIBLE);
                    String comment = commentInput.getText().toString();
                    if (!TextUtils.isEmpty(comment)) {
                        commentPreview.setText(comment);
                        commentPreview.setTextColor(getResources().getColor(R.color.color_ffffff));
                    } else {
                        commentPreview.setText(R.string.say_something);
                        commentPreview.setTextColor(getResources().getColor(R.color.color_444444));
                    }
                }
                break;
            case R.id.iv_forward:
                // Same share popup and mapping as the share button.
                sharePopup = new SharePopup(this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int resId) {
                        switch (resId) {
                            case R.id.fl_weixin:
                                shareArticleToSession(articleInfo);
                                break;
                            case R.id.fl_friend:
                                shareArticleToTimeline(articleInfo);
                                break;
                            case R.id.fl_qq:
                                shareArticleViaQq(articleInfo);
                                break;
                            case R.id.fl_weibo:
                                shareArticleToWeibo(articleInfo);
                                break;
                        }
                    }
                });
                sharePopup.show(view);
                break;
            case R.id.tv_comment_show:
                // Swaps the preview line for the input row and toggles the keyboard. Any draft is
                // still in commentInput. A comment started here goes to the article, not to a user.
                replyToUid = null;
                contentContainer.setVisibility(View.GONE);
                commentContainer.setVisibility(View.VISIBLE);
                toggleKeyboard();
                break;
        }
    }

    /**
     * Sets the uid used by the next post from the input row, opens that row, focuses the input and
     * shows the keyboard. It shows the keyboard outright instead of toggling it as the preview tap
     * does.
     */
    public void replyTo(String uid) {
        replyToUid = uid;
        contentContainer.setVisibility(View.GONE);
        commentContainer.setVisibility(View.VISIBLE);
        commentInput.setFocusable(true);
        commentInput.requestFocus();
        showKeyBoard(commentInput);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each subscription is released only if it was made and is still active.
        if (articleSubscription != null && !articleSubscription.isUnsubscribed()) {
            articleSubscription.unsubscribe();
        }

        if (commentSubscription != null && !commentSubscription.isUnsubscribed()) {
            commentSubscription.unsubscribe();
        }

        if (pendingSubscription != null && !pendingSubscription.isUnsubscribed()) {
            pendingSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        // An open input row is folded back to the preview line and the back press ends there.
        if (commentContainer.getVisibility() == View.VISIBLE) {
            commentContainer.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
            String comment = commentInput.getText().toString();
            if (!TextUtils.isEmpty(comment)) {
                commentPreview.setText(comment);
                commentPreview.setTextColor(getResources().getColor(R.color.color_ffffff));
            } else {
                commentPreview.setText(R.string.say_something);
                commentPreview.setTextColor(getResources().getColor(R.color.color_444444));
            }
            return;
        }
        // With the input row already closed, the back press finishes the activity as usual.
        super.onBackPressed();
    }

    @Override
    public void onDone() {
        if (commentContainer.getVisibility() == View.VISIBLE) {
            commentContainer.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
            String comment = commentInput.getText().toString();
            if (!TextUtils.isEmpty(comment)) {
                commentPreview.setText(comment);
                commentPreview.setTextColor(getResources().getColor(R.color.color_ffffff));
            } else {
                commentPreview.setText(R.string.say_something);
                commentPreview.setTextColor(getResources().getColor(R.color.color_444444));
            }
        }
    }
}
