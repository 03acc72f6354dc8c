package com.android.soulsense.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rx.Subscription;
import rx.Subscriber;

import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.abs.ClickHandler;
import com.android.soulsense.abs.CardClickListener;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.HomePageActivity;
import com.android.soulsense.activity.NewsActivity;
import com.android.soulsense.activity.SetupActivity;
import com.android.soulsense.activity.ShareActivity;
import com.android.soulsense.activity.UserInfoActivity;
import com.android.soulsense.adapter.FollowAdapter;
import com.android.soulsense.adapter.SanctumAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.PullToRefreshLayout;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.SmartScrollView;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.custom.recycler.OnLoadMoreListener;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.custom.recycler.SSRefreshHeader;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.modle.CommentResult;
import com.android.soulsense.modle.FollowInfo;
import com.android.soulsense.modle.NotifInfo;
import com.android.soulsense.modle.PostInfo;
import com.android.soulsense.modle.PushRemindInfo;
import com.android.soulsense.modle.UnReadNumInfo;
import com.android.soulsense.modle.UnReadSysNumInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的界面
 */
public class MineFragment extends BaseFragment implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener, ClickHandler {

    /**
     * One fragment serves both the signed-in user's profile and other users' profiles. Each branch
     * decides which by comparing userId with userPrefs.getUserId().
     */
    private TextView followTitleText, fansCountText, fansTitleText;
    private LinearLayout themeLayout, followLayout, fansLayout;
    private View messageLayout, line1, line2;
    private TextView myMsgText;
    private ApiService apiService;
    private String userId;
    private TextView topText;
    private PullToRefreshLayout refreshLayout;
    private ImageView setupIcon, backIcon, remindIcon;
    private TextView emptyTitle, emptyDesc, postText, singerPointText, morePointText, doublePointText;
    private ImageView postIcon;
    private int currentTab;
    private SharePopup sharePopup;
    private int unreadNum, sysUnreadNum;
    private Subscription unReadSubscription, sysUnReadSubscription, userInfoCall, postListCall,
            followListCall, fansListCall, followActionCall,
            refreshUserCall, postSubscription, userSubscription, notifSubscription, followSubscription, cardSubscription, pushRemindSubscription;
    private LRecyclerView cardList, followList, fansList;
    private SmartScrollView scrollView;
    private ImageView headIcon, vipIcon, noticeIcon, sexIcon;
    private TextView nameText, themeCountText, themeTitleText, followCountText;
    private int topThreshold;
    private List<CardInfo> cards;
    private List<FollowInfo.FollowUser> follows, fans;
    private String followNextPage, fansNextPage;
    private LRecyclerViewAdapter cardAdapter;
    private boolean hasNextCards;
    private int pageStart;
    private SanctumAdapter cardsAdapter;
    private FollowAdapter followAdapter, fansAdapter;
    private UserInfo userInfo;
    private View emptyLayout;
    private boolean cardLoading, followLoading, fansLoading;
    private AppPreferences userPrefs;
    private boolean pointShow;

    @Override
    protected void initData() {
        userPrefs = AppPreferences.getInstance(SSApplication.getAppContext());
        // When arguments are present, another screen opened this profile and supplied the uid and
        // badge counts. Without them, the fragment shows the signed-in user's own profile with no
        // badge.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString("uid");
            pointShow = bundle.getBoolean("point_show", false);
            unreadNum = bundle.getInt("unreadnum");
            sysUnreadNum = bundle.getInt("sysunreadnum");
        } else {
            userId = userPrefs.getUserId();
            Log.e("MineFragment", "mUid " + userId);
        }
        // The badge is sized by count: 1 to 99 use singerPointText, up to 999 use doublePointText,
        // and 1000 or more use morePointText fixed to "999". For example, 7 shows "7", 250 shows
        // "250" and 4321 shows "999". Only one of the three is visible at a time, and the notice
        // icon is hidden while a badge shows.
        if (pointShow) {
            noticeIcon.setVisibility(View.GONE);
            if (unreadNum > 0 && unreadNum < 100) {
                morePointText.setVisibility(View.GONE);
                doublePointText.setVisibility(View.GONE);
                singerPointText.setVisibility(View.VISIBLE);
                singerPointText.setText(unreadNum + "");
            } else if (unreadNum < 1000) {
                singerPointText.setVisibility(View.GONE);
                morePointText.setVisibility(View.GONE);
                doublePointText.setVisibility(View.VISIBLE);
                doublePointText.setText(unreadNum + "");
            } else {
                singerPointText.setVisibility(View.GONE);
                doublePointText.setVisibility(View.GONE);
                morePointText.setVisibility(View.VISIBLE);
                morePointText.setText("999");
            }

        } else {
            singerPointText.setVisibility(View.GONE);
            morePointText.setVisibility(View.GONE);
            doublePointText.setVisibility(View.GONE);
            noticeIcon.setVisibility(View.VISIBLE);
            noticeIcon.setImageResource(R.mipmap.ic_message_no_notice);
        }
        // This runs after the badge branch, so a pending system message switches the icon image
        // even when pointShow hid it. In that case only the image changes, not its visibility.
        if (sysUnreadNum > 0) {
            noticeIcon.setImageResource(R.mipmap.ic_message_notice);
        }
        apiService = ApiClient.getRetrofit(getActivity()).create(ApiService.class);
        cards = new ArrayList<>();
        follows = new ArrayList<>();
        fans = new ArrayList<>();
        cardsAdapter = new SanctumAdapter(getActivity(), cards);
        followAdapter = new FollowAdapter(getActivity(), follows);
        fansAdapter = new FollowAdapter(getActivity(), fans);
        cardsAdapter.setViewType(1);
        followAdapter.setFollowType(2);
        fansAdapter.setFollowType(3);
        setupRecyclerView(cardList, cardsAdapter, 1);
        setupRecyclerView(followList, followAdapter, 2);
        setupRecyclerView(fansList, fansAdapter, 3);
        // A delete from a card removes that index from cards, then refreshes the inner adapter.
        cardsAdapter.setDeleteListener(new PageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                cards.remove(position);
                cardsAdapter.notifyDataSetChanged();
            }
        });
        loadUserInfo();
        // The "top" shortcut appears once the page has scrolled one screen height. For example, on
        // a 1920 px tall screen it shows from t=1920.
        topThreshold = ViewUtils.getScreenHeight(getActivity());
        ((HomeActivity) getActivity()).setSetupClickListener(this);
        refreshLayout.setOnPullListener(new PullToRefreshLayout.RefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // When offline, refreshLayout.refreshFinish(0) is called right away. When online, loadPosts
                // reaches the same call after the post list arrives.
                if (!DeviceUtils.isNetworkAvailable(getActivity())) {
                    ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
                    refreshLayout.refreshFinish(0);
                } else {
                    loadUserInfo();
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
            }
        });
        // Pull-up is off because paging comes from the scroll view reaching bottom and from each
        // list's load-more listener.
        refreshLayout.setPullUpEnable(false);
        subscribeEvents();
    }

    /**
     * Every subscription is kept in a field so onDestroyView can release it. A handler added here
     * without a field would keep running after the view is gone.
     */
    private void subscribeEvents() {
        cardSubscription = RxBus.getInstance().observe(CardWithPosition.class)
                .subscribe(new Action1<CardWithPosition>() {
                    @Override
                    public void call(CardWithPosition cardWithPosition) {
                        updateCard(cardWithPosition);
                    }

                    public void updateCard(CardWithPosition cardWithPosition) {
                        List<CardInfo> cardList = cardsAdapter.getData();
                        // The position is used only as a bounds check. The card to replace is
                        // found by msg_id, and only the first match is replaced.
                        if (cardWithPosition == null || !ListUtil.isNotEmpty(cardList)
                                || cardList.size() <= cardWithPosition.getPosition()) {
                            return;
                        }
                        CardInfo cardDetailInfo = cardWithPosition.getCardInfo();
                        if (cardDetailInfo != null) {
                            CardInfo cardInfo;
                            for (int i = 0; i < cardList.size(); i++) {
                                cardInfo = cardList.get(i);
                                if (cardInfo != null && TextUtils.equals(cardInfo.getMsg_id(), cardDetailInfo.getMsg_id())) {
                                    cardList.set(i, cardDetailInfo);
                                    // The change is sent to the wrapper adapter with the
                                    // "notify_item" payload. This lets a row that handles payloads
                                    // rebind without a full redraw.
                                    cardAdapter.notifyItemChanged(cardAdapter.getAdapterPosition(false, i), "notify_item");
                                    return;
                                }
                            }
                        }
                    }
                });
        unReadSubscription = RxBus.getInstance().observe(UnReadNumInfo.class)
                .subscribe(new Action1<UnReadNumInfo>() {
                    @Override
                    public void call(UnReadNumInfo unReadNumInfo) {
                        updateUnreadNum(unReadNumInfo);
                    }

                    public void updateUnreadNum(UnReadNumInfo unReadNumInfo) {
                        int unReadNum = unReadNumInfo.getNum();
                        // This uses the same 1 to 99 / up to 999 / 999-cap rule as initData. A
                        // count of 0 brings back the plain notice icon.
                        if (unReadNum == 0) {
                            singerPointText.setVisibility(View.GONE);
                            doublePointText.setVisibility(View.GONE);
                            morePointText.setVisibility(View.GONE);
                            noticeIcon.setVisibility(View.VISIBLE);
                            noticeIcon.setImageResource(R.mipmap.ic_message_no_notice);
                        } else if (unReadNum > 0 && unReadNum < 100) {
                            noticeIcon.setVisibility(View.GONE);
                            morePointText.setVisibility(View.GONE);
                            doublePointText.setVisibility(View.GONE);
                            singerPointText.setVisibility(View.VISIBLE);
                            singerPointText.setText(unReadNum + "");
                        } else if (unReadNum < 1000) {
                            noticeIcon.setVisibility(View.GONE);
                            doublePointText.setVisibility(View.VISIBLE);
                            singerPointText.setVisibility(View.GONE);
                            morePointText.setVisibility(View.GONE);
                            doublePointText.setText(unReadNum + "");
                        } else {
                            noticeIcon.setVisibility(View.GONE);
                            morePointText.setVisibility(View.VISIBLE);
                            doublePointText.setVisibility(View.GONE);
                            singerPointText.setVisibility(View.GONE);
                            morePointText.setText("999");
                        }
                    }
                });

        sysUnReadSubscription = RxBus.getInstance().observe(UnReadSysNumInfo.class)
                .subscribe(new Action1<UnReadSysNumInfo>() {
                    @Override
                    public void call(UnReadSysNumInfo unReadSysNumInfo) {
                        updateSysUnreadNum(unReadSysNumInfo);
                    }

                    // This only swaps the icon image. If an unread badge is showing, the icon
                    // stays hidden.
                    public void updateSysUnreadNum(UnReadSysNumInfo sysNum) {
                        int sysUnReadNum = sysNum.getNum();
                        if (sysUnReadNum == 0) {
                            noticeIcon.setImageResource(R.mipmap.ic_message_no_notice);
                        } else if (sysUnReadNum > 0) {
                            noticeIcon.setImageResource(R.mipmap.ic_message_notice);
                        }
                    }
                });
        postSubscription = RxBus.getInstance().observe(PostInfo.class)
                .subscribe(new Action1<PostInfo>() {
                    @Override
                    public void call(PostInfo postInfo) {
                        onPostPublished(postInfo);
                    }

                    // The post list reloads from the first page whenever a PostInfo is posted on
                    // the bus.
                    public void onPostPublished(PostInfo postInfo) {
                        loadPosts(false);
                    }
                });
        followSubscription = RxBus.getInstance().observe(FollowInfo.class)
                .subscribe(new Action1<FollowInfo>() {
                    @Override
                    public void call(FollowInfo followInfo) {
                        onFollowChanged(followInfo);
                    }

                    // Any follow change posted on the bus reloads the counts and the follow and
                    // fans lists.
                    public void onFollowChanged(FollowInfo followInfo) {
                        refreshUserInfo();
                    }
                });

        userSubscription = RxBus.getInstance().observe(UserInfo.class)
                .subscribe(new Action1<UserInfo>() {
                    @Override
                    public void call(UserInfo userInfo) {
                        onUserInfo(userInfo);
                    }

                    // Unlike loadUserInfo, this handler writes to userPrefs without comparing
                    // userId with the signed-in user. For any sex other than 1, it shows the
                    // female icon.
                    public void onUserInfo(UserInfo userInfo) {
                        MineFragment.this.userInfo = userInfo;
                        if (userInfo != null) {
                            GlideUtils.loadImageWithPlaceholder(getActivity(), userInfo.getAvatar_large(),
                                    headIcon, R.mipmap.ic_default_circle_head_large);
                            nameText.setText(userInfo.getNickname());
                            if (userInfo.getSex() == 1) {
                                sexIcon.setImageResource(R.mipmap.ic_mine_male_yo);
                            } else {
                                sexIcon.setImageResource(R.mipmap.ic_mine_remale_yo);
                            }
                            userPrefs.setNicName(userInfo.getNickname());
                            userPrefs.setHeadUrl(userInfo.getAvatar_large());
                            userPrefs.setVip(userInfo.getVip());
                            userPrefs.setShield(userInfo.getShield());
                        }
                    }
                });

        notifSubscription = RxBus.getInstance().observe(NotifInfo.class)
                .subscribe(new Action1<NotifInfo>() {
                    @Override
                    public void call(NotifInfo notifInfo) {
                        onNotif(notifInfo);
                    }

                    public void onNotif(NotifInfo notifInfo) {
                        noticeIcon.setImageResource(R.mipmap.ic_message_notice);
                    }
                });

        pushRemindSubscription = RxBus.getInstance().observe(PushRemindInfo.class)
                .subscribe(new Action1<PushRemindInfo>() {
                    @Override
                    public void call(PushRemindInfo pushRemindInfo) {
                        onPushRemind(pushRemindInfo);
                    }

                    public void onPushRemind(PushRemindInfo pushRemindInfo) {
                        // The remind dot is hidden only when reminders are on and no version
                        // update is pending. INVISIBLE keeps its space in the title bar.
                        if (pushRemindInfo.isRemind() && !userPrefs.isVersionUpdate()) {
                            remindIcon.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    /**
     * 刷新关注状态
     */
    private void refreshFollowState(UserInfo userInfo) {
        // When userId matches the signed-in user, the fragment shows the user's own profile. That
        // view gets the setup icon and the remind dot. Other profiles get the back icon and the
        // follow button, and the unread badges are hidden.
        if (userPrefs.getUserId().equals(userId)) {
            setupIcon.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.INVISIBLE);
            // The remind dot is shown when push reminders are off or a version update is pending.
            // Nothing in this method hides it again.
            if (!userPrefs.isPushRemind()) {
                remindIcon.setVisibility(View.VISIBLE);
            }
            if (userPrefs.isVersionUpdate()) {
                remindIcon.setVisibility(View.VISIBLE);
            }
        } else {
            setupIcon.setVisibility(View.INVISIBLE);
            backIcon.setVisibility(View.VISIBLE);
            singerPointText.setVisibility(View.GONE);
            doublePointText.setVisibility(View.GONE);
            morePointText.setVisibility(View.GONE);
            // The isflw values follow the transitions in followUser and unfollowUser. 0 and 2 are
            // not followed by the current user and show the follow button. 1 is followed and 3 is
            // mutual. Following moves 0 to 1 and 2 to 3; unfollowing moves 1 to 0 and 3 to 2.
            if (userInfo.getIsflw() == 0 || userInfo.getIsflw() == 2) {
                messageLayout.setBackgroundResource(R.mipmap.bg_unfollow);
                messageLayout.setOnClickListener(this);
                noticeIcon.setImageResource(R.mipmap.ic_follow_red);
                myMsgText.setText(R.string.follow_me);
                myMsgText.setTextColor(getResources().getColor(R.color.color_ffffff));
            } else if (userInfo.getIsflw() == 1) {
                messageLayout.setBackgroundResource(R.mipmap.ic_my_message_bg);
                myMsgText.setText(R.string.already_follow);
                noticeIcon.setImageResource(R.mipmap.ic_follow_already);
                myMsgText.setTextColor(getResources().getColor(R.color.color_757575));
            } else {
                messageLayout.setBackgroundResource(R.mipmap.ic_my_message_bg);
                messageLayout.setVisibility(View.VISIBLE);
                noticeIcon.setImageResource(R.mipmap.ic_mutual);
                myMsgText.setText(R.string.mutual);
                myMsgText.setTextColor(getResources().getColor(R.color.color_757575));
            }
        }
    }

    @Override
    protected void initViews(View view) {
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pl_contant);
        topText = (TextView) view.findViewById(R.id.tv_top);
        cardList = (LRecyclerView) view.findViewById(R.id.rv_mine);
        followList = (LRecyclerView) view.findViewById(R.id.rv_follow);
        fansList = (LRecyclerView) view.findViewById(R.id.rv_fan);
        singerPointText = (TextView) view.findViewById(R.id.iv_point_singer);
        morePointText = (TextView) view.findViewById(R.id.iv_point_more);
        doublePointText = (TextView) view.findViewById(R.id.iv_point_double);
        scrollView = (SmartScrollView) view.findViewById(R.id.ssv);
        messageLayout = view.findViewById(R.id.ll_message);
        setupIcon = (ImageView) view.findViewById(R.id.iv_setup);
        remindIcon = (ImageView) view.findViewById(R.id.iv_remind);
        backIcon = (ImageView) view.findViewById(R.id.iv_back);
        // initData reads noticeIcon and the point badges, so these views must be bound before
        // initData runs.
        initHeaderViews(view);
        topText.setOnClickListener(this);
        setupIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        view.findViewById(R.id.layout_title).setOnTouchListener(new DoubleClickHelper(this));
        scrollView.setScanScrollChangedListener(new SmartScrollView.ScanScrollListener() {
            @Override
            public void onScrollToBottom() {
                // Reaching the bottom of the outer scroll view pages all three lists, not only the
                // visible tab. Each list is gated by its own next-page state and its own loading
                // flag.
                if (hasNextCards) {
                    if (!cardLoading) {
                        Log.e("MineFragment", "getCardList");
                        // The flag is set before the call, so a second bottom event before the
                        // reply is ignored.
                        cardLoading = true;
                        loadPosts(true);
                    }
                } else {
                    cardList.setNoMore(true);
                }
                if (followNextPage != null) {
                    if (!followLoading) {
                        Log.e("MineFragment", "getFollowList");
                        followLoading = true;
                        loadFollows(true);
                    }
                } else {
                    followList.setNoMore(true);
                }
                if (fansNextPage != null) {
                    if (!fansLoading) {
                        Log.e("MineFragment", "getFunList");
                        fansLoading = true;
                        loadFans(true);
                    }
                } else {
                    fansList.setNoMore(true);
                }
            }

            @Override
            public void onScrollToTop() {

            }
        });
        scrollView.setOnScollChangedListener(new SmartScrollView.ScrollChangedListener() {
            @Override
            public void onScrolled(SmartScrollView scrollView, int l, int t, int oldl, int oldt) {
                // t is the scroll view's vertical offset. It is compared against topThreshold.
                if (t >= topThreshold) {
                    topText.setVisibility(View.VISIBLE);
                } else {
                    topText.setVisibility(View.INVISIBLE);
                }
            }
        });
        initEmptyViews(view);
    }

    private void initEmptyViews(View root) {
        emptyLayout = root.findViewById(R.id.ll_empty);
        emptyTitle = (TextView) root.findViewById(R.id.tv_empty);
        emptyDesc = (TextView) root.findViewById(R.id.tv_empty_desc);
        emptyTitle = (TextView) root.findViewById(R.id.tv_empty);
        postIcon = (ImageView) root.findViewById(R.id.iv_post);
        postText = (TextView) root.findViewById(R.id.tv_post);
    }

    private void updateEmptyView(int id) {
        switch (id) {
            case R.id.ll_theme:
                if (ListUtil.isNotEmpty(cards)) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    if (userPrefs.getUserId().equals(userId)) {
                        emptyTitle.setText(R.string.empty_show_theme);
                        emptyDesc.setText(R.string.empty_show_two);
                    } else {
                        emptyTitle.setText(R.string.empty_show_other);
                        emptyDesc.setText(R.string.empty_show_three);
                    }
                }
                break;
            case R.id.ll_follow:
                if (ListUtil.isNotEmpty(follows)) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    if (userPrefs.getUserId().equals(userId)) {
                        emptyTitle.setText(R.string.empty_show_follow);
                        emptyDesc.setText(R.string.empty_show_two);
                    } else {
                        emptyTitle.setText(R.string.empty_show_other);
                        emptyDesc.setText(R.string.empty_show_three);
                    }
                }
                break;
            case R.id.ll_fans:
                if (ListUtil.isNotEmpty(fans)) {
                    emptyLayout.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    if (userPrefs.getUserId().equals(userId)) {
                        emptyTitle.setText(R.string.empty_show_fan);
                        emptyDesc.setText(R.string.empty_show_two);
                    } else {
                        emptyTitle.setText(R.string.empty_show_other);
                        emptyDesc.setText(R.string.empty_show_three);
                    }
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    private void initHeaderViews(View root) {
        headIcon = (ImageView) root.findViewById(R.id.iv_head);
        vipIcon = (ImageView) root.findViewById(R.id.iv_vip);
        noticeIcon = (ImageView) root.findViewById(R.id.iv_notice);
        nameText = (TextView) root.findViewById(R.id.tv_name);
        myMsgText = (TextView) root.findViewById(R.id.tv_my_msg);
        themeCountText = (TextView) root.findViewById(R.id.tv_theme);
        themeTitleText = (TextView) root.findViewById(R.id.tv_theme_title);
        followCountText = (TextView) root.findViewById(R.id.tv_follow);
        sexIcon = (ImageView) root.findViewById(R.id.iv_sex);
        followTitleText = (TextView) root.findViewById(R.id.tv_follow_title);
        fansCountText = (TextView) root.findViewById(R.id.tv_fans);
        fansTitleText = (TextView) root.findViewById(R.id.tv_fans_title);
        themeLayout = (LinearLayout) root.findViewById(R.id.ll_theme);
        followLayout = (LinearLayout) root.findViewById(R.id.ll_follow);
        fansLayout = (LinearLayout) root.findViewById(R.id.ll_fans);
        line1 = root.findViewById(R.id.v_line1);
        line2 = root.findViewById(R.id.v_line2);
        // The starting colors and divider here match the theme tab, which is currentTab's default
        // of 0.
        line1.setVisibility(View.INVISIBLE);
        themeLayout.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        headIcon.setOnClickListener(this);
        themeTitleText.setTextColor(getResources().getColor(R.color.color_ffffff));
        followTitleText.setTextColor(getResources().getColor(R.color.color_757575));
        fansTitleText.setTextColor(getResources().getColor(R.color.color_757575));
        themeCountText.setTextColor(getResources().getColor(R.color.color_ffffff));
        followCountText.setTextColor(getResources().getColor(R.color.color_616161));
        fansCountText.setTextColor(getResources().getColor(R.color.color_616161));
    }

    private void loadUserInfo() {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            if (getActivity() != null) {
                ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            } else {
                ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            }
            return;
        }
        // Without a userId the request has no id suffix. The response then supplies the id used by
        // the list requests.
        String url = userId != null ? "api/userinfo/" + userId : "api/userinfo";
        userInfoCall = apiService.getUser(url)
                .compose(this.<UserInfo>getRxTransformer())
                .subscribe(new Subscriber<UserInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(SSApplication.getAppContext(), "获取用户信息失败");
                        refreshLayout.refreshFinish(0);
                    }

                    @Override
                    public void onNext(UserInfo userInfo) {
                        updateUserInfo(userInfo);
                    }

                    // This applies the full profile: avatar, badge, name, sex and counts. It then
                    // adopts the server's user_id and reloads posts, follows and fans. A
                    // pull-to-refresh therefore reloads everything through here.
                    public void updateUserInfo(final UserInfo userInfo) {
                        if (userInfo != null) {
                            GlideUtils.loadImageWithPlaceholder(getActivity(), userInfo.getAvatar_large(),
                                    headIcon, R.mipmap.ic_default_circle_head_large);
                            // Badge rules: shield 1, 2 and 3 show copper, silver and gold. vip=1
                            // replaces copper and silver with the VIP icon, but turns gold into
                            // the gold_s icon. With no shield, the badge is visible only for
                            // vip=1.
                            int shield = userInfo.getShield();
                            if (1 == shield) {
                                vipIcon.setVisibility(View.VISIBLE);
                                if (1 == userInfo.getVip()) {//1:vip VIP标志大图;
                                    vipIcon.setBackgroundResource(R.mipmap.ic_vip_big);
                                } else {//铜牌标志大图，
                                    vipIcon.setBackgroundResource(R.mipmap.ic_shield_copper_big);
                                }
                            } else if (2 == shield) {//2 ：银牌标志大图，
                                vipIcon.setVisibility(View.VISIBLE);
                                if (1 == userInfo.getVip()) {//1:vip VIP标志大图;
                                    vipIcon.setBackgroundResource(R.mipmap.ic_vip_big);
                                } else {
                                    vipIcon.setBackgroundResource(R.mipmap.ic_shield_silver_big);
                                }
                            } else if (3 == shield) {//3 ：金牌标志大图，
                                vipIcon.setVisibility(View.VISIBLE);
                                if (1 == userInfo.getVip()) {//1:vip VIP标志大图;
                                    vipIcon.setBackgroundResource(R.mipmap.ic_shield_gold_s_big);
                                } else {
                                    vipIcon.setBackgroundResource(R.mipmap.ic_shield_gold_big);
                                }

                            } else {
                                if (1 == userInfo.getVip()) {//1:vip VIP标志大图;
                                    vipIcon.setVisibility(View.VISIBLE);
                                    vipIcon.setBackgroundResource(R.mipmap.ic_vip_big);
                                } else {
                                    vipIcon.setVisibility(View.INVISIBLE);
                                }
                            }
                            nameText.setText(userInfo.getNickname());
                            // The profile is cached in userPrefs only when it belongs to the
                            // signed-in user. Another user's profile never overwrites the cached
                            // nickname or avatar.
                            if (userPrefs.getUserId().equals(userId)) {
                                userPrefs.setNicName(userInfo.getNickname());
                                userPrefs.setHeadUrl(userInfo.getAvatar_large());
                                userPrefs.setVip(userInfo.getVip());
                                userPrefs.setShield(userInfo.getShield());
                            }
                            //1 : 男 2 : 女; 其他无
                            if (userInfo.getSex() == 1) {
                                sexIcon.setImageResource(R.mipmap.ic_mine_male_yo);
                            } else if (userInfo.getSex() == 2) {
                                sexIcon.setImageResource(R.mipmap.ic_mine_remale_yo);
                            } else {
                                sexIcon.setVisibility(View.INVISIBLE);
                            }
                            themeCountText.setText(userInfo.getMsg_cnt());
                            followCountText.setText(userInfo.getFlw_cnt());
                            fansCountText.setText(userInfo.getFan_cnt());
                            // From here on, userId is the id returned by the server. This also
                            // covers the case where the request was made without an id
                            // ("api/userinfo").
                            userId = userInfo.getUser_id();
                            Log.e("MineFragment", "uid " + userId);
                            MineFragment.this.userInfo = userInfo;
                            cardsAdapter.setUserInfo(MineFragment.this.userInfo);
                            refreshFollowState(userInfo);
                            loadPosts(false);
                            loadFollows(false);
                            loadFans(false);
                        }
                    }
                });
    }

    private void refreshUserInfo() {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            return;
        }
        String url = userId != null ? "api/userinfo/" + userId : "api/userinfo";
        refreshUserCall = apiService.getUser(url)
                .compose(this.<UserInfo>getRxTransformer())
                .subscribe(new Subscriber<UserInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(SSApplication.getAppContext(), "获取用户信息失败");
                    }

                    @Override
                    public void onNext(UserInfo userInfo) {
                        updateUserInfo(userInfo);
                    }

                    // This is a lighter refresh than loadUserInfo. It updates only the counts and
                    // the follow and fans lists. Header images, posts and the follow button are
                    // left as they were.
                    public void updateUserInfo(final UserInfo userInfo) {
                        if (userInfo != null) {
                            themeCountText.setText(userInfo.getMsg_cnt());
                            followCountText.setText(userInfo.getFlw_cnt());
                            fansCountText.setText(userInfo.getFan_cnt());
                            userId = userInfo.getUser_id();
                            MineFragment.this.userInfo = userInfo;
                            loadFollows(false);
                            loadFans(false);
                        }
                    }
                });
    }

    private void loadPosts(boolean loadMore) {
        if (!DeviceUtils.isNetworkAvailable(SSApplication.getAppContext())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            if (loadMore) {
                cardLoading = false;
            }
            return;
        }
        HashMap<String, String> params = new HashMap<>(2);
        if (loadMore) {
            List<CardInfo> existedCards = cardsAdapter.getData();
            if (ListUtil.isNotEmpty(existedCards)) {
                // Paging is offset-based: start is the number of cards already held. For example,
                // 20 cards loaded gives start=20, and the next page is appended after them. A
                // refresh sends start=0.
                pageStart = existedCards.size();
            } else {
                pageStart = 0;
            }
        } else {
            pageStart = 0;
        }
        params.put("start", String.valueOf(pageStart));
        params.put("user_id", userId);
        postListCall = apiService.postCardsPrimary("v2/api/user/post/list", params)
                .compose(this.<CommentResult>getRxTransformer())
                .subscribe(new Subscriber<CommentResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(SSApplication.getAppContext(), "获取列表失败");
                        cardList.refreshComplete(5);
                        refreshLayout.refreshFinish(0);
                        cardLoading = false;
                    }

                    @Override
                    public void onNext(CommentResult commentResult) {
                        updatePosts(commentResult);
                    }

                    public void updatePosts(CommentResult commentResult) {
                        if (commentResult != null) {
                            MineFragment MineFragment = new WeakReference<>(MineFragment.this).get();
                            if (MineFragment == null || MineFragment.isDetached()) {
                                return;
                            }
                            List<CardInfo> newCards = commentResult.getData();
                            // On refresh the old cards are cleared only once the response arrives.
                            // The list keeps its content while the request is in flight.
                            if (!loadMore) {
                                cardsAdapter.clearData();
                            }
                            if (ListUtil.isNotEmpty(newCards)) {
                                MineFragment.cardsAdapter.addData(newCards);
                            }
                            MineFragment.cardList.refreshComplete(5);
                            MineFragment.refreshLayout.refreshFinish(0);
                            // emptyLayout is shared by all three tabs. A list response may only
                            // change it when its own tab is the one showing: 0 for posts, 1 for
                            // follows, 2 for fans.
                            if (currentTab == 0) {
                                updateEmptyView(R.id.ll_theme);
                            }
                            // cardLoading is cleared here only for load-more calls. A first-page
                            // load leaves it unchanged, and onError always clears it.
                            if (loadMore) {
                                cardLoading = false;
                            }
                            // hasNextCards comes from the server's isNext flag. Both
                            // scroll-to-bottom and the list's load-more stop requesting posts once
                            // it is false.
                            MineFragment.hasNextCards = commentResult.isNext();
                        }
                    }
                });
    }

    private void loadFollows(boolean loadMore) {
        if (!DeviceUtils.isNetworkAvailable(SSApplication.getAppContext())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            if (loadMore) {
                followLoading = false;
            }
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", userId);
        // Follow paging uses the server's next_page_url as the whole request path. A null value
        // means there are no more pages, which the scroll and load-more handlers check before
        // asking.
        String url = loadMore ? followNextPage : "api/follower/list";
        followListCall = apiService.getFollows(url, params)
                .compose(this.<FollowInfo>getRxTransformer())
                .subscribe(new Subscriber<FollowInfo>() {
                    @Override
                    public void onCompleted() {
                        followList.refreshComplete(5);
                        followLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(SSApplication.getAppContext(), "获取列表失败");
                        followList.refreshComplete(5);
                        followLoading = false;
                    }

                    @Override
                    public void onNext(FollowInfo followInfo) {
                        updateFollows(followInfo);
                    }

                    public void updateFollows(FollowInfo followInfo) {
                        if (followInfo != null) {
                            MineFragment MineFragment = new WeakReference<>(MineFragment.this).get();
                            if (MineFragment == null || MineFragment.isDetached()) {
                                return;
                            }
                            List<FollowInfo.FollowUser> newFollows = followInfo.getData();
                            if (!loadMore) {
                                followAdapter.clearData();
                            }
                            if (ListUtil.isNotEmpty(newFollows)) {
                                MineFragment.followAdapter.addData(newFollows);
                            }
                            // This URL is stored for the next load-more. When it is null, the next
                            // scroll to the bottom marks followList as having no more items.
                            MineFragment.followNextPage = followInfo.getNext_page_url();
                            MineFragment.followList.refreshComplete(5);
                            if (currentTab == 1) {
                                updateEmptyView(R.id.ll_follow);
                            }
                            if (loadMore) {
                                followLoading = false;
                            }
                        }
                    }
                });
    }

    private void loadFans(boolean loadMore) {
        if (!DeviceUtils.isNetworkAvailable(SSApplication.getAppContext())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            if (loadMore) {
                fansLoading = false;
            }
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", userId);
        // Fans paging works like loadFollows: fansNextPage replaces the base path, and null ends
        // paging.
        String url = loadMore ? fansNextPage : "api/fans/list";
        fansListCall = apiService.getFollowers(url, params)
                .compose(this.<FollowInfo>getRxTransformer())
                .subscribe(new Subscriber<FollowInfo>() {
                    @Override
                    public void onCompleted() {
                        fansList.refreshComplete(5);
                        fansLoading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(SSApplication.getAppContext(), "获取列表失败");
                        fansList.refreshComplete(5);
                        fansLoading = false;
                    }

                    @Override
                    public void onNext(FollowInfo followInfo) {
                        updateFans(followInfo);
                    }

                    public void updateFans(FollowInfo followInfo) {
                        if (followInfo != null) {
                            MineFragment MineFragment = new WeakReference<>(MineFragment.this).get();
                            if (MineFragment == null || MineFragment.isDetached()) {
                                return;
                            }
                            List<FollowInfo.FollowUser> newFollows = followInfo.getData();
                            if (!loadMore) {
                                fansAdapter.clearData();
                            }
                            if (ListUtil.isNotEmpty(newFollows)) {
                                MineFragment.fansAdapter.addData(newFollows);
                            }
                            // This is stored for the next load-more. A null value makes the scroll
                            // and load-more handlers mark fansList as done.
                            MineFragment.fansNextPage = followInfo.getNext_page_url();
                            MineFragment.fansList.refreshComplete(5);
                            if (currentTab == 2) {
                                updateEmptyView(R.id.ll_fans);
                            }
                            if (loadMore) {
                                fansLoading = false;
                            }
                        }
                    }
                });
    }

    /**
     * The type values are 1 for posts, 2 for follows and 3 for fans. They decide the paging call
     * and the item click target.
     */
    private void setupRecyclerView(final LRecyclerView recyclerView, BaseAdapter baseAdapter, final int type) {
        final LRecyclerViewAdapter wrapperAdapter = new LRecyclerViewAdapter(baseAdapter);
        recyclerView.setRefreshHeader(new SSRefreshHeader(getActivity()));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(getActivity()));
        recyclerView.setAdapter(wrapperAdapter);
        if (type == 1) {
            // Only the posts wrapper is kept, because updateCard needs it to notify a single row.
            cardAdapter = wrapperAdapter;
        }
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(getActivity()));
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        // The outer PullToRefreshLayout owns pull-to-refresh, so the inner lists have it turned
        // off.
        recyclerView.setPullRefreshEnabled(false);
        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                switch (type) {
                    case 1:
                        if (hasNextCards) {
                            if (!cardLoading) {
                                cardLoading = true;
                                loadPosts(true);
                            }
                        } else {
                            recyclerView.setNoMore(true);
                        }
                        break;
                    case 2:
                        if (followNextPage != null) {
                            if (!followLoading) {
                                followLoading = true;
                                loadFollows(true);
                            }
                        } else {
                            recyclerView.setNoMore(true);
                        }
                        break;
                    case 3:
                        if (fansNextPage != null) {
                            if (!fansLoading) {
                                fansLoading = true;
                                loadFans(true);
                            }
                        } else {
                            recyclerView.setNoMore(true);
                        }
                        break;
                }
            }
        });
        switch (type) {
            case 1:
                wrapperAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position is used directly as an index into cards. A stats call for
                        // the card is posted before CardDetailActivity opens with request code
                        // 202.
                        if (ListUtil.isNotEmpty(cards)) {
                            Bundle bundle = new Bundle();
                            ((BaseActivity) getActivity()).postStats(cards.get(position).getMsg_id(), 0, 0);
                            bundle.putSerializable("card_info", (Serializable) cards.get(position));
                            bundle.putInt("position", position);
                            bundle.putSerializable("user_info", userInfo);
                            ActivityLauncher.startActivityWithBundleForResult(getActivity(), CardDetailActivity.class, "card_bundle", bundle, 202);
                        }
                    }
                });
                ((SanctumAdapter) baseAdapter).setForwardListener(new CardClickListener() {
                    @Override
                    public void onCardClick(View view, final CardInfo info) {
                        // The host must extend ShareActivity for these share calls. Inside
                        // onShareTo, type is the tapped view id, not the list type.
                        sharePopup = new SharePopup(getActivity(), new SharePopup.ShareListener() {
                            @Override
                            public void onShareTo(int type) {
                                switch (type) {
                                    case R.id.fl_weixin:
                                        ((ShareActivity) getActivity()).shareCardToSession(info);
                                        break;
                                    case R.id.fl_friend:
                                        ((ShareActivity) getActivity()).shareCardToTimeline(info);
                                        break;
                                    case R.id.fl_weibo:
                                        ((ShareActivity) getActivity()).shareCardToWeibo(info);
                                        break;
                                    case R.id.fl_qq:
                                        ((ShareActivity) getActivity()).shareCardViaQq(info);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        sharePopup.show(view);
                    }
                });
                break;
            case 2:
                wrapperAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (ListUtil.isNotEmpty(follows)) {
                            // A follow row opens the followed user's page by getFlw_uid, while a
                            // fan row uses getUser_id.
                            ActivityLauncher.startActivityWithSerializable(getActivity(), HomePageActivity.class, "uid", follows.get(position).getFlw_uid());
                        }
                    }
                });
                break;
            case 3:
                wrapperAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (ListUtil.isNotEmpty(fans)) {
                            ActivityLauncher.startActivityWithSerializable(getActivity(), HomePageActivity.class, "uid", fans.get(position).getUser_id());
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All network calls and bus subscriptions are released with the view. The adapters then
        // cancel requests they started themselves.
        if (userInfoCall != null && !userInfoCall.isUnsubscribed()) {
            userInfoCall.unsubscribe();
        }
        if (postListCall != null && !postListCall.isUnsubscribed()) {
            postListCall.unsubscribe();
        }
        if (unReadSubscription != null && !unReadSubscription.isUnsubscribed()) {
            unReadSubscription.unsubscribe();
        }
        if (sysUnReadSubscription != null && !sysUnReadSubscription.isUnsubscribed()) {
            sysUnReadSubscription.unsubscribe();
        }
        if (followListCall != null && !followListCall.isUnsubscribed()) {
            followListCall.unsubscribe();
        }
        if (fansListCall != null && !fansListCall.isUnsubscribed()) {
            fansListCall.unsubscribe();
        }
        if (followActionCall != null && !followActionCall.isUnsubscribed()) {
            followActionCall.unsubscribe();
        }
        if (followSubscription != null && !followSubscription.isUnsubscribed()) {
            followSubscription.unsubscribe();
        }
        if (postSubscription != null && !postSubscription.isUnsubscribed()) {
            postSubscription.unsubscribe();
        }
        if (userSubscription != null && !userSubscription.isUnsubscribed()) {
            userSubscription.unsubscribe();
        }
        if (notifSubscription != null && !notifSubscription.isUnsubscribed()) {
            notifSubscription.unsubscribe();
        }
        if (cardSubscription != null && !cardSubscription.isUnsubscribed()) {
            cardSubscription.unsubscribe();
        }
        if (refreshUserCall != null && !refreshUserCall.isUnsubscribed()) {
            refreshUserCall.unsubscribe();
        }
        if (pushRemindSubscription != null && !pushRemindSubscription.isUnsubscribed()) {
            pushRemindSubscription.unsubscribe();
        }
        if (followAdapter != null) {
            followAdapter.cancelFollowRequest();
        }
        if (fansAdapter != null) {
            fansAdapter.cancelFollowRequest();
        }
        if (cardsAdapter != null) {
            cardsAdapter.cancelRequests();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_head:
                if (userPrefs.getUserId().equals(userId)) {
                    ActivityLauncher.startActivityWithSerializable(getActivity(), UserInfoActivity.class, "user_info", userInfo);
                }
                break;
            case R.id.iv_back:
                ((HomeActivity) getActivity()).goBack();
                break;
            case R.id.tv_top:
                if (scrollView != null) {
                    scrollView.scrollTo(0, 0);
                }
                if (cardList != null) {
                    cardList.scrollToTop();
                }
                if (fansList != null) {
                    fansList.scrollToTop();
                }
                if (followList != null) {
                    followList.scrollToTop();
                }
                break;
            case R.id.iv_setup:
                if (userInfo != null) {
                    ActivityLauncher.startActivityWithSerializable(getActivity(), SetupActivity.class, "user_info", userInfo);
                }
                break;
            case R.id.ll_message:
                // On the user's own profile this box opens NewsActivity with request 100. On
                // someone else's profile it acts as the follow button.
                if (userPrefs.getUserId().equals(userId)) {
                    ((HomeActivity) getActivity()).onReady();
                    ActivityLauncher.startActivityForResult(getActivity(), NewsActivity.class, 100);
                } else {
                    if (userInfo != null) {
                        // The follow or unfollow choice uses the same isflw split as
                        // refreshFollowState. 0 and 2 send a follow; 1, 3 and any other value send
                        // an unfollow.
                        if (userInfo.getIsflw() == 0 || userInfo.getIsflw() == 2) {
                            followUser();
                        } else {
                            unfollowUser();
                        }
                    }
                }
                break;
            case R.id.ll_theme:
                // currentTab must match the values checked in the list callbacks: 0 posts, 1
                // follows, 2 fans. It starts at 0 to fit the theme-tab look set in
                // initHeaderViews.
                currentTab = 0;
                themeLayout.setBackgroundColor(getResources().getColor(R.color.color_424242));
                followLayout.setBackgroundResource(0);
                fansLayout.setBackgroundColor(0);
                // The dividers depend on the tab: theme hides line1, follow hides both, and fans
                // hides line2.
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.VISIBLE);
                cardList.setVisibility(View.VISIBLE);
                followList.setVisibility(View.GONE);
                fansList.setVisibility(View.GONE);
                updateEmptyView(R.id.ll_theme);
                themeTitleText.setTextColor(getResources().getColor(R.color.color_ffffff));
                followTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                fansTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                themeCountText.setTextColor(getResources().getColor(R.color.color_ffffff));
                followCountText.setTextColor(getResources().getColor(R.color.color_616161));
                fansCountText.setTextColor(getResources().getColor(R.color.color_616161));
                break;
            case R.id.ll_follow:
                currentTab = 1;
                themeLayout.setBackgroundResource(0);
                followLayout.setBackgroundColor(getResources().getColor(R.color.color_424242));
                fansLayout.setBackgroundResource(0);
                line1.setVisibility(View.INVISIBLE);
                line2.setVisibility(View.INVISIBLE);
                cardList.setVisibility(View.GONE);
                followList.setVisibility(View.VISIBLE);
                fansList.setVisibility(View.GONE);
                updateEmptyView(R.id.ll_follow);
                themeTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                followTitleText.setTextColor(getResources().getColor(R.color.color_ffffff));
                fansTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                themeCountText.setTextColor(getResources().getColor(R.color.color_616161));
                followCountText.setTextColor(getResources().getColor(R.color.color_ffffff));
                fansCountText.setTextColor(getResources().getColor(R.color.color_616161));
                break;
            case R.id.ll_fans:
                currentTab = 2;
                themeLayout.setBackgroundResource(0);
                followLayout.setBackgroundResource(0);
                fansLayout.setBackgroundColor(getResources().getColor(R.color.color_424242));
                line1.setVisibility(View.VISIBLE);
                line2.setVisibility(View.INVISIBLE);
                cardList.setVisibility(View.GONE);
                followList.setVisibility(View.GONE);
                fansList.setVisibility(View.VISIBLE);
                updateEmptyView(R.id.ll_fans);
                themeTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                followTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                fansTitleText.setTextColor(getResources().getColor(R.color.color_ffffff));
                themeCountText.setTextColor(getResources().getColor(R.color.color_616161));
                followCountText.setTextColor(getResources().getColor(R.color.color_616161));
                fansCountText.setTextColor(getResources().getColor(R.color.color_ffffff));
                break;
        }
    }

    private void followUser() {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // The follow request carries the target's id, nickname and avatar from the loaded
        // userInfo. A profile must have loaded before this is called.
        params.put("flw_uid", userInfo.getUser_id());
        params.put("flw_uname", userInfo.getNickname());
        params.put("flw_headimgurl", userInfo.getAvatar_large());
        followActionCall = apiService.postAction("v2/api/follow/a", params)
                .compose(this.<HttpResult>getRxTransformer())
                .subscribe(new Subscriber<HttpResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(getActivity(), "关注失败");
                    }

                    @Override
                    public void onNext(HttpResult httpResult) {
                        onFollowResult(httpResult);
                    }

                    public void onFollowResult(HttpResult httpResult) {
                        if (httpResult != null) {
                            // The follow state is updated locally from the old isflw rather than
                            // fetched again. That keeps the button in step with the request just
                            // sent. Counts are not refreshed by this path.
                            if (userInfo.getIsflw() == 0) {
                                userInfo.setIsflw(1);
                            } else if (userInfo.getIsflw() == 2) {
                                userInfo.setIsflw(3);//互相关注
                            }
                            refreshFollowState(userInfo);
                        }
                    }
                });
    }

    private void unfollowUser() {
        if (!DeviceUtils.isNetworkAvailable(getActivity())) {
            ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.network_not_available);
            return;
        }
        HashMap<String, String> params = new HashMap<>(1);
        params.put("flw_uid", userInfo.getUser_id());
        followActionCall = apiService.postAction("v2/api/follow/d", params)
                .compose(this.<HttpResult>getRxTransformer())
                .subscribe(new Subscriber<HttpResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(SSApplication.getAppContext(), "取消关注失败");
                    }

                    @Override
                    public void onNext(HttpResult httpResult) {
                        onUnfollowResult(httpResult);
                    }

                    public void onUnfollowResult(HttpResult httpResult) {
                        if (httpResult != null) {
                            // This mirrors onFollowResult: 1 goes back to 0 and 3 goes back to 2.
                            // Any other value is left unchanged, and the button is redrawn from
                            // it.
                            if (userInfo.getIsflw() == 1) {
                                userInfo.setIsflw(0);
                            } else if (userInfo.getIsflw() == 3) {
                                userInfo.setIsflw(2);//取消互相关注
                            }
                            refreshFollowState(userInfo);
                        }
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from NewsActivity (request 100) clears every unread badge whatever the result
        // code. It then shows the plain notice icon.
        if (requestCode == 100) {
            singerPointText.setVisibility(View.GONE);
            doublePointText.setVisibility(View.GONE);
            morePointText.setVisibility(View.GONE);
            noticeIcon.setVisibility(View.VISIBLE);
            noticeIcon.setImageResource(R.mipmap.ic_message_no_notice);
        }
    }

    @Override
    public void onDoubleClick() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
        if (cardList != null) {
            cardList.scrollToTop();
        }
        if (fansList != null) {
            fansList.scrollToTop();
        }
        if (followList != null) {
            followList.scrollToTop();
        }
    }
}
