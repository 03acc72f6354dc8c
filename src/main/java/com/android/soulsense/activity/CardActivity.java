/*
 * Shows a tag-filtered list of either cards or articles, choosing the request path and adapter
 * from the "from_type" value in the launch bundle. initShareViews reads the bundle, picks the path
 * and the per-type header flag, and builds one of two list setups. Each setup wires
 * pull-to-refresh, load-more, item clicks and scroll tracking, then calls refresh() on the list
 * view; subscribeEvents then listens for bus events. Both setups feed loadList, which requests a
 * page and appends it: card pages are paged by a start offset plus a time cursor from the first
 * page, and article pages by a next-page URL from the server. Header rows and several deep links
 * hand a result code back to the caller and finish, while other clicks and links open detail
 * screens.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.abs.ArticleClickListener;
import com.android.soulsense.abs.CardClickListener;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.adapter.ArticleMultAdapter;
import com.android.soulsense.adapter.SanctumMulitAdapter;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnLoadMoreListener;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.PostInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 卡片列表Activity
 */

public class CardActivity extends ShareAnalyActivity implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener {

    /**
     * List view shared by both setups; its refresh and load-more indicators are ended through
     * refreshComplete after each request, whether it succeeds or fails.
     */
    private LRecyclerView recyclerView;
    /**
     * Wrapper around whichever adapter is active; item clicks and change notifications go through
     * it, so a data index is converted with getAdapterPosition before notifying.
     */
    private LRecyclerViewAdapter recyclerAdapter;
    private TextView logoDescView;
    //列表布局管理
    private NoBugLinearLayoutManager layoutManager;

    /**
     * Card adapter built over cardList; it stays null when from_type is 2, and the bus handlers
     * rely on that null check to ignore events.
     */
    private SanctumMulitAdapter sanctumAdapter;
    /**
     * Item clicks and the delete listener index this list directly by position.
     */
    private List<CardInfo> cardList;

    /**
     * Article adapter, created only for from_type 2.
     */
    private ArticleMultAdapter articleAdapter;
    private List<ArticleInfo> articleList;

    /**
     * Request path picked from fromType; it stays null for any value other than 1 to 4.
     */
    private String requestUrl;
    /**
     * Offset sent as "start"; it is recomputed on every loadList call, with 0 meaning the first
     * page.
     */
    private int startIndex;
    /**
     * Time returned with the first card page; it is sent with every later page and replaced only
     * on refresh.
     */
    private String timeCursor;

    private Subscription listSubscription;
    private Subscription cardPositionSubscription;
    private Subscription postSubscription;
    private Subscription unusedSubscription;
    private Subscription integerSubscription;
    private Subscription pgcDetailSubscription;
    private Subscription battleSubscription;
    private Subscription pendingSubscription;

    private ApiService apiService;
    /**
     * Copied from each card response's isNext flag; the load-more listener reads it to decide
     * between loading and showing no more.
     */
    private boolean hasNextPage;

    private SharePopup shareDialog;

    private TextView topView;
    /**
     * Sum of vertical scroll deltas since the last reset; it is compared against scrollThreshold
     * to show or hide topView.
     */
    private int scrollOffset;
    //回到头部显示切换屏幕高度
    private int scrollThreshold;
    /**
     * Read from preferences for from_type 1 only; 0 means a header row of item type 1 is inserted
     * on refresh and skipped when computing the next start offset.
     */
    private int followFlag;
    /**
     * Read for from_type 2 only; 0 adds the item-type-1 header row on refresh, even when the page
     * is empty.
     */
    private int articleFlag;
    /**
     * Read for from_type 3 only; it works like followFlag.
     */
    private int feedFlag;
    private AppPreferences settings;
    /**
     * 1 to 4 select the request paths in initShareViews; 2 also switches to the article list and
     * next-page-URL paging.
     */
    private int fromType;
    /**
     * Used as the title text, as the last segment of the article path, and as the "tag" parameter
     * of card requests.
     */
    private String tag;

    /**
     * Next article page as returned by the server; null makes load-more show no more.
     */
    private String nextPageUrl;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card;
    }

    /**
     * initShareViews writes the tag into logoDescView, so these views must be bound before it
     * runs.
     */
    @Override
    protected void initViews() {
        recyclerView = (LRecyclerView) findViewById(R.id.rv_card);
        topView = (TextView) findViewById(R.id.tv_top);
        logoDescView = (TextView) findViewById(R.id.tv_logo_desc);
        topView.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_logo).setVisibility(View.INVISIBLE);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        logoDescView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initShareViews() {
        cardList = new ArrayList<>();
        articleList = new ArrayList<>();
        // Without the bundle the screen closes right away; lists, adapters and subscriptions are
        // never created, so the later code sees nulls.
        Bundle bundle = getIntent().getBundleExtra("card_info_bundle");
        if (bundle == null){
            finish();
            return;
        }
        tag = bundle.getString("tag");
        fromType = bundle.getInt("from_type", 0);
        logoDescView.setText(tag);
        settings = AppPreferences.getInstance(getApplicationContext());
        // Any fromType outside 1 to 4 leaves requestUrl null and every flag at 0.
        switch (fromType){
            case 1:
                requestUrl = "v2/api/feed/follow/tag/list";
                followFlag = settings.getFollowIsHide();
                break;
            case 2:
                requestUrl = "api/article/list/" + tag;
                articleFlag = settings.getArticleIsHide();
                break;
            case 3:
                requestUrl = "v2/api/feed/tag/list";
                feedFlag = settings.getAllIsHide();
                break;
            case 4:
                requestUrl = "v2/api/feed/tag/video";
                break;
            default:
                break;
        }

        // Example: on a 1920-pixel-tall screen, topView appears once the list has scrolled 1920
        // pixels down from the top.
        scrollThreshold = ViewUtils.getScreenHeight(this);

        apiService = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);
        // Only one adapter is ever built, and the other stays null; onDestroy and the bus handlers
        // check for null before using either one.
        if (fromType == 2){
            setupArticleList();
        } else
            setupCardList();

        // Subscribing after the adapters exist lets the handlers tell the card list from the
        // article list by sanctumAdapter being null.
        subscribeEvents();
    }

    /**
     * Registers three bus listeners whose subscriptions are kept in fields so onDestroy can
     * unsubscribe them.
     */
    private void subscribeEvents() {
        // Each bus event arrives as an Object and is cast to the class it was observed by.
        cardPositionSubscription = RxBus.getInstance().observe(CardWithPosition.class).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onCardPositionChanged((CardWithPosition) o);
            }

            // A card edited elsewhere replaces the row with the same msg_id, if there is one. Only
            // the first match is replaced, and the event is ignored unless its position lies
            // inside the current list. The article list (from_type 2) has no card adapter and
            // ignores it.
            public void onCardPositionChanged(CardWithPosition cardWithPosition) {
                if (sanctumAdapter == null) {
                    return;
                }
                //替换列表中msg_id相同的卡片
                List<CardInfo> cardInfos = sanctumAdapter.getData();
                // Matching is by msg_id, so the replaced row can differ from the event's position;
                // an event for position 3 whose msg_id sits at index 7 updates index 7.
                if (cardWithPosition != null && ListUtil.isNotEmpty(cardInfos) && cardInfos.size() > cardWithPosition.getPosition()) {
                    CardInfo cardInfo = cardWithPosition.getCardInfo();
                    if (cardInfo != null) {
                        for (int i=0; i<cardInfos.size(); i++){
                            CardInfo info = cardInfos.get(i);
                            if (info != null && TextUtils.equals(info.getMsg_id(), cardInfo.getMsg_id())){
                                cardInfos.set(i, cardInfo);
                                recyclerAdapter.notifyItemChanged(recyclerAdapter.getAdapterPosition(false, i), "notify_item");
                                break;
                            }
                        }
                    }
                }
            }
        });

        // 发帖后更新卡片列表
        postSubscription = RxBus.getInstance().observe(PostInfo.class).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onPostChanged((PostInfo) o);
            }

            // After a post, the card list is emptied and reloaded from the first page. This also
            // resets the time cursor. The article list has no card adapter and is left as it is.
            public void onPostChanged(PostInfo postInfo) {
                if (sanctumAdapter == null) {
                    return;
                }
                // Rows are cleared before the request is sent, so if loadList stops for lack of a
                // network the list stays empty.
                sanctumAdapter.clearData();
                recyclerAdapter.notifyDataSetChanged();
                loadList(false);
            }
        });
        // 获取变化高度
        integerSubscription = RxBus.getInstance().observe(Integer.class).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onIntegerChanged((Integer) o);
            }

            // Any Integer posted on the bus moves topView: the last margin argument is twice the
            // posted value plus dp2px(-16), so a posted 30 gives 60 pixels plus the converted
            // -16dp.
            public void onIntegerChanged(Integer integer) {
                ViewUtils.setMargins(topView, 0, 0, ViewUtils.dp2px(CardActivity.this, 20),
                        integer * 2 +ViewUtils.dp2px(CardActivity.this, -16));
            }
        });
    }

    /**
     * false reloads from the first page and replaces the rows when the response arrives; true
     * appends the next page. from_type 2 pages by URL, and every other type pages by start offset
     * and time.
     */
    private void loadList(final boolean isLoadMore) {
        // Without a network, nothing is requested and the list keeps its current rows; the
        // refresh or load-more indicator is ended.
        if (!DeviceUtils.isNetworkAvailable(this)){
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            return;
        }
        if (fromType == 2){
            // 刷新时始终请求第一页
            String url = isLoadMore ? nextPageUrl : requestUrl;
            // On load-more, nextPageUrl is the value stored by the previous response; the
            // load-more listener calls this only when it is non-null.
            listSubscription = apiService.getArticle(url).compose(getRxTransformer()).subscribe(new Subscriber<CommentResult<ArticleInfo>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    ToastUtils.showToast(getApplicationContext(), "获取列表失败");
                    recyclerView.refreshComplete(5);
                }

                @Override
                public void onNext(CommentResult<ArticleInfo> result) {
                    handleResult(result);
                }

                public void handleResult(CommentResult<ArticleInfo> result) {
                    if (result != null) {
                        // The result is applied only while the activity is not destroyed;
                        // isDestroyed exists from API 17, so older devices skip that check.
                        CardActivity activity = new WeakReference<>(CardActivity.this).get();
                        if (activity != null
                                && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                            List<ArticleInfo> newList = result.getData();
                            // Clearing happens on response rather than on request, so old rows
                            // stay visible until new data arrives.
                            if (!isLoadMore)
                                articleAdapter.clearData();

                            if (ListUtil.isNotEmpty(newList)) {
                                List<ArticleInfo> infos = new ArrayList<>();
                                //首次加载时在头部添加一项（itemType为1）
                                if (!isLoadMore && articleFlag == 0){
                                    ArticleInfo info = new ArticleInfo();
                                    info.setItemType(1);
                                    infos.add(0, info);
                                }
                                for (int i=0; i<newList.size(); i++){
                                    ArticleInfo articleInfo = newList.get(i);
                                    if (articleInfo != null && articleInfo.getType() == 0){
                                        infos.add(articleInfo);
                                    }
                                }
                                articleAdapter.addData(infos);
                            } else if (!isLoadMore && articleFlag == 0){
                                // An empty first page still gets the header row when articleFlag
                                // is 0, so the list shows only that row.
                                List<ArticleInfo> infos = new ArrayList<>();
                                ArticleInfo info = new ArticleInfo();
                                info.setItemType(1);
                                infos.add(0, info);
                                articleAdapter.addData(infos);
                            }
                            // Overwritten by every response, including load-more, so a null from
                            // the server ends paging.
                            activity.nextPageUrl = result.getNext_page_url();
                            recyclerView.refreshComplete(5);
                        }
                    }
                }
            });
        } else {
            HashMap<String, String> params = new HashMap<>(2);
            // The start offset is the number of loaded rows, minus one when a header row was
            // inserted. Example: a feed (type 3) with feedFlag 0 holding a header and 20 cards, 21
            // rows in all, sends start 20.
            if (isLoadMore) {
                List<CardInfo> data = sanctumAdapter.getData();
                if (ListUtil.isNotEmpty(data)) {
                    if (fromType == 3){
                        if (feedFlag == 0)
                            startIndex = data.size() - 1;
                        else
                            startIndex = data.size();
                    } else if (fromType == 1){
                        if (followFlag == 0)
                            startIndex = data.size() - 1;
                        else
                            startIndex = data.size();
                    } else {
                        // The video list (4) has no header card.
                        startIndex = data.size();
                    }
                } else {
                    startIndex = 0;
                }
            } else
                startIndex = 0;

            params.put("start", String.valueOf(startIndex));
            // The first page is requested without a time; its response supplies the cursor used
            // for the pages after it.
            if (startIndex != 0){
                params.put("time", timeCursor);
            }
            params.put("tag", tag);

            listSubscription = apiService.postCardsPrimary(requestUrl, params).compose(getRxTransformer()).subscribe(new Subscriber<CommentResult<CardInfo>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    ToastUtils.showToast(getApplicationContext(), "获取列表失败");
                    recyclerView.refreshComplete(5);
                }

                @Override
                public void onNext(CommentResult<CardInfo> cardInfoCommentResult) {
                    handleResult(cardInfoCommentResult);
                }

                public void handleResult(CommentResult<CardInfo> result) {
                    if (result != null) {
                        CardActivity activity = new WeakReference<>(CardActivity.this).get();
                        if (activity != null
                                && (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
                            List<CardInfo> infos = result.getData();
                            // Only a refresh replaces the cursor, so pages loaded later keep using
                            // the time of the first page.
                            if (!isLoadMore){
                                sanctumAdapter.clearData();
                                timeCursor = result.getTime();
                            }

                            // An empty refresh response leaves the list empty; unlike the article
                            // list, no header row is added.
                            if (ListUtil.isNotEmpty(infos)) {
                                // The header row is inserted into the response list at index 0
                                // before it is handed to the adapter, and only for types 1 and 3
                                // when their flag is 0.
                                if (!isLoadMore) {
                                    if (fromType == 3){
                                        if (feedFlag == 0){
                                            CardInfo info = new CardInfo();
                                            info.setItemType(1);
                                            infos.add(0, info);
                                        }
                                    } else if (fromType == 1){
                                        if (followFlag == 0){
                                            CardInfo info = new CardInfo();
                                            info.setItemType(1);
                                            infos.add(0, info);
                                        }
                                    }
                                }
                                sanctumAdapter.addData(infos);
                            }
                            activity.recyclerView.refreshComplete(5);
                            // Copied from every response, including refreshes, so a short first
                            // page can disable load-more straight away.
                            activity.hasNextPage = result.isNext();
                        }
                    }
                }
            });
        }
    }

    /**
     * Wraps the card adapter and sets the header, footer, layout manager and every listener before
     * the closing refresh() call.
     */
    private void setupCardList() {
        sanctumAdapter = new SanctumMulitAdapter(this, cardList);
        sanctumAdapter.setFromType(fromType);
        sanctumAdapter.setFromPage(1);
        sanctumAdapter.setReadOnly(true);
        recyclerAdapter = new LRecyclerViewAdapter(sanctumAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(this));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(this));
        recyclerView.setAdapter(recyclerAdapter);
        layoutManager = new NoBugLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The delete callback removes the row at the given position from cardList and redraws the
        // whole list.
        sanctumAdapter.setDeleteListener(new PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                cardList.remove(position);
                sanctumAdapter.notifyDataSetChanged();
            }
        });
        //刷新监听
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadList(false);
            }
        });
        // Builds a new share popup for each forward click; the chosen target id decides which
        // share method gets the card.
        sanctumAdapter.setForwardListener(new CardClickListener() {
            @Override
            public void onCardClick(View v, final CardInfo card) {
                shareDialog = new SharePopup(CardActivity.this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int id) {
                        switch (id){
                            case R.id.fl_weixin:
                                //微信分享
                                shareCard(card);
                                break;
                            case R.id.fl_friend:
                                //朋友圈分享
                                shareCardTimeline(card);
                                break;
                            case R.id.fl_weibo:
                                //微博分享
                                shareCardWeibo(card);
                                break;
                            case R.id.fl_qq:
                                //QQ分享
                                shareCardQq(card);
                                break;
                            default:
                                break;
                        }
                    }
                });
                shareDialog.show(v);
            }
        });
        // 加载监听
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // For card lists, load-more is gated by hasNextPage from the last response.
                if (fromType == 2){
                    if (nextPageUrl != null) {
                        loadList(true);
                    } else {
                        recyclerView.setNoMore(true);
                    }
                } else {
                    if (hasNextPage) {
                        loadList(true);
                    } else {
                        recyclerView.setNoMore(true);
                    }
                }
            }
        });
        //普通点击跳转监听
        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position indexes cardList directly. The header row (item type 1) returns result
                // 207 and closes; any other card posts stats and opens the detail screen for
                // result 202, passing the card and its position.
                if (ListUtil.isNotEmpty(cardList)){
                    CardInfo card = cardList.get(position);
                    if (card.getItemType() == 1){
                        setResult(207, null);
                        finish();
                    } else {
                        Bundle bundle = new Bundle();
                        postStats(card.getMsg_id(), 0, 0);
                        bundle.putSerializable("card_info", card);
                        bundle.putInt("position", position);
                        ActivityLauncher.startActivityWithBundleForResult(CardActivity.this,
                                CardDetailActivity.class, "card_bundle", bundle, 202);
                    }
                }
            }
        });
        //滚动超过一屏时显示回到头部
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down adds to the offset and scrolling up subtracts from it, so topView
                // hides again once the list is back within one screen of the top.
                scrollOffset += dy;
                if (scrollOffset >= scrollThreshold) {
                    topView.setVisibility(View.VISIBLE);
                } else {
                    topView.setVisibility(View.INVISIBLE);
                }
            }
        });

        recyclerView.refresh();
    }

    /**
     * Mirrors setupCardList for articles, with explicit progress styles and an arrow image,
     * article sharing, and clicks that open the article URL.
     */
    private void setupArticleList() {
        articleAdapter = new ArticleMultAdapter(this, articleList);
        articleAdapter.setClickEnabled(true);
        articleAdapter.setFromType(1);
        recyclerAdapter = new LRecyclerViewAdapter(articleAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(this));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(this));
        recyclerView.setAdapter(recyclerAdapter);
        layoutManager = new NoBugLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        //刷新监听
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadList(false);
            }
        });
        articleAdapter.setForwardListener(new ArticleClickListener() {
            @Override
            public void onArticleClick(View v, final ArticleInfo article) {
                shareDialog = new SharePopup(CardActivity.this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int id) {
                        switch (id){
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
                            default:
                                break;
                        }
                    }
                });
                shareDialog.show(v);
            }
        });
        // 加载监听
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Pages only while the server has returned a next-page URL.
                if (nextPageUrl != null) {
                    loadList(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position indexes articleList directly; the header row returns result 207 and
                // closes, and other rows post stats with a last argument of 1, then open the
                // article URL.
                if (articleList.get(position).getItemType() == 1){
                    setResult(207, null);
                    finish();
                } else {
                    postStats(articleList.get(position).getArticle_id(), 0, 1);
                    ActivityLauncher.startActivityWithSerializable(
                            CardActivity.this, WebActivity.class, "url", articleList.get(position).getUrl());
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
                if (scrollOffset >= scrollThreshold) {
                    topView.setVisibility(View.VISIBLE);
                } else {
                    topView.setVisibility(View.INVISIBLE);
                }
            }
        });
        recyclerView.refresh();
    }


    /**
     * Unsubscribes every assigned, still-active subscription so late responses and bus events stop
     * reaching this screen, then clears Glide loads on each image view the adapters report.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listSubscription != null && !listSubscription.isUnsubscribed()){
            listSubscription.unsubscribe();
        }
        if (pendingSubscription != null && !pendingSubscription.isUnsubscribed()){
            pendingSubscription.unsubscribe();
        }
        if (cardPositionSubscription != null && !cardPositionSubscription.isUnsubscribed()){
            cardPositionSubscription.unsubscribe();
        }
        if (postSubscription != null && !postSubscription.isUnsubscribed()){
            postSubscription.unsubscribe();
        }
        if (unusedSubscription != null && !unusedSubscription.isUnsubscribed()){
            unusedSubscription.unsubscribe();
        }
        if (integerSubscription != null && !integerSubscription.isUnsubscribed()){
            integerSubscription.unsubscribe();
        }
        if (pgcDetailSubscription != null && !pgcDetailSubscription.isUnsubscribed()){
            pgcDetailSubscription.unsubscribe();
        }
        if (battleSubscription != null && !battleSubscription.isUnsubscribed()){
            battleSubscription.unsubscribe();
        }
        // Adapters are null when initShareViews finished early or built the other list type, hence
        // the null checks.
        if (sanctumAdapter != null) {
            List<ImageView> imageViews = sanctumAdapter.getImageViews();
            if (ListUtil.isNotEmpty(imageViews)) {
                for (int i = 0; i < imageViews.size(); i++) {
                    ImageView imageView = imageViews.get(i);
                    if (imageView != null) {
                        Glide.clear(imageView);
                    }
                }
            }
        }
        if (articleAdapter != null) {
            List<ImageView> list = articleAdapter.getImageViews();
            if (ListUtil.isNotEmpty(list)) {
                for (int i = 0; i < list.size(); i++) {
                    ImageView imageView = list.get(i);
                    if (imageView != null) {
                        Glide.clear(imageView);
                    }
                }
            }
        }
    }

    /**
     * The back button finishes; the top button jumps to the first row, zeroes the scroll offset to
     * match, and triggers a refresh.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_top:
                layoutManager.scrollToPosition(0);
                scrollOffset = 0;
                recyclerView.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Does the same as the top button: jump to the first row, zero the offset, refresh.
     */
    @Override
    public void onDoubleClick() {
        //双击回到顶部
        layoutManager.scrollToPosition(0);
        scrollOffset = 0;
        recyclerView.refresh();
    }

    /**
     * 处理跳转链接URI
     *
     * @param uri
     * @param from  启动来源
     */
    public void handleSchemeUri(String uri, int from) {
        if (!TextUtils.isEmpty(uri)){
            Uri schemeUri = Uri.parse(uri);
            if ("sscommunity".equals(schemeUri.getScheme())){
                String host = schemeUri.getHost();
                String id = schemeUri.getQueryParameter("id");
                String type = schemeUri.getQueryParameter("type");
                Intent intent = new Intent();
                intent.putExtra("id", id);
                if ("pgc".equals(host)){
                    if (TextUtils.equals("article", type)){
                        //PGC文章
                        setResult(212, null);
                        finish();
                    } else if (TextUtils.equals("battle", type)){
                        //PGC作战
                        setResult(210, null);
                        finish();
                    } else {
                        //拉取后台，判断详情
                        loadPgcDetail(id);
                    }
                } else if ("ugc".equals(host)){
                    String subType = schemeUri.getQueryParameter("subtype");
                    if (TextUtils.equals("all", type)){
                        //全部页
                        setResult(211, null);
                        finish();
                    } else if (TextUtils.equals("follow", type)){
                        //关注页
                        setResult(213, null);
                        finish();
                    } else if (TextUtils.equals("video", type)){
                        //视频列表页
                        setResult(218, null);
                        finish();
                    } else if (!TextUtils.isEmpty(subType)){
                        //带子类型的卡片详情页
                        ActivityLauncher.startActivityWithSerializables(
                                this, CardDetailActivity.class,
                                "id", id, "subtype", subType);
                    } else {
                        //卡片详情页
                        ActivityLauncher.startActivityWithSerializable(
                                this, CardDetailActivity.class, "id", id);
                    }
                } else if ("battle".equals(host)){
                    //作战页
                    loadBattle(id);
                } else if ("h5".equals(host)){
                    //H5页
                    String url = schemeUri.getQueryParameter("url");
                    // Opens the H5 page with the "url" query value and the caller-supplied from
                    // value.
                    ActivityLauncher.startActivityWithSerializables(
                            this, X5WebActivity.class, "url", url, "from", from);
                } else if ("msg".equals(host)){
                    //消息主页
                    String notifyType = settings.getNotifyType();
                    if (TextUtils.equals("sys", notifyType)) {
                        ActivityLauncher.startActivityWithSerializable(this, NewsActivity.class, "from", 1);
                    } else {
                        ActivityLauncher.startActivity(this, NewsActivity.class);
                    }
                } else if ("shop".equals(host)){
                    //商品列表页
                    setResult(214, null);
                    finish();
                } else if ("topic".equals(host)){
                    //话题列表页
                    setResult(216, null);
                    finish();
                } else if ("im".equals(host)){
                    //IM首页
                    setResult(217, null);
                    // Unrecognized hosts fall through and nothing happens.
                    finish();
                }
            }
        }
    }

    /**
     * 拉取PGC详情
     * @param msgId
     */
    private void loadPgcDetail(String msgId){
        // Checks the network, then posts msg_id. A ctype of 1 opens the web screen with the URL,
        // from 2 and the article; any other ctype opens the video detail screen for result 202
        // with from 1. Errors only show a toast.
        if (!DeviceUtils.isNetworkAvailable(getApplicationContext())){
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            return;
        }
        HashMap<String, String> params = new HashMap<>(1);
        params.put("msg_id", msgId);
        pgcDetailSubscription = apiService.postArticle("v2/api/pgc/detail", params).compose(getRxTransformer()).subscribe(new Subscriber<HttpResult<ArticleInfo>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(getApplicationContext(),
                        "获取帖子信息失败");
            }

            @Override
            public void onNext(HttpResult<ArticleInfo> articleInfoHttpResult) {
                handleDetail(articleInfoHttpResult);
            }

            public void handleDetail(HttpResult<ArticleInfo> result) {
                if (result != null) {
                    final ArticleInfo article = result.getData();
                    if (article.getCtype() == 1){
                        //资讯详情页
                        ActivityLauncher.startActivityWithThreeSerializables(
                                CardActivity.this, X5WebActivity.class,
                                "url", article.getUrl(),
                                "from", 2,
                                "article_info", article);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("card_info", article);
                        bundle.putInt("from", 1);
                        ActivityLauncher.startActivityWithBundleForResult(CardActivity.this,
                                VideoDetailActivity.class, "card_bundle", bundle, 202);
                    }
                }
            }
        });
    }

    /**
     * 拉取作战详情
     * @param bId
     */
    private void loadBattle(String bId){
        // Posts b_id with no network check first. Status 2 or 3 opens the battle preparation
        // screen; any other status returns 210 and finishes. A null result or data is ignored, and
        // errors are only logged.
        HashMap<String, String> params = new HashMap<>(1);
        params.put("b_id", bId);
        battleSubscription = apiService.postBattle("v2/api/battle/info", params).compose(getRxTransformer()).subscribe(new Subscriber<HttpResult<BattleInfo>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("CardActivity", "e "+e.toString());
            }

            @Override
            public void onNext(HttpResult<BattleInfo> battleInfoHttpResult) {
                handleBattle(battleInfoHttpResult);
            }

            public void handleBattle(HttpResult<BattleInfo> result) {
                if (result != null) {
                    BattleInfo battle = result.getData();
                    if (battle != null) {
                        int status = battle.getStatus();
                        if (status == 2 || status == 3) {
                            ActivityLauncher.startActivityWithSerializable(CardActivity.this, BattlePrepareActivity.class, "battle_info", battle);
                        } else {
                            //交给上一页处理并关闭
                            setResult(210, null);
                            finish();
                        }
                    }
                }
            }
        });
    }
}
