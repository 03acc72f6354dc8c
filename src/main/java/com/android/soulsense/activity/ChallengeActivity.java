/*
 * Shows a topic challenge screen: a header with the topic name, description, post count and
 * rounded poster above a two-tab pager of hot and newest post lists, plus buttons to post into the
 * topic, share it or go back. initViews binds the views and click listeners. initShare then reads
 * topic_id and pitch_name from the intent, sizes the header and starts the topic request. The tab
 * fragments are built by setupFragments, either at once when a name came with the intent or after
 * the request returns, using the topic title. A bus listener closes the screen on a post event,
 * and chosen result codes from the posting screen are passed back to this screen's caller before
 * it finishes.
 */
package com.android.soulsense.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import com.android.soulsense.R;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.HeaderViewPager;
import com.android.soulsense.custom.ScrollChecker;
import com.android.soulsense.custom.SharePopup;
import com.android.soulsense.custom.indicator.CommonNavigator;
import com.android.soulsense.custom.indicator.MagicIndicator;
import com.android.soulsense.custom.indicator.MagicIndicatorHelper;
import com.android.soulsense.custom.indicator.base.NavigatorAdapter;
import com.android.soulsense.custom.indicator.base.PagerIndicator;
import com.android.soulsense.custom.indicator.base.PagerTitleView;
import com.android.soulsense.custom.indicator.indicators.LinePagerIndicator;
import com.android.soulsense.custom.indicator.titles.BadgePagerTitleView;
import com.android.soulsense.custom.indicator.titles.ColorTitleView;
import com.android.soulsense.custom.indicator.titles.SimpleTitleView;
import com.android.soulsense.fragment.HotCampaignFragment;
import com.android.soulsense.fragment.NewCampaignFragment;
import com.android.soulsense.modle.TopicDescInfo;
import com.android.soulsense.modle.TopicPostInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.CornerMaskUtil;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengeActivity extends ShareActivity implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener {

    /**
     * Tab order matches the fragments: index 0 is hotFragment and index 1 is newFragment.
     */
    private String[] tabTitles = {"最  热", "最  新"};
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Defaults to 0 when the intent has no topic_id; it goes as a string into the request and the
     * fragment arguments.
     */
    private int topicId;
    private TextView logoDescText;
    private TextView pitchDescText;
    private TextView pitchNameText;
    private TextView pitchNumText;
    private ImageView pitchPostImage;
    private RelativeLayout descLayout;
    private RelativeLayout descTopLayout;
    private ImageView pitchImage;
    private ImageView pitchMaskImage;
    private HeaderViewPager headerViewPager;
    private List<BaseFragment> fragments;
    private SharePopup sharePopup;
    /**
     * Replaced by the intent extra, which may be null; TextUtils.isEmpty treats null and "" alike,
     * and either one defers the tabs to the topic request.
     */
    private String pitchName = "";
    /**
     * Stays null until the topic request delivers; the share handlers receive whatever it holds at
     * the moment of the tap.
     */
    private TopicDescInfo topicInfo;
    /**
     * Header height and width in pixels, computed once in initShare.
     */
    private int pageHeight;
    private int pageWidth;
    private Subscription topicSubscription;
    private Subscription postSubscription;
    private ApiService topicApi;
    private HotCampaignFragment hotFragment;
    private NewCampaignFragment newFragment;
    /**
     * One bundle is shared by both tab fragments; it is set before every setupFragments call.
     */
    private Bundle fragmentArgs;

    /**
     * Writes to views found in initViews, so it relies on initViews having already run.
     */
    @Override
    protected void initShare() {
        topicApi = ApiClient.getRetrofit(this).create(ApiService.class);
        topicId = getIntent().getIntExtra("topic_id", 0);
        pitchName = getIntent().getStringExtra("pitch_name");
        //设置描述顶部的背景
        pitchMaskImage.setImageBitmap(CornerMaskUtil.roundCorners(547120, BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_pitch_desc_mask), 40));
        // The default poster gets the same corner treatment as the mask above and stays until
        // onTopicLoaded swaps in the fetched poster.
        pitchImage.setImageBitmap(CornerMaskUtil.roundCorners(547120, BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_pitch_desc_default), 40));

        // Created here, before any setupFragments call, which appends both tabs to it.
        fragments = new ArrayList<>(2);

        logoDescText.setText(pitchName);
        pitchNameText.setText(pitchName);

        // With a name passed in, the tabs are built now. Otherwise onTopicLoaded builds them from
        // the topic title, so the pager stays empty until the request succeeds.
        if (!TextUtils.isEmpty(pitchName)) {
            fragmentArgs = new Bundle();
            fragmentArgs.putString("topic_id", "" + topicId);
            fragmentArgs.putString("pitch_name", pitchName);
            setupFragments();
        }

        // The header spans the screen width minus 20 dp at a 640:274 ratio. For example, a 1080 px
        // screen where 20 dp is 60 px gives width 1020 and height (int)(1020*274/640.0) = 436.
        pageWidth = ViewUtils.getScreenWidth(this) - ViewUtils.dp2px(this, 20);
        pageHeight = (int) (pageWidth * 274 / 640.0);
        ViewGroup.LayoutParams params = pitchImage.getLayoutParams();
        params.height = pageHeight;
        params.width = pageWidth;
        pitchImage.setLayoutParams(params);

        // The description overlay gets the same size so it lines up exactly over the poster image.
        ViewGroup.LayoutParams descLayoutParams = descTopLayout.getLayoutParams();
        descLayoutParams.height = pageHeight;
        descLayoutParams.width = pageWidth;
        descTopLayout.setLayoutParams(descLayoutParams);

        // On each tab change the header scroller is pointed at the selected fragment, so scrolling
        // hands over to that list; every fragment in the list must implement ScrollTargetProvider
        // or the cast throws.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                headerViewPager.setCurrentScrollableContainer((ScrollChecker.ScrollTargetProvider) fragments.get(index));
            }
        });
        subscribeEvents();
    }

    /**
     * Starts two subscriptions kept in fields so onDestroy can cancel them: the topic-details
     * request and the bus listener for post events.
     */
    private void subscribeEvents() {
        HashMap<String, String> param = new HashMap<>(1);
        param.put("topic_id", topicId + "");
        // The request runs on the io scheduler and delivers on the main thread, so onTopicLoaded
        // can update views directly.
        topicSubscription = topicApi.postTopicDesc("v2/api/topic/view", param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<TopicDescInfo>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only a toast appears; the header keeps its defaults, and if
                        // no name came with the intent the tabs are never built.
                        ToastUtils.showToast(ChallengeActivity.this, "请求失败");
                    }

                    @Override
                    public void onNext(TopicDescInfo topicDescInfo) {
                        onTopicLoaded(topicDescInfo);
                    }

                    // Stores the response for sharing, fills the description and count, loads the
                    // poster asynchronously, and builds the tabs if initShare skipped them.
                    public void onTopicLoaded(TopicDescInfo topicDescInfo) {
                        topicInfo = topicDescInfo;
                        pitchDescText.setText(topicDescInfo.getData().getContent());
                        pitchNumText.setText(String.valueOf(topicDescInfo.getData().getMsg_cnt()));
                        // Any exception while starting the poster load is only logged, and the
                        // default poster stays in place.
                        try {
                            Glide.with(ChallengeActivity.this)
                                    .load(topicDescInfo.getData().getPoster())
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                            // The fetched poster gets the same rounding as the
                                            // defaults set in initShare, so the header looks the
                                            // same once it loads.
                                            pitchImage.setImageBitmap(CornerMaskUtil.roundCorners(547120, resource, 40));
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Runs only when no name came with the intent: the topic title wrapped in
                        // # marks becomes the header text and the fragments' pitch_name, so a
                        // title Summer gives "#Summer#". pitchName itself is not updated, so the
                        // post button still sends the intent's value.
                        if (TextUtils.isEmpty(pitchName)) {
                            logoDescText.setText("#" + topicDescInfo.getData().getTitle() + "#");
                            pitchNameText.setText("#" + topicDescInfo.getData().getTitle() + "#");

                            fragmentArgs = new Bundle();
                            fragmentArgs.putString("topic_id", "" + topicId);
                            fragmentArgs.putString("pitch_name", "#" + topicDescInfo.getData().getTitle() + "#");
                            setupFragments();
                        }
                    }
                });
        // Any TopicPostInfo event on the bus whose isPost() is true finishes this screen; other
        // events are ignored.
        postSubscription = RxBus.getInstance().observe(TopicPostInfo.class)
                .subscribe(new Action1<TopicPostInfo>() {
                    @Override
                    public void call(TopicPostInfo topicPostInfo) {
                        onPostEvent(topicPostInfo);
                    }

                    public void onPostEvent(TopicPostInfo topicPostInfo) {
                        if (topicPostInfo.isPost()) {
                            ChallengeActivity.this.finish();
                        }
                    }
                });
    }

    /**
     * Builds both tab fragments from fragmentArgs, so fragmentArgs must be set first. It then
     * installs the adapter and the tab strip and opens on index 1, the newest tab.
     */
    private void setupFragments() {
        hotFragment = new HotCampaignFragment();
        newFragment = new NewCampaignFragment();
        hotFragment.setArguments(fragmentArgs);
        newFragment.setArguments(fragmentArgs);
        fragments.add(hotFragment);
        fragments.add(newFragment);
        CardFragmentAdapter fragmentAdapter = new CardFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);
        setupIndicator();
        viewPager.setCurrentItem(1);
        // With two tabs, a limit of 1 keeps the tab that is not showing alive when switching.
        viewPager.setOffscreenPageLimit(1);
        // Set directly because in the initShare path the page-change listener is added only after
        // this method returns, so selecting index 1 above does not reach it.
        headerViewPager.setCurrentScrollableContainer(fragments.get(1));
    }

    /**
     * Back and share icons are shown and routed to onClick; the logo image is hidden and the text
     * title shown in its place.
     */
    @Override
    protected void initViews() {
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_share).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_share).setOnClickListener(this);

        logoDescText = (TextView) findViewById(R.id.tv_logo_desc);
        headerViewPager = (HeaderViewPager) findViewById(R.id.scrollableLayout);
        logoDescText.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_logo).setVisibility(View.INVISIBLE);
        pitchDescText = (TextView) findViewById(R.id.tv_pitch_desc);
        pitchNameText = (TextView) findViewById(R.id.tv_pitch_name);
        pitchNumText = (TextView) findViewById(R.id.tv_pitch_num);
        pitchImage = (ImageView) findViewById(R.id.iv_pitch_desc);
        pitchMaskImage = (ImageView) findViewById(R.id.iv_pitch_desc_mask);
        pitchPostImage = (ImageView) findViewById(R.id.iv_pitch_post);
        descLayout = (RelativeLayout) findViewById(R.id.rl_desc);
        descTopLayout = (RelativeLayout) findViewById(R.id.rl_desc_top);

        // The post image starts the posting screen through onClick.
        pitchPostImage.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_challenge;
    }

    /**
     * Builds the same strip style as the card detail tabs: gray titles that turn white when
     * selected, a white line indicator, 15 dp gaps, and a tap on a title jumps to its page.
     */
    private void setupIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new NavigatorAdapter() {
            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public PagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimpleTitleView titleView = new ColorTitleView(context);
                titleView.setNormalColor(Color.GRAY);
                titleView.setSelectedColor(Color.WHITE);
                titleView.setText(tabTitles[index]);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(index);
                    }
                });
                badgePagerTitleView.setInnerPagerTitleView(titleView);
                return badgePagerTitleView;
            }

            @Override
            public PagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        LinearLayout titleContainer = commonNavigator.getTitleContainer();
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // The colorless drawable draws nothing; its intrinsic width alone makes the 15 dp gap.
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return ViewUtils.dp2px(ChallengeActivity.this, 15);
            }
        });
        MagicIndicatorHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_pitch_post:
                // Opens the posting screen for this topic with pitch_specified set to true and
                // request code 0; its result comes back through onActivityResult.
                ActivityLauncher.startActivityWithThreeSerializablesForResult(this, PostActivity.class,
                        "pitch_specified", true,
                        "pitch_name", pitchName,
                        "topic_id", topicId,
                        0);
                break;
            case R.id.iv_back:
                // Result 200 is set before finishing so the caller can tell a back tap from the
                // forwarded codes.
                setResult(200, new Intent());
                finish();
                break;
            case R.id.iv_share:
                // Builds a new popup on each tap; each target view id calls the matching share
                // method inherited from the superclass, passing the current topicInfo.
                sharePopup = new SharePopup(this, new SharePopup.ShareListener() {
                    @Override
                    public void onShareTo(int viewId) {
                        switch (viewId) {
                            case R.id.fl_weixin:
                                shareMiniProgram(topicInfo);
                                break;
                            case R.id.fl_friend:
                                shareTopicToTimeline(topicInfo);
                                break;
                            case R.id.fl_weibo:
                                shareTopicToWeibo(topicInfo);
                                break;
                            case R.id.fl_qq:
                                shareTopicViaQq(topicInfo);
                                break;
                        }
                    }
                });
                sharePopup.show(view);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 500) {
            setResult(500, null);
            finish();
        } else if (resultCode == 207) {
            setResult(500, null);
            finish();
        } else if (resultCode == 210) {
            setResult(210, null);
            finish();
        } else if (resultCode == 211) {
            setResult(211, null);
            finish();
        } else if (resultCode == 213) {
            setResult(213, null);
            finish();
        } else if (resultCode == 218) {
            setResult(218, null);
            finish();
        } else if (resultCode == 212) {
            setResult(212, null);
            finish();
        } else if (resultCode == 214) {
            setResult(214, null);
            finish();
        }
    }

    @Override
    public void onDoubleClick() {
        // Forwards the double click only to fragments whose user-visible hint is set; before
        // setupFragments runs the list is empty and nothing happens.
        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment fragment = fragments.get(i);
            if (fragment != null && fragment.getUserVisibleHint()) {
                fragment.onDoubleClick();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the topic callback from updating views and the bus listener from
        // finishing an activity that is already destroyed.
        if (topicSubscription != null && !topicSubscription.isUnsubscribed()) {
            topicSubscription.unsubscribe();
        }
        if (postSubscription != null && !postSubscription.isUnsubscribed()) {
            postSubscription.unsubscribe();
        }
    }

}
