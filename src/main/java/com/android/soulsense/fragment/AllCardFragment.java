/*
 * Shows the card feed in a pull-to-refresh list with paging, share popups and a back-to-top
 * button. initData builds the list and then subscribes to RxBus events; setupList wires the
 * listeners and ends by calling refresh on the list. setChildrenVisible posts a start offset to
 * the feed endpoint, plus the saved time when paging, and then either replaces or appends the
 * adapter data. The fields startIndex, lastTime and hasNextPage carry the paging state between
 * calls, and onDestroyView unsubscribes every stream, cancels the adapter's requests and clears
 * image loads.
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

public class AllCardFragment extends BaseFragment implements View.OnClickListener {
    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerViewAdapter;
    private SanctumMulitAdapter cardAdapter;
    /**
     * Handed to the adapter at construction; the delete and item-click listeners index into it
     * directly by position.
     */
    private List<CardInfo> cardList;

    private Subscription feedRequest;
    private Subscription cardSubscription;
    private Subscription postSubscription;
    private Subscription extraSubscription;
    private NoBugLinearLayoutManager layoutManager;
    private SharePopup sharePopup;
    private ApiService api;
    private AppPreferences preferences;
    /**
     * Offset sent as the "start" parameter; 0 means a fresh first page.
     */
    private int startIndex;
    /**
     * Read from preferences; when it is 0, a local header card of item type 1 is put at the top of
     * each fresh page, and paging offsets subtract it.
     */
    private int feedType;
    /**
     * Running total of vertical scroll in pixels, which decides whether the back-to-top button is
     * visible; it is reset to 0 only when jumping to the top.
     */
    private int scrollOffset;
    private int screenHeight;
    /**
     * Server time from the latest fresh load; every later page request sends it so that the pages
     * stay anchored to that load.
     */
    private String lastTime;
    /**
     * Set from each response's isNext and read by the load-more listener.
     */
    private boolean hasNextPage;
    private TextView topButton;
    private Subscription topOffsetSubscription;

    @Override
    protected void initData() {
        cardList = new ArrayList<>();
        screenHeight = ViewUtils.getScreenHeight(getActivity());
        preferences = AppPreferences.getInstance(getActivity().getApplicationContext());
        api = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
        feedType = preferences.getAllIsHide();
        // setupList must run before the RxBus subscriptions, because their handlers use
        // cardAdapter and recyclerViewAdapter.
        setupList();
        isResumedState();
    }

    private void isResumedState() {
        // A CardWithPosition event replaces the card that has the same msg_id and redraws only
        // that row.
        cardSubscription = RxBus.getInstance().observe(CardWithPosition.class)
                .subscribe(new Action1(){
                    @Override
                    public void call(Object o) {
                        updateCard((CardWithPosition) o);
                    }

                    private void updateCard(CardWithPosition cardWithPosition) {
                        List<CardInfo> dataList = cardAdapter.getData();
                        // The position must fall inside the current list even though the match is
                        // by msg_id; for example, position 5 with 3 items loaded is ignored.
                        if (cardWithPosition != null && ListUtil.isNotEmpty(dataList) &&
                                (dataList.size() > cardWithPosition.getPosition())) {
                            CardInfo cardInfo = cardWithPosition.getCardInfo();
                            if (cardInfo != null) {
                                for (int i = 0; i < dataList.size(); i++) {
                                    CardInfo info = dataList.get(i);
                                    if (info != null && (TextUtils.equals(info.getMsg_id(),
                                            cardInfo.getMsg_id()))) {
                                        dataList.set(i, cardInfo);
                                        // Notifies the wrapping adapter at the position it maps
                                        // from data index i, passing the payload "notify_item".
                                        recyclerViewAdapter.notifyItemChanged(
                                                recyclerViewAdapter.getAdapterPosition(false,i),"notify_item");
                                        // Stops at the first match, so a later card with the same
                                        // msg_id is left unchanged.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                });
        // Any PostInfo event clears the list and reloads the first page; the event's content is
        // not read.
        postSubscription = RxBus.getInstance().observe(PostInfo.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onPostChanged((PostInfo) o);
                    }

                    private void onPostChanged(PostInfo postInfo) {
                        cardAdapter.clearData();
                        recyclerViewAdapter.notifyDataSetChanged();
                        setChildrenVisible(false);
                    }
                });
        // Every Integer posted on the bus moves the back-to-top button.
        topOffsetSubscription = RxBus.getInstance().observe(Integer.class)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        updateTopOffset((Integer) o);
                    }
                    private void updateTopOffset(Integer offset) {
                        // The third margin is 20dp, and the fourth is twice the offset plus
                        // dp2px(-16); for example, an offset of 50 gives 100 minus the pixel size
                        // of 16dp.
                        ViewUtils.setMargins(topButton, 0, 0, ViewUtils.dp2px(getActivity(), 20),
                        offset * 2 + ViewUtils.dp2px(getActivity(), -16));
                    }
                });
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (LRecyclerView) view.findViewById(R.id.rv_card);
        topButton = (TextView) view.findViewById(R.id.tv_top);
        topButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_card;
    }

    /**
     * false loads a fresh first page that replaces the list; true loads the next page and appends
     * it.
     */
    private void setChildrenVisible(boolean isFooterLoading) {
        // When offline, shows a toast, stops the refresh indicator and sends no request, so the
        // paging state stays as it was.
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
            return;
        }
        HashMap<String, String> hashMap = new HashMap<>(1);
        if (isFooterLoading) {
            List<CardInfo> dataList = cardAdapter.getData();
            if (ListUtil.isNotEmpty(dataList)) {
                // The first item is then the local header card, not a server item; for example, a
                // header plus 20 cards gives start 20.
                if (0 == feedType) {
                    startIndex = dataList.size() - 1;
                } else {
                    startIndex = dataList.size();
                }
            } else {
                // Paging from an empty list starts at 0, which sends no time, but the result is
                // still appended rather than replacing the list.
                startIndex = 0;
            }
        } else {
            startIndex = 0;
        }
        hashMap.put("start", String.valueOf(startIndex));
        // lastTime comes from the last fresh load; if no fresh load has succeeded yet, it is null.
        if (startIndex != 0) {
            hashMap.put("time", lastTime);
        }
        feedRequest = api.postCardsPrimary("v2/api/feed/list", hashMap).compose(getRxTransformer())
                .subscribe(new Subscriber<CommentResult<CardInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Shows a failure toast and ends the refresh indicator; the data and the
                        // paging state are left as they were.
                        ToastUtils.showToast(getActivity(), "获取列表失败");
                        recyclerView.refreshComplete(5);
                    }

                    @Override
                    public void onNext(CommentResult<CardInfo> cardInfoCommentResult) {
                        handleFeed(cardInfoCommentResult);
                    }

                    private void handleFeed(CommentResult<CardInfo> result) {
                        if (result != null) {
                            WeakReference<AllCardFragment> weakReference
                                    = new WeakReference<>(AllCardFragment.this);
                            AllCardFragment fragment = weakReference.get();
                            // Drops the response if the fragment has been detached in the
                            // meantime.
                            if (fragment == null || fragment.isDetached()) {
                                return;
                            }
                            List<CardInfo> posts;
                            posts = result.getData();
                            // Only fresh loads move the time anchor; appended pages keep it.
                            if (!isFooterLoading) {
                                lastTime = result.getTime();
                            }
                            // An empty fresh page leaves the old cards on screen, because
                            // clearData runs only inside this branch.
                            if (ListUtil.isNotEmpty(posts)) {
                                if (!isFooterLoading) {
                                    cardAdapter.clearData();
                                    if (0 == feedType) {
                                        CardInfo cardInfo = new CardInfo();
                                        // Adds a placeholder of item type 1 at index 0 of the
                                        // server list; a click on it opens showEnlightenmentFirst
                                        // instead of the card detail.
                                        cardInfo.setItemType(1);
                                        posts.add(0, cardInfo);
                                    }
                                }
                                fragment.cardAdapter.addData(posts);
                            }
                            fragment.recyclerView.refreshComplete(5);
                            // Updated even when the page is empty, so the next load-more call
                            // follows the latest response.
                            hasNextPage = result.isNext();
                        }
                    }
                });
    }

    private void setupList() {
        cardAdapter = new SanctumMulitAdapter(getActivity(), cardList);
        recyclerViewAdapter = new LRecyclerViewAdapter(cardAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));

        recyclerView.setAdapter(recyclerViewAdapter);
        layoutManager = new NoBugLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Gives the adapter the source code 3 and listeners for delete, forward and item clicks.
        cardAdapter.setFromType(3);
        cardAdapter.setDeleteListener(new PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                // Removes the card by data position from cardList, then redraws every row.
                cardList.remove(position);
                cardAdapter.notifyDataSetChanged();
            }
        });
        cardAdapter.setForwardListener(new CardClickListener() {
            @Override
            public void onCardClick(View view, final CardInfo card) {
                // Builds a new popup for each forward click and chooses the share target by the id
                // of the clicked view; the casts require the host activity to be a ShareActivity.
                sharePopup = new SharePopup(getActivity(), new SharePopup.ShareListener() {

                    @Override
                    public void onShareTo(int id) {
                        switch (id) {
                        case R.id.fl_weixin:
                            ((ShareActivity) getActivity()).shareCardToSession(card);
                            break;
                        case R.id.fl_friend:
                            ((ShareActivity) getActivity()).shareCardToTimeline(card);
                            break;
                        case R.id.fl_weibo:
                            ((ShareActivity) getActivity()).shareCardToWeibo(card);
                            break;
                        case R.id.fl_qq:
                            ((ShareActivity) getActivity()).shareCardViaQq(card);
                            break;
                        default:
                            break;
                        }
                    }
                });
                sharePopup.show(view);
            }
        });
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                setChildrenVisible(false);
            }
        });
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests another page only when the last response reported one; otherwise the
                // list is marked as having no more.
                if (hasNextPage) {
                    setChildrenVisible(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        recyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is used as an index into cardList, and item type 1 marks the local
                // header card.
                if (ListUtil.isNotEmpty(cardList)) {
                    CardInfo cardInfo = cardList.get(position);
                    if (cardInfo.getItemType() == 1) {
                        ((HomeActivity) getActivity()).showEnlightenmentFirst();
                    } else {
                        ((BaseActivity) getActivity()).postStats(cardInfo.getMsg_id(), 0, 0);
                        // Opens the detail screen for a result with request code 202, passing the
                        // card under "card_info" and its position under "position".
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("card_info", cardInfo);
                        bundle.putInt("position", position);
                        ActivityLauncher.startActivityWithBundleForResult(getActivity(),
                                CardDetailActivity.class, "card_bundle", bundle, 202);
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
                // The button shows once the list has scrolled at least one screen height; for
                // example, with a screenHeight of 1920, a total of 2000 shows it and scrolling
                // back to 1800 hides it.
                scrollOffset += dy;
                if (scrollOffset >= screenHeight) {
                    topButton.setVisibility(View.VISIBLE);
                } else {
                    topButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Starts the first load as soon as the list is wired.
        recyclerView.refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each subscription is released only if it was created and is still active.
        if (null != feedRequest && !feedRequest.isUnsubscribed()) {
            feedRequest.unsubscribe();
        }
        if (null != cardSubscription && !cardSubscription.isUnsubscribed()) {
            cardSubscription.unsubscribe();
        }
        if (null != postSubscription && !postSubscription.isUnsubscribed()) {
            postSubscription.unsubscribe();
        }
        if (null != extraSubscription && !extraSubscription.isUnsubscribed()) {
            extraSubscription.unsubscribe();
        }
        if (null != topOffsetSubscription && !topOffsetSubscription.isUnsubscribed()) {
            topOffsetSubscription.unsubscribe();
        }
        if (null != cardAdapter) {
            cardAdapter.cancelRequests();
        }
        // Clears the adapter's image views in Glide so that pending loads do not target views of
        // the destroyed layout.
        List<ImageView> imageViews = cardAdapter.getImageViews();
        if (ListUtil.isNotEmpty(imageViews)) {
            for (int i = 0; i < imageViews.size(); i++) {
                ImageView imageView = imageViews.get(i);
                if (null != imageView) {
                    Glide.clear(imageView);
                }
            }
        }
    }

    @Override
    public void onDoubleClick() {
        if (null != layoutManager) {
            layoutManager.scrollToPosition(0);
        }
        if (null != recyclerView) {
            recyclerView.refresh();
        }
        scrollOffset = 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_top:
            ((SanctumFragment) getParentFragment()).resetNestedLayout();
            if (null != layoutManager) {
                layoutManager.scrollToPosition(0);
            }
            scrollOffset = 0;
            if (recyclerView != null) {
                recyclerView.refresh();
            }
            break;
        default:
            break;
        }
    }
}
