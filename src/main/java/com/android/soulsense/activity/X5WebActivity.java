/*
 * Shows a web page in an X5 web view and, depending on the integer "from" extra, adds either an
 * article comment sheet (modes 1 and 2) or a share button (modes 3 to 7, where 4 to 7 also depend
 * on a preference flag). initViews finds the views, and initShareViews reads the intent, sets up
 * the chosen mode and, only when the network is up, loads the URL, installs two script bridges and
 * subscribes to ArticleInfo events on RxBus. Comments are fetched in pages by offset, and posted
 * and deleted through ApiService. A successful post or delete changes the article's comment count
 * and posts the article on RxBus, where this activity's own subscription updates the counters and
 * reloads the first page. The token bridge answers only while the page that last started loading
 * has the same scheme, host and port as the start URL.
 */
package com.android.soulsense.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.abs.FinishListener;
import com.android.soulsense.abs.KeyboardHeightObserver;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.abs.StringSelectListener;
import com.android.soulsense.adapter.PgcCommentAdapter;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.WatchEditText;
import com.android.soulsense.custom.X5WebView;
import com.android.soulsense.custom.recycler.CommentHeader;
import com.android.soulsense.custom.recycler.CoolFooter;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.custom.scrolllayout.ScrollLayout;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.PgcCommentInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.FullscreenHelper;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the click, finish and scroll-sheet callbacks itself, so the same activity instance is
 * passed as the listener to the views and the sheet.
 */
public class X5WebActivity extends ShareAnalyActivity implements View.OnClickListener, FinishListener,
        ScrollLayout.ScrollListener, ScrollLayout.ScrollExitListener {

    /**
     * Start URL from the "url" extra: the page loaded, the link shared in mode 3 and the origin
     * the token bridge compares against.
     */
    private String url;
    /**
     * Written by the web view client on each page start and read by TokenBridge.getToken, which
     * the script bridge may call off the main thread; volatile makes the latest write visible
     * there.
     */
    private volatile String currentPageUrl;
    private X5WebView webView;
    private ProgressBar progressBar;
    private TextView descText;
    private boolean isLandscape;
    /**
     * Value of the "from" extra (0 when absent); every mode check in this class branches on it.
     */
    private int fromType;
    private SharePopup sharePopup;
    private ArticleInfo article;
    private ImageView logoView;
    private TextView commentCountView;
    private View rootView;
    private LinearLayout contentLayout;
    private ScrollLayout scrollLayout;
    private LRecyclerView recyclerView;
    private TextView commentShowView;
    private WatchEditText commentEditText;
    private TextView postButton;
    private LRecyclerViewAdapter recyclerAdapter;
    private PgcCommentAdapter commentAdapter;
    /**
     * Backing list handed to the comment adapter; the delete callback looks up comment ids in it
     * by adapter position.
     */
    private List<PgcCommentInfo> commentList;
    private CoolFooter loadMoreFooter;
    private LinearLayout contentContainer;
    private LinearLayout postContainer;

    private Subscription articleSubscription;
    /**
     * Uid of the comment author being replied to, or null for a top-level comment; sendComment
     * sends it as reply_uid only when non-empty.
     */
    private String pendingReplyUid;
    /**
     * Offset sent as "start" to the comment list endpoint: 0 for a first page, the current item
     * count when appending.
     */
    private int commentStart;

    /**
     * Set only when an article extra is present; loadComments sends it as msg_id.
     */
    private String articleId;
    private AppPreferences settings;
    private Subscription addCommentSubscription;
    private CommentHeader commentHeader;
    private Subscription commentsSubscription;
    private Subscription deleteSubscription;
    private ApiService apiService;
    private LinearLayout emptyView;
    private GoogleApiClient appIndexClient;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_x5_web;
    }

    /**
     * Starts the X5 environment, looks up the views and wires click, keyboard and sheet listeners;
     * initShareViews uses these fields afterwards.
     */
    @Override
    protected void initViews() {
        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        // Both init callbacks are empty, so nothing here waits for the X5 core to finish loading.
        QbSdk.initX5Environment(getApplicationContext(), callback);

        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        descText = (TextView) findViewById(R.id.tv_logo_desc);
        commentCountView = (TextView) findViewById(R.id.tv_comment);
        logoView = (ImageView) findViewById(R.id.iv_logo);
        contentLayout = (LinearLayout) findViewById(R.id.ll_contant);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.fl_comment).setOnClickListener(this);
        findViewById(R.id.iv_forward).setOnClickListener(this);

        rootView = findViewById(R.id.root);
        // Watches the root view for keyboard height changes; only the hide event does any work.
        KeyboardHeightObserver keyboardHeightObserver = new KeyboardHeightObserver(rootView);
        keyboardHeightObserver.addKeyboardListener(new KeyboardHeightObserver.KeyboardListener() {
            @Override
            public void onKeyboardShown(int height) {
            }

            @Override
            public void onKeyboardHidden() {
                // In the comment modes, a hidden keyboard collapses the open post box back to the
                // one-line summary, which shows the draft in white or the placeholder in grey when
                // the draft is empty.
                if (fromType == 1 || fromType == 2) {
                    if (postContainer.getVisibility() == View.VISIBLE) {
                        postContainer.setVisibility(View.GONE);
                        contentContainer.setVisibility(View.VISIBLE);
                        String content = commentEditText.getText().toString();
                        if (!TextUtils.isEmpty(content)) {
                            commentShowView.setText(content);
                            commentShowView.setTextColor(getResources().getColor(R.color.color_ffffff));
                        } else {
                            commentShowView.setText(R.string.say_something);
                            commentShowView.setTextColor(getResources().getColor(R.color.color_444444));
                        }
                    }
                }
            }
        });

        webView = (X5WebView) findViewById(R.id.web_filechooser);
        emptyView = (LinearLayout) findViewById(R.id.ll_empty);
        ViewGroup.LayoutParams layoutParams = emptyView.getLayoutParams();
        // Empty-state view is three quarters of the screen height, divided first: 1920 / 4 * 3 =
        // 1440, while 1918 gives 479 * 3 = 1437.
        layoutParams.height = ViewUtils.getScreenHeight(this) / 4 * 3;
        emptyView.setLayoutParams(layoutParams);
        String ua = webView.getSettings().getUserAgentString();
        // Pages receive the default user agent with " soulsense" appended.
        webView.getSettings().setUserAgentString(ua + " soulsense");

        // Same view id as contentLayout, so the two fields refer to one view; contentContainer is
        // the one toggled against postContainer.
        contentContainer = (LinearLayout) findViewById(R.id.ll_contant);
        postContainer = (LinearLayout) findViewById(R.id.ll_post);
        commentEditText = (WatchEditText) findViewById(R.id.et_comment);
        commentShowView = (TextView) findViewById(R.id.tv_comment_show);
        postButton = (TextView) findViewById(R.id.tv_post);
        // Taps on the root or the web view close an open comment sheet (see onClick).
        rootView.setOnClickListener(this);
        scrollLayout = (ScrollLayout) findViewById(R.id.scroll_down_layout);
        recyclerView = (LRecyclerView) findViewById(R.id.rv_content);
        postButton.setOnClickListener(this);
        webView.setOnClickListener(this);
        commentShowView.setOnClickListener(this);
        commentEditText.setOnPressDownListener(this);
        // The sheet reports a swipe-out through onScrollExit.
        scrollLayout.setOnTouchExitListener(this);
    }

    /**
     * Keeps the latest ArticleInfo posted on RxBus, including the ones this activity posts after
     * adding or deleting a comment, then refreshes both count views and reloads the first comment
     * page.
     */
    private void subscribeArticle() {
        articleSubscription = RxBus.getInstance().observe(ArticleInfo.class)
                .subscribe(new Action1<ArticleInfo>() {
                    @Override
                    public void call(ArticleInfo articleInfo) {
                        article = articleInfo;
                        commentHeader.setComment(String.valueOf(article.getComm_cnt()));
                        commentCountView.setText(String.valueOf(article.getComm_cnt()));
                        loadComments(false);
                    }

                });

    }

    /**
     * Reads the intent, configures the mode-specific views and, when online, loads the page and
     * installs the bridges and the RxBus subscription.
     */
    @Override
    protected void initShareViews() {
        apiService = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);
        settings = AppPreferences.getInstance(getApplicationContext());
        url = getIntent().getStringExtra("url");
        fromType = getIntent().getIntExtra("from", 0);
        if (fromType == 1 || fromType == 2) {
            article = (ArticleInfo) getIntent().getSerializableExtra("article_info");
            // Without an article extra, articleId stays null and the count view keeps its layout
            // text.
            if (article != null) {
                articleId = article.getArticle_id();
                commentCountView.setText(String.valueOf(article.getComm_cnt()));
            }
            contentLayout.setVisibility(View.VISIBLE);
            scrollLayout.setVisibility(View.VISIBLE);
            // The sheet moves between offset 0 and half the screen height (960 px on a 1920 px
            // screen) and can be swiped out past 50 dp.
            scrollLayout.setMinOffset(0);
            scrollLayout.setMaxOffset((int) (ViewUtils.getScreenHeight(this) * 0.5));
            scrollLayout.setExitOffset(ViewUtils.dp2px(this, 50));
            scrollLayout.setIsSupportExit(true);
            scrollLayout.setAllowHorizontalScroll(true);
            scrollLayout.setOnScrollChangedListener(this);
            // Mode 1 opens the sheet and mode 2 expands it; either way the comment list below is
            // built.
            if (fromType == 1) {
                scrollLayout.open();
            } else {
                scrollLayout.expand();
            }
            // The sheet background starts fully transparent; onScrollProgress changes its alpha as
            // the sheet moves.
            scrollLayout.getBackground().setAlpha(0);
            buildConfigQqParams(article.getComm_cnt());

        } else if (fromType == 3) {
            ImageView shareImage = (ImageView) findViewById(R.id.iv_share);
            shareImage.setVisibility(View.VISIBLE);
            shareImage.setOnClickListener(this);
        } else if (fromType == 4) {
            if(settings.getSwiperAllCanShare()==1) {
                ImageView shareImage = (ImageView) findViewById(R.id.iv_share);
                shareImage.setVisibility(View.VISIBLE);
                shareImage.setOnClickListener(this);
            }
        } else if (fromType == 5) {
            if(settings.getSwiperFollowCanShare()==1) {
                ImageView shareImage = (ImageView) findViewById(R.id.iv_share);
                shareImage.setVisibility(View.VISIBLE);
                shareImage.setOnClickListener(this);
            }
        }else if (fromType == 6) {
            if(settings.getSwiperArticleCanShare()==1) {
                ImageView shareImage = (ImageView) findViewById(R.id.iv_share);
                shareImage.setVisibility(View.VISIBLE);
                shareImage.setOnClickListener(this);
            }
        }else if (fromType == 7) {
            if(settings.getSwiperBattleCanShare()==1) {
                ImageView shareImage = (ImageView) findViewById(R.id.iv_share);
                shareImage.setVisibility(View.VISIBLE);
                shareImage.setOnClickListener(this);
            }
        }
        // Offline, only a toast appears: no page is loaded, no bridge is added and
        // subscribeArticle is not called, so the RxBus handler stays inactive for this instance.
        if (!DeviceUtils.isNetworkAvailable(X5WebActivity.this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            // For the agreement URL, the logo is hidden in favour of the agreement caption and the
            // web view gets a dark background.
            if ("https://app.example/protocol".equals(url)) {
                logoView.setVisibility(View.INVISIBLE);
                descText.setVisibility(View.VISIBLE);
                webView.setBackgroundColor(getResources().getColor(R.color.color_282828));
                descText.setText(R.string.agreement);
            }
            webView.loadUrl(url);

            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            webView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);

            // Exposed to page script as "Android"; each method switches the X5 video mode through
            // one of the setVideoParams helpers.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void onX5ButtonClicked() {
                    X5WebActivity.this.setVideoParamsDefault();
                }

                @JavascriptInterface
                public void onCustomButtonClicked() {
                    X5WebActivity.this.setVideoParamsFullScreen();
                }

                @JavascriptInterface
                public void onLiteWndButtonClicked() {
                    X5WebActivity.this.setVideoParamsLiteWnd();
                }

                @JavascriptInterface
                public void onPageVideoClicked() {
                    X5WebActivity.this.setVideoParamsPageVideo();
                }
            }, "Android");
            // Exposed to page script as "adrapp"; its only method hands out the stored access
            // token under the origin check.
            webView.addJavascriptInterface(new TokenBridge(), "adrapp");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Any link whose scheme is not http or https, such as "tel:" or a custom
                    // scheme, returns true and is therefore not loaded.
                    if (!url.startsWith("http:") && !url.startsWith("https:")) {
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String startedUrl, Bitmap favicon) {
                    // Recorded before the super call, so a token request from the new page is
                    // checked against the URL it is loading.
                    currentPageUrl = startedUrl;
                    super.onPageStarted(view, startedUrl, favicon);
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    // One second after a page finishes, the script from FullscreenHelper for the
                    // finished URL is run through loadUrl, and the video params are reset to the
                    // default mode.
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String str = FullscreenHelper.getFullscreenScript(url);
                            view.loadUrl(str);
                            X5WebActivity.this.setVideoParamsDefault();
                        }
                    }, 1000);
                }
            });
            subscribeArticle();
        }
    }

    /**
     * Builds the comment list for the comment modes: adapter, header with the count, a clickable
     * load-more footer and the reply and delete callbacks, then fetches the first page.
     */
    private void buildConfigQqParams(int commentCount) {
        commentList = new ArrayList<>();
        commentAdapter = new PgcCommentAdapter(this, commentList);
        recyclerAdapter = new LRecyclerViewAdapter(commentAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(this));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(this));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(this));
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        // Pull-to-refresh and the built-in load-more are both off; paging goes only through the
        // CoolFooter click.
        recyclerView.setPullRefreshEnabled(false);

        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadComments(false);
            }
        });

        // Tapping a user in a comment makes that user the reply target and opens the post box with
        // the keyboard.
        commentAdapter.setUserListener(new StringSelectListener() {
            @Override
            public void onStringSelected(String username) {
                pendingReplyUid = username;
                contentContainer.setVisibility(View.GONE);
                postContainer.setVisibility(View.VISIBLE);
                commentEditText.setFocusable(true);
                commentEditText.requestFocus();
                showKeyBoard(commentEditText);
            }
        });

        // The delete callback builds a DeleteDialog whose confirm action deletes the comment at
        // the tapped position in commentList.
        commentAdapter.setCommentListener(new PageSelectListener() {
            @Override
            public void onPageSelected(final int position) {
                DeleteDialog dialog = new DeleteDialog(X5WebActivity.this, new DeleteDialog.DeleteListener() {
                    @Override
                    public void onDelete() {
                        deleteComment(commentList.get(position).getComm_id());
                    }
                });
            }
        });

        recyclerView.setLoadMoreEnabled(false);
        loadMoreFooter = new CoolFooter(X5WebActivity.this);
        // When the footer reports more data it shows loading and appends the next page; otherwise
        // the recycler is marked as having no more.
        loadMoreFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadMoreFooter.canLoadMore()) {
                    loadMoreFooter.startLoading();
                    loadComments(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });

        commentHeader = new CommentHeader(X5WebActivity.this);
        commentHeader.setComment(String.valueOf(commentCount));
        recyclerAdapter.addHeaderView(commentHeader);
        // One header and one footer wrap the adapter's rows.
        recyclerAdapter.addFooterView(loadMoreFooter);

        loadComments(false);
    }

    /**
     * Fetches a page of comments for articleId; isAppend continues after the loaded items,
     * otherwise starts at 0 and replaces the list.
     */
    private void loadComments(final boolean isAppend) {
        if (!DeviceUtils.isNetworkAvailable(X5WebActivity.this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            // Offline, the same load state 5 used after a response is set so the list leaves its
            // loading state.
            recyclerView.setLoadState(5);
        } else {
            HashMap<String, String> hashMap = new HashMap<>(2);
            hashMap.put("msg_id", articleId);

            if (isAppend) {
                List<PgcCommentInfo> commentInfoList = commentAdapter.getData();
                if (ListUtil.isNotEmpty(commentInfoList)) {
                    // With 20 comments loaded, an append request sends start "20"; an empty
                    // adapter sends "0".
                    commentStart = commentInfoList.size();
                } else {
                    commentStart = 0;
                }
            } else {
                commentStart = 0;
            }

            hashMap.put("start", String.valueOf(commentStart));

            commentsSubscription = apiService.postPgcComments("v2/api/pgc/comment/gets", hashMap)
                    .compose(X5WebActivity.this.getRxTransformer())
                    .subscribe(new Subscriber<CommentResult<PgcCommentInfo>>() {

                        @Override
                        public void onNext(CommentResult<PgcCommentInfo> result) {
                            handleResult(result);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On a failed request a toast is shown and the load state is reset;
                            // the list keeps its current rows.
                            ToastUtils.showToast(X5WebActivity.this, "获取列表失败");
                            recyclerView.setLoadState(5);
                        }

                        public void handleResult(CommentResult<PgcCommentInfo> result) {
                            if (result != null) {
                                WeakReference<X5WebActivity> weakReference = new WeakReference<X5WebActivity>(X5WebActivity.this);
                                final X5WebActivity activity = weakReference.get();
                                // isDestroyed exists from API 17, so from that level results
                                // arriving after destruction are dropped; below it only the null
                                // check applies.
                                if (Build.VERSION.SDK_INT >= 17 ? activity != null && !activity.isDestroyed() : activity != null) {
                                    List<PgcCommentInfo> dataList = result.getData();
                                    if (!isAppend) {
                                        // A first-page response replaces the old rows instead of
                                        // adding to them.
                                        commentAdapter.clearData();
                                    }
                                    if (ListUtil.isNotEmpty(dataList)) {
                                        activity.commentAdapter.addData(dataList);
                                        emptyView.setVisibility(View.GONE);
                                    } else {
                                        // The empty view appears only when a first page comes back
                                        // empty; an empty appended page leaves it hidden.
                                        if (!isAppend) {
                                            emptyView.setVisibility(View.VISIBLE);
                                        } else {
                                            emptyView.setVisibility(View.GONE);
                                        }
                                    }

                                    // isNext keeps the footer clickable; otherwise it shows
                                    // no-more, plus the empty hint when this was the first page.
                                    if (result.isNext()) {
                                        loadMoreFooter.setIdle();
                                    } else {
                                        loadMoreFooter.setNoMore();
                                        if (!isAppend) {
                                            loadMoreFooter.showEmptyHint();
                                        }
                                    }
                                    activity.recyclerView.setLoadState(5);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Outside portrait every key, back included, is consumed and ignored; in mode 3 back first
     * walks the web history.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
            return true;
        if (fromType == 3 && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drops the article, add and delete subscriptions, blanks and destroys the web view and nulls
     * the field, which the video helpers check before use.
     */
    @Override
    public void onDestroy() {
        if (articleSubscription != null && !articleSubscription.isUnsubscribed())
            articleSubscription.unsubscribe();
        if (addCommentSubscription != null && !addCommentSubscription.isUnsubscribed())
            addCommentSubscription.unsubscribe();
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed())
            deleteSubscription.unsubscribe();
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
        // System.exit ends the whole process after this activity is destroyed, taking any other
        // activity of the process with it.
        System.exit(0);
    }

    /**
     * Single click handler for every view this activity registered on.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Mode 3 shares the start URL through the battle helpers; modes 4 to 7 pass fromType
            // to the config helpers; other modes do nothing on a pick.
            case R.id.iv_share:
                sharePopup = new SharePopup(X5WebActivity.this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int viewId) {
                        switch (viewId) {
                            case R.id.fl_weixin:
                                if (fromType == 3)
                                    shareBattleWeixin(url, 0, null, null);
                                else if (fromType >= 4 && fromType <= 7)
                                    shareConfigWeixin(fromType);
                                break;
                            case R.id.fl_friend:
                                if (fromType == 3)
                                    shareBattleTimeline(url, 0, null, null);
                                else if (fromType >= 4 && fromType <= 7)
                                    shareConfigTimeline(fromType);
                                break;
                            case R.id.fl_weibo:
                                if (fromType == 3)
                                    shareBattleWeibo(url, 0, null, null);
                                else if (fromType >= 4 && fromType <= 7)
                                    shareConfigWeibo(fromType);
                                break;
                            case R.id.fl_qq:
                                if (fromType == 3)
                                    shareBattleQq(url, 0, null, null);
                                else if (fromType >= 4 && fromType <= 7)
                                    shareConfigQq(fromType);
                                break;
                        }
                    }
                });
                sharePopup.show(v);
                break;
            // The forward popup shares the current article; each target view calls the article
            // share helper named in its case.
            case R.id.iv_forward:
                sharePopup = new SharePopup(X5WebActivity.this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int viewId) {
                        switch (viewId) {
                            case R.id.fl_weixin:
                                shareArticleTimeline(article);
                                break;
                            case R.id.fl_friend:
                                shareArticle(article);
                                break;
                            case R.id.fl_weibo:
                                shareArticleWeibo(article);
                                break;
                            case R.id.fl_qq:
                                shareArticleQq(article);
                                break;
                        }
                    }
                });
                sharePopup.show(v);
                break;

            // In the comment modes, tapping the page or root closes an open sheet and returns the
            // bottom bar to its summary line.
            case R.id.root:
            case R.id.web_filechooser:
                if (fromType == 1 || fromType == 2) {
                    if (scrollLayout.isOpen()) {
                        scrollLayout.close();
                        contentContainer.setVisibility(View.VISIBLE);
                        postContainer.setVisibility(View.GONE);
                    }
                }
                break;

            case R.id.tv_comment_show: {
                // Tapping the summary line starts a top-level comment, so any earlier reply target
                // is cleared.
                pendingReplyUid = null;
                contentContainer.setVisibility(View.GONE);
                postContainer.setVisibility(View.VISIBLE);
                commentEditText.setFocusable(true);
                commentEditText.requestFocus();
                showKeyBoard(commentEditText);
            }
            break;

            case R.id.tv_post:
                sendComment(pendingReplyUid);
                break;
            // The comment icon toggles the sheet between open and closed in the comment modes.
            case R.id.fl_comment:
                if (fromType == 1 || fromType == 2) {
                    if (!scrollLayout.isOpen())
                        scrollLayout.open();
                    else
                        scrollLayout.close();
                }
                break;
        }
    }

    /**
     * Runs the super call and the orientation check inside a try, so any exception is printed
     * instead of thrown.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = true;
            } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each video helper sends the three setVideoParams keys to the X5 extension and does nothing
     * when the web view is gone or getX5WebViewExtension returns null; this one turns standard
     * full screen and lite window off with DefaultVideoScreen 2.
     */
    private void setVideoParamsDefault() {
        if (webView != null
                && webView.getX5WebViewExtension() != null) {
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", false);
            data.putBoolean("supportLiteWnd", false);
            data.putInt("DefaultVideoScreen", 2);
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
    }

    /**
     * Like the default, but with standardFullScreen set to true.
     */
    private void setVideoParamsFullScreen() {
        if (webView != null
                && webView.getX5WebViewExtension() != null) {
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", true);
            data.putBoolean("supportLiteWnd", false);
            data.putInt("DefaultVideoScreen", 2);
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
    }

    /**
     * Like the default, but with supportLiteWnd set to true.
     */
    private void setVideoParamsLiteWnd() {
        if (webView != null
                && webView.getX5WebViewExtension() != null) {
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", false);
            data.putBoolean("supportLiteWnd", true);
            data.putInt("DefaultVideoScreen", 2);
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
    }

    /**
     * Like the default, but with DefaultVideoScreen 1 instead of 2.
     */
    private void setVideoParamsPageVideo() {
        if (webView != null
                && webView.getX5WebViewExtension() != null) {
            Bundle data = new Bundle();
            data.putBoolean("standardFullScreen", false);
            data.putBoolean("supportLiteWnd", false);
            data.putInt("DefaultVideoScreen", 1);
            webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here because onStart, which runs after onCreate, connects this client and starts
        // the indexing action.
        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Builds the app indexing view action for this page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("X5Web Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();

        // A fresh action is built per call, so start and end receive equal but separate objects.
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect is called before the start call; onStop ends the action before disconnecting,
        // mirroring this order.
        appIndexClient.connect();
        AppIndex.AppIndexApi.start(appIndexClient, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(appIndexClient, getIndexApiAction());
        appIndexClient.disconnect();
    }

    public void initShareParams(int type) {

    }

    /**
     * Background alpha falls as progress rises: progress 0.4 gives 102, so alpha 153; progress 1
     * or more is clamped to 255, giving alpha 0; negative progress is ignored.
     */
    @Override
    public void onScrollProgress(float progress) {
        if (progress >= 0) {
            float alpha = progress * 255;
            alpha = alpha > 255 ? 255 : alpha;
            alpha = alpha < 0 ? 0 : alpha;
            scrollLayout.getBackground().setAlpha(255 - (int) alpha);
        }
    }

    @Override
    public void onScrollStateChange(ScrollLayout.ScrollState state) {
    }

    /**
     * Same collapse as the keyboard-hidden callback: close the post box and show the draft or the
     * placeholder in the summary line.
     */
    @Override
    public void onDone() {
        if (fromType == 1 || fromType == 2) {
            if (postContainer.getVisibility() == View.VISIBLE) {
                postContainer.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                String content = commentEditText.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    commentShowView.setText(content);
                    commentShowView.setTextColor(getResources().getColor(R.color.color_ffffff));
                } else {
                    commentShowView.setText(R.string.say_something);
                    commentShowView.setTextColor(getResources().getColor(R.color.color_444444));
                }
            }
        }
    }

    /**
     * In the comment modes with the post box open, back only collapses the box and keeps the
     * draft; otherwise the normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (fromType == 1 || fromType == 2) {
            if (postContainer.getVisibility() == View.VISIBLE) {
                postContainer.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                String content = commentEditText.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    commentShowView.setText(content);
                    commentShowView.setTextColor(getResources().getColor(R.color.color_ffffff));
                } else {
                    commentShowView.setText(R.string.say_something);
                    commentShowView.setTextColor(getResources().getColor(R.color.color_444444));
                }
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Posts the trimmed draft as a comment on the current article, optionally as a reply to
     * replyUid.
     */
    public void sendComment(String replyUid) {
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            final String content = this.commentEditText.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtils.showShortToast(this, R.string.add_reviews);
            } else if (content.length() > 1000) {
                ToastUtils.showShortToast(this, R.string.content_too_long);
            } else {
                // The post button stays unclickable until a response or an error arrives, so a
                // second tap cannot send the same draft twice.
                postButton.setClickable(false);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("msg_id", article.getArticle_id());
                hashMap.put("content", content);
                if (!TextUtils.isEmpty(replyUid))
                    hashMap.put("reply_uid", replyUid);

                addCommentSubscription = apiService.postForm("v2/api/pgc/comment/add", hashMap)
                        .compose(getRxTransformer())
                        .subscribe(new Subscriber<HttpResult>() {
                            @Override
                            public void onNext(HttpResult result) {
                                handleResult(result);
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                postButton.setClickable(true);
                                ToastUtils.showToast(getApplicationContext(), "发表评论失败");
                            }

                            public void handleResult(HttpResult result) {
                                postButton.setClickable(true);
                                if (result != null) {
                                    // cCode "501" and "1005" each get their own toast; any other
                                    // cCode, including a null one, takes the success path.
                                    if ("501".equals(result.getcCode())) {
                                        ToastUtils.showShortToast(getApplicationContext(), R.string.sensitive);
                                    } else if ("1005".equals(result.getcCode())) {
                                        ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.bannedwords);
                                    } else {
                                        ToastUtils.showShortToast(getApplicationContext(), R.string.add_reviews_success);

                                        // The count is raised locally, then the article is posted
                                        // on RxBus, whose handler in subscribeArticle updates the
                                        // counters and reloads, and broadcast to other screens.
                                        article.setComm_cnt(article.getComm_cnt() + 1);

                                        RxBus.getInstance().post(article);
                                        ActivityLauncher.broadcastArticle(X5WebActivity.this, article);

                                        // On success the draft is cleared, the summary line gets
                                        // the grey placeholder and the post box closes before the
                                        // first page is fetched again.
                                        commentEditText.setText("");
                                        commentShowView.setText(R.string.say_something);
                                        commentShowView.setTextColor(getResources().getColor(R.color.color_444444));
                                        postContainer.setVisibility(View.GONE);
                                        contentContainer.setVisibility(View.VISIBLE);
                                        loadComments(false);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Deletes one comment by id; on code "0" it lowers the article count and publishes the article
     * the same way a new comment does.
     */
    private void deleteComment(String comment_id) {
        if (!DeviceUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            HashMap<String, String> hashMap = new HashMap<>(1);
            hashMap.put("comm_id", comment_id);
            deleteSubscription = apiService.deleteWithQuery("v2/api/pgc/comment/delete", hashMap)
                    .compose(getRxTransformer())
                    .subscribe(new Subscriber<HttpResult>() {
                        @Override
                        public void onNext(HttpResult result) {
                            handleResult(result);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showShortToast(getApplicationContext(), R.string.del_reviews_failed);
                        }

                        public void handleResult(HttpResult result) {
                            if (result != null) {
                                // Success is read from the code field, not from getcCode as in
                                // sendComment; any other code gives no toast and no count change.
                                if ("0".equals(result.code)) {
                                    ToastUtils.showShortToast(getApplicationContext(), R.string.del_reviews_success);

                                    article.setComm_cnt(article.getComm_cnt() - 1);
                                    // The list itself is refreshed by the RxBus handler, which
                                    // reloads the first page when it receives this article.
                                    RxBus.getInstance().post(article);
                                    ActivityLauncher.broadcastArticle(X5WebActivity.this, article);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Swiping the sheet out collapses an open post box the same way back and keyboard-hide do.
     */
    public void onScrollExit() {
        if (fromType == 1 || fromType == 2) {
            if (postContainer.getVisibility() == View.VISIBLE) {
                postContainer.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                String content = commentEditText.getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    commentShowView.setText(content);
                    commentShowView.setTextColor(getResources().getColor(R.color.color_ffffff));
                } else {
                    commentShowView.setText(R.string.say_something);
                    commentShowView.setTextColor(getResources().getColor(R.color.color_444444));
                }
            }
        }
    }

    /** Whether the page has the start URL's scheme, host and port; WebActivity's bridge asks it too. */
    static boolean isSameOriginAsStartUrl(String url, String pageUrl) {
        // Null for either argument, for example before any page has started loading, gives false.
        if (url == null || pageUrl == null) {
            return false;
        }
        Uri base = Uri.parse(url);
        Uri page = Uri.parse(pageUrl);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }

    /**
     * Inner class so getToken can read this activity's url and currentPageUrl fields.
     */
    class TokenBridge {
        @JavascriptInterface
        public String getToken() {
            if (!isSameOriginAsStartUrl(url, currentPageUrl)) {
                return null;
            }
            // The token is read from preferences on each call, so a token stored later is returned
            // without reloading the page.
            return AppPreferences.getInstance(getApplicationContext()).getWxAccessToken();
        }
    }
}
