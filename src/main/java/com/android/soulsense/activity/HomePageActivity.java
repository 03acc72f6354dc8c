/*
 * Shows one user's profile page: a header with avatar, badge, name and counts, and three tabbed
 * lists of that user's posts, the users they follow, and their fans. Startup binds the views, then
 * reads the target user id from the launching intent, builds one adapter per list and requests the
 * profile. The three lists are loaded from their first page only after the profile reply arrives.
 * Paging state lives in fields shared by the scroll-to-bottom handler and each list's load-more
 * listener, with one loading flag per list as a guard. Event-bus subscriptions keep the page in
 * step with post, follow, profile and notification changes raised elsewhere, and onDestroy
 * releases every request and subscription.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.abs.CardClickListener;
import com.android.soulsense.abs.ClickHandler;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.adapter.FollowAdapter;
import com.android.soulsense.adapter.SanctumAdapter;
import com.android.soulsense.base.BaseAdapter;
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
import com.android.soulsense.modle.TopicPostInfo;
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
 * 用户主页
 */
public class HomePageActivity extends ShareAnalyActivity implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener, ClickHandler {

    /**
     * Request code used when opening CardDetailActivity for a tapped post, so that result can be
     * told apart from other activity results.
     */
    private static final int REQUEST_CARD_DETAIL = 202;

    private TextView followCountText;
    private TextView followTitleText;
    private TextView fansCountText;
    private TextView fansTitleText;
    private LinearLayout themeLayout;
    private LinearLayout followLayout;
    private LinearLayout fansLayout;
    private View lineView1;
    private View lineView2;
    private View messageLayout;
    private TextView messageText;
    private ApiService apiService;
    private View emptyView;
    private SmartScrollView scrollView;
    /**
     * Id of the profile being shown. It is compared with the logged-in id from preferences to
     * choose own-page or other-user behaviour, and it is overwritten with the server's user_id
     * once a profile reply arrives.
     */
    private String userId;
    private AppPreferences preferences;
    private UserInfo userInfo;
    /**
     * These two values, with nickname and avatarUrl below, come from the last loaded profile and
     * are passed to the chat screen when the chat icon is tapped.
     */
    private int vipLevel;
    private int shieldLevel;
    /**
     * Each of these three flags is set true by a caller just before a load-more request. It is
     * cleared when that page arrives, fails, or the network is down, so repeated bottom events
     * start at most one page request per list at a time.
     */
    private boolean loadingPosts;
    private boolean loadingFollows;
    private boolean loadingFans;
    /**
     * Scroll distance in pixels, set to the screen height, at or beyond which the back-to-top text
     * is shown.
     */
    private int scrollThreshold;
    private TextView topText;
    /**
     * Fields ending in Request hold network calls, and fields ending in Subscription hold
     * event-bus listeners. onDestroy unsubscribes each one that is still active.
     */
    private Subscription userInfoRequest;
    private PullToRefreshLayout pullRefreshLayout;
    private Subscription postSubscription;
    private Subscription userSubscription;
    private Subscription notifSubscription;
    private Subscription followSubscription;
    private Subscription cardSubscription;
    private Subscription topicSubscription;
    private ImageView setupIcon;
    private ImageView backIcon;
    /**
     * Taken from the "point_show" extra. When it is false on the user's own page, the notice icon
     * starts in its no-notice state.
     */
    private boolean showPoint;
    private TextView emptyTitleText;
    private TextView emptyDescText;
    /**
     * 0 is posts, 1 is following, 2 is fans. The tab clicks set it, and each list loader reads it
     * so that only the visible tab's empty view is updated.
     */
    private int currentTab;
    private SharePopup sharePopup;
    /**
     * Start index sent with the post-list request: 0 on refresh, and the number of cards already
     * held on load-more.
     */
    private int postOffset;
    /**
     * The isNext flag from the last post page. When it is false, bottom events mark the post list
     * as having no more pages instead of requesting one.
     */
    private boolean hasMorePosts;
    /**
     * Wrapper around the post adapter, kept so that a bus card update can notify a single row.
     */
    private LRecyclerViewAdapter headerAdapter;
    private Subscription postListRequest;
    private Subscription followListRequest;
    private Subscription fansListRequest;
    private Subscription followActionRequest;
    private Subscription userInfoRefreshRequest;
    private LRecyclerView mineList;
    private LRecyclerView followList;
    private LRecyclerView fansList;
    private SanctumAdapter sanctumAdapter;
    private FollowAdapter followAdapter;
    private FollowAdapter fansAdapter;
    /**
     * These lists are handed to the three adapters at construction. Empty checks and item clicks
     * read them directly.
     */
    private List<CardInfo> cardList;
    private List<FollowInfo.FollowUser> followUsers;
    private List<FollowInfo.FollowUser> fansUsers;
    /**
     * Next-page URLs from the last follow and fan replies. Null means there are no further pages,
     * and load-more then only marks the list as ended.
     */
    private String nextFollowUrl;
    private String nextFanUrl;
    private ImageView headImage;
    private ImageView vipImage;
    private ImageView noticeIcon;
    private ImageView sexIcon;
    private ImageView mineYoHimIcon;
    private TextView nameText;
    private TextView themeCountText;
    private TextView themeTitleText;
    /**
     * These start as empty strings rather than null, so the chat launch has strings even before
     * the profile arrives.
     */
    private String nickname = "";
    private String avatarUrl = "";

    @Override
    protected void initShareViews() {
        // Relies on views bound in initViews (mineYoHimIcon, noticeIcon and the three lists), so
        // it has to run after that method.
        preferences = AppPreferences.getInstance(getApplicationContext());
        // When the uid extra is absent, userId stays null. loadUserInfo then shows its failure
        // toast and sends no request.
        Intent extras = getIntent();
        if (extras != null) {
            // 获取用户标识
            userId = extras.getStringExtra("uid");
            showPoint = extras.getBooleanExtra("point_show", false);
        } else {
            userId = preferences.getUserId();
        }
        // On the user's own page the chat icon is removed. A null userId makes equals return
        // false, so the page is treated as another user's.
        if (preferences.getUserId().equals(userId)) {
            mineYoHimIcon.setVisibility(View.GONE);
            if (!showPoint) {
                noticeIcon.setImageResource(R.mipmap.ic_message_no_notice);
            }
        }
        // One Retrofit service is created here and used by every request on this page.
        apiService = ApiClient.getRetrofit(this).create(ApiService.class);
        cardList = new ArrayList<>();
        followUsers = new ArrayList<>();
        fansUsers = new ArrayList<>();
        sanctumAdapter = new SanctumAdapter(this, cardList);
        followAdapter = new FollowAdapter(this, followUsers);
        fansAdapter = new FollowAdapter(this, fansUsers);
        // The numbers passed to setupRecyclerView (1 posts, 2 following, 3 fans) select its
        // load-more branch and click handler. The setViewType and setFollowType values belong to
        // the adapters and are not interpreted here.
        sanctumAdapter.setViewType(1);
        followAdapter.setFollowType(2);
        fansAdapter.setFollowType(3);
        setupRecyclerView(mineList, sanctumAdapter, 1);
        setupRecyclerView(followList, followAdapter, 2);
        setupRecyclerView(fansList, fansAdapter, 3);

        // Starts the load chain: the profile request first, then the three lists' first pages when
        // it succeeds.
        loadUserInfo();
        // Example: on a 1920-pixel-tall screen, the back-to-top text appears once the scroll
        // view's y reaches 1920.
        scrollThreshold = ViewUtils.getScreenHeight(this);
        // Pulling the outer layout refetches the whole profile. The pull animation is ended by the
        // post-list reply or by a failure path, not here.
        pullRefreshLayout.setOnPullListener(new PullToRefreshLayout.RefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout view) {
                loadUserInfo();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout view) {

            }
        });
        // Pull-up is turned off on the outer layout. Paging is driven instead by SmartScrollView's
        // bottom event and each list's load-more listener.
        pullRefreshLayout.setPullUpEnable(false);
        // Bus subscriptions are registered last, after the adapters and headerAdapter exist,
        // because their handlers use them.
        registerEvents();
    }

    /*订阅信息的更新*/
    private void registerEvents() {
        /*用户帖子信息的更新*/
        cardSubscription = RxBus.getInstance().observe(CardWithPosition.class).subscribe((new Action1() {
            @Override
            public void call(Object o) {
                handleCardUpdate((CardWithPosition) o);
            }

            // Replaces an edited card published by another screen. The event is only considered
            // when the list holds more entries than its position. The card is then matched by
            // msg_id, not by position, and only the first match is replaced and notified with the
            // "notify_item" payload, its index passed through headerAdapter.getAdapterPosition.
            // Example: 10 cards, event position 3, matching msg_id at index 5, so index 5 is
            // replaced. A null card or no match changes nothing.
            private void handleCardUpdate(CardWithPosition cardWithPosition) {
                List<CardInfo> cards = sanctumAdapter.getData();
                if (cardWithPosition != null && ListUtil.isNotEmpty(cards) && cards.size() > cardWithPosition.getPosition()) {
                    CardInfo card = cardWithPosition.getCardInfo();
                    if (card != null) {
                        for (int i = 0; i < cards.size(); i++) {
                            CardInfo temp = cards.get(i);
                            if (temp != null && TextUtils.equals(temp.getMsg_id(), card.getMsg_id())) {
                                cards.set(i, card);
                                headerAdapter.notifyItemChanged(headerAdapter.getAdapterPosition(false, i), "notify_item");
                                return;
                            }
                        }
                    }
                }
            }
        }));
        /*帖子信息*/
        postSubscription = RxBus.getInstance().observe(PostInfo.class).subscribe((new Action1() {
            @Override
            public void call(Object o) {
                handlePostInfo((PostInfo) o);
            }

            // Any published PostInfo reloads the post list from offset 0, replacing the cards
            // shown.
            private void handlePostInfo(PostInfo postInfo) {
                loadPosts(false);
            }
        }));
        followSubscription = RxBus.getInstance().observe(FollowInfo.class).subscribe((new Action1() {
            @Override
            public void call(Object o) {
                handleFollowInfo((FollowInfo) o);
            }


            // A follow change anywhere, including followUser and unfollowUser on this page,
            // refetches the counts and both user lists.
            private void handleFollowInfo(FollowInfo followInfo) {
                refreshUserInfo();
            }
        }));
        userSubscription = RxBus.getInstance().observe(UserInfo.class).subscribe((new Action1() {
            @Override
            public void call(Object o) {
                handleUserInfo((UserInfo) o);
            }


            // A published profile refreshes only the avatar and nickname; the badge, counts and
            // follow button keep their values. The stored userInfo is replaced even when the event
            // carries null.
            private void handleUserInfo(UserInfo info) {
                HomePageActivity.this.userInfo = info;
                if (null != info) {
                    GlideUtils.loadImageWithPlaceholder(HomePageActivity.this, info.getAvatar_large(), headImage, R.mipmap.ic_default_circle_head_large);
                    nameText.setText(ListUtil.nullToEmpty(info.getNickname()));
                }
            }
        }));
        notifSubscription = RxBus.getInstance().observe(NotifInfo.class).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                handleNotif((NotifInfo) o);
            }

            // Lights the notice icon only when the notification's from_user_id equals the
            // logged-in user's id, whichever profile is open.
            private void handleNotif(NotifInfo notifInfo) {
                if (notifInfo != null && preferences.getUserId().equals(notifInfo.getFrom_user_id())) {
                    noticeIcon.setImageResource(R.mipmap.ic_message_notice);
                }
            }
        });
        /*帖子来源的话题的刷新*/
        topicSubscription = RxBus.getInstance().observe(TopicPostInfo.class).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                handleTopicPost((TopicPostInfo) o);
            }

            // A TopicPostInfo whose isPost is true closes this page.
            private void handleTopicPost(TopicPostInfo topicPostInfo) {
                if (topicPostInfo != null && topicPostInfo.isPost()) {
                    finish();
                }
            }
        });
    }

    /**
     * 根据关注状态更新顶部按钮
     */
    private void updateFollowState(UserInfo info) {
        // On the own page, the settings and back icons are shown and the message layout stays the
        // inbox entry. On another user's page, settings is INVISIBLE and isflw picks the button: 0
        // or 2 show follow, 1 shows already-following, any other value shows mutual. Example:
        // isflw 2 shows follow; a successful follow sets it to 3, and the next call shows mutual.
        // info must be non-null on this path.
        if (preferences.getUserId().equals(userId)) {
            setupIcon.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.VISIBLE);
        } else {
            setupIcon.setVisibility(View.INVISIBLE);
            backIcon.setVisibility(View.VISIBLE);
            if (info.getIsflw() == 0 || info.getIsflw() == 2) {/*未关注*/
                messageLayout.setBackgroundResource(R.mipmap.bg_unfollow);
                messageLayout.setOnClickListener(this);
                noticeIcon.setImageResource(R.mipmap.ic_follow_red);
                messageText.setText(R.string.follow_me);
                messageText.setTextColor(getResources().getColor(R.color.color_ffffff));
            } else if (info.getIsflw() == 1) {/*已经关注*/
                messageLayout.setBackgroundResource(R.mipmap.ic_my_message_bg);
                messageText.setText(R.string.already_follow);
                noticeIcon.setImageResource(R.mipmap.ic_follow_already);
                messageText.setTextColor(getResources().getColor(R.color.color_757575));
            } else {/*已经互关*/
                messageLayout.setBackgroundResource(R.mipmap.ic_my_message_bg);
                messageLayout.setVisibility(View.VISIBLE);
                noticeIcon.setImageResource(R.mipmap.ic_mutual);
                messageText.setText(R.string.mutual);
                messageText.setTextColor(getResources().getColor(R.color.color_757575));
            }
        }
    }

    /**
     * Binds the views later used by initShareViews and wires the click, double-tap and scroll
     * listeners.
     */
    @Override
    protected void initViews() {
        pullRefreshLayout = (PullToRefreshLayout) findViewById(R.id.pl_contant);
        topText = (TextView) findViewById(R.id.tv_top);
        mineList = (LRecyclerView) findViewById(R.id.rv_mine);
        followList = (LRecyclerView) findViewById(R.id.rv_follow);
        fansList = (LRecyclerView) findViewById(R.id.rv_fan);
        emptyView = findViewById(R.id.ll_empty);
        scrollView = (SmartScrollView) findViewById(R.id.ssv);
        messageLayout = findViewById(R.id.ll_message);
        setupIcon = (ImageView) findViewById(R.id.iv_setup);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        mineYoHimIcon = (ImageView) findViewById(R.id.iv_mine_yo_him);
        initHeader();
        initEmptyView();
        topText.setOnClickListener(this);
        setupIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        mineYoHimIcon.setOnClickListener(this);
        // Double-tapping the title bar calls onDoubleClick, which scrolls the page and all three
        // lists to the top.
        findViewById(R.id.layout_title).setOnTouchListener(new DoubleClickHelper(this));
        //监听滚动到底部事件
        scrollView.setScanScrollChangedListener(new SmartScrollView.ScanScrollListener() {
            @Override
            public void onScrollToBottom() {
                // One bottom event asks for the next page of all three lists, not just the visible
                // tab. Each list is guarded by its own flag and only gets setNoMore when its
                // paging state says nothing is left.
                if (hasMorePosts) {
                    if (!loadingPosts) {
                        Log.e("MineFragment", "getCardList");
                        // The flag is set before the call, so a second bottom event before the
                        // reply is ignored.
                        loadingPosts = true;
                        loadPosts(true);
                    }
                } else {
                    mineList.setNoMore(true);
                }
                // For follows and fans, a null next-page URL is the end marker; posts use a
                // boolean instead.
                if (null != nextFollowUrl) {
                    if (!loadingFollows) {
                        Log.e("MineFragment", "getFollowList");
                        loadingFollows = true;
                        loadFollows(true);
                    }
                } else {
                    followList.setNoMore(true);
                }
                if (null != nextFanUrl) {
                    if (!loadingFans) {
                        Log.e("MineFragment", "getFunList");
                        loadingFans = true;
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
            public void onScrolled(SmartScrollView view, int x, int y, int oldX, int oldY) {
                // Shows the back-to-top text once the view has scrolled at least one screen
                // height. INVISIBLE keeps its layout space when hidden.
                if (y >= scrollThreshold) {
                    topText.setVisibility(View.VISIBLE);
                } else {
                    topText.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * 初始化空布局
     */
    private void initEmptyView() {
        // Looks up the empty-state view and its two texts. This one empty view serves all three
        // tabs.
        emptyView = findViewById(R.id.ll_empty);
        emptyTitleText = (TextView) findViewById(R.id.tv_empty);
        emptyDescText = (TextView) findViewById(R.id.tv_empty_desc);
        emptyTitleText = (TextView) findViewById(R.id.tv_empty);
    }

    /**
     * 空布局的显示与隐藏
     */
    private void showEmptyView(int typeId) {
        // For the tab given by its layout id, hides the empty view when that tab's list has
        // entries and shows it otherwise, with different wording for the own page and another
        // user's page. Any other id leaves the view unchanged. Example: another user with no fans
        // on the fans tab shows empty_show_other and empty_show_three.
        switch (typeId) {
            case R.id.ll_theme:
                if (ListUtil.isNotEmpty(cardList)) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    if (preferences.getUserId().equals(userId)) {
                        emptyTitleText.setText(R.string.empty_show_theme);
                        emptyDescText.setText(R.string.empty_show_two);
                    } else {
                        emptyTitleText.setText(R.string.empty_show_other);
                        emptyDescText.setText(R.string.empty_show_three);
                    }
                }
                break;
            case R.id.ll_follow:
                if (ListUtil.isNotEmpty(followUsers)) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    if (preferences.getUserId().equals(userId)) {
                        emptyTitleText.setText(R.string.empty_show_follow);
                        emptyDescText.setText(R.string.empty_show_two);
                    } else {
                        emptyTitleText.setText(R.string.empty_show_other);
                        emptyDescText.setText(R.string.empty_show_three);
                    }
                }
                break;
            case R.id.ll_fans:
                if (ListUtil.isNotEmpty(fansUsers)) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    if (preferences.getUserId().equals(userId)) {
                        emptyTitleText.setText(R.string.empty_show_fan);
                        emptyDescText.setText(R.string.empty_show_two);
                    } else {
                        emptyTitleText.setText(R.string.empty_show_other);
                        emptyDescText.setText(R.string.empty_show_three);
                    }
                }
                break;
        }
    }

    /**
     * Layout inflated by the base activity for this screen.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_home_page;
    }

    /**
     * Binds the header views and applies the starting tab styling with posts selected: white title
     * and count for posts, grey for the other two. This matches currentTab's default of 0.
     */
    private void initHeader() {
        /*----------业主的头像相关的----------*/
        headImage = (ImageView) findViewById(R.id.iv_head);
        vipImage = (ImageView) findViewById(R.id.iv_vip);
        noticeIcon = (ImageView) findViewById(R.id.iv_notice);
        nameText = (TextView) findViewById(R.id.tv_name);
        messageText = (TextView) findViewById(R.id.tv_my_msg);
        themeCountText = (TextView) findViewById(R.id.tv_theme);
        followCountText = (TextView) findViewById(R.id.tv_follow);
        fansCountText = (TextView) findViewById(R.id.tv_fans);
        themeLayout = (LinearLayout) findViewById(R.id.ll_theme);
        followLayout = (LinearLayout) findViewById(R.id.ll_follow);
        sexIcon = (ImageView) findViewById(R.id.iv_sex);
        fansLayout = (LinearLayout) findViewById(R.id.ll_fans);
        themeTitleText = (TextView) findViewById(R.id.tv_theme_title);
        followTitleText = (TextView) findViewById(R.id.tv_follow_title);
        fansTitleText = (TextView) findViewById(R.id.tv_fans_title);
        lineView1 = findViewById(R.id.v_line1);
        lineView2 = findViewById(R.id.v_line2);

        // Hiding the first divider matches the posts-tab styling set in onClick's ll_theme case.
        lineView1.setVisibility(View.INVISIBLE);

        themeLayout.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);
        headImage.setOnClickListener(this);
        themeTitleText.setTextColor(getResources().getColor(R.color.color_ffffff));
        followTitleText.setTextColor(getResources().getColor(R.color.color_757575));
        fansTitleText.setTextColor(getResources().getColor(R.color.color_757575));
        themeCountText.setTextColor(getResources().getColor(R.color.color_ffffff));
        followCountText.setTextColor(getResources().getColor(R.color.color_616161));
        fansCountText.setTextColor(getResources().getColor(R.color.color_616161));
    }


    /**
     * 进行刷新的方法
     */
    private void loadUserInfo() {
        // Without a network connection, shows a toast and ends any pull-refresh animation at once.
        // A null userId gets a failure toast and no request.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            pullRefreshLayout.refreshFinish(0);
            return;
        }
        if (userId != null) {
            // Example: userId "42" gives the relative path "api/userinfo/42".
            String url = "api/userinfo/" + userId;
            userInfoRequest = apiService.getUser(url)
                    .compose(getRxTransformer()).subscribe(new Subscriber() {
                @Override
                public void onNext(Object o) {
                    handleUserInfo((UserInfo) o);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // A failed profile request ends the pull animation, and the three lists are
                    // not requested.
                    ToastUtils.showToast(HomePageActivity.this, "获取用户信息失败");
                    pullRefreshLayout.refreshFinish(0);
                }

                // Applies a fetched profile in this order: avatar, name and badge; cached
                // preferences on the own page; sex icon; counts; follow button. It then sets
                // userId and userInfo before loading the three lists, so their requests carry the
                // server's id. A null profile leaves the screen as it was.
                private void handleUserInfo(UserInfo userinfo) {
                    if (null != userinfo) {
                        GlideUtils.loadImageWithPlaceholder(HomePageActivity.this, userinfo.getAvatar_large(), headImage, R.mipmap.ic_default_circle_head_large);
                        nickname = userinfo.getNickname();
                        avatarUrl = userinfo.getAvatar_large();
                        vipLevel = userinfo.getVip();
                        shieldLevel = userinfo.getShield();
                        nameText.setText(ListUtil.nullToEmpty(userinfo.getNickname()));
                        // Shield 1 and 2 always show the badge: the vip image when vip is 1,
                        // otherwise the copper or silver image. Shield 3 has its own pair of gold
                        // images chosen by vip. Any other shield shows the vip image only when vip
                        // is 1 and hides the badge otherwise. Example: shield 2 with vip 0 shows
                        // the silver image.
                        int type = userinfo.getShield();
                        if (1 == type) {
                            vipImage.setVisibility(View.VISIBLE);
                            if (1 == userinfo.getVip()) {
                                vipImage.setBackgroundResource(R.mipmap.ic_vip_big);
                            } else {
                                vipImage.setBackgroundResource(R.mipmap.ic_shield_copper_big);
                            }
                        } else if (2 == type) {
                            vipImage.setVisibility(View.VISIBLE);
                            if (1 == userinfo.getVip()) {
                                vipImage.setBackgroundResource(R.mipmap.ic_vip_big);
                            } else {
                                vipImage.setBackgroundResource(R.mipmap.ic_shield_silver_big);
                            }
                        } else if (3 == type) {
                            vipImage.setVisibility(View.VISIBLE);
                            if (1 == userinfo.getVip()) {
                                vipImage.setBackgroundResource(R.mipmap.ic_shield_gold_s_big);
                            } else {
                                vipImage.setBackgroundResource(R.mipmap.ic_shield_gold_big);
                            }
                        } else {
                            if (1 == userinfo.getVip()) {
                                vipImage.setVisibility(View.VISIBLE);
                                vipImage.setBackgroundResource(R.mipmap.ic_vip_big);
                            } else {
                                vipImage.setVisibility(View.INVISIBLE);
                            }
                        }

                        // On the user's own page, the fresh nickname, avatar, vip and shield are
                        // saved to preferences for other screens.
                        if (preferences.getUserId().equals(userId)) {
                            preferences.setNicName(userinfo.getNickname());
                            preferences.setHeadUrl(userinfo.getAvatar_large());
                            preferences.setVip(userinfo.getVip());
                            preferences.setShield(userinfo.getShield());
                        }
                        // Sex 1 and 2 each pick their own icon. Any other value hides the icon but
                        // keeps its space.
                        if (userinfo.getSex() == 1) {
                            sexIcon.setImageResource(R.mipmap.ic_mine_male_yo);
                        } else if (userinfo.getSex() == 2) {
                            sexIcon.setImageResource(R.mipmap.ic_mine_remale_yo);
                        } else {
                            sexIcon.setVisibility(View.INVISIBLE);
                        }
                        themeCountText.setText(userinfo.getMsg_cnt());
                        followCountText.setText(userinfo.getFlw_cnt());
                        fansCountText.setText(userinfo.getFan_cnt());
                        // userId is replaced before the list loads below, which put it into their
                        // parameters.
                        userId = userinfo.getUser_id();
                        userInfo = userinfo;
                        updateFollowState(userinfo);
                        sanctumAdapter.setUserInfo(userInfo);
                        // The post-list reply calls refreshFinish, so a pull-refresh animation
                        // lasts until posts arrive.
                        loadPosts(false);
                        loadFollows(false);
                        loadFans(false);
                    }
                }
            });
        } else {
            ToastUtils.showToast(this, "获取用户信息失败");
        }
    }

    /**
     * 进行刷新的方法
     */
    private void refreshUserInfo() {
        // A lighter reload used after follow changes. It updates only the counts, userId and
        // userInfo, then reloads the follow and fan lists from their first page; avatar, badge,
        // follow button and posts are untouched. With a null userId the path is "api/userinfo"
        // with no suffix. A network failure only shows a toast.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            return;
        }
        String url = "api/userinfo";
        if (userId != null) {
            url += "/" + userId;
        }
        userInfoRefreshRequest = apiService.getUser(url)
                .compose(getRxTransformer()).subscribe(new Subscriber() {

                    @Override
                    public void onNext(Object o) {
                        handleUserInfo((UserInfo) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(HomePageActivity.this, "获取用户信息失败");
                    }

                    private void handleUserInfo(UserInfo userinfo) {
                        if (null != userinfo) {
                            themeCountText.setText(userinfo.getMsg_cnt());
                            followCountText.setText(userinfo.getFlw_cnt());
                            fansCountText.setText(userinfo.getFan_cnt());
                            userId = userinfo.getUser_id();
                            userInfo = userinfo;
                            loadFollows(false);
                            loadFans(false);
                        }
                    }
                });
    }

    /**
     * 获取帖子列表
     */
    private void loadPosts(final boolean loadMore) {
        // loadMore false replaces the list starting from 0; true appends from the current card
        // count. The loading flag is reset here only for load-more, because callers set it only
        // then.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            if (loadMore) {
                loadingPosts = false;
            }
            return;
        }
        HashMap<String, String> params = new HashMap<>(2);
        /*上拉加载需要判断一下是否含有下拉刷新的实体集合*/
        if (loadMore) {
            List<CardInfo> cards = sanctumAdapter.getData();
            // Example: with 20 cards held, start is "20"; an empty or null list gives "0".
            if (ListUtil.isNotEmpty(cards)) {
                postOffset = cards.size();
            } else {
                postOffset = 0;
            }
        } else {
            postOffset = 0;
        }
        params.put("start", String.valueOf(postOffset));
        params.put("user_id", userId);
        postListRequest = apiService.postCardsPrimary("v2/api/user/post/list", params).compose(getRxTransformer()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                handlePostList((CommentResult) o);
            }

            @Override
            public void onCompleted() {

            }

            // An error ends both the list footer and the outer pull refresh and clears the flag,
            // so the next bottom event can retry.
            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(HomePageActivity.this, "获取列表失败");
                mineList.refreshComplete(5);
                pullRefreshLayout.refreshFinish(0);
                loadingPosts = false;
            }

            private void handlePostList(CommentResult comments) {
                if (comments != null) {
                    HomePageActivity activity = new WeakReference<>(HomePageActivity.this).get();
                    // isDestroyed exists from API 17. On those versions the reply is dropped once
                    // the activity is destroyed, so no adapter or view is touched after teardown.
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }
                    } else {
                        if (activity == null) {
                            return;
                        }
                    }
                    List cards = comments.getData();
                    // A refresh reply clears before adding, and a load-more reply appends. The
                    // clear happens even when the new page is empty, so an emptied post list shows
                    // the empty state.
                    if (!loadMore) {
                        sanctumAdapter.clearData();
                    }
                    if (ListUtil.isNotEmpty(cards)) {
                        activity.sanctumAdapter.addData(cards);
                    }
                    // This page's isNext decides whether later bottom events request another page.
                    activity.hasMorePosts = comments.isNext();
                    activity.mineList.refreshComplete(5);
                    activity.pullRefreshLayout.refreshFinish(0);
                    // The empty view is updated only while the posts tab is showing, so a reply
                    // for a hidden list does not change what the visible tab shows.
                    if (currentTab == 0) {
                        showEmptyView(R.id.ll_theme);
                    }
                    if (loadMore) {
                        loadingPosts = false;
                    }
                }
            }
        });
    }

    /**
     * 获取关注列表
     */
    private void loadFollows(final boolean loadMore) {
        // Load-more requests nextFollowUrl as given, and refresh uses "api/follower/list"; uid is
        // sent in both cases. Unlike loadPosts, onCompleted also clears the flag and completes the
        // footer, so refresh calls end with the flag false too.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            if (loadMore) {
                loadingFollows = false;
            }
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", userId);
        String url;
        if (loadMore) {
            url = nextFollowUrl;
        } else {
            url = "api/follower/list";
        }
        followListRequest = apiService.getFollows(url, params).compose(getRxTransformer()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleFollowList((FollowInfo) o);
            }

            @Override
            public void onCompleted() {
                // Runs after onNext on success, so the flag is cleared for refresh requests and
                // for null bodies as well.
                followList.refreshComplete(5);
                loadingFollows = false;
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(HomePageActivity.this, "获取列表失败");
                followList.refreshComplete(5);
                loadingFollows = false;
            }

            private void handleFollowList(FollowInfo followInfo) {
                if (followInfo != null) {
                    HomePageActivity activity = new WeakReference<>(HomePageActivity.this).get();
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }
                    } else {
                        if (activity == null) {
                            return;
                        }
                    }
                    // Every page overwrites nextFollowUrl, and a null from the server ends paging
                    // for this list.
                    List<FollowInfo.FollowUser> follows = followInfo.getData();
                    if (!loadMore) {
                        followAdapter.clearData();
                    }
                    if (ListUtil.isNotEmpty(follows)) {
                        activity.followAdapter.addData(follows);
                    }
                    activity.nextFollowUrl = followInfo.getNext_page_url();
                    activity.followList.refreshComplete(5);
                    // Only the following tab (currentTab 1) has its empty view updated by this
                    // reply.
                    if (currentTab == 1) {
                        showEmptyView(R.id.ll_follow);
                    }
                    if (loadMore) {
                        loadingFollows = false;
                    }
                }
            }
        });
    }

    /**
     * 获取粉丝列表
     */
    private void loadFans(final boolean loadMore) {
        // Mirrors loadFollows, using "api/fans/list", nextFanUrl and the fans adapter. The empty
        // view is updated only when currentTab is 2.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            if (loadMore) {
                loadingFans = false;
            }
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", userId);
        String url;
        if (loadMore) {
            url = nextFanUrl;
        } else {
            url = "api/fans/list";
        }
        fansListRequest = apiService.getFollowers(url, params).compose(getRxTransformer()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                handleFanList((FollowInfo) o);
            }

            @Override
            public void onCompleted() {
                fansList.refreshComplete(5);
                loadingFans = false;
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showToast(HomePageActivity.this, "获取列表失败");
                fansList.refreshComplete(5);
                loadingFans = false;
            }

            private void handleFanList(FollowInfo followInfo) {
                if (followInfo != null) {
                    HomePageActivity activity = new WeakReference<>(HomePageActivity.this).get();
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (activity == null || activity.isDestroyed()) {
                            return;
                        }
                    } else {
                        if (activity == null) {
                            return;
                        }
                    }
                    List<FollowInfo.FollowUser> follows = followInfo.getData();
                    if (!loadMore) {
                        fansAdapter.clearData();
                    }
                    if (ListUtil.isNotEmpty(follows)) {
                        activity.fansAdapter.addData(follows);
                    }
                    activity.nextFanUrl = followInfo.getNext_page_url();
                    activity.fansList.refreshComplete(5);
                    if (currentTab == 2) {
                        showEmptyView(R.id.ll_fans);
                    }
                    if (loadMore) {
                        loadingFans = false;
                    }
                }
            }
        });
    }

    /**
     * Wraps the adapter in LRecyclerViewAdapter, attaches a refresh header and a load-more footer,
     * and installs load-more and click handlers chosen by type: 1 posts, 2 following, 3 fans. Only
     * the type 1 wrapper is kept in headerAdapter, for single-row updates from the bus.
     */
    private void setupRecyclerView(final LRecyclerView recyclerView, final BaseAdapter adapter, final int type) {
        final LRecyclerViewAdapter lRecyclerAdapter = new LRecyclerViewAdapter(adapter);
        if (type == 1) {
            headerAdapter = lRecyclerAdapter;
        }
        recyclerView.setRefreshHeader(new SSRefreshHeader(this));
        recyclerView.setLoadMoreFooter(new SSLoadingFooter(this));

        recyclerView.setAdapter(lRecyclerAdapter);
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(this));
        recyclerView.setRefreshProgressStyle(23);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setLoadingMoreProgressStyle(22);
        // The list's own pull refresh is off, so only the outer PullToRefreshLayout starts a
        // refresh.
        recyclerView.setPullRefreshEnabled(false);

        recyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Uses the same guard as onScrollToBottom, but for this one list: set the flag,
                // then load. When paging is over, it only calls setNoMore.
                switch (type) {
                    case 1:
                        if (hasMorePosts) {
                            if (!loadingPosts) {
                                loadingPosts = true;
                                loadPosts(true);
                            }
                        } else {
                            recyclerView.setNoMore(true);
                        }
                        break;
                    case 2:
                        if (nextFollowUrl != null) {
                            if (!loadingFollows) {
                                loadingFollows = true;
                                loadFollows(true);
                            }
                        } else {
                            recyclerView.setNoMore(true);
                        }
                        break;
                    case 3:
                        if (nextFanUrl != null) {
                            if (!loadingFans) {
                                loadingFans = true;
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
            case 1: {
                lRecyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Records a view through postStats, then opens the card's detail screen
                        // for a result. The card, its position and the profile are passed under
                        // the card_bundle key.
                        if (ListUtil.isNotEmpty(cardList)) {
                            Bundle bundle = new Bundle();
                            /*添加帖子的点击量的统计*/
                            postStats(cardList.get(position).getMsg_id(), 0, 0);
                            bundle.putSerializable("card_info", (Serializable) cardList.get(position));
                            bundle.putInt("position", position);
                            bundle.putSerializable("user_info", userInfo);
                            ActivityLauncher.startActivityWithBundleForResult(HomePageActivity.this, CardDetailActivity.class, "card_bundle", bundle, REQUEST_CARD_DETAIL);
                        }
                    }
                });
                ((SanctumAdapter) adapter).setForwardListener(new CardClickListener() {
                    @Override
                    public void onCardClick(View view, final CardInfo cardInfo) {
                        // Each forward tap builds a new SharePopup bound to that card. The tapped
                        // target's id picks one of four share calls, and any other id does
                        // nothing.
                        sharePopup = new SharePopup(HomePageActivity.this, new SharePopup.ShareListener() {
                            @Override
                            public void onShareTo(int viewId) {
                                switch (viewId) {
                                    case R.id.fl_weixin:
                                        shareCard(cardInfo);
                                        break;
                                    case R.id.fl_friend:
                                        shareCardTimeline(cardInfo);
                                        break;
                                    case R.id.fl_weibo:
                                        shareCardWeibo(cardInfo);
                                        break;
                                    case R.id.fl_qq:
                                        shareCardQq(cardInfo);
                                        break;
                                }
                            }
                        });
                        sharePopup.show(view);
                    }
                });
                ((SanctumAdapter) adapter).setDeleteListener(new PageSelectListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Removes the deleted post from cardList by position and redraws the inner
                        // adapter. No server call is made here.
                        cardList.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
            }
            case 2: {
                lRecyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (ListUtil.isNotEmpty(followUsers)) {
                            // A followed-user row opens a new HomePageActivity with flw_uid, while
                            // a fan row uses user_id, so each row opens that person's page.
                            ActivityLauncher.startActivityWithSerializable(HomePageActivity.this, HomePageActivity.class, "uid", followUsers.get(position).getFlw_uid());
                        }
                    }
                });
                break;
            }
            case 3: {
                lRecyclerAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (ListUtil.isNotEmpty(fansUsers)) {
                            ActivityLauncher.startActivityWithSerializable(HomePageActivity.this, HomePageActivity.class, "uid", fansUsers.get(position).getUser_id());
                        }
                    }
                });
                break;
            }

        }

    }

    /**
     * Cancels each pending network request and bus subscription that is still active, then asks
     * the three adapters to cancel requests they started. This keeps replies and bus events from
     * running against a destroyed page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        /*取消请求的前提是请求不为空，且未被取消订阅*/
        if (userInfoRequest != null && !userInfoRequest.isUnsubscribed()) {
            userInfoRequest.unsubscribe();
        }
        if (postListRequest != null && !postListRequest.isUnsubscribed()) {
            postListRequest.unsubscribe();
        }
        if (followListRequest != null && !followListRequest.isUnsubscribed()) {
            followListRequest.unsubscribe();
        }
        if (fansListRequest != null && !fansListRequest.isUnsubscribed()) {
            fansListRequest.unsubscribe();
        }
        if (followActionRequest != null && !followActionRequest.isUnsubscribed()) {
            followActionRequest.unsubscribe();
        }

        if (postSubscription != null && !postSubscription.isUnsubscribed()) {
            postSubscription.unsubscribe();
        }

        if (followSubscription != null && !followSubscription.isUnsubscribed()) {
            followSubscription.unsubscribe();
        }

        if (userSubscription != null && !userSubscription.isUnsubscribed()) {
            userSubscription.unsubscribe();
        }
        if (cardSubscription != null && !cardSubscription.isUnsubscribed()) {
            cardSubscription.unsubscribe();
        }
        if (notifSubscription != null && !notifSubscription.isUnsubscribed()) {
            notifSubscription.unsubscribe();
        }
        if (userInfoRefreshRequest != null && !userInfoRefreshRequest.isUnsubscribed()) {
            userInfoRefreshRequest.unsubscribe();
        }
        if (topicSubscription != null && !topicSubscription.isUnsubscribed()) {
            topicSubscription.unsubscribe();
        }
        if (followAdapter != null) {
            followAdapter.cancelFollowRequest();
        }
        if (fansAdapter != null) {
            fansAdapter.cancelFollowRequest();
        }
        if (sanctumAdapter != null) {
            sanctumAdapter.cancelRequests();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_head:
                // Only the user's own avatar opens the profile editor. On other users' pages,
                // tapping the avatar does nothing.
                if (preferences.getUserId().equals(userId)) {
                    ActivityLauncher.startActivityWithSerializable(this, UserInfoActivity.class, "user_info", userInfo);
                }
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_mine_yo_him:
                // Opens chat using the last loaded profile fields. Before any profile loads, the
                // name and avatar are empty strings and both levels are 0.
                ActivityLauncher.startChatActivity(this, userId, nickname, avatarUrl, vipLevel, shieldLevel);
                break;
            case R.id.tv_top:
                // The back-to-top action resets the outer scroll and every list.
                scrollView.scrollTo(0, 0);
                mineList.scrollToTop();
                fansList.scrollToTop();
                followList.scrollToTop();
                break;
            case R.id.iv_setup:
                // Settings opens only after a profile has loaded.
                if (null != userInfo) {
                    ActivityLauncher.startActivityWithSerializable(this, SetupActivity.class, "user_info", userInfo);
                }
                break;
            case R.id.ll_message:
                // On the own page, this clears the notice icon and opens the inbox. Otherwise it
                // toggles follow from the cached isflw: 0 or 2 follow, other values unfollow.
                // Nothing happens before a profile loads.
                if (preferences.getUserId().equals(userId)) {
                    noticeIcon.setImageResource(R.mipmap.ic_message_no_notice);
                    ActivityLauncher.startActivity(this, NewsActivity.class);
                } else if (null != userInfo) {
                    if (userInfo.getIsflw() == 0 || userInfo.getIsflw() == 2) {
                        followUser();
                    } else {
                        unfollowUser();
                    }
                }
                break;
            case R.id.ll_theme:
                // Posts tab: shows only mineList, hides the first divider and shows the second,
                // then refreshes the empty view for this tab.
                currentTab = 0;
                themeLayout.setBackgroundColor(getResources().getColor(R.color.color_424242));
                followLayout.setBackgroundResource(0);
                fansLayout.setBackgroundColor(0);
                lineView1.setVisibility(View.INVISIBLE);
                lineView2.setVisibility(View.VISIBLE);
                mineList.setVisibility(View.VISIBLE);
                followList.setVisibility(View.GONE);
                fansList.setVisibility(View.GONE);
                showEmptyView(R.id.ll_theme);
                themeTitleText.setTextColor(getResources().getColor(R.color.color_ffffff));
                followTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                fansTitleText.setTextColor(getResources().getColor(R.color.color_757575));

                themeCountText.setTextColor(getResources().getColor(R.color.color_ffffff));
                followCountText.setTextColor(getResources().getColor(R.color.color_616161));
                fansCountText.setTextColor(getResources().getColor(R.color.color_616161));
                break;
            case R.id.ll_follow:
                // Following tab: both dividers hidden and only followList shown.
                currentTab = 1;
                themeLayout.setBackgroundResource(0);
                followLayout.setBackgroundColor(getResources().getColor(R.color.color_424242));
                fansLayout.setBackgroundResource(0);
                lineView1.setVisibility(View.INVISIBLE);
                lineView2.setVisibility(View.INVISIBLE);
                mineList.setVisibility(View.GONE);
                followList.setVisibility(View.VISIBLE);
                fansList.setVisibility(View.GONE);
                showEmptyView(R.id.ll_follow);
                themeTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                followTitleText.setTextColor(getResources().getColor(R.color.color_ffffff));
                fansTitleText.setTextColor(getResources().getColor(R.color.color_757575));

                themeCountText.setTextColor(getResources().getColor(R.color.color_616161));
                followCountText.setTextColor(getResources().getColor(R.color.color_ffffff));
                fansCountText.setTextColor(getResources().getColor(R.color.color_616161));
                break;
            case R.id.ll_fans:
                // Fans tab: only the first divider shown and only fansList visible.
                currentTab = 2;
                themeLayout.setBackgroundResource(0);
                followLayout.setBackgroundResource(0);
                fansLayout.setBackgroundColor(getResources().getColor(R.color.color_424242));
                lineView1.setVisibility(View.VISIBLE);
                lineView2.setVisibility(View.INVISIBLE);
                mineList.setVisibility(View.GONE);
                followList.setVisibility(View.GONE);
                fansList.setVisibility(View.VISIBLE);
                showEmptyView(R.id.ll_fans);
                themeTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                followTitleText.setTextColor(getResources().getColor(R.color.color_757575));
                fansTitleText.setTextColor(getResources().getColor(R.color.color_ffffff));

                themeCountText.setTextColor(getResources().getColor(R.color.color_616161));
                followCountText.setTextColor(getResources().getColor(R.color.color_616161));
                fansCountText.setTextColor(getResources().getColor(R.color.color_ffffff));
                break;
        }
    }

    /**
     * 关注用户
     */
    private void followUser() {
        // Sends the shown user's id, nickname and avatar. It needs userInfo to be non-null, which
        // the onClick caller checks.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("flw_uid", userInfo.getUser_id());
        params.put("flw_uname", userInfo.getNickname());
        params.put("flw_headimgurl", userInfo.getAvatar_large());
        followActionRequest = apiService.postAction("v2/api/follow/a", params).compose(getRxTransformer()).subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleHttpResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(HomePageActivity.this, "关注失败");
                    }

                    // On a non-null reply, the cached isflw moves from 0 to 1 or from 2 to 3, and
                    // other values are left as they are. The button is redrawn, and the FollowInfo
                    // posted on the bus makes this page refresh its counts and lists.
                    private void handleHttpResult(HttpResult followRs) {
                        if (null != followRs) {
                            if (userInfo.getIsflw() == 0) {
                                userInfo.setIsflw(1);
                            } else if (userInfo.getIsflw() == 2) {
                                userInfo.setIsflw(3);
                            }
                            updateFollowState(userInfo);
                            RxBus.getInstance().post(new FollowInfo());
                        }
                    }
                }
        );
    }

    /**
     * 取消关注
     */
    private void unfollowUser() {
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            return;
        }
        HashMap<String, String> params = new HashMap<>(1);
        // Unfollowing needs only the target's id.
        params.put("flw_uid", userInfo.getUser_id());
        followActionRequest = apiService.postAction("v2/api/follow/d", params).compose(getRxTransformer()).subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleHttpResult((HttpResult) o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(HomePageActivity.this, "取消关注失败");
                    }

                    // Reverses the follow mapping: 1 becomes 0 and 3 becomes 2. Example: mutual
                    // (3) becomes 2, and updateFollowState then shows the follow button again.
                    private void handleHttpResult(HttpResult unfollowRs) {
                        if (null != unfollowRs) {
                            if (userInfo.getIsflw() == 1) {
                                userInfo.setIsflw(0);
                            } else if (userInfo.getIsflw() == 3) {
                                userInfo.setIsflw(2);
                            }
                            updateFollowState(userInfo);
                            RxBus.getInstance().post(new FollowInfo());
                        }
                    }
                }
        );
    }

    @Override
    public void onDoubleClick() {
        // Does the same as tapping the back-to-top text.
        scrollView.scrollTo(0, 0);
        mineList.scrollToTop();
        fansList.scrollToTop();
        followList.scrollToTop();
    }
}
