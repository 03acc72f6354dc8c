/*
 * Shows a paged, pull-to-refresh list of battles from the server, with an optional notice row on
 * top, a shared video player handed to the adapter, a share popup per battle and a back-to-top
 * button. initData builds its helpers, wires the list in isResumedState and subscribes to two
 * RxBus event types. Both refresh and load-more go through setChildrenVisible, which works out the
 * "start" offset from the rows already shown and then replaces or appends adapter data. The
 * response handler writes hasMore, which the load-more listener reads, and BattleRoomInfo events
 * lead to leaveRoom. onDestroyView cancels whichever of the four subscriptions are still active.
 */
package com.android.soulsense.fragment;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.abs.BattleClickListener;
import com.android.soulsense.abs.TabSelectListener;
import com.android.soulsense.activity.BattlePrepareActivity;
import com.android.soulsense.activity.ShareActivity;
import com.android.soulsense.activity.X5WebActivity;
import com.android.soulsense.adapter.BattleMulitAdapter;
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
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.BattleRoomInfo;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.ImDataInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.DeviceInfo;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.QzoneShare;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.android.soulsense.util.WeChatShareHelper;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BattleFragment extends BaseFragment implements View.OnClickListener {
    private LRecyclerViewAdapter recyclerAdapter;
    private LRecyclerView recyclerView;
    private NoBugLinearLayoutManager layoutManager;
    private List<BattleInfo> battleList;
    private BattleMulitAdapter battleAdapter;
    private String nextPageUrl;
    /**
     * Only the most recent request of each kind is held here, so onDestroyView can cancel only
     * that one.
     */
    private Subscription battleListSubscription, topMarginSubscription, roomSubscription,
            logoutSubscription;
    /**
     * scrollY adds up vertical scroll since the last jump to the top; screenHeight is the distance
     * after which the back-to-top button shows.
     */
    private int screenHeight, scrollY;
    /**
     * The "start" value sent with the latest list request.
     */
    private int requestOffset;
    private TextView backToTopView;
    private TXCloudVideoView videoView;
    private TXVodPlayer vodPlayer;
    private ApiService apiService;
    private WeChatShareHelper userManager;
    private SharePopup sharePopup;
    private QzoneShare loadingDialog;
    private IUiListener shareListener;
    /**
     * Holds isNext from the latest list response; the load-more listener reads it to decide
     * whether to fetch again or show the no-more footer.
     */
    private boolean hasMore;
    /**
     * Read once from preferences in initData. When it is 0 the list carries a local notice row
     * (item type 1) at index 0, which the offset math and the click handler both account for.
     */
    private int sortType;
    private AppPreferences configManager;

    /**
     * Expects initViews to have run first, because setPlayerView uses videoView and isResumedState
     * configures recyclerView.
     */
    @Override
    protected void initData() {
        battleList = new ArrayList<>();
        screenHeight = ViewUtils.getScreenHeight(getActivity());
        apiService = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
        vodPlayer = new TXVodPlayer(getActivity());
        vodPlayer.setPlayerView(videoView);
        userManager = WeChatShareHelper.getInstance(getActivity().getApplicationContext());
        loadingDialog = new QzoneShare(getActivity());
        configManager = AppPreferences.getInstance(getActivity().getApplicationContext());
        // Changing this preference later has no effect on this fragment, because the value is read
        // only here.
        sortType = configManager.getBattleIsHide();
        // onActivityResult gives this listener to the Tencent SDK, so QQ share results end in one
        // of these three toasts.
        shareListener = new IUiListener() {
            @Override
            public void onComplete(Object o) {
                ToastUtils.showToast(getActivity().getApplicationContext(), "分享成功");
            }

            @Override
            public void onError(UiError uiError) {
                ToastUtils.showToast(getActivity().getApplicationContext(), "分享失败");
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(getActivity().getApplicationContext(), "取消分享");
            }
        };
        isResumedState();
        // Any Integer posted on the bus moves the back-to-top button. Its bottom margin is dp(-16)
        // + 2 × top; for example, with top = 30 on a 2x screen the margin is -32 + 60 = 28 px.
        topMarginSubscription = RxBus.getInstance().observe(Integer.class)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        setTopMargin((Integer) o);
                    }

                    public void setTopMargin(Integer top) {
                        ViewUtils.setMargins(backToTopView, 0, 0,
                                ViewUtils.dp2px(getActivity(), 20),
                                ViewUtils.dp2px(getActivity(), -16) + 2 * top);
                    }

                });
        // Each BattleRoomInfo posted on the bus leads to a logout request for that room; a null
        // event is ignored.
        roomSubscription = RxBus.getInstance().observe(BattleRoomInfo.class)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        handleRoom((BattleRoomInfo) o);
                    }

                    public void handleRoom(BattleRoomInfo roomInfo) {
                        if (roomInfo != null) {
                            leaveRoom(roomInfo.getRoom());
                        }
                    }
                });
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (LRecyclerView) view.findViewById(R.id.rv_card);
        backToTopView = (TextView) view.findViewById(R.id.tv_top);
        videoView = (TXCloudVideoView) view.findViewById(R.id.video_view);
        backToTopView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_battle_card;
    }

    /**
     * Fetches one page of battles. Refresh always starts at 0. Load-more starts at the adapter's
     * row count, less one when sortType is 0 so the local notice row isn't counted. For example,
     * 11 rows with the notice row gives start = 10.
     */
    private void setChildrenVisible(final boolean isLoadMore) {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(getActivity().getApplicationContext(), R.string.network_not_available);
            // The header or footer animation is ended even when no request is sent, so the list
            // doesn't stay stuck in a loading state.
            recyclerView.refreshComplete(5);
        } else {
            HashMap<String, String> params = new HashMap<>(2);
            if (isLoadMore) {
                List<BattleInfo> dataList = battleAdapter.getData();
                if (ListUtil.isNotEmpty(dataList)) {
                    // the notice item at the top is not part of the server's list
                    if (sortType == 0) {
                        requestOffset = dataList.size() - 1;
                    } else {
                        requestOffset = dataList.size();
                    }
                } else {
                    requestOffset = 0;
                }
            } else {
                requestOffset = 0;
            }
            params.put("start", String.valueOf(requestOffset));
            params.put("app_ver", DeviceInfo.getVersionName(getActivity()));
            // Each call replaces battleListSubscription.
            battleListSubscription = apiService.postBattles("v2/api/battle/list", params).compose(getRxTransformer())
                    .subscribe(new Subscriber<CommentResult<BattleInfo>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On a failed request the refresh state is ended too, so pull and
                            // load-more still work afterwards.
                            ToastUtils.showToast(getActivity(), "获取battle信息失败");
                            recyclerView.refreshComplete(5);
                        }

                        @Override
                        public void onNext(CommentResult<BattleInfo> cardBattleResult) {
                            handleResult(cardBattleResult);
                        }

                        // On refresh it clears the adapter first, then, when sortType is 0, puts
                        // an empty item of type 1 at index 0. It creates the list if the server
                        // sent none, so the notice row still shows with no battles. On load-more
                        // the rows are appended, and an empty page adds nothing.
                        public void handleResult(CommentResult<BattleInfo> cardBattleResult) {
                            if (cardBattleResult != null) {
                                WeakReference<BattleFragment> fragmentWeakReference = new
                                        WeakReference<>(BattleFragment.this);
                                BattleFragment cardBattleFragment = fragmentWeakReference.get();
                                // A response that arrives after the fragment is detached is
                                // dropped without touching the adapter.
                                if (cardBattleFragment != null && !cardBattleFragment.isDetached()) {
                                    List<BattleInfo> list = cardBattleResult.getData();
                                    if (!isLoadMore) {
                                        battleAdapter.clearData();
                                        if (sortType == 0) {
                                            if (list == null) {
                                                list = new ArrayList<>();
                                            }
                                            BattleInfo item = new BattleInfo();
                                            item.setItemType(1);
                                            list.add(0, item);
                                        }
                                    }
                                    if (ListUtil.isNotEmpty(list)) {
                                        cardBattleFragment.battleAdapter.addData(list);
                                    }
                                    cardBattleFragment.nextPageUrl = cardBattleResult.getNext_page_url();
                                    cardBattleFragment.recyclerView.refreshComplete(5);
                                    // hasMore is set only after refreshComplete, so the next
                                    // load-more the user triggers sees the new value.
                                    cardBattleFragment.hasMore = cardBattleResult.isNext();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Creates the adapter over battleList, wraps it for header and footer support, and installs
     * the refresh, load-more, click, share and scroll listeners.
     */
    private void isResumedState() {
        battleAdapter = new BattleMulitAdapter(getActivity(), battleList);
        recyclerAdapter = new LRecyclerViewAdapter(battleAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(recyclerAdapter);
        battleAdapter.setPlayer(vodPlayer);
        layoutManager = new NoBugLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (battleAdapter != null) {
                    // Any selection is cleared before the list reloads from offset 0.
                    battleAdapter.clearSelection();
                }
                setChildrenVisible(false);
            }
        });
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    setChildrenVisible(true);
                } else {
                    // Without more pages the footer switches to its no-more state and no request
                    // is sent.
                    recyclerView.setNoMore(true);
                }
            }
        });
        recyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The click position is used directly as an index into battleList.
                BattleInfo battleInfo = battleList.get(position);
                // The notice row opens the web page URL stored in preferences, tagged with from =
                // 3, and does nothing if that URL is empty.
                if (battleInfo.getItemType() == 1) {
                    String mBattleOpUrl = configManager.getBattleOpUrl();
                    if (!TextUtils.isEmpty(mBattleOpUrl)) {
                        ActivityLauncher.startActivityWithSerializables(getActivity(), X5WebActivity.class, "url",
                                mBattleOpUrl, "from", 3);
                    }
                } else {
                    // Rows with status 1 ignore clicks. Other rows clear every selected flag,
                    // redraw, and open BattlePrepareActivity with the clicked battle.
                    if (battleInfo.getStatus() != 1) {
                        for (int i = 0; i < battleList.size(); i++) {
                            battleList.get(i).setSelected(false);
                        }
                        battleAdapter.notifyDataSetChanged();
                        ActivityLauncher.startActivityWithSerializable(getActivity(), BattlePrepareActivity.class, "battle_info"
                                , battleInfo);
                    }
                }
            }
        });
        battleAdapter.setShareListener(new BattleClickListener() {
            @Override
            public void onBattleClick(View view, final BattleInfo battleInfo) {
                // A new popup is built on each share click. Each option casts the host activity to
                // ShareActivity and passes the battle's share URL, the constant 4 and both user
                // names.
                sharePopup = new SharePopup(getActivity(), new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int which) {
                        switch (which) {
                            case R.id.fl_friend:
                                ((ShareActivity) getActivity()).shareBattleToTimeline(battleInfo.getShare().getUrl(),
                                        4
                                        , battleInfo.getUser1_name(),
                                        battleInfo.getUser2_name());
                                break;
                            case R.id.fl_qq:
                                ((ShareActivity) getActivity()).shareBattleViaQq(battleInfo.getShare().getUrl(),
                                        4
                                        , battleInfo.getUser1_name(),
                                        battleInfo.getUser2_name());
                                break;
                            case R.id.fl_weibo:
                                ((ShareActivity) getActivity()).shareBattleToWeibo(battleInfo.getShare().getUrl(),
                                        4
                                        , battleInfo.getUser1_name(),
                                        battleInfo.getUser2_name());
                                break;
                            case R.id.fl_weixin:
                                ((ShareActivity) getActivity()).shareBattleToSession(battleInfo.getShare().getUrl(),
                                        4
                                        , battleInfo.getUser1_name(),
                                        battleInfo.getUser2_name());
                                break;
                        }
                    }
                });
                sharePopup.show(view);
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
                // dy is positive going down and negative going up, so the total tracks net offset.
                // For example, with a screenHeight of 1920, scrolling down 2000 px shows the
                // button, and scrolling back 200 px (total 1800) hides it again.
                scrollY += dy;
                if (scrollY >= screenHeight) {
                    backToTopView.setVisibility(View.VISIBLE);
                } else {
                    backToTopView.setVisibility(View.INVISIBLE);
                }
            }
        });
        battleAdapter.setItemSelectListener(new TabSelectListener() {
            @Override
            public void onTabSelected(int position) {
            }
        });
    }

    /**
     * Releases the video view and cancels any active subscription. The player itself is stopped in
     * onStop.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView.onDestroy();
        if (battleListSubscription != null && !battleListSubscription.isUnsubscribed()) {
            battleListSubscription.unsubscribe();
        }
        if (topMarginSubscription != null && !topMarginSubscription.isUnsubscribed()) {
            topMarginSubscription.unsubscribe();
        }
        if (roomSubscription != null && !roomSubscription.isUnsubscribed()) {
            roomSubscription.unsubscribe();
        }
        if (logoutSubscription != null && !logoutSubscription.isUnsubscribed()) {
            logoutSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops playback. The video view is released in onDestroyView.
        vodPlayer.stopPlay(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The parent fragment must be an EnlightenmentFragment for this cast. After the jump
            // to the top and the forced refresh, scrollY is reset so the button's visibility logic
            // starts over.
            case R.id.tv_top:
                ((EnlightenmentFragment) getParentFragment()).resetNestedLayout();
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(0);
                }
                if (recyclerView != null) {
                    recyclerView.forceToRefresh();
                }
                scrollY = 0;
                break;
        }
    }

    /**
     * Does the same as the back-to-top button, but leaves the parent's nested layout alone.
     */
    @Override
    public void onDoubleClick() {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
        if (recyclerView != null) {
            recyclerView.forceToRefresh();
        }
        scrollY = 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only non-null result data is forwarded to the QQ SDK. For request code 10100 with one of
        // the three listed result codes, the data is also passed through handleResultData.
        if (data != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
            // hand QQ share results over to the share listener
            if (requestCode == 10100) {
                if (resultCode == 10103 ||
                        resultCode == 10104 ||
                        resultCode == 11103) {
                    Tencent.handleResultData(data, shareListener);
                }
            }
        }
    }

    /**
     * Each time the tab becomes visible, the screen is kept on and the list is reloaded from the
     * top.
     */
    @Override
    protected void onFragmentVisible(boolean isFirstShow, boolean isViewDestroyed) {
        super.onFragmentVisible(isFirstShow, isViewDestroyed);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.e("BattleFragment", "onFragmentResume");
        if (recyclerView != null) {
            Log.e("BattleFragment", "refresh");
            recyclerView.forceToRefresh();
        }
    }

    @Override
    protected void onFragmentInvisible() {
        super.onFragmentInvisible();
        // Undoes the keep-screen-on flag set in onFragmentVisible, so it applies only while this
        // tab is visible.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Posts the room id to the logout endpoint. The response and any error are ignored, and the
     * subscription is kept only so onDestroyView can cancel it.
     */
    private void leaveRoom(String roomId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("room_id", roomId);
        logoutSubscription = apiService.postImData("http://vod.example:3080/logout", params).compose(getRxTransformer())
                .subscribe(new Subscriber<HttpResult<ImDataInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(HttpResult<ImDataInfo> result) {
                        handleLogout(result);
                    }

                    public void handleLogout(HttpResult<ImDataInfo> result) {

                    }
                });
    }
}
