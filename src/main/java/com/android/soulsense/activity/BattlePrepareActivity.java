/*
 * Shows the screen before a battle starts. It lays out the poster, the avatars and the names,
 * scaled from a 720-pixel-wide design, and chooses which buttons to show from the page type and
 * whether the current user is one of the two players. It then asks the server for the time and
 * either opens the play or mic screen at once, or runs a countdown that opens it when the
 * remaining value drops below 61. Viewers can subscribe once, and share buttons open a share
 * popup. On pages whose type is not 1, players prefetch beat audio. onDestroy releases the
 * requests, the countdown and the keep-screen-on flag.
 */
package com.android.soulsense.activity;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.modle.TimeInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.FileUtils2;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.TimeFormat;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.google.gson.Gson;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对战开始前的准备页
 */
public class BattlePrepareActivity extends ShareAnalyActivity implements View.OnClickListener, WbShareCallback {
    /**
     * Read from the "battle_info" intent extra and used by nearly every method; the share paths
     * also need its share object to be non-null.
     */
    private BattleInfo battleInfo;
    private ImageView backView,shareView;
    private ImageView mainAvatarView, subAvatarView, subscribeView,shareFriendView,canvassView;
    private TextView mainNameView, subNameView, startTimeView;

    private BattleCountdown countdown;

    /**
     * 比赛开始时间和服务器时间
     */
    private long startTime, serverTime;

    private ImageView bgView;
    /**
     * Device width in pixels, and the poster height derived from it at the 720:406 design aspect.
     */
    private int screenWidth, posterHeight;
    /**
     * Starts true and is cleared on the first countdown tick that launches the next screen, so
     * later ticks cannot launch it again.
     */
    private boolean jumpPending = true;

    private ApiService apiService;
    /**
     * Kept so onDestroy can unsubscribe any request still running.
     */
    private Subscription subscribeSubscription, timeSubscription;
    private AppPreferences prefs;
    /**
     * Read from preferences and compared with equals against the two player ids, so it must be
     * non-null whenever battleInfo is present.
     */
    private String userId;

    private SharePopup shareDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_battle_prepare;
    }

    @Override
    protected void initViews() {
        bgView = (ImageView) findViewById(R.id.iv_bg);
        subscribeView = (ImageView) findViewById(R.id.iv_subscribe);
        backView = (ImageView) findViewById(R.id.iv_back);
        shareView = (ImageView) findViewById(R.id.iv_share);
        mainAvatarView = (ImageView) findViewById(R.id.iv_main);
        subAvatarView = (ImageView) findViewById(R.id.iv_sub);
        shareFriendView=(ImageView)findViewById(R.id.iv_share_friend);
        canvassView=(ImageView)findViewById(R.id.iv_canvass);

        startTimeView = (TextView) findViewById(R.id.tv_game_start_time);
        mainNameView = (TextView) findViewById(R.id.tv_main_name);
        subNameView = (TextView) findViewById(R.id.tv_sub_name);
        countdown = (BattleCountdown) findViewById(R.id.chronometer);

        shareView.setVisibility(View.VISIBLE);

        subscribeView.setOnClickListener(this);
        backView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        shareFriendView.setOnClickListener(this);
        canvassView.setOnClickListener(this);
    }

    @Override
    protected void initShareViews() {
        // If the extra is missing, the activity finishes and returns before the window flag, the
        // layout, the time request or the buttons are set up. The method relies on the views found
        // in initViews already being assigned.
        battleInfo = (BattleInfo) getIntent().getSerializableExtra("battle_info");
        if (battleInfo == null) {
            finish();
            return;
        }

        // Keeps the display awake during the countdown; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);

        // start_time is in seconds and is stored in milliseconds so it can be compared with
        // serverTime; the next line divides it back for the relative-time text.
        startTime = battleInfo.getStart_time() * 1000L;

        startTimeView.setText(String.format(getResources().getString(R.string.game_start_time), TimeFormat.formatRelativeTime(startTime / 1000L)));
        backView.setVisibility(View.VISIBLE);

        this.screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        // For example, a 1080-pixel-wide screen gives 1080 × 406 / 720 = 609 pixels of poster
        // height.
        posterHeight = (int) ((double) this.screenWidth * 406 / 720);
        // Scale factor from design pixels to device pixels: at 1080 wide it is 1.5, so the 210
        // avatar size becomes 315 and the 27 margin becomes 40 after the int cast.
        float ratio = (float) (screenWidth * 1.0 / 720);

        ViewGroup.LayoutParams lp = bgView.getLayoutParams();
        lp.height = posterHeight;
        lp.width = screenWidth;
        bgView.setLayoutParams(lp);
        GlideUtils.loadB2cImage(this, battleInfo.getPoster_url(), bgView);

        ViewUtils.setMarginsAndSize(mainAvatarView, (int) (27 * ratio), (int) (70 * ratio), 0, 0, (int) (210 * ratio), (int) (210 * ratio));
        ViewUtils.setMarginsAndSize(subAvatarView, 0, (int) (70 * ratio), (int) (27 * ratio), 0, (int) (210 * ratio), (int) (210 * ratio));
        ViewUtils.setMarginsAndSize(mainNameView, (int) (27 * ratio), (int) (22 * ratio), 0, 0, 0, (int) (210 * ratio));
        ViewUtils.setMarginsAndSize(subNameView, 0, (int) (22 * ratio), (int) (27 * ratio), 0, 0, (int) (210 * ratio));
        GlideUtils.loadImageWithPlaceholder(this, battleInfo.getUser1_avatar_url(), mainAvatarView, R.mipmap.ic_default_bg);
        GlideUtils.loadImageWithPlaceholder(this, battleInfo.getUser2_avatar_url(), subAvatarView, R.mipmap.ic_default_bg);

        // Both names pass through ListUtil.limitLength with 8 before display.
        mainNameView.setText(ListUtil.limitLength(8, battleInfo.getUser1_name()));
        subNameView.setText(ListUtil.limitLength(8, battleInfo.getUser2_name()));
        prefs= AppPreferences.getInstance(getApplicationContext());
        userId=prefs.getUserId();
        apiService = ApiClient.getRetrofit(this).create(ApiService.class);
        // Started before the buttons are configured; its result arrives later and may finish this
        // activity.
        subscribeEvents();

        // On page type 1, either player sees only the invite button, while any other user sees
        // subscribe, share and canvass. On any other page type every optional button is hidden,
        // and players prefetch each beat URL.
        if (battleInfo.getPage_type()==1) {
            if (userId.equals(battleInfo.getUser1_id())) {
                showPopupView(false,false,true,false,false);
            } else if (userId.equals(battleInfo.getUser2_id())) {
                showPopupView(false,false,true,false,false);
            } else {
                showPopupView(false,true,false,true,true);
            }
        } else {
            showPopupView(false,false,false,false,false);
            if (userId.equals(battleInfo.getUser1_id()) || userId.equals(battleInfo.getUser2_id())) {
                List<String> list = battleInfo.getBeat_url();
                if (ListUtil.isNotEmpty(list)) {
                    for (int i = 0; i < list.size(); i++) {
                        cacheMusic(list.get(i));
                    }
                }
            }
        }
    }

    /**
     * 按身份设置按钮显示：isflag2 为观众的订阅按钮，isflag3 为参赛者只显示邀请好友按钮
     */
    private void showPopupView(boolean isflag1,boolean isflag2,boolean isflag3,boolean isflag4,boolean isflag5){
        // The blocks run in order and later ones overwrite earlier ones. isflag3 always sets
        // shareFriendView last, and isflag4 and isflag5 set the final state of shareView and
        // canvassView. For the viewer call (false,true,false,true,true), the subscribe icon
        // reflects the subscribed state and its visibility is left as it was, while share and
        // canvass end up visible.
        if (isflag1){
            shareFriendView.setVisibility(View.VISIBLE);
        }else {
            shareFriendView.setVisibility(View.INVISIBLE);
        }
        if (isflag2){
            // The local key is the battle id, start time and user id joined as strings.
            // subscribeBattle and its success handler build the same key, so all three must stay
            // identical.
            if ((battleInfo.getSubscribed() == 1) || prefs.getBoolean(battleInfo.getB_id()+battleInfo.getStart_time() +userId)) {
                subscribeView.setImageResource(R.mipmap.ic_subscribe_click);
                canvassView.setVisibility(View.VISIBLE);
            } else {
                subscribeView.setImageResource(R.drawable.ic_subscribe);
                canvassView.setVisibility(View.VISIBLE);
            }
        }else {
            subscribeView.setVisibility(View.INVISIBLE);
        }
        if (isflag3){
            shareFriendView.setVisibility(View.VISIBLE);
            subscribeView.setVisibility(View.INVISIBLE);
            shareView.setVisibility(View.INVISIBLE);
            canvassView.setVisibility(View.INVISIBLE);
        }else {
            shareFriendView.setVisibility(View.INVISIBLE);
        }
        if (isflag4){
            shareView.setVisibility(View.VISIBLE);
        }else {
            shareView.setVisibility(View.INVISIBLE);
        }
        if (isflag5){
            canvassView.setVisibility(View.VISIBLE);
        }else {
            canvassView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * The file name comes from the URL, so an existing file skips the download. The download runs
     * on a plain background thread that nobody waits for. Only an HTTP 200 response writes the
     * file, and any exception is printed and deletes the partial file.
     */
    public static void cacheMusic(final String url) {
        // The URL is turned into a file name by ListUtil.toFileName, so the same URL always maps
        // to the same path under the external music folder.
        final String path = Environment.getExternalStorageDirectory().getPath() + "/music/" + ListUtil.toFileName(url) + ".mp3";
        final File file = new File(path);
        if (file.exists())
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL urlPath = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) urlPath.openConnection();
                    // Both read and connect time out after 5 seconds, after which the exception
                    // path deletes the file.
                    conn.setReadTimeout(5 * 1000);
                    conn.setConnectTimeout(5000);
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestMethod("GET");
                    // Any status other than 200 leaves no file, so a later call tries again.
                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        if (inputStream != null) {
                            FileUtils2.writeStream(inputStream, file);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                }

            }
        }).start();
    }

    //预约比赛
    private void subscribeBattle(final String uid, final String deviceToken, final String battleId) {
        // No request is sent when the server already marked the battle as subscribed or the local
        // key is set.
        if ((battleInfo != null && (battleInfo.getSubscribed() == 1)) || (battleInfo != null && prefs.getBoolean(battleInfo.getB_id()+battleInfo.getStart_time() +userId)))
            return;

        Map<String, Object> contentMap = new HashMap<>();
        // battleId must parse as a long; otherwise parseLong throws NumberFormatException in the
        // click handler.
        contentMap.put("battle_id", Long.parseLong(battleId));
        // The inner map is serialized to JSON before the map is cleared and reused, so the form's
        // content field carries a nested JSON string holding the battle id.
        String contentBody = new Gson().toJson(contentMap);
        contentMap.clear();
        contentMap.put("type", "battle");
        contentMap.put("platform", "android");
        contentMap.put("user_id", uid);
        contentMap.put("device_token", deviceToken);
        contentMap.put("content", contentBody);

        subscribeSubscription = apiService.postObjectForm("api/subscribe", contentMap)
                .compose(getRxTransformer())
                .subscribe(new Subscriber<HttpResult>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        // A failed request only shows a toast; the icon and the stored state are
                        // left unchanged.
                        ToastUtils.showToast(BattlePrepareActivity.this, "订阅失败");
                    }
                    @Override
                    public void onNext(HttpResult o) {
                        handleSubscribeResult(o);
                    }
                    public void handleSubscribeResult(HttpResult o) {
                        // Success here is judged by a non-null response with a "0" code.
                        if (o != null && "0".equals(o.getcCode())) {
                            ToastUtils.showToast(BattlePrepareActivity.this, "订阅成功");
                            subscribeView.setImageResource(R.mipmap.ic_subscribe_click);
                            // Setting both the in-memory flag and the preference makes the next
                            // tap return at the early check, and later openings of this battle on
                            // this device show the subscribed icon.
                            battleInfo.setSubscribed(1);
                            prefs.setBoolean(battleInfo.getB_id()+battleInfo.getStart_time() +userId, true);
                        } else {
                            ToastUtils.showToast(BattlePrepareActivity.this, "订阅失败");
                        }
                    }
                });
    }

    /**
     * 获取服务器时间，比赛已开始则直接进入，否则开始倒计时。
     */
    private void subscribeEvents() {
        timeSubscription = apiService.getTime("ts")
                .compose(getRxTransformer())
                .subscribe(new Subscriber<HttpResult<TimeInfo>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(HttpResult<TimeInfo> response) {
                        handleTimeResult(response);
                    }

                    /**
                     * 处理服务器时间，进行倒计时
                     */
                    public void handleTimeResult(HttpResult<TimeInfo> response) {
                        if (response != null && "0".equals(response.getcCode())) {
                            TimeInfo timeInfo = response.getData();
                            // ts is in seconds and is converted to milliseconds.
                            serverTime = timeInfo.getTs() * 1000L;
                            // Offset between the server clock and the device clock, passed on as
                            // the "time" extra; a server 3 seconds ahead gives 3000.
                            final long time = serverTime - System.currentTimeMillis();
                            // If the battle has already started, it jumps straight in. Page type 1
                            // opens the play screen and type 0 opens the mic screen; any other
                            // type just finishes without opening anything.
                            if (startTime <= serverTime) {
                                if (battleInfo.getPage_type() == 1) {
                                    ActivityLauncher.startActivityWithSerializables(BattlePrepareActivity.this, BattlePlayActivity.class, "battle_info", battleInfo, "time", time);
                                } else if (battleInfo.getPage_type() == 0) {
                                    ActivityLauncher.startActivityWithSerializables(BattlePrepareActivity.this, BattleMicActivity.class, "battle_info", battleInfo, "time", time);
                                }
                                finish();
                            } else {
                                // Receives the milliseconds left on the server clock: a start of
                                // 10:05:00 with a server time of 10:00:00 gives 300000.
                                countdown.start(startTime - serverTime);
                                countdown.setOnCountdownTimeListener(new BattleCountdown.OnCountdownTimeListener() {
                                    @Override
                                    public void onCountdownTick(int left) {
                                        // The listener is attached after start, so the first
                                        // qualifying tick launches the same target screen as the
                                        // already-started branch, passing the same offset.
                                        if (left < 61 && jumpPending) {
                                            jumpPending = false;
                                            if (battleInfo.getPage_type() == 1) {
                                                ActivityLauncher.startActivityWithSerializables(BattlePrepareActivity.this, BattlePlayActivity.class, "battle_info", battleInfo, "time", time);
                                            } else if (battleInfo.getPage_type() == 0) {
                                                ActivityLauncher.startActivityWithSerializables(BattlePrepareActivity.this, BattleMicActivity.class, "battle_info", battleInfo, "time", time);
                                            }
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Matches the flag added in initShareViews.
        getWindow().clearFlags(WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON);

        // Subscriptions are released here.
        if (subscribeSubscription != null && !subscribeSubscription.isUnsubscribed()) {
            subscribeSubscription.unsubscribe();
        }
        if (timeSubscription != null && !timeSubscription.isUnsubscribed()) {
            timeSubscription.unsubscribe();
        }
        // The countdown is stopped and its reference dropped; the null check also covers a second
        // pass through this method.
        if (countdown != null) {
            countdown.stop();
            countdown = null;
        }

    }

    @Override
    public void onClick(View v) {
        // The three share-style buttons fall through to one popup, and each share target uses the
        // battle's share URL, the type value 3 and both player names.
        switch (v.getId()) {
            case R.id.iv_share_friend:
            case R.id.iv_canvass:
            case R.id.iv_share:
                // A new popup is built on every click and replaces the earlier reference.
                shareDialog = new SharePopup(this, new SharePopup.ShareListener() {

                    @Override
                    public void onShareTo(int shareTo) {
                        switch (shareTo) {
                            case R.id.fl_weixin:
                                shareBattleWeixin(battleInfo.getShare().getUrl(), 3, battleInfo.getUser1_name(), battleInfo.getUser2_name());
                                break;
                            case R.id.fl_friend:
                                shareBattleTimeline(battleInfo.getShare().getUrl(), 3, battleInfo.getUser1_name(), battleInfo.getUser2_name());
                                break;
                            case R.id.fl_weibo:
                                shareBattleWeibo(battleInfo.getShare().getUrl(), 3, battleInfo.getUser1_name(), battleInfo.getUser2_name());
                                break;
                            case R.id.fl_qq:
                                shareBattleQq(battleInfo.getShare().getUrl(), 3, battleInfo.getUser1_name(), battleInfo.getUser2_name());
                                break;
                            default:
                                break;
                        }
                    }
                });
                shareDialog.show(v);
                break;
            case R.id.iv_subscribe:
                // A player tapping subscribe gets the same share popup instead of a subscribe
                // request.
                if (userId.equals(battleInfo.getUser1_id()) || userId.equals(battleInfo.getUser2_id())) {
                    shareDialog = new SharePopup(this, new SharePopup.ShareListener() {

                        @Override
                        public void onShareTo(int shareTo) {
                            switch (shareTo) {
                                case R.id.fl_weixin:
                                    shareBattleWeixin(battleInfo.getShare().getUrl(), 3, battleInfo.getUser1_name(), battleInfo.getUser2_name());
                                    break;
                                case R.id.fl_friend:
                                    shareBattleTimeline(battleInfo.getShare().getUrl(), 3, battleInfo.getUser1_name(), battleInfo.getUser2_name());

                                    break;
                                case R.id.fl_weibo:
                                    shareBattleWeibo(battleInfo.getShare().getUrl(), 3, battleInfo.getUser1_name(), battleInfo.getUser2_name());
                                    break;
                                case R.id.fl_qq:
                                    shareBattleQq(battleInfo.getShare().getUrl(), 3, battleInfo.getUser1_name(), battleInfo.getUser2_name());
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    shareDialog.show(v);
                } else {
                    // Viewers send a subscribe request with the device token stored in
                    // preferences; repeated taps stop at the early return in subscribeBattle once
                    // subscribed.
                    subscribeBattle(userId, prefs.getDeviceToken(), battleInfo.getB_id());
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
