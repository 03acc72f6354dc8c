/*
 * Builds a two-tab message screen: a ViewPager holding two child pages made by FragmentFactory,
 * and a MagicIndicator tab strip whose titles switch those pages. initViews finds the views, shows
 * the back icon wired to HomeActivity.goBack and puts a double-tap detector on the title bar.
 * initData then creates the pages and the pager adapter, and only after that does initIndicator
 * build the strip and bind it to the pager. A double tap on the title bar is passed on to
 * whichever child page has its user-visible hint set.
 */
package com.android.soulsense.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.activity.HomeActivity;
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
import com.android.soulsense.custom.indicator.titles.SimpleTitleView;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener {
    private List<BaseFragment> fragments;
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Tab labels. getCount returns this array's length while the pages come from the list built in
     * initData, so keep both the same size (two) and in the same order.
     */
    private String[] titles = {"消  息", "通  知"};
    private HomeNestedLayout nestedLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_sanctum;
    }

    @Override
    protected void initViews(View contentView) {
        magicIndicator = (MagicIndicator) contentView.findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) contentView.findViewById(R.id.view_pager);
        // Shows the back icon and sends its clicks to onClick, where iv_back is the only id
        // handled.
        contentView.findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvLogoDesc = (TextView) contentView.findViewById(R.id.tv_logo_desc);
        tvLogoDesc.setVisibility(View.VISIBLE);
        tvLogoDesc.setText(R.string.my_message);
        contentView.findViewById(R.id.iv_logo).setVisibility(View.INVISIBLE);
        nestedLayout = (HomeNestedLayout)contentView.findViewById(R.id.hnl);
        // Touches on the title bar go through DoubleClickHelper, which reports a double tap back
        // to this fragment's onDoubleClick.
        contentView.findViewById(R.id.rl_title).setOnTouchListener(new DoubleClickHelper(this));
    }

    @Override
    protected void initData() {
        fragments = new ArrayList<>(2);
        // Page order here matches titles: list index 0 pairs with the first label and index 1 with
        // the second, because the tab click handler uses the same index for setCurrentItem.
        fragments.add(FragmentFactory.create(11));
        fragments.add(FragmentFactory.create(12));
        // Uses the child fragment manager because these pages live inside this fragment.
        CardFragmentAdapter fragmentAdapter = new CardFragmentAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);
        initIndicator();
    }

    private void initIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(getActivity());
        commonNavigator.setAdapter(new NavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public PagerTitleView getTitleView(Context context, final int index) {
                // The colored title is wrapped in a badge container, and the wrapper is what the
                // navigator puts in the strip.
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);

                SimpleTitleView titleView = new ColorTitleView(context);
                titleView.setNormalColor(Color.GRAY);
                titleView.setSelectedColor(Color.WHITE);
                titleView.setText(titles[index]);
                // index is final, so each tab's listener keeps its own page number; tapping the
                // second tab calls setCurrentItem(1).
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
        // Dividers appear only between tabs. A ColorDrawable with no color set is transparent, so
        // the divider acts as a gap whose 15dp width comes from the overridden intrinsic width.
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return ViewUtils.dp2px(getActivity(), 15);
            }
        });
        // Links the strip to the pager so that swiping moves the selected tab and the line
        // indicator too.
        MagicIndicatorHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Casts the host to HomeActivity, so this fragment has to be shown inside that
            // activity for the back icon to work.
            case R.id.iv_back:
                ((HomeActivity)getActivity()).goBack();
                break;
        }
    }

    @Override
    public void onDoubleClick() {
        // Checks every page instead of tracking the current index; a page is skipped when it is
        // null or when its user-visible hint is false.
        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment fragment = fragments.get(i);
            if (fragment != null && fragment.getUserVisibleHint()) {
                fragment.onDoubleClick();
            }
        }
    }
}
