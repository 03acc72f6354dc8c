/*
 * Post screen holding two fragments, an image page at index 0 and a voice page at index 1, in a
 * pager that can only be switched with the two tab buttons. initData builds the fragments'
 * argument bundles from the intent. The pitch extras, from_type 1 media objects, or the default
 * tab with an optional audio bundle each lead to a separate branch, and any shared text is merged
 * in afterwards. The current page index is posted on RxBus as PostCurrentInfo at startup and after
 * each tab click. A guide overlay shows until its confirm view is tapped, which is saved in
 * AppPreferences, and activity results and back presses are passed on to the fragments.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.NoScrollViewPager;
import com.android.soulsense.fragment.FragmentFactory;
import com.android.soulsense.modle.PostCurrentInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.AppPreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PostActivity extends BaseAnalyActivity implements View.OnClickListener {

    /**
     * setNoScroll(true) is applied in initData, so only the tab clicks change the page.
     */
    private NoScrollViewPager viewPager;

    private LinearLayout imageTab, voiceTab;

    private ImageView imageIcon, voiceIcon;

    private TextView imageLabel, voiceLabel;

    private RelativeLayout guideLayout, knowLayout;

    /**
     * Order gives the page indices: image at 0, voice at 1, matching setCurrentItem, updateTabs
     * and the posted PostCurrentInfo.
     */
    private List<BaseFragment> fragments;

    private List<String> tabTitles;

    private ApiService apiService;
    private AppPreferences userConfig;

    private Subscription subscription;

    private BaseFragment imageFragment, voiceFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_post;
    }

    @Override
    protected void initViews() {
        viewPager = (NoScrollViewPager) findViewById(R.id.view_pager);
        imageTab = (LinearLayout) findViewById(R.id.ll_image);
        voiceTab = (LinearLayout) findViewById(R.id.ll_voice);
        imageIcon = (ImageView) findViewById(R.id.iv_image);
        voiceIcon = (ImageView) findViewById(R.id.iv_voice);
        imageLabel = (TextView) findViewById(R.id.tv_image);
        voiceLabel = (TextView) findViewById(R.id.tv_voice);
        guideLayout = (RelativeLayout) findViewById(R.id.rl_post_guide);
        knowLayout = (RelativeLayout) findViewById(R.id.rl_post_know);
        imageTab.setOnClickListener(this);
        voiceTab.setOnClickListener(this);
        knowLayout.setOnClickListener(this);
        guideLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        userConfig = AppPreferences.getInstance(this);
        // The guide shows while isPostFirst is false; tapping rl_post_know hides it and stores
        // true. guideLayout also has a click listener but onClick does nothing for it, so taps on
        // the overlay do nothing.
        if (!userConfig.isPostFirst()) {
            guideLayout.setVisibility(View.VISIBLE);
        }
        fragments = new ArrayList<>(2);
        tabTitles = new ArrayList<>(2);
        // The fragments FragmentFactory returns for 14 and 15 become pages 0 and 1.
        imageFragment = FragmentFactory.create(14);
        voiceFragment = FragmentFactory.create(15);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A text share puts share_text on the image fragment. Each branch below calls setArguments
        // on imageFragment again, replacing this bundle, so share_text is added back after them.
        String sharedText = null;
        if (Intent.ACTION_SEND.equals(action)) {
            if ("text/plain".equals(type)) {
                sharedText = intent
                        .getStringExtra(Intent.EXTRA_TEXT);
                // Empty shared text leaves the image fragment without share_text.
                if (!TextUtils.isEmpty(sharedText)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("share_text", sharedText);
                    imageFragment.setArguments(bundle);
                }
            } else if (type != null && type.startsWith("image/")) {
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(
                action)) {
        }
        // Preference value; the from_type 1 branch and an audio bundle override it below.
        String defaultTab = AppPreferences.getInstance(this).getDefaultTab();

        boolean pitchSpecified = getIntent().getBooleanExtra("pitch_specified", false);
        int from_type = getIntent().getIntExtra("from_type", 0);

        // Exactly one branch runs. Here both fragments receive the same Bundle instance; topic_id
        // is -1 when the extra is absent.
        if (pitchSpecified) {
            String pitchName = getIntent().getStringExtra("pitch_name");
            int topicId = getIntent().getIntExtra("topic_id", -1);
            Bundle bundle = new Bundle();
            bundle.putBoolean("pitch_specified", pitchSpecified);
            bundle.putString("pitch_name", pitchName);
            bundle.putInt("topic_id", topicId);
            imageFragment.setArguments(bundle);
            voiceFragment.setArguments(bundle);
        } else if(from_type == 1){
            defaultTab = "photo";
            Bundle bundle = new Bundle();
            ArrayList<Parcelable> imageList = intent.getParcelableArrayListExtra("media_objects");
            bundle.putParcelableArrayList("media_objects", imageList);
            int height = intent.getIntExtra("height",960);
            int width = intent.getIntExtra("width",540);
            bundle.putInt("height",height);
            bundle.putInt("width", width);
            bundle.putBoolean("isnomult",true);
            bundle.putString("totle_path",intent.getStringExtra("totle_path"));
            imageFragment.setArguments(bundle);
        } else {
            Bundle bundle = new Bundle();
            // A recording handed on by RecordActivity opens the voice page, which takes it.
            Bundle audioBundle = intent.getBundleExtra("audio_bundle");
            if (audioBundle != null) {
                defaultTab = "voice";
                bundle.putBundle("audio_bundle", audioBundle);
            }
            // post_current carries the starting page: 1 for "voice", 0 for any other value, such
            // as "photo" or null.
            if ("voice".equals(defaultTab)) {
                bundle.putInt("post_current",1);
            } else {
                bundle.putInt("post_current",0);
            }
            imageFragment.setArguments(bundle);
            voiceFragment.setArguments(bundle);
        }

        if (!TextUtils.isEmpty(sharedText)) {
            // Every branch above set imageFragment's arguments, so a copy exists to extend.
            // Copying keeps share_text out of the bundle that the pitch and default branches also
            // gave to voiceFragment.
            Bundle imageArgs = new Bundle(imageFragment.getArguments());
            imageArgs.putString("share_text", sharedText);
            imageFragment.setArguments(imageArgs);
        }

        fragments.add(imageFragment);
        fragments.add(voiceFragment);
        CardFragmentAdapter adapter = new CardFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setNoScroll(true);
        // Any defaultTab other than "voice", including null, opens the image page.
        if ("voice".equals(defaultTab)) {
            viewPager.setCurrentItem(1);
            updateTabs(false);
        } else {
            viewPager.setCurrentItem(0);
            updateTabs(true);
        }
        apiService = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);
        // Posted after setCurrentItem, so the value is 0 or 1. Tab clicks post the same event
        // again.
        RxBus.getInstance().post(new PostCurrentInfo(viewPager.getCurrentItem()));

    }

    /**
     * Each tab click switches the page, restyles the tabs, logs a MobclickAgent event and posts
     * the new index.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_image:
                viewPager.setCurrentItem(0);
                updateTabs(true);
                MobclickAgent.onEvent(this, "ugc_click_photo_tab");
                RxBus.getInstance().post(new PostCurrentInfo(viewPager.getCurrentItem()));
                break;
            case R.id.ll_voice:
                viewPager.setCurrentItem(1);
                updateTabs(false);
                MobclickAgent.onEvent(this, "ugc_click_voice_tab");
                RxBus.getInstance().post(new PostCurrentInfo(viewPager.getCurrentItem()));
                break;
            case R.id.rl_post_know:
                guideLayout.setVisibility(View.GONE);
                userConfig.setPostFirst(true);
                break;
            default:

                break;
        }
    }

    /**
     * The selected tab gets the ic_post_select background, a fully opaque icon and a white label.
     * The other tab loses its background, its icon drops to half opacity and its label turns grey.
     */
    private void updateTabs(boolean isImage) {
        if (isImage) {
            imageTab.setBackgroundResource(R.mipmap.ic_post_select);
            imageIcon.setAlpha(1f);
            imageLabel.setTextColor(getResources().getColor(R.color.color_ffffff));
            voiceTab.setBackgroundDrawable(null);
            voiceIcon.setAlpha(0.5f);
            voiceLabel.setTextColor(getResources().getColor(R.color.color_7b7b7b));
        } else {
            voiceTab.setBackgroundResource(R.mipmap.ic_post_select);
            voiceIcon.setAlpha(1f);
            voiceLabel.setTextColor(getResources().getColor(R.color.color_ffffff));
            imageTab.setBackgroundDrawable(null);
            imageIcon.setAlpha(0.5f);
            imageLabel.setTextColor(getResources().getColor(R.color.color_7b7b7b));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        imageFragment.onActivityResult(requestCode, resultCode, data);
        voiceFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed when the visible fragment handles it.
        if ((imageFragment.isVisible() && imageFragment.getUserVisibleHint() && imageFragment.handleBackPressed())
                || (voiceFragment.isVisible() && voiceFragment.getUserVisibleHint() && voiceFragment.handleBackPressed())) {
            return;
        }
        super.onBackPressed();
    }
}
