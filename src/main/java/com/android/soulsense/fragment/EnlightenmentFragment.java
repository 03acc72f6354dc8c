/*
 * Hosts a tabbed pager of three or four child pages under a title indicator. initData builds the
 * children from FragmentFactory codes 3, 13 and 16, adds 4 only when the music setting is on, sets
 * them in a CardFragmentAdapter and opens the page index from the arguments. The indicator counts
 * four titles when music is on and three otherwise, so tabs line up with pages. A double tap on
 * the title bar is passed on to the visible child.
 */
package com.android.soulsense.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.android.soulsense.R;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.HomeNestedLayout;
import com.android.soulsense.custom.indicator.CommonNavigator;
import com.android.soulsense.custom.indicator.MagicIndicator;
import com.android.soulsense.custom.indicator.MagicIndicatorHelper;
import com.android.soulsense.custom.indicator.base.NavigatorAdapter;
import com.android.soulsense.custom.indicator.base.PagerIndicator;
import com.android.soulsense.custom.indicator.base.PagerTitleView;
import com.android.soulsense.custom.indicator.indicators.LinePagerIndicator;
import com.android.soulsense.custom.indicator.titles.BadgePagerTitleView;
import com.android.soulsense.custom.indicator.titles.ColorTitleView;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class EnlightenmentFragment extends BaseFragment implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener {
    private MagicIndicator indicator;
    /**
     * shortTitles holds the first three titles, so getTitleView can index titles for either count.
     */
    private String[] titles = {"Article", "Battle", "Buywho", "Music"};
    private String[] shortTitles = {"Article", "Battle", "Buywho"};
    private List<BaseFragment> fragments;
    private ViewPager viewPager;
    private HomeNestedLayout nestedLayout;
    private AppPreferences config;
    /**
     * Read once in initData, so the fourth page only appears or disappears when the fragment is
     * built again.
     */
    private boolean musicEnabled;

    public EnlightenmentFragment() {
        // Required empty public constructor
    }

    @Override
    protected void initData() {
        config = AppPreferences.getInstance(getActivity().getApplicationContext());
        this.musicEnabled = config.isMusicShow();
        fragments = new ArrayList<>(2);
        fragments.add(FragmentFactory.create(3));
        fragments.add(FragmentFactory.create(13));
        fragments.add(FragmentFactory.create(16));
        // Codes must stay in the same order as titles, since tab i opens page i.
        if (musicEnabled) {
            fragments.add(FragmentFactory.create(4));
        }
        Bundle bundle = getArguments();
        // Falls back to the first page when no arguments were given.
        int position = 0;
        if (bundle != null) {
            position = bundle.getInt("position");
        }
        CardFragmentAdapter adapter = new CardFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        setupIndicator();
        // The start page is set only after the adapter and the indicator are in place.
        viewPager.setCurrentItem(position);
    }

    public void isResumedState() {
        // Switches to the second page, titled "Battle".
        viewPager.setCurrentItem(1);
    }

    @Override
    protected void initViews(View view) {
        indicator = (MagicIndicator) view.findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        nestedLayout = (HomeNestedLayout) view.findViewById(R.id.hnl);
        // Title bar touches go through DoubleClickHelper, which calls onDoubleClick.
        view.findViewById(R.id.rl_title).setOnTouchListener(new DoubleClickHelper(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_enlightenment;
    }

    private void setupIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new NavigatorAdapter() {
            @Override
            public int getCount() {
                // Must match fragments.size(): four with music, three without.
                return musicEnabled ? titles.length : shortTitles.length;
            }

            @Override
            public PagerTitleView getTitleView(Context context, final int position) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                ColorTitleView colorTransitionPagerTitleView = new ColorTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(Color.GRAY);
                colorTransitionPagerTitleView.setSelectedColor(Color.WHITE);
                // A typeface is created from the "new.ttf" asset for each title view built.
                colorTransitionPagerTitleView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "new.ttf"));
                colorTransitionPagerTitleView.setText(titles[position]);
                // Tapping title i opens page i.
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position);
                    }
                });
                badgePagerTitleView.setInnerPagerTitleView(colorTransitionPagerTitleView);
                return badgePagerTitleView;
            }

            @Override
            public PagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        });
        indicator.setNavigator(commonNavigator);
        // Puts a 15dp gap between titles, using an empty ColorDrawable whose only role is its
        // intrinsic width.
        LinearLayout titleContainer = commonNavigator.getTitleContainer();
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return ViewUtils.dp2px(EnlightenmentFragment.this.getActivity(), 15);
            }
        });
        // Binds the indicator to the pager; tab taps go the other way through the click listeners
        // above.
        MagicIndicatorHelper.bind(indicator, viewPager);
    }

    public void resetNestedLayout() {
        // Collapses the HomeNestedLayout found in initViews.
        nestedLayout.collapse();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onDoubleClick() {
        // A double tap on the title bar goes only to built children whose user-visible hint is set
        // (a page the pager has not built yet keeps the default hint).
        for (int i = 0; i < fragments.size(); ++i) {
            BaseFragment fragment = fragments.get(i);
            if (null != fragment && fragment.isAdded() && fragment.getUserVisibleHint()) {
                fragment.onDoubleClick();
            }
        }
    }
}
