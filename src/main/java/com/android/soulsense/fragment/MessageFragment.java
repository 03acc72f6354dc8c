/*
 * Shows a pull-to-refresh, load-more list of notifications from the notify list endpoint. It pages
 * by sending the number of items already shown as the start offset. initData builds the adapter
 * and the listeners, then calls refresh on the list. The refresh and load-more listeners both lead
 * into setChildrenVisible, whose response handler fills the adapter, records hasMore and stores a
 * timestamp. A scroll listener sums dy to show a back-to-top button, RxBus Integer events move
 * that button's margin, and onDestroyView drops both Rx subscriptions.
 */
package com.android.soulsense.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.NewsActivity;
import com.android.soulsense.adapter.MessageAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.recycler.DividerDecoration;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnLoadMoreListener;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.NotifInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also the click listener for the back-to-top button, and its handler requires the host activity
 * to be a NewsActivity.
 */
public class MessageFragment extends BaseFragment implements View.OnClickListener {

    private LRecyclerView recyclerView;
    /**
     * Screen height from ViewUtils; once scrolledDistance reaches it, the back-to-top button
     * shows.
     */
    private int topThreshold;
    private AppPreferences refreshCache;
    /**
     * Running sum of every dy the scroll listener sees; only onDoubleClick and the top button
     * reset it to 0.
     */
    private int scrolledDistance;
    private TextView topButton;

    private MessageAdapter messageAdapter;
    private LRecyclerViewAdapter recyclerAdapter;
    private NoBugLinearLayoutManager layoutManager;
    private List<NotifInfo> notifList;
    private Subscription listSubscription;
    /**
     * Copied from the last response's isNext(); it starts false, so a load-more before any
     * response marks the list as having no more items.
     */
    private boolean hasMore;
    /**
     * Start offset of the latest request: 0 for a refresh, the adapter's current item count for a
     * load-more.
     */
    private int requestStart;
    private Subscription offsetSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void initData() {
        notifList = new ArrayList<>();
        topThreshold = ViewUtils.getScreenHeight(getActivity());
        refreshCache = AppPreferences.getInstance(getActivity().getApplicationContext());
        // Uses recyclerView and topButton, so initViews must already have assigned them before
        // initData runs.
        isResumedState();

        //接收位移量通知
        offsetSubscription = RxBus.getInstance().observe(Integer.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        // Every Integer posted on RxBus reaches this handler, so the cast matches
                        // the observed type.
                        adjustTopButton((Integer) o);
                    }
                });
    }

    private void adjustTopButton(Integer integer) {
        // The last margin value is 2 × offset + dp2px(-16); for example, if dp2px gives -32, an
        // offset of 30 gives 60 - 32 = 28, so the button moves twice as far as the offset.
        int originMargin = -16;
        ViewUtils.setMargins(topButton, 0, 0, ViewUtils.dp2px(getActivity(), 20),
                integer * 2 + ViewUtils.dp2px(getActivity(), originMargin));
    }

    @Override
    protected void initViews(View rootView) {
        recyclerView = (LRecyclerView) rootView.findViewById(R.id.rv_card);
        topButton = (TextView) rootView.findViewById(R.id.tv_top);
        topButton.setOnClickListener(this);
    }

    private void isResumedState() {
        messageAdapter = new MessageAdapter(getActivity(), notifList);
        recyclerAdapter = new LRecyclerViewAdapter(messageAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
        //添加分割线
        DividerDecoration divider = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.dp_1).setPadding(R.dimen.dp_10).setColorResource(R.color.color_232323).build();
        recyclerView.addItemDecoration(divider);
        layoutManager = new NoBugLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        // A pull-to-refresh always requests from start 0; the old items are replaced only when
        // that response has data.
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setChildrenVisible(false);
            }
        });
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // hasMore reflects the last response, so this either fetches the next page or
                // tells the footer nothing is left.
                if (hasMore) {
                    setChildrenVisible(true);
                } else {
                    recyclerView.setNoMore(true);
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
                // dy is negative when scrolling up, so the sum drops back below the threshold and
                // the button hides again.
                scrolledDistance += dy;
                if (scrolledDistance >= topThreshold) {
                    topButton.setVisibility(View.VISIBLE);
                } else {
                    topButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only entries that carry a post open the detail screen; the post and its list
                // position go in a bundle under card_bundle.
                if (ListUtil.isNotEmpty(notifList) && notifList.get(position).getPost() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("card_info", notifList.get(position).getPost());
                    bundle.putInt("position", position);
                    ActivityLauncher.startActivityWithBundleForResult(getActivity(),
                            CardDetailActivity.class, "card_bundle", bundle, 202);
                }
            }
        });
        // Called after every listener is registered, so any refresh it triggers reaches the fetch
        // code.
        recyclerView.refresh();
    }

    private void setChildrenVisible(boolean isLoadMore) {
        // When offline, a toast is shown and the indicator is closed at once, leaving the list
        // untouched.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
        } else {
            ApiService apiService = ApiClient.getRetrofit(getActivity())
                    .create(ApiService.class);

            HashMap<String, String> parammap = new HashMap<>();
            if (isLoadMore) {
                // The load-more offset equals the number of items the adapter already holds; for
                // example, 20 loaded items give start=20, and an empty adapter falls back to 0.
                List<NotifInfo> data = messageAdapter.getData();
                if (ListUtil.isNotEmpty(data)) {
                    requestStart = data.size();
                } else {
                    requestStart = 0;
                }
            } else {
                requestStart = 0;
            }
            parammap.put("start", String.valueOf(requestStart));
            // Kept so onDestroyView can cancel a request in flight; each new request overwrites
            // it.
            listSubscription = apiService.postNotifs("v2/api/notify/list", parammap)
                    .compose(getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the indicator closes, but hasMore and the list keep their
                            // previous values.
                            ToastUtils.showToast(getActivity(), "获取列表失败");
                            recyclerView.refreshComplete(5);
                        }

                        @Override
                        public void onNext(Object o) {
                            handleResult((CommentResult<NotifInfo>) o);
                        }

                        private void handleResult(CommentResult<NotifInfo> o) {
                            if (o != null) {
                                WeakReference<MessageFragment> reference
                                        = new WeakReference<>(MessageFragment.this);
                                MessageFragment messageFragment = reference.get();
                                // Skips the update once the fragment is detached.
                                if (messageFragment != null && !messageFragment.isDetached()) {
                                    List<NotifInfo> newsList = o.getData();
                                    if (ListUtil.isNotEmpty(newsList)) {
                                        // Clearing happens only when the page has items, so a
                                        // refresh that returns an empty page leaves the previous
                                        // items visible.
                                        if (!isLoadMore) {
                                            messageAdapter.clearData();
                                        }
                                        messageFragment.messageAdapter.addData(newsList);
                                    }
                                    messageFragment.recyclerView.refreshComplete(5);
                                    // Set even for an empty page, so the next load-more follows
                                    // the server's isNext flag.
                                    hasMore = o.isNext();
                                    // Stores the response time in whole seconds; for example,
                                    // 12,345 ms becomes 12.
                                    refreshCache.setMsgTimeStamp(System.currentTimeMillis() / 1000);
                                }
                            }
                        }
                    });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending list request and the RxBus events so no callback touches the
        // destroyed views.
        if (listSubscription != null && !listSubscription.isUnsubscribed()) {
            listSubscription.unsubscribe();
        }
        if (offsetSubscription != null && !offsetSubscription.isUnsubscribed()) {
            offsetSubscription.unsubscribe();
        }
    }

    @Override
    public void onDoubleClick() {
        // Jumps to the top and zeroes the sum; the scroll listener then sets the button's
        // visibility.
        layoutManager.scrollToPosition(0);
        scrolledDistance = 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The host activity must be a NewsActivity, or the cast in this branch throws.
            case R.id.tv_top:
                ((NewsActivity) getActivity()).resetNestedLayout();
                layoutManager.scrollToPosition(0);
                scrolledDistance = 0;
                break;
        }
    }
}
