/*
 * Hosts a swipeable set of card pages under a tab strip: an optional playful-video page, then all
 * cards, then followed cards. initViews binds the views and must run before initData, which reads
 * preferences to decide which pages exist and which opens first, builds the pager, and then builds
 * the tab titles. Each title is wrapped in a badge view stored in titleViews, so index 0 is the
 * first tab. A double tap on the title bar is forwarded to the visible page, and the search icon
 * opens the search screen.
 */
package com.android.soulsense.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.activity.SearchActivity;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.HomeNestedLayout;
import com.android.soulsense.custom.indicator.CommonNavigator;
import com.android.soulsense.custom.indicator.MagicIndicator;
import com.android.soulsense.custom.indicator.MagicIndicatorHelper;
import com.android.soulsense.custom.indicator.base.IPagerTitleView;
import com.android.soulsense.custom.indicator.base.NavigatorAdapter;
import com.android.soulsense.custom.indicator.base.PagerIndicator;
import com.android.soulsense.custom.indicator.indicators.LinePagerIndicator;
import com.android.soulsense.custom.indicator.titles.BadgePagerTitleView;
import com.android.soulsense.custom.indicator.titles.ColorTitleView;
import com.android.soulsense.custom.indicator.titles.SimpleTitleView;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SanctumFragment extends BaseFragment implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener {

    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    private ImageView searchButton;
    /**
     * Placeholder that initData always replaces, so that its length and order match the fragments
     * list; the tab count relies on that match.
     */
    private int[] titleIds = {R.string.playful_video, R.string.all, R.string.my_concern};
    private List<BaseFragment> fragments;
    private HomeNestedLayout nestedLayout;
    /**
     * Filled in tab order as the navigator asks for title views; hideVideoBadge and the badge
     * check in initData both read element 0.
     */
    private List<BadgePagerTitleView> titleViews = new ArrayList<>();
    private AppPreferences settings;

    @Override
    protected void initData() {
        settings = AppPreferences.getInstance(SSApplication.getAppContext());
        // A value of 0 means the video page is shown, and any other value drops it.
        int isHide = settings.getUgcVideoIsHide();
        String defaultShow = settings.getUgcDefaultShow();
        // Worked cases: with the video page, "video" opens index 0, "follow" opens index 2, and
        // anything else opens index 1 (all cards). Without it, "follow" opens index 1 and anything
        // else opens index 0.
        int defaultPage = 1;
        if (isHide == 0) {
            fragments = new ArrayList<>(3);
            fragments.add(new PlayFulVideoFragment());
            // Keeps the neighbouring pages alive so that none of the three pages is torn down
            // while swiping; with only two pages this is left at the default.
            viewPager.setOffscreenPageLimit(3);
            titleIds = new int[]{R.string.playful_video, R.string.all, R.string.my_concern};
            if ("video".equals(defaultShow)) {
                defaultPage = 0;
            } else if ("follow".equals(defaultShow)) {
                defaultPage = 2;
            }
        } else {
            fragments = new ArrayList<>(2);
            titleIds = new int[]{R.string.all, R.string.my_concern};
            if ("follow".equals(defaultShow)) {
                defaultPage = 1;
            } else {
                defaultPage = 0;
            }
        }
        fragments.add(new AllCardFragment());
        fragments.add(new MyConcernFragment());
        CardFragmentAdapter pagerAdapter = new CardFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        initIndicator();
        Bundle arguments = getArguments();
        // The badge on the video tab is shown only when the video page exists, the all-cards page
        // is the default, and isUgcVideoRed is false.
        if (isHide == 0 && defaultPage == 1 && !settings.isUgcVideoRed()) {
            titleViews.get(0).showBadge();
        }
        // A "position" argument overrides the preference default. Bundle.getInt yields 0 when the
        // key is absent, so an argument bundle without it opens the first page.
        int index = defaultPage;
        if (arguments != null) {
            index = arguments.getInt("position");
        }
        if (index < fragments.size()) {
            viewPager.setCurrentItem(index);
        } else {
            if (isHide == 0) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Hides the badge on the first tab, which is the video tab only when that page is shown. It
     * throws if called before initIndicator has filled titleViews.
     */
    public void hideVideoBadge() {
        titleViews.get(0).hideBadge();
    }

    @Override
    protected void initViews(View view) {
        magicIndicator = view.findViewById(R.id.magic_indicator);
        viewPager = view.findViewById(R.id.view_pager);
        searchButton = view.findViewById(R.id.iv_search);
        searchButton.setVisibility(View.VISIBLE);
        nestedLayout = view.findViewById(R.id.hnl);
        // Taps on the title bar go through DoubleClickHelper, which calls onDoubleClick on this
        // fragment.
        view.findViewById(R.id.rl_title).setOnTouchListener(new DoubleClickHelper(this));
        searchButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sanctum;
    }

    private void initIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new NavigatorAdapter() {

            @Override
            public int getCount() {
                return titleIds.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimpleTitleView titleView = new ColorTitleView(context);
                titleView.setNormalColor(Color.GRAY);
                titleView.setSelectedColor(Color.WHITE);
                titleView.setText(titleIds[index]);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The index is captured per tab, so tapping a title jumps the pager
                        // straight to its page.
                        viewPager.setCurrentItem(index);
                    }
                });
                badgePagerTitleView.setUnRead(1);
                badgePagerTitleView.setInnerPagerTitleView(titleView);
                titleViews.add(badgePagerTitleView);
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
        // An uncoloured ColorDrawable draws nothing, so only its 15 dp intrinsic width matters: it
        // puts space between the titles.
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return ViewUtils.dp2px(getActivity(), 15);
            }
        });
        MagicIndicatorHelper.bind(magicIndicator, viewPager);
    }


    public void resetNestedLayout() {
        nestedLayout.collapse();
    }


    @Override
    public void onDoubleClick() {
        // Only pages whose user-visible hint is set receive the double tap, so normally just the
        // page on screen reacts.
        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment fragment = fragments.get(i);
            if (fragment != null && fragment.getUserVisibleHint()) {
                fragment.onDoubleClick();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_search:
                ActivityLauncher.startActivity(getActivity(), SearchActivity.class);
                break;
            default:
                break;
        }
    }
}
