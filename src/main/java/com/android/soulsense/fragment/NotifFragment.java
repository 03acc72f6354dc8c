/*
 * Shows a paged list of system notifications in a pull-to-refresh LRecyclerView. initData creates
 * the backing list and the preferences, and then initRecyclerView wires the adapter, the refresh
 * and load-more listeners, and starts with a refresh. loadNotifications posts the current offset
 * and either replaces the list (refresh) or adds to it (load more). It stores the server's isNext
 * flag in hasMore, which decides whether the next load-more sends a request. When the page becomes
 * visible it records the viewing time in seconds, and it clears the system reminder flag together
 * with the host's red dot. onDestroyView cancels any request still in flight.
 */
package com.android.soulsense.fragment;

import android.view.View;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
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
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotifFragment extends BaseFragment {
    /**
     * Backing list passed to MessageAdapter. The paging code reads messageAdapter.getData() rather
     * than this field.
     */
    private List<NotifInfo> notifs;
    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter wrapperAdapter;
    private MessageAdapter messageAdapter;
    private AppPreferences prefs;
    private Subscription subscription;
    /**
     * Offset sent as "start": it is reset to 0 on every refresh and set to the loaded item count
     * on load-more.
     */
    private int pageStart;
    /**
     * Starts as false and is then overwritten by each successful response, so a load-more before
     * any data has arrived only marks the list as having no more.
     */
    private boolean hasMore;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void initViews(View contentView) {
        recyclerView = (LRecyclerView) contentView.findViewById(R.id.rv_card);
    }

    @Override
    protected void initData() {
        notifs = new ArrayList<>();
        // Uses the application context so the preferences object does not hold on to the activity.
        prefs = AppPreferences.getInstance(getActivity().getApplicationContext());
        initRecyclerView();
    }

    private void initRecyclerView() {
        messageAdapter = new MessageAdapter(getActivity(), notifs);
        // The wrapper adds the refresh header and load-more footer around MessageAdapter's rows.
        wrapperAdapter = new LRecyclerViewAdapter(messageAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(wrapperAdapter);

        DividerDecoration divider = new DividerDecoration.Builder(getActivity())
                .setHeight(R.dimen.dp_1)
                .setPadding(R.dimen.dp_10)
                .setColorResource(R.color.color_232323)
                .build();
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(getActivity()));

        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        // A pull-to-refresh always reloads from offset 0.
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications(false);
            }
        });
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests the next page only while the last response reported more data;
                // otherwise it sets the footer's no-more state instead of sending a request.
                if (hasMore) {
                    loadNotifications(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        wrapperAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (ListUtil.isNotEmpty(notifs)) {

                }
            }
        });
        // Starts the first load through the refresh path set up above.
        recyclerView.refresh();
    }

    private void loadNotifications(final boolean isLoadMore) {
        // Without a network no request is sent; refreshComplete still runs so the header or footer
        // stops its loading state.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            return;
        }
        // A new Retrofit service is built on every call.
        ApiService api = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
        HashMap<String, String> params = new HashMap<>();
        if (isLoadMore) {
            List<NotifInfo> cards = messageAdapter.getData();
            if (ListUtil.isNotEmpty(cards)) {
                // The start offset equals the loaded count. With 20 notifications shown,
                // the next request sends start=20.
                pageStart = cards.size();
            } else {
                // A load-more on an empty adapter falls back to offset 0, the same as a refresh.
                pageStart = 0;
            }
        } else {
            pageStart = 0;
        }
        params.put("start", String.valueOf(pageStart));
        // The subscription is kept in a field so onDestroyView can cancel this request.
        subscription = api.postNotifs("v2/api/notify/system", params).compose(this.<CommentResult<NotifInfo>>getRxTransformer())
                .subscribe(new Subscriber<CommentResult<NotifInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the list is left as it was and hasMore is not changed; only a
                        // toast is shown and the loading state ends.
                        ToastUtils.showToast(getActivity(), "获取列表失败");
                        recyclerView.refreshComplete(5);
                    }

                    @Override
                    public void onNext(CommentResult<NotifInfo> commentResult) {
                        if (commentResult == null) {
                            return;
                        }
                        NotifFragment fragment = new WeakReference<>(NotifFragment.this).get();
                        // Results that arrive after the fragment is detached are dropped.
                        if (fragment == null || fragment.isDetached()) {
                            return;
                        }
                        List<NotifInfo> cards = commentResult.getData();
                        // An empty page changes no data, even on a refresh. For example, if a
                        // refresh returns zero items, the old notifications stay and only the
                        // loading state and hasMore are updated.
                        if (ListUtil.isNotEmpty(cards)) {
                            if (!isLoadMore) {
                                // Old rows are cleared only when a refresh brings new data, and
                                // this happens right before the new data is added, so the list is
                                // never shown empty in between.
                                messageAdapter.clearData();
                            }
                            fragment.messageAdapter.addData(cards);
                        }
                        fragment.recyclerView.refreshComplete(5);
                        // With isNext true, the next load-more sends start equal to the current
                        // count; with false, it marks no more.
                        hasMore = commentResult.isNext();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending request so its callback cannot touch views that have already been
        // destroyed.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected void onFragmentVisible(boolean isFirstShow, boolean isViewDestroyed) {
        super.onFragmentVisible(isFirstShow, isViewDestroyed);
        // The value is in seconds, not milliseconds: 1,500,000,000,000 ms is stored as
        // 1,500,000,000. BaseFragment calls this only when the page becomes visible to the user.
        prefs.setNotifTimeStamp(System.currentTimeMillis() / 1000);
        // Runs only while the reminder flag is set. It clears the flag and then asks the host,
        // cast to NewsActivity, to hide the dot, so later visits skip this step.
        if (prefs.isSysRemind()) {
            prefs.setSysRemind(false);
            NewsActivity activity = (NewsActivity)getActivity();
            activity.hideRedDot();
        }
    }
}
