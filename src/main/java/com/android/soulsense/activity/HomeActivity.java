package com.android.soulsense.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.abs.ClickHandler;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.fragment.FragmentFactory;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.ConfigInfo;
import com.android.soulsense.modle.HuaweiNotify;
import com.android.soulsense.modle.UnReadInfo;
import com.android.soulsense.modle.UnReadNumInfo;
import com.android.soulsense.modle.UnReadSysNumInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.modle.VerInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.DeviceInfo;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * The launcher and main screen: four bottom tabs (R.id.rb_sanctum, rb_fetishism, rb_enlightenment,
 * rb_mine) whose fragments come from FragmentFactory. Every login path ends here. Without a stored
 * session (token empty or expired) it opens WXLoginActivity and finishes. Push cold starts arrive
 * with the extra "mi_push_msg". Result codes sent back by CardActivity/ChallengeActivity switch tabs
 * and pages.
 */
public class HomeActivity extends ShareActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private RadioGroup tabGroup;
    private TextView yoBadge;
    private SparseArray<BaseFragment> tabFragments = new SparseArray<>(4);
    private int currentTab;
    private int previousTab;
    /** The tab that the click being handled has just checked (a RadioButton checks before its click listener runs). */
    private int switchedTab;
    /**
     * Set by onReady before MineFragment opens NewsActivity for result (request 100) through this
     * activity, so the result is handed back to MineFragment.
     */
    private boolean newsOpened;
    private boolean loggedIn;
    /** The unread counts of the latest answer, handed to the Mine tab when it is made. */
    private UnReadInfo unread;
    private AppPreferences settings;
    private ApiService apiService;
    private Subscription notifySubscription;
    private Subscription pgcDetailSubscription;
    private Subscription battleSubscription;
    private Subscription configSubscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initViews() {
        settings = AppPreferences.getInstance(getApplicationContext());
        // A session is the token and expiry (seconds) stored by every login path.
        String token = settings.getWxAccessToken();
        loggedIn = !TextUtils.isEmpty(token) && settings.getWxExpiresIn() * 1000 >= System.currentTimeMillis();
        if (!loggedIn) {
            ActivityLauncher.startActivity(this, WXLoginActivity.class);
            finish();
            return;
        }
        apiService = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);
        tabGroup = findViewById(R.id.rg_home_tab);
        yoBadge = findViewById(R.id.tv_yo_badge);
        tabGroup.setOnCheckedChangeListener(this);
        for (int i = 0; i < tabGroup.getChildCount(); i++) {
            tabGroup.getChildAt(i).setOnClickListener(this);
        }
        findViewById(R.id.tv_home_post).setOnClickListener(this);
        tabGroup.check(R.id.rb_sanctum);
        switchedTab = 0;
    }

    @Override
    protected void initShare() {
        if (!loggedIn) {
            return;
        }
        notifySubscription = RxBus.getInstance().observe(HuaweiNotify.class)
                .subscribe(new Action1<HuaweiNotify>() {
                    @Override
                    public void call(HuaweiNotify notify) {
                        handleSchemeUri(notify.getMessage(), 0);
                    }
                });
        handleSchemeUri(getIntent().getStringExtra("mi_push_msg"), 0);
        loadConfig();
        checkVersion();
        loadUnreadCount();
        loadNickname();
        if (!settings.isNotPrompt()) {
            ActivityLauncher.scheduleOpenNotify(this);
        }
    }

    /**
     * Asks the server how many messages and system notices came since each list was last read
     * (the time stamps MessageFragment and NotifFragment store). The counts go to the Mine tab: as
     * its arguments when it is made, on the bus when it is shown already; a notice sets the dot
     * that NewsActivity shows.
     */
    private void loadUnreadCount() {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("msg_time", String.valueOf(settings.getMsgTimeStamp()));
        params.put("notif_time", String.valueOf(settings.getNotifTimeStamp()));
        apiService.postUnreadCount("v2/api/notify/unread", params).compose(this.<HttpResult<UnReadInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<UnReadInfo>>() {
                    @Override
                    public void onNext(HttpResult<UnReadInfo> result) {
                        unread = result == null ? null : result.getData();
                        if (unread == null) {
                            return;
                        }
                        if (unread.getSys_num() > 0) {
                            settings.setSysRemind(true);
                        }
                        UnReadNumInfo num = new UnReadNumInfo();
                        num.setNum(unread.getNum());
                        RxBus.getInstance().post(num);
                        UnReadSysNumInfo sysNum = new UnReadSysNumInfo();
                        sysNum.setNum(unread.getSys_num());
                        RxBus.getInstance().post(sysNum);
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * A session starts here: the signed-in user's nickname is stored for the screens that send it
     * (ChatActivity, BattleMessenger).
     */
    private void loadNickname() {
        apiService.getUser("api/userinfo/" + settings.getUserId()).compose(this.<UserInfo>getRxTransformer())
                .subscribe(new Subscriber<UserInfo>() {
                    @Override
                    public void onNext(UserInfo userInfo) {
                        if (userInfo != null) {
                            settings.setNicName(userInfo.getNickname());
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Asks the server for the current Android version (api/version). Another version than the
     * installed one marks an update with its APK URL, which MineFragment and SetupActivity show and
     * SetupActivity downloads.
     */
    private void checkVersion() {
        apiService.getVersion("api/version").compose(this.<HttpResult<VerInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<VerInfo>>() {
                    @Override
                    public void onNext(HttpResult<VerInfo> result) {
                        VerInfo version = result == null ? null : result.getData();
                        if (version != null && !TextUtils.isEmpty(version.getAndroid())) {
                            settings.setVersionUpdate(!version.getAndroid().equals(DeviceInfo.getVersionName(HomeActivity.this)));
                            settings.setVersionUpdateUrl(version.getAndroid_url());
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        showTab(checkedId, -1);
        switchedTab = checkedId;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_home_post) {
            ActivityLauncher.startActivity(this, AddActivity.class);
            return;
        }
        // A tap on the tab already shown takes that tab's page back to its top.
        boolean switched = view.getId() == switchedTab;
        switchedTab = 0;
        if (view.getId() == currentTab && view instanceof RadioButton && !switched) {
            BaseFragment fragment = tabFragments.get(currentTab);
            if (fragment != null) {
                fragment.onDoubleClick();
            }
        }
    }

    /**
     * Shows the tab's fragment. With a page position (>= 0) the tab's fragment is made again with
     * the arguments {"position": position}, which SanctumFragment and EnlightenmentFragment read.
     */
    private void showTab(int tabId, int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BaseFragment fragment = tabFragments.get(tabId);
        if (fragment != null && position >= 0) {
            transaction.remove(fragment);
            tabFragments.remove(tabId);
            fragment = null;
        }
        for (int i = 0; i < tabFragments.size(); i++) {
            if (tabFragments.keyAt(i) != tabId) {
                transaction.hide(tabFragments.valueAt(i));
            }
        }
        if (fragment == null) {
            fragment = FragmentFactory.create(tabId);
            if (position >= 0) {
                Bundle arguments = new Bundle();
                arguments.putInt("position", position);
                fragment.setArguments(arguments);
            } else if (tabId == R.id.rb_mine && unread != null) {
                Bundle arguments = new Bundle();
                arguments.putString("uid", settings.getUserId());
                arguments.putBoolean("point_show", unread.getNum() > 0);
                arguments.putInt("unreadnum", unread.getNum());
                arguments.putInt("sysunreadnum", unread.getSys_num());
                fragment.setArguments(arguments);
            }
            tabFragments.put(tabId, fragment);
            transaction.add(R.id.fl_home_content, fragment, String.valueOf(tabId));
        } else {
            transaction.show(fragment);
        }
        transaction.commitAllowingStateLoss();
        if (currentTab != tabId) {
            previousTab = currentTab;
        }
        currentTab = tabId;
    }

    /**
     * Selects a tab (checking its radio button without a second switch) on the given page.
     */
    private void switchTab(int tabId, int position) {
        tabGroup.setOnCheckedChangeListener(null);
        tabGroup.check(tabId);
        tabGroup.setOnCheckedChangeListener(this);
        showTab(tabId, position);
    }

    /**
     * The sanctum pages are video, all, concern when the video page is shown (ugc video isHide 0),
     * otherwise all, concern.
     */
    private int sanctumPage(int pageWithVideo) {
        if (settings.getUgcVideoIsHide() == 0) {
            return pageWithVideo;
        }
        return Math.max(pageWithVideo - 1, 0);
    }

    /**
     * Tapping the placeholder card: the Enlightenment tab on its first page.
     */
    public void showEnlightenmentFirst() {
        switchTab(R.id.rb_enlightenment, 0);
    }

    /** MineFragment registers itself here; a re-tap on its tab goes to its onDoubleClick as on the other tabs. */
    public void setSetupClickListener(ClickHandler clickHandler) {
    }

    /**
     * Back icon of a tab page: returns to the tab shown before, or the first tab.
     */
    public void goBack() {
        int tab = previousTab != 0 && previousTab != currentTab ? previousTab : R.id.rb_sanctum;
        switchTab(tab, -1);
    }

    public void onReady() {
        newsOpened = true;
    }

    public void updateYoBadge(int unread) {
        if (yoBadge == null) {
            return;
        }
        if (unread > 0) {
            yoBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
            yoBadge.setVisibility(View.VISIBLE);
        } else {
            yoBadge.setVisibility(View.GONE);
        }
    }

    /**
     * 处理跳转链接URI (as CardActivity.handleSchemeUri, but the targets of the tabs are shown here)
     *
     * @param uri
     * @param from  启动来源
     */
    public void handleSchemeUri(String uri, int from) {
        if (!TextUtils.isEmpty(uri)) {
            Uri schemeUri = Uri.parse(uri);
            if ("sscommunity".equals(schemeUri.getScheme())) {
                String host = schemeUri.getHost();
                String id = schemeUri.getQueryParameter("id");
                String type = schemeUri.getQueryParameter("type");
                if ("pgc".equals(host)) {
                    if (TextUtils.equals("article", type)) {
                        //PGC文章
                        switchTab(R.id.rb_enlightenment, 0);
                    } else if (TextUtils.equals("battle", type)) {
                        //PGC作战
                        switchTab(R.id.rb_enlightenment, 1);
                    } else {
                        //拉取后台，判断详情
                        loadPgcDetail(id);
                    }
                } else if ("ugc".equals(host)) {
                    String subType = schemeUri.getQueryParameter("subtype");
                    if (TextUtils.equals("all", type)) {
                        switchTab(R.id.rb_sanctum, sanctumPage(1));
                    } else if (TextUtils.equals("follow", type)) {
                        switchTab(R.id.rb_sanctum, sanctumPage(2));
                    } else if (TextUtils.equals("video", type)) {
                        switchTab(R.id.rb_sanctum, 0);
                    } else if (!TextUtils.isEmpty(subType)) {
                        ActivityLauncher.startActivityWithSerializables(
                                this, CardDetailActivity.class,
                                "id", id, "subtype", subType);
                    } else {
                        ActivityLauncher.startActivityWithSerializable(
                                this, CardDetailActivity.class, "id", id);
                    }
                } else if ("battle".equals(host)) {
                    loadBattle(id);
                } else if ("h5".equals(host)) {
                    String url = schemeUri.getQueryParameter("url");
                    ActivityLauncher.startActivityWithSerializables(
                            this, X5WebActivity.class, "url", url, "from", from);
                } else if ("msg".equals(host)) {
                    String notifyType = settings.getNotifyType();
                    if (TextUtils.equals("sys", notifyType)) {
                        ActivityLauncher.startActivityWithSerializable(this, NewsActivity.class, "from", 1);
                    } else {
                        ActivityLauncher.startActivity(this, NewsActivity.class);
                    }
                } else if ("shop".equals(host)) {
                    switchTab(R.id.rb_enlightenment, 2);
                } else if ("topic".equals(host)) {
                    switchTab(R.id.rb_sanctum, -1);
                } else if ("im".equals(host)) {
                    switchTab(R.id.rb_fetishism, -1);
                }
            }
        }
    }

    private void loadPgcDetail(String msgId) {
        if (!DeviceUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            return;
        }
        HashMap<String, String> params = new HashMap<>(1);
        params.put("msg_id", msgId);
        pgcDetailSubscription = apiService.postArticle("v2/api/pgc/detail", params).compose(this.<HttpResult<ArticleInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<ArticleInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(getApplicationContext(), "获取帖子信息失败");
                    }

                    @Override
                    public void onNext(HttpResult<ArticleInfo> result) {
                        if (result != null && result.getData() != null) {
                            ArticleInfo article = result.getData();
                            if (article.getCtype() == 1) {
                                ActivityLauncher.startActivityWithThreeSerializables(
                                        HomeActivity.this, X5WebActivity.class,
                                        "url", article.getUrl(),
                                        "from", 2,
                                        "article_info", article);
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("card_info", article);
                                bundle.putInt("from", 1);
                                ActivityLauncher.startActivityWithBundleForResult(HomeActivity.this,
                                        VideoDetailActivity.class, "card_bundle", bundle, 202);
                            }
                        }
                    }
                });
    }

    private void loadBattle(String bId) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("b_id", bId);
        battleSubscription = apiService.postBattle("v2/api/battle/info", params).compose(this.<HttpResult<BattleInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<BattleInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeActivity", "e " + e.toString());
                    }

                    @Override
                    public void onNext(HttpResult<BattleInfo> result) {
                        BattleInfo battle = result == null ? null : result.getData();
                        if (battle != null) {
                            int status = battle.getStatus();
                            if (status == 2 || status == 3) {
                                ActivityLauncher.startActivityWithSerializable(HomeActivity.this, BattlePrepareActivity.class, "battle_info", battle);
                            } else {
                                switchTab(R.id.rb_enlightenment, 1);
                            }
                        }
                    }
                });
    }

    /**
     * Loads the app config (api/config) and stores it in the settings that the screens read: the
     * post tags and default page, the feed pages and their banners, the search names, limits and
     * default images.
     */
    private void loadConfig() {
        configSubscription = apiService.getConfig("api/config").compose(this.<HttpResult<ConfigInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<ConfigInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("HomeActivity", "e " + e.toString());
                    }

                    @Override
                    public void onNext(HttpResult<ConfigInfo> result) {
                        ConfigInfo config = result == null ? null : result.getData();
                        if (config != null) {
                            saveConfig(config);
                        }
                    }
                });
    }

    private void saveConfig(ConfigInfo config) {
        settings.setDefaultTab(config.getDefault_tab());
        settings.setDefaultPhotoTag(config.getDefault_photo_tag());
        settings.setDefaultVoiceTag(config.getDefault_voice_tag());
        settings.setSearchTabList(config.getSearch_tab());
        // A post page already open takes the tags from the bus.
        RxBus.getInstance().post(config.getSearch_tab());
        settings.setSearchUserList(config.getSearch_user());
        settings.setMusicShow(config.isMusic_show());
        settings.setYoClickInterval(config.getYo_click_interval());
        settings.setMaxVideoSize(config.getMax_video_size());
        settings.setBattleOpUrl(config.getBattle_op_url());
        settings.setLargerUrl(config.getLarger_url());
        settings.setSmallUrl(config.getSmall_url());
        settings.setUgcDefaultShow(config.getUgc_default_show());
        settings.setUgcVideoIsHide(config.getUgc_video_is_hide());
        ConfigInfo.OperationBean.SwiperBean swiper = config.getOperation().getSwiper();
        Gson gson = new Gson();
        settings.setAllIsHide(swiper.getAll().getIs_hide());
        settings.setSwiperAllUrl(swiper.getAll().getUrl());
        settings.setSwiperAllImg(swiper.getAll().getImg());
        settings.setSwiperAllShare(gson.toJson(swiper.getAll().getShare()));
        settings.setSwiperAllCanShare(swiper.getAll().getCan_share());
        settings.setFollowIsHide(swiper.getFollow().getIs_hide());
        settings.setSwiperFollowUrl(swiper.getFollow().getUrl());
        settings.setSwiperFollowImg(swiper.getFollow().getImg());
        settings.setSwiperFollowShare(gson.toJson(swiper.getFollow().getShare()));
        settings.setSwiperFollowCanShare(swiper.getFollow().getCan_share());
        settings.setVideoIsHide(swiper.getVideo().getIs_hide());
        settings.setSwiperVideoUrl(swiper.getVideo().getUrl());
        settings.setSwiperVideoImg(swiper.getVideo().getImg());
        settings.setArticleIsHide(swiper.getArticle().getIs_hide());
        settings.setSwiperArticleUrl(swiper.getArticle().getUrl());
        settings.setSwiperArticleImg(swiper.getArticle().getImg());
        settings.setSwiperArticleShare(gson.toJson(swiper.getArticle().getShare()));
        settings.setSwiperArticleCanShare(swiper.getArticle().getCan_share());
        settings.setBattleIsHide(swiper.getBattle().getIs_hide());
        settings.setSwiperBattleUrl(swiper.getBattle().getUrl());
        settings.setSwiperBattleImg(swiper.getBattle().getImg());
        settings.setSwiperBattleShare(gson.toJson(swiper.getBattle().getShare()));
        settings.setSwiperBattleCanShare(swiper.getBattle().getCan_share());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!loggedIn) {
            return;
        }
        if (requestCode == 100 && newsOpened) {
            newsOpened = false;
            BaseFragment mine = tabFragments.get(R.id.rb_mine);
            if (mine != null) {
                mine.onActivityResult(requestCode, resultCode, data);
            }
        }
        switch (resultCode) {
            case 207:
            case 500:
                //首页
                switchTab(R.id.rb_sanctum, -1);
                break;
            case 210:
                //作战
                switchTab(R.id.rb_enlightenment, 1);
                break;
            case 211:
                //全部页
                switchTab(R.id.rb_sanctum, sanctumPage(1));
                break;
            case 212:
                //PGC文章
                switchTab(R.id.rb_enlightenment, 0);
                break;
            case 213:
                //关注页
                switchTab(R.id.rb_sanctum, sanctumPage(2));
                break;
            case 214:
                //商品列表页
                switchTab(R.id.rb_enlightenment, 2);
                break;
            case 216:
                //话题列表页
                switchTab(R.id.rb_sanctum, -1);
                break;
            case 217:
                //IM首页
                switchTab(R.id.rb_fetishism, -1);
                break;
            case 218:
                //视频列表页
                switchTab(R.id.rb_sanctum, 0);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (notifySubscription != null && !notifySubscription.isUnsubscribed()) {
            notifySubscription.unsubscribe();
        }
        if (pgcDetailSubscription != null && !pgcDetailSubscription.isUnsubscribed()) {
            pgcDetailSubscription.unsubscribe();
        }
        if (battleSubscription != null && !battleSubscription.isUnsubscribed()) {
            battleSubscription.unsubscribe();
        }
        if (configSubscription != null && !configSubscription.isUnsubscribed()) {
            configSubscription.unsubscribe();
        }
    }
}
