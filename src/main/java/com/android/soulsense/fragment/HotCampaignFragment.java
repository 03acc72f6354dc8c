/*
 * Shows a paged, pull-to-refresh list of cards for the topic named by the topic_id argument, and
 * keeps the list in step with events posted on RxBus. initData reads the arguments, sets up the
 * API client and the recycler (which starts the first load), and then subscribes to three event
 * types. An updated card replaces its match by msg_id, a PostInfo clears the list and reloads it,
 * and an Integer moves the back-to-top button. setChildrenVisible is the loader for every page:
 * false reloads from index 0 and replaces the list, and true appends from the current item count.
 * A running scroll offset shows the back-to-top button after one screen height; that button and a
 * double click both scroll to the top and refresh. onDestroyView cancels every subscription and
 * clears image loads.
 */
package com.android.soulsense.fragment;

import android.content.Intent;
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
import com.android.soulsense.activity.ChallengeActivity;
import com.android.soulsense.activity.ShareActivity;
import com.android.soulsense.adapter.CampaignAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.ScrollChecker;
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

public class HotCampaignFragment extends BaseFragment implements View.OnClickListener, ScrollChecker.ScrollTargetProvider {
    private LRecyclerView recyclerView;
    private List<CardInfo> cards;
    private CampaignAdapter campaignAdapter;
    private Subscription listSubscription;
    /**
     * Set from the last response's next flag. The load-more listener requests another page only
     * while it is true.
     */
    private boolean hasMore;
    /**
     * Start offset sent with the most recent list request.
     */
    private int startIndex;
    private ApiService api;
    private LRecyclerViewAdapter recyclerAdapter;
    private Subscription cardSubscription;
    private Subscription postSubscription;
    private Subscription loadSubscription;
    private int screenHeight;
    /**
     * Sum of vertical scroll deltas since the last reset to the top, compared against
     * screenHeight.
     */
    private int scrollOffset;
    private Subscription countSubscription;
    private TextView backToTopView;
    private AppPreferences cacheHelper;
    private SharePopup sharePopup;
    private String topicId;
    private String pitchName;

    @Override
    protected void initData() {
        cards = new ArrayList<>();
        // Arguments are required here; topicId is sent with every list request.
        topicId = getArguments().getString("topic_id");
        // pitchName is passed to the adapter in initRecycler.
        pitchName = getArguments().getString("pitch_name");
        screenHeight = ViewUtils.getScreenHeight(getActivity());
        cacheHelper = AppPreferences.getInstance(getActivity().getApplicationContext());
        api = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
        // initRecycler ends by loading the first page, so topicId and api have to be set before it
        // runs.
        initRecycler();
        isResumedState();
    }

    private void isResumedState() {
        // Each CardWithPosition on the bus replaces the loaded card that has the same msg_id.
        cardSubscription = RxBus.getInstance()
                .observe(CardWithPosition.class)
                .subscribe(new Action1<CardWithPosition>() {
                    @Override
                    public void call(CardWithPosition cardWithPosition) {
                        updateCard(cardWithPosition);
                    }

                    public void updateCard(CardWithPosition cardWithPosition) {
                        List<CardInfo> datas = campaignAdapter.getData();
                        // The position is only a bounds guard: the list must be longer than it,
                        // but the match itself is found by msg_id. Example: a position of 4 with 3
                        // cards loaded is ignored, even if an id matches.
                        if (cardWithPosition != null && ListUtil.isNotEmpty(datas) && datas.size() > cardWithPosition.getPosition()) {
                            CardInfo cardInfo = cardWithPosition.getCardInfo();
                            if (cardInfo != null) {
                                for (int i = 0; i < datas.size(); i++) {
                                    CardInfo info = datas.get(i);
                                    if (info != null) {
                                        if (TextUtils.equals(info.getMsg_id(), cardInfo.getMsg_id())) {
                                            datas.set(i, cardInfo);
                                            // getAdapterPosition(false, i) converts the data index
                                            // into the wrapping adapter's position. Only the first
                                            // match is replaced, and it is redrawn with the
                                            // notify_item payload.
                                            recyclerAdapter.notifyItemChanged(recyclerAdapter.getAdapterPosition(false, i), "notify_item");
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
        postSubscription = RxBus.getInstance().observe(PostInfo.class).
                subscribe(new Action1<PostInfo>() {
                    @Override
                    public void call(PostInfo postInfo) {
                        onPostChanged(postInfo);
                    }

                    public void onPostChanged(PostInfo postInfo) {
                        // Any PostInfo event empties the list at once and then reloads it from
                        // index 0.
                        campaignAdapter.clearData();
                        recyclerAdapter.notifyDataSetChanged();
                        setChildrenVisible(false);
                    }
                });

        countSubscription = RxBus.getInstance().observe(Integer.class).
                subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        updateBackToTop(integer);
                    }

                    public void updateBackToTop(Integer integer) {
                        int marginLeft = ViewUtils.dp2px(getActivity(), 20);
                        // The fourth margin argument is a fixed 20 dp, and the fifth is twice the
                        // event value plus dp2px of -16. Example: a value of 50 gives 100 px plus
                        // that negative offset.
                        int commendNum = integer * 2;
                        ViewUtils.setMargins(backToTopView, 0, 0, marginLeft, commendNum + ViewUtils.dp2px(getActivity(), -16));
                    }
                });
    }

    @Override
    protected void initViews(View rootView) {
        recyclerView = (LRecyclerView) rootView.findViewById(R.id.rv_card);
        backToTopView = (TextView) rootView.findViewById(R.id.tv_top);
        backToTopView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_card;
    }

    /**
     * isFooterRefresh true appends the next page, and false restarts from 0 and replaces the list.
     * Without a network, it shows a toast and calls refreshComplete without making a request.
     */
    private void setChildrenVisible(final boolean isFooterRefresh) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            recyclerView.refreshComplete(5);
        } else {
            HashMap<String, String> params = new HashMap<>(1);
            if (isFooterRefresh) {
                List<CardInfo> data = campaignAdapter.getData();
                if (ListUtil.isNotEmpty(data)) {
                    // With 20 cards loaded, the next request starts at 20.
                    startIndex = data.size();
                } else {
                    // Asking for more while the list is empty starts again from 0.
                    startIndex = 0;
                }
            } else {
                startIndex = 0;
            }
            params.put("start", String.valueOf(startIndex));
            params.put("topic_id", topicId);
            // Only the latest request is held in listSubscription, which is the one onDestroyView
            // cancels.
            listSubscription = api.postCardsSecondary("v2/api/topic/hotest", params)
                    .compose(this.<CommentResult>getRxTransformer())
                    .subscribe(new Subscriber<CommentResult>() {
                        @Override
                        public void onNext(CommentResult result) {
                            handleResult(result);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable err) {
                            // A failure also calls refreshComplete, just like the success and
                            // offline paths.
                            ToastUtils.showToast(getActivity(), "获取列表失败");
                            recyclerView.refreshComplete(5);
                        }

                        public void handleResult(CommentResult result) {
                            if (result != null) {
                                HotCampaignFragment fragment = new WeakReference<>(HotCampaignFragment.this).get();
                                // The response is applied only while the fragment is not detached.
                                if (fragment != null && !fragment.isDetached()) {
                                    List<CardInfo> data = result.getData();
                                    // On a refresh, the old cards are cleared only when the reply
                                    // arrives, so they stay on screen during the request.
                                    if (!isFooterRefresh) {
                                        fragment.campaignAdapter.clearData();
                                        fragment.recyclerAdapter.notifyDataSetChanged();
                                    }
                                    // An empty page adds nothing but still updates hasMore from
                                    // the response.
                                    if (ListUtil.isNotEmpty(data)) {
                                        fragment.campaignAdapter.addData(data);
                                    }
                                    fragment.recyclerView.refreshComplete(5);
                                    hasMore = result.isNext();
                                }
                            }
                        }
                    });
        }
    }


    private void initRecycler() {
        campaignAdapter = new CampaignAdapter(getActivity(), cards, pitchName);
        // CampaignAdapter is wrapped in LRecyclerViewAdapter, which serves the refresh header and
        // the load-more footer configured below.
        recyclerAdapter = new LRecyclerViewAdapter(campaignAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
        // The layoutManager field is assigned here; onClick and onDoubleClick null-check it before
        // scrolling.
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
        campaignAdapter.setFromType(3);
        campaignAdapter.setOnDeleteListener(new PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                // Removes the card at the reported position from cards and redraws the whole list.
                cards.remove(position);
                campaignAdapter.notifyDataSetChanged();
            }
        });
        campaignAdapter.setOnForwardListener(new CardClickListener() {
            @Override
            public void onCardClick(View view, final CardInfo card) {
                // A new popup is built for each forward click. Each share call casts the host
                // activity to ShareActivity, so the fragment must sit in one.
                sharePopup = new SharePopup(getActivity(), new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int shareType) {
                        switch (shareType) {
                            // Each share target id maps to a different ShareActivity method, each
                            // called with the same card.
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
                // Once the last response reports no next page, the footer switches to its no-more
                // state and no request is sent.
                if (hasMore) {
                    setChildrenVisible(true);
                } else {
                    recyclerView.setNoMore(true);
                }
            }
        });
        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (ListUtil.isNotEmpty(cards)) {
                    // position is used as a direct index into cards.
                    CardInfo info = cards.get(position);
                    // Item type 1 opens ChallengeActivity. Any other type records stats for the
                    // card and opens CardDetailActivity for a result with request code 202,
                    // passing the card and its position.
                    if (info.getItemType() == 1) {
                        startActivity(new Intent(getContext(), ChallengeActivity.class));
                    } else {
                        ((BaseActivity) getActivity()).postStats(info.getMsg_id(), 0, 0);
                        Bundle data = new Bundle();
                        data.putSerializable("card_info", info);
                        data.putInt("position", position);
                        ActivityLauncher.startActivityWithBundleForResult(getActivity(), CardDetailActivity.class, "card_bundle", data, 202);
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
                // Show the back-to-top button once scrolled past one screen height
                scrollOffset += dy;
                if (scrollOffset >= screenHeight) {
                    backToTopView.setVisibility(View.VISIBLE);
                } else {
                    backToTopView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Initial load, made once the recycler and its listeners are in place.
        setChildrenVisible(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every bus and request subscription is cancelled, so no event or response touches the
        // views after they are destroyed.
        if (listSubscription != null && !listSubscription.isUnsubscribed()) {
            listSubscription.unsubscribe();
        }
        if (cardSubscription != null && !cardSubscription.isUnsubscribed()) {
            cardSubscription.unsubscribe();
        }
        if (postSubscription != null && !postSubscription.isUnsubscribed()) {
            postSubscription.unsubscribe();
        }
        if (loadSubscription != null && !loadSubscription.isUnsubscribed()) {
            loadSubscription.unsubscribe();
        }
        if (countSubscription != null && !countSubscription.isUnsubscribed()) {
            countSubscription.unsubscribe();
        }
        if (campaignAdapter != null) {
            campaignAdapter.cancelRequests();
        }
        // Clears Glide on each image view the adapter tracks, which stops their pending loads.
        List<ImageView> views = campaignAdapter.getImageViews();
        if (ListUtil.isNotEmpty(views)) {
            for (int i = 0; i < views.size(); i++) {
                ImageView imageView = views.get(i);
                if (imageView != null) {
                    Glide.clear(imageView);
                }
            }
        }
    }

    @Override
    public View getScrollView() {
        // Gives ScrollChecker the recycler view as the view to inspect.
        return recyclerView;
    }


    @Override
    public void onDoubleClick() {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
        if (recyclerView != null) {
            recyclerView.refresh();
        }
        scrollOffset = 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back-to-top button does the same as a double click, with one extra scroll call
            // made on the recycler view itself.
            case R.id.tv_top:
                recyclerView.scrollToPosition(0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(0);
                }
                scrollOffset = 0;
                if (recyclerView != null) {
                    recyclerView.refresh();
                }
                break;
        }
    }

    /**
     * Assigned in initRecycler; until then, the null checks in onClick and onDoubleClick skip the
     * scroll.
     */
    private NoBugLinearLayoutManager layoutManager;
}
