/*
 * Shows a paged feed of video cards in a pull-to-refresh list, with a back-to-top button. initData
 * reads the preferences, builds the API service and reads the feed mode, then initAdapter wires
 * the list and its listeners and starts a refresh, and subscribeEvents listens on RxBus for card
 * updates, new posts and margin values. loadVideoFeed sends the start offset, plus the time saved
 * from the last refresh once the offset is past zero, then replaces or adds cards and sets hasMore
 * from the server. When feedMode is 0, a refresh puts a placeholder item of type 1 at the top, and
 * the paging offset and the item click handling both allow for it. onDestroyView cancels the
 * subscriptions and releases the adapter's image loads.
 */
package com.android.soulsense.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.abs.CardClickListener;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.ShareActivity;
import com.android.soulsense.adapter.SanctumMulitAdapter;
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
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.PostInfo;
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
import java.util.HashMap;
import java.util.List;

public class PlayFulVideoFragment extends BaseFragment implements View.OnClickListener {
    private TextView topButton;
    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter wrapperAdapter;
    private SanctumMulitAdapter cardAdapter;
    /**
     * Backing list passed to SanctumMulitAdapter. The delete and item-click listeners index into
     * it directly, while the feed and bus code read cardAdapter.getData().
     */
    private List<CardInfo> cards;
    private Subscription cardSubscription;
    private Subscription positionSubscription;
    private Subscription postSubscription;
    private Subscription refreshSubscription;
    /**
     * Offset sent as "start". It counts cards only, so the placeholder row is left out when
     * feedMode is 0.
     */
    private int pageStart;
    private boolean hasMore;
    private ApiService api;
    private NoBugLinearLayoutManager layoutManager;
    /**
     * Running total of vertical scroll since the last reset to the top; it is compared with
     * screenHeight to show or hide topButton.
     */
    private int scrollY;
    private int screenHeight;
    private SharePopup shareDialog;
    private Subscription topMarginSubscription;
    /**
     * Read once in initData, so a preference change takes effect only when this fragment is set up
     * again. A value of 0 adds the placeholder row.
     */
    private int feedMode;
    private AppPreferences prefs;
    /**
     * Server time taken from the last refresh response; it is sent with every request whose offset
     * is not zero.
     */
    private String lastTime;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_card;
    }

    @Override
    protected void initViews(View contentView) {
        recyclerView = (LRecyclerView) contentView.findViewById(R.id.rv_card);
        topButton = (TextView) contentView.findViewById(R.id.tv_top);
        topButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        cards = new ArrayList<>();
        screenHeight = ViewUtils.getScreenHeight(getActivity());
        prefs = AppPreferences.getInstance(getActivity().getApplicationContext());
        api = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
        feedMode = prefs.getVideoIsHide();
        initAdapter();
        // Called after initAdapter because every bus handler uses cardAdapter or wrapperAdapter.
        subscribeEvents();
    }

    private void subscribeEvents() {
        // Replaces a card whose msg_id matches the event's card. The position is only used as a
        // bounds check, so with 5 items an event for position 7 is ignored even if the id would
        // match.
        positionSubscription = RxBus.getInstance().observe(CardWithPosition.class).subscribe(new Action1<CardWithPosition>() {
            @Override
            public void call(CardWithPosition cardWithPosition) {
                List<CardInfo> cards = cardAdapter.getData();
                if (cardWithPosition == null || !ListUtil.isNotEmpty(cards) || cards.size() <= cardWithPosition.getPosition()) {
                    return;
                }
                CardInfo newCard = cardWithPosition.getCardInfo();
                if (newCard != null) {
                    for (int i = 0; i < cards.size(); i++) {
                        CardInfo info = cards.get(i);
                        if (info != null && TextUtils.equals(info.getMsg_id(), newCard.getMsg_id())) {
                            cards.set(i, newCard);
                            // Maps data index i to the wrapper's position, past its header, and
                            // passes a payload so only that row is rebound.
                            wrapperAdapter.notifyItemChanged(wrapperAdapter.getAdapterPosition(false, i), "notify_item");
                            return;
                        }
                    }
                }
            }
        });

        // Any PostInfo event empties the list at once and reloads from offset 0.
        postSubscription = RxBus.getInstance().observe(PostInfo.class).subscribe(new Action1<PostInfo>() {
            @Override
            public void call(PostInfo postInfo) {
                cardAdapter.clearData();
                wrapperAdapter.notifyDataSetChanged();
                loadVideoFeed(false);
            }
        });

        topMarginSubscription = RxBus.getInstance().observe(Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // The last margin is -16dp in pixels plus twice the received value; for example,
                // an event of 30 adds 60 pixels to that.
                ViewUtils.setMargins(topButton, 0, 0, ViewUtils.dp2px(getActivity(), 20), ViewUtils.dp2px(getActivity(), -16) + integer * 2);
            }
        });
    }

    private void loadVideoFeed(final boolean isLoadMore) {
        // Without a network no request is sent, but the loading state still ends.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            return;
        }
        HashMap<String, String> params = new HashMap<>(1);
        if (isLoadMore) {
            List<CardInfo> cards = cardAdapter.getData();
            if (ListUtil.isNotEmpty(cards)) {
                // For example, with the placeholder plus 20 cards (21 items) the offset is 20;
                // with feedMode not 0, 20 items also give offset 20.
                if (feedMode == 0) { // the first item is a placeholder, not a card
                    pageStart = cards.size() - 1;
                } else {
                    pageStart = cards.size();
                }
            } else {
                pageStart = 0;
            }
        } else {
            pageStart = 0;
        }
        params.put("start", String.valueOf(pageStart));
        // The first page goes out without a time. Every later page reuses the time saved at the
        // last refresh.
        if (pageStart != 0) {
            params.put("time", lastTime);
        }
        cardSubscription = api.postCardsPrimary("v2/api/feed/video", params).compose(this.<CommentResult<CardInfo>>getRxTransformer())
                .subscribe(new Subscriber<CommentResult<CardInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(getActivity(), "获取列表失败");
                        recyclerView.refreshComplete(5);
                    }

                    @Override
                    public void onNext(CommentResult<CardInfo> commentResult) {
                        if (commentResult == null) {
                            return;
                        }
                        PlayFulVideoFragment fragment = new WeakReference<>(PlayFulVideoFragment.this).get();
                        if (fragment == null || fragment.isDetached()) {
                            return;
                        }
                        List<CardInfo> cards = commentResult.getData();
                        if (!isLoadMore) {
                            // lastTime is updated on each refresh response, even one with no
                            // cards, so the next pages follow the newest refresh.
                            lastTime = commentResult.getTime();
                        }
                        if (ListUtil.isNotEmpty(cards)) {
                            if (!isLoadMore) { // 下拉刷新，清空之前数据
                                cardAdapter.clearData();
                                if (feedMode == 0) {
                                    CardInfo item = new CardInfo();
                                    item.setItemType(1);
                                    // The placeholder goes into the response list at index 0
                                    // before it is added, so it ends up as the adapter's first
                                    // row.
                                    cards.add(0, item);
                                }
                            }
                            fragment.cardAdapter.addData(cards);
                        }
                        // The loading state ends whether or not any cards arrived; hasMore then
                        // decides what the next load-more does.
                        fragment.recyclerView.refreshComplete(5);
                        hasMore = commentResult.isNext();
                    }
                });
    }

    private void initAdapter() {
        cardAdapter = new SanctumMulitAdapter(getActivity(), cards);
        wrapperAdapter = new LRecyclerViewAdapter(cardAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(wrapperAdapter);
        layoutManager = new NoBugLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        cardAdapter.setFromType(4);
        // The adapter reports a deleted row by its data index; it is removed from cards and the
        // inner adapter is notified.
        cardAdapter.setDeleteListener(new PageSelectListener() {
            @Override
            public void onPageSelected(int pos) {
                cards.remove(pos);
                cardAdapter.notifyDataSetChanged();
            }
        });
        cardAdapter.setForwardListener(new CardClickListener() {
            @Override
            public void onCardClick(View v, final CardInfo info) {
                // Builds a new popup on each forward click. Each button id picks one share method
                // on the host, which is cast to ShareActivity, and other ids do nothing.
                shareDialog = new SharePopup(getActivity(), new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int id) {
                        switch (id) {
                            case R.id.fl_weixin:
                                ((ShareActivity)getActivity()).shareCardToSession(info);
                                break;
                            case R.id.fl_friend:
                                ((ShareActivity)getActivity()).shareCardToTimeline(info);
                                break;
                            case R.id.fl_weibo:
                                ((ShareActivity)getActivity()).shareCardToWeibo(info);
                                break;
                            case R.id.fl_qq:
                                ((ShareActivity)getActivity()).shareCardViaQq(info);
                                break;
                        }
                    }
                });
                shareDialog.show(v);
            }
        });
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideoFeed(false);
            }
        });
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests the next page only while the server reported more; otherwise it marks
                // the list as having no more.
                if (hasMore) {
                    loadVideoFeed(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        wrapperAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position is used directly as an index into cards. The placeholder (type 1) hands
                // off to HomeActivity instead of opening the detail screen.
                if (ListUtil.isNotEmpty(cards)) {
                    CardInfo cardInfo = cards.get(position);
                    if (cardInfo.getItemType() == 1) {
                        HomeActivity activity = (HomeActivity) getActivity();
                        activity.showEnlightenmentFirst();
                        return;
                    }
                    BaseActivity activity = (BaseActivity) getActivity();
                    // Posts a stat for the card, then opens the detail screen for a result and
                    // passes the card and its position in a bundle.
                    activity.postStats(cardInfo.getMsg_id(), 0, 0);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("card_info", cardInfo);
                    bundle.putInt("position", position);
                    ActivityLauncher.startActivityWithBundleForResult(getActivity(), CardDetailActivity.class, "card_bundle", bundle, 0xca);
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
                scrollY += dy;
                if (scrollY >= screenHeight) {
                    topButton.setVisibility(View.VISIBLE);
                } else {
                    topButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        recyclerView.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each held subscription is cancelled only if it is still active, so later bus events or
        // responses cannot reach destroyed views.
        if (cardSubscription != null && !cardSubscription.isUnsubscribed()) {
            cardSubscription.unsubscribe();
        }
        if (positionSubscription != null && !positionSubscription.isUnsubscribed()) {
            positionSubscription.unsubscribe();
        }
        if (postSubscription != null && !postSubscription.isUnsubscribed()) {
            postSubscription.unsubscribe();
        }
        if (refreshSubscription != null && !refreshSubscription.isUnsubscribed()) {
            refreshSubscription.unsubscribe();
        }
        if (topMarginSubscription != null && !topMarginSubscription.isUnsubscribed()) {
            topMarginSubscription.unsubscribe();
        }
        if (cardAdapter != null) {
            // Stops the adapter's pending loads before the image views it tracks are cleared
            // below.
            cardAdapter.cancelRequests();
        }
        // 释放 imageview
        List<ImageView> imageViews = cardAdapter.getImageViews();
        if (ListUtil.isNotEmpty(imageViews)) {
            for (int i = 0; i < imageViews.size(); i++) {
                ImageView imageView = imageViews.get(i);
                if (imageView != null) {
                    // Clears each tracked image view in Glide so that finished loads are not
                    // delivered to views that are gone.
                    Glide.clear(imageView);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_top:
                ((SanctumFragment)getParentFragment()).resetNestedLayout();
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(0);
                }
                scrollY = 0;
                if (recyclerView != null) {
                    recyclerView.refresh();
                }
                break;
        }
    }

    @Override
    public void onDoubleClick() {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
        if (recyclerView != null) {
            recyclerView.refresh();
        }
        scrollY = 0;
    }

    @Override
    protected void onFragmentVisible(boolean isFirstShow, boolean isViewDestroyed) {
        super.onFragmentVisible(isFirstShow, isViewDestroyed);
        // The badge is hidden only on the first visit while the flag is false; setting it to true
        // makes later visits skip the parent's hideVideoBadge call.
        if (!prefs.isUgcVideoRed()) {
            prefs.setUgcVideoRed(true);
            ((SanctumFragment)getParentFragment()).hideVideoBadge();
        }
    }
}
