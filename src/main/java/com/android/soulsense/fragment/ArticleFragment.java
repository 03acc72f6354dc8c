/*
 * Shows a pull-to-refresh, paged list of articles fetched from the API, with an extra placeholder
 * entry at the top when the stored article preference is 0. initData sets up the service, the list
 * and its listeners, then listens on the RxBus and on the "notify_article" broadcast so that an
 * updated article replaces the shown entry with the same id. Page requests go through
 * setChildrenVisible, which stores the next page URL in nextPageUrl for load-more. Scrolling adds
 * up distance to show a back-to-top button after one screen height, and onDestroyView undoes the
 * subscriptions, the receiver and Glide image loads.
 */
package com.android.soulsense.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.abs.ArticleClickListener;
import com.android.soulsense.activity.ShareActivity;
import com.android.soulsense.activity.X5WebActivity;
import com.android.soulsense.adapter.ArticleMultAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseFragment;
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
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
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
import java.util.List;

public class ArticleFragment extends BaseFragment implements View.OnClickListener {

    private LRecyclerView recyclerView;
    private TextView topButton;

    /**
     * Backing list handed to the adapter at construction; item clicks read entries from it by
     * position.
     */
    private List<ArticleInfo> articles;
    private NoBugLinearLayoutManager layoutManager;
    private ArticleMultAdapter articleAdapter;
    private LRecyclerViewAdapter recyclerAdapter;
    private SharePopup sharePopup;
    private ApiService apiService;
    /**
     * URL of the next page from the last response; null until a first page arrives or when the
     * server sends none, and load-more then reports no more data.
     */
    private String nextPageUrl;
    /**
     * One screen height in pixels; scrollOffset at or above it shows the back-to-top button.
     */
    private int scrollThreshold;
    /**
     * Read from preferences once; 0 means a placeholder item of item type 1 is put at the top of
     * the list on every fresh load.
     */
    private int accountType;

    // 积累滚动距离
    private int scrollOffset;

    /**
     * All three are kept so onDestroyView can cancel them; articleRequest is replaced on each page
     * request, so only the latest one is cancelled there.
     */
    private Subscription articleRequest, updateSubscription, marginSubscription;

    private BroadcastReceiver articleReceiver;

    /**
     * Uses recyclerView and topButton, so it needs initViews to have run first. The adapter must
     * exist before the two bus subscriptions and the receiver, since they all call articleAdapter.
     */
    @Override
    protected void initData() {
        articles = new ArrayList<>();
        apiService = ApiClient.getRetrofit(getActivity().getApplicationContext()).create(ApiService.class);
        scrollThreshold = ViewUtils.getScreenHeight(getActivity());
        accountType = AppPreferences.getInstance(getActivity().getApplicationContext()).getArticleIsHide();
        initRecyclerView();

        // Any Integer posted on the RxBus is taken as a height; for a height of 100 px the button
        // gets 20dp and 200 px minus 16dp as the last two margin values.
        marginSubscription = RxBus.getInstance().observe(Integer.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        Integer expandedHeight = (Integer) o;
                        ViewUtils.setMargins(topButton, 0, 0, ViewUtils.dp2px(getActivity(), 20),
                                expandedHeight.intValue() * 2 + ViewUtils.dp2px(getActivity(), -16));
                    }
                });

        // An ArticleInfo posted on the bus replaces the first shown entry with the same article id
        // and redraws the list; an article whose id matches nothing is ignored.
        updateSubscription = RxBus.getInstance().observe(ArticleInfo.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        ArticleInfo articleInfo = (ArticleInfo) o;
                        if (articleInfo != null) {
                            List<ArticleInfo> data = articleAdapter.getData();
                            if (ListUtil.isNotEmpty(data)) {
                                for (int i = 0; i < data.size(); i++) {
                                    ArticleInfo info = data.get(i);
                                    if (info != null && TextUtils.equals(articleInfo.getArticle_id(), info.getArticle_id())) {
                                        data.set(i, articleInfo);
                                        articleAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }

                            }
                        }
                    }
                });
        isResumedState();

    }

    /**
     * Registers the "notify_article" receiver with the hosting activity. The receiver object is
     * built only when the field is null, and onDestroyView sets it back to null after
     * unregistering, so the next view gets a fresh one.
     */
    private void isResumedState() {
        if (articleReceiver == null) {
            articleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("notify_article".equals(intent.getAction())) {
                        // The broadcast carries the changed article as a Serializable extra; it
                        // gets the same replace-by-id handling as the bus path above.
                        ArticleInfo articleInfo = (ArticleInfo) intent.getSerializableExtra("article_info");
                        if (articleInfo != null) {
                            List<ArticleInfo> data = articleAdapter.getData();
                            if (ListUtil.isNotEmpty(data)) {
                                for (int i = 0; i < data.size(); i++) {
                                    ArticleInfo info = data.get(i);
                                    if (info != null && TextUtils.equals(articleInfo.getArticle_id(), info.getArticle_id())) {
                                        data.set(i, articleInfo);
                                        articleAdapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            };
        }

        // Registration runs on every call, not just when the receiver is first built.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("notify_article");
        getActivity().registerReceiver(articleReceiver, intentFilter);
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (LRecyclerView) view.findViewById(R.id.rv_card);
        topButton = (TextView) view.findViewById(R.id.tv_top);
        topButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_card;
    }

    /**
     * Loads the first page when isLoadMore is false and the page in nextPageUrl when it is true.
     * Without a network it shows a toast and ends the refresh state at once, so the header or
     * footer spinner does not stay up.
     */
    private void setChildrenVisible(final boolean isLoadMore) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            return;
        }

        String url = isLoadMore ? nextPageUrl : "api/article/list";
        articleRequest = apiService.getArticle(url)
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object o) {
                        CommentResult result = (CommentResult) o;
                        if (result != null) {
                            // The response is handled only while the fragment is still attached;
                            // otherwise the result is dropped without touching the list.
                            WeakReference<ArticleFragment> reference = new WeakReference<ArticleFragment>(ArticleFragment.this);
                            ArticleFragment fragment = reference.get();
                            if (fragment == null || fragment.isDetached()) {
                                return;
                            }
                            List<ArticleInfo> data = result.getData();
                            if (ListUtil.isNotEmpty(data)) {
                                // Local list that shadows the field; it collects only this page's
                                // items before one addData call.
                                List<ArticleInfo> articles = new ArrayList<>();
                                // A fresh load clears the old items first and, for accountType 0,
                                // starts with the placeholder, so a refresh never stacks two
                                // placeholders.
                                if (!isLoadMore) {
                                    articleAdapter.clearData();
                                    if (accountType == 0) {
                                        ArticleInfo articleInfo = new ArticleInfo();
                                        articleInfo.setItemType(1);
                                        articles.add(0, articleInfo);
                                    }
                                }

                                for (int i = 0; i < data.size(); i++) {
                                    ArticleInfo info = data.get(i);
                                    // Keeps only articles of type 0 or 3; with types 0, 2, 3 in a
                                    // page, two of the three items are added.
                                    if (info != null && (info.getType() == 0 || info.getType() == 3))
                                        articles.add(info);
                                }

                                fragment.articleAdapter.addData(articles);

                            } else {
                                if (!isLoadMore) {
                                    fragment.articleAdapter.clearData();
                                }
                                if (!isLoadMore && accountType == 0) {
                                    List<ArticleInfo> articles = new ArrayList<>();
                                    ArticleInfo articleInfo = new ArticleInfo();
                                    articleInfo.setItemType(1);
                                    articles.add(0, articleInfo);
                                    fragment.articleAdapter.addData(articles);
                                }
                            }

                            // Set on both branches; a null here makes the next load-more call
                            // setNoMore.
                            fragment.nextPageUrl = result.getNext_page_url();
                            fragment.recyclerView.refreshComplete(5);
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, network or parsing, ends the spinner the same way as a
                        // success so the list can be pulled again.
                        ToastUtils.showToast(getActivity(), "获取列表失败");
                        recyclerView.refreshComplete(5);
                    }
                });
    }

    /**
     * Wraps the article adapter in LRecyclerViewAdapter, which supplies the refresh header,
     * load-more footer and item clicks; the listeners below route each gesture to a page request,
     * a share popup or an article screen.
     */
    private void initRecyclerView() {
        articleAdapter = new ArticleMultAdapter(getActivity(), articles);
        recyclerAdapter = new LRecyclerViewAdapter(articleAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
        layoutManager = new NoBugLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setChildrenVisible(false);
            }
        });

        // Forward button on an article opens a share popup; each chosen target calls the matching
        // share method on the hosting activity, which is cast to ShareActivity.
        articleAdapter.setForwardListener(new ArticleClickListener() {
            @Override
            public void onArticleClick(View view, final ArticleInfo article) {
                sharePopup = new SharePopup(getActivity(), new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int res) {
                        // An id that matches none of the four cases does nothing.
                        switch (res) {
                            case R.id.fl_weixin:
                                ((ShareActivity) getActivity()).shareArticleToSession(article);
                                break;

                            case R.id.fl_friend:
                                ((ShareActivity) getActivity()).shareArticleToTimeline(article);
                                break;

                            case R.id.fl_qq:
                                ((ShareActivity) getActivity()).shareArticleViaQq(article);
                                break;

                            case R.id.fl_weibo:
                                ((ShareActivity) getActivity()).shareArticleToWeibo(article);
                                break;
                        }
                    }
                });
                sharePopup.show(view);
            }
        });

        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // nextPageUrl is checked before any request, so load-more after the last page
                // makes no network call.
                if (nextPageUrl != null) {
                    setChildrenVisible(true);
                } else {
                    recyclerView.setNoMore(true);
                }

            }
        });

        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // The item at this position is read from the backing list, where the placeholder,
                // when present, sits at index 0.
                ArticleInfo articleInfo = articles.get(i);
                // Tapping the placeholder hands control to the parent fragment instead of opening
                // an article.
                if (articleInfo.getItemType() == 1) {
                    ((EnlightenmentFragment) getParentFragment()).isResumedState();
                } else {
                    ((BaseActivity) getActivity()).postStats(articleInfo.getArticle_id(), 0, 1);
                    // Articles with ctype 1 open the web screen with the URL, a "from" value of 2
                    // and the whole article, so that screen can send back changes; others get only
                    // the URL.
                    if (articleInfo.getCtype() == 1) {
                        ActivityLauncher.startActivityWithThreeSerializables(getActivity(), X5WebActivity.class, "url",
                                articleInfo.getUrl(), "from", 2, "article_info", articleInfo);
                    } else {
                        ActivityLauncher.startActivityWithSerializable(getActivity(), X5WebActivity.class, "url", articles.get(i).getUrl());
                    }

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
                // dy is negative when scrolling up, so the sum follows net position: with a 1920
                // px threshold, 2000 px down shows the button and 200 px back up hides it again at
                // 1800.
                scrollOffset += dy;
                if (scrollOffset >= scrollThreshold)
                    topButton.setVisibility(View.VISIBLE);
                else
                    topButton.setVisibility(View.INVISIBLE);
            }
        });

        // Runs after every listener is set, so the refresh listener is already in place to request
        // the first page.
        recyclerView.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each subscription is cancelled only if it exists and is still live, so this is harmless
        // when a request never started or already ended.
        if (articleRequest != null && !articleRequest.isUnsubscribed()) {
            articleRequest.unsubscribe();
        }
        if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
        }
        if (marginSubscription != null && !marginSubscription.isUnsubscribed()) {
            marginSubscription.unsubscribe();
        }

        // Unregisters before nulling the field; the null check keeps a second call from
        // unregistering twice.
        if (articleReceiver != null) {
            getActivity().unregisterReceiver(articleReceiver);
            articleReceiver = null;
        }

        // Clears Glide on every image view the adapter handed out, so loads that finish after the
        // view is gone are not applied to it.
        List<ImageView> imageViews = articleAdapter.getImageViews();
        if (ListUtil.isNotEmpty(imageViews)) {
            for (int i = 0; i < imageViews.size(); i++) {
                ImageView imageView = imageViews.get(i);
                if (imageView != null)
                    Glide.clear(imageView);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Back-to-top also resets the parent's nested layout, scrolls to the first item and
            // reloads the first page.
            case R.id.tv_top:
                ((EnlightenmentFragment) getParentFragment()).resetNestedLayout();
                if (layoutManager != null)
                    layoutManager.scrollToPosition(0);
                if (recyclerView != null)
                    recyclerView.refresh();
                // Reset by hand because jumping to position 0 is not added up in onScrolled the
                // way a drag is, and a stale sum would keep the button showing.
                scrollOffset = 0;
                break;
        }
    }

    /**
     * Same as the back-to-top button but leaves the parent's nested layout as it is.
     */
    @Override
    public void onDoubleClick() {
        if (layoutManager != null)
            layoutManager.scrollToPosition(0);
        if (recyclerView != null)
            recyclerView.refresh();
        scrollOffset = 0;
    }


}
