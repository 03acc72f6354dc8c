/*
 * Shows a paged list of entries of one detail type for a post, and opens a user's home page when
 * an entry is tapped. initData reads the post id and type from the arguments, builds the list and
 * subscribes to RxBus, where an event whose type equals the detail type triggers a refresh.
 * setChildrenVisible does all loading: false reloads from "api/feel/list", true appends the page
 * at nextPageUrl, and a tappable footer drives paging.
 */
package com.android.soulsense.fragment;

import android.os.Bundle;
import android.view.View;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.activity.HomePageActivity;
import com.android.soulsense.adapter.CoolAndSexyAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.ScrollChecker;
import com.android.soulsense.custom.recycler.CoolFooter;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnRefreshListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.CoolInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CoolAndSexyFragment extends BaseFragment implements ScrollChecker.ScrollTargetProvider {

    /**
     * Both come from the arguments and are sent with every request; detailType must be a numeric
     * string because the bus handler parses it.
     */
    private String postId, detailType;
    private LRecyclerView recyclerView;
    private CoolAndSexyAdapter adapter;
    /**
     * Backing list given to the adapter; the item click reads users from it by position.
     */
    private List<CoolInfo> items;
    private LRecyclerViewAdapter recyclerAdapter;
    private Subscription loadSubscription;
    /**
     * Next page URL from the last response; null means the last page has been reached.
     */
    private String nextPageUrl;
    private CoolFooter footer;
    private Subscription cardSubscription;

    public CoolAndSexyFragment() {
        // Required empty public constructor
    }


    @Override
    protected void initData() {
        items = new ArrayList<>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            postId = bundle.getString("post_id");
            detailType = bundle.getString("detail_type");
        }
        setupList();
        isResumedState();
    }

    private void isResumedState() {
        // Compares each event's type with detailType parsed as a number, e.g. detail_type "2"
        // reacts only to type 2 events, then pulls to refresh.
        cardSubscription = RxBus.getInstance().observe(CardWithPosition.class).subscribe(new Action1<CardWithPosition>() {
            @Override
            public void call(CardWithPosition cardWithPosition) {
                onCardPosition(cardWithPosition);
            }

            public void onCardPosition(CardWithPosition cardWithPosition) {
                if (null != cardWithPosition && cardWithPosition.getType() == Integer.valueOf(detailType)) {
                    recyclerView.refresh();
                }
            }
        });
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (LRecyclerView) view.findViewById(R.id.rv_card);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_cool_and_sexy;
    }

    /**
     * Loads one page; isLoadMore false replaces the rows from "api/feel/list", and true appends
     * the page named by nextPageUrl.
     */
    private void setChildrenVisible(final boolean isLoadMore) {
        // Offline, the header stops and, when paging, the footer returns to load-more so the tap
        // can be retried.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            if (isLoadMore) {
                footer.showLoadMore();
            }
        } else {
            // A new ApiService is created for each request.
            ApiService apiService = ApiClient.getRetrofit(getActivity().getApplicationContext()).create(ApiService.class);
            // The type is sent with the post id so the request carries the detail type this
            // fragment was created for.
            HashMap<String, String> map = new HashMap<>(2);
            map.put("post_id", postId);
            map.put("type", detailType);
            String url;
            if (isLoadMore) {
                url = nextPageUrl;
            } else {
                url = "api/feel/list";
            }
            // Only the latest request may deliver rows; an older one still running is cancelled.
            if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
                loadSubscription.unsubscribe();
            }
            loadSubscription = apiService.getCools(url, map).compose(this.<CommentResult>getRxTransformer())
                    .subscribe(new Subscriber<CommentResult>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure resets the header and footer the same way as the offline
                            // path.
                            ToastUtils.showToast(getActivity(), "获取列表失败");
                            recyclerView.refreshComplete(5);
                            if (isLoadMore) {
                                footer.showLoadMore();
                            }
                        }

                        @Override
                        public void onNext(CommentResult commentResult) {
                            handleResult(commentResult);
                        }


                        public void handleResult(CommentResult commentResult) {
                            if (commentResult == null) {
                                return;
                            }
                            // Stops if the fragment has been detached, so no view is changed after
                            // it leaves the activity.
                            CoolAndSexyFragment fragment = new WeakReference<CoolAndSexyFragment>(CoolAndSexyFragment.this).get();
                            if (fragment == null || fragment.isDetached()) {
                                return;
                            }
                            List commentList = commentResult.getData();
                            // 刷新状态
                            if (!isLoadMore) {
                                // A refresh clears the rows even when the new page is empty, so an
                                // empty result leaves an empty list.
                                adapter.clearData();
                            }
                            if (ListUtil.isNotEmpty(commentList)) {
                                fragment.adapter.addData(commentList);
                            }
                            // A null next URL, as on the last page, makes the footer show no more;
                            // otherwise it offers another load.
                            fragment.nextPageUrl = commentResult.getNext_page_url();
                            fragment.recyclerView.refreshComplete(5);
                            if (fragment.nextPageUrl == null) {
                                footer.showNoMore();
                            } else {
                                footer.showLoadMore();
                            }
                        }
                    });
        }
    }

    private void setupList() {
        adapter = new CoolAndSexyAdapter(getActivity(), items);
        recyclerAdapter = new LRecyclerViewAdapter(adapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(getActivity()));
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        // Paging happens only through a footer tap, not by scrolling to the end.
        recyclerView.setLoadMoreEnabled(false);
        footer = new CoolFooter(getActivity());
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no next page, the tap marks the list as having no more instead of loading.
                if (nextPageUrl != null) {
                    footer.showLoading();
                    setChildrenVisible(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        recyclerAdapter.addFooterView(footer);
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rows are cleared and redrawn before the request, so the list is empty during a
                // pull and stays empty if the load fails.
                adapter.clearData();
                recyclerAdapter.notifyDataSetChanged();
                setChildrenVisible(false);
            }
        });
        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The click position is used directly as an index into items; an entry without a
                // user does nothing.
                if (ListUtil.isNotEmpty(items)) {
                    CoolInfo coolInfo = items.get(position);
                    if (coolInfo != null && coolInfo.getUser() != null) {
                        // Passes the user's id as "uid" to HomePageActivity.
                        ActivityLauncher.startActivityWithSerializable(CoolAndSexyFragment.this.getActivity(), HomePageActivity.class, "uid", items.get(position).getUser().getUser_id());
                    }
                }
            }
        });
        // The first load runs as soon as the list is set up.
        setChildrenVisible(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling both subscriptions keeps load and bus callbacks off a destroyed view.
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (cardSubscription != null && !cardSubscription.isUnsubscribed()) {
            cardSubscription.unsubscribe();
        }
    }

    @Override
    public View getScrollView() {
        return recyclerView;
    }
}
