/*
 * Hosts two paged fragments from FragmentFactory under a tab strip whose labels come from the
 * titles array, with an optional red badge on the second tab. initViews finds the pager, indicator
 * and header views and must run before initData, which builds the adapter, then the indicator,
 * then applies the launch options. Each BadgePagerTitleView the navigator creates is kept in
 * titleViews, which hideRedDot and the badge check in initData look up by position. A double tap
 * on the title bar is forwarded to whichever fragment is marked visible to the user.
 */
package com.android.soulsense.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.base.BaseActivity;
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
import com.android.soulsense.fragment.FragmentFactory;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NewsActivity extends BaseActivity implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener {
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    private List<BaseFragment> fragments;
    /**
     * getCount returns the length of this array, so adding a label also needs a matching fragment
     * in initData.
     */
    private String[] titles = new String[]{"消  息", "通  知"};
    private HomeNestedLayout nestedLayout;

    /**
     * Filled only inside getTitleView, in the order the navigator asks for titles, so index 1 is
     * the second tab once both titles exist.
     */
    private List<BadgePagerTitleView> titleViews = new ArrayList<>();
    private AppPreferences settings;

    @Override
    protected void initData() {
        settings = AppPreferences.getInstance(this);
        // An extra of 1 opens the activity on the second page; any other value, or no extra, keeps
        // the first page.
        int from = getIntent().getIntExtra("from", 0);
        fragments = new ArrayList<>(2);
        fragments.add(FragmentFactory.create(11));
        fragments.add(FragmentFactory.create(12));
        CardFragmentAdapter adapter = new CardFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        initIndicator();
        viewPager.setOffscreenPageLimit(0);
        if (1 == from) {
            viewPager.setCurrentItem(1);
        }
        // The stored system-reminder flag decides the second tab's badge at start and is read only
        // here.
        if (settings.isSysRemind()) {
            titleViews.get(1).showRedDot();
        }
    }

    /**
     * Relies on the indicator having created the second title view; before initIndicator has run,
     * titleViews is empty.
     */
    public void hideRedDot() {
        titleViews.get(1).hideRedDot();
    }

    @Override
    protected void initViews() {
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tvLogoDesc = findViewById(R.id.tv_logo_desc);
        tvLogoDesc.setVisibility(View.VISIBLE);
        tvLogoDesc.setText(R.string.my_message);
        findViewById(R.id.iv_logo).setVisibility(View.INVISIBLE);
        nestedLayout = findViewById(R.id.hnl);
        // A DoubleClickHelper touch listener on the header calls back onDoubleClick below.
        findViewById(R.id.rl_title).setOnTouchListener(new DoubleClickHelper(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_news;
    }

    private void initIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new NavigatorAdapter() {

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public PagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView titleView = new BadgePagerTitleView(context);
                SimpleTitleView simplePagerTitleView = new ColorTitleView(context);
                simplePagerTitleView.setNormalColor(Color.GRAY);
                simplePagerTitleView.setSelectedColor(Color.WHITE);
                simplePagerTitleView.setText(titles[index]);
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(index);
                    }
                });
                titleView.init();
                titleView.setInnerPagerTitleView(simplePagerTitleView);
                titleViews.add(titleView);
                return titleView;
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
        // SHOW_DIVIDER_MIDDLE draws dividers only between titles, so with two titles there is a
        // single gap.
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // The divider is an empty ColorDrawable used only for its intrinsic width of 15 dp, which
        // spaces the titles apart.
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return ViewUtils.dp2px(NewsActivity.this, 15);
            }
        });
        MagicIndicatorHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                // Reports result code 200 with an empty intent before finishing; the system back
                // key does not pass through here.
                setResult(200, new Intent());
                finish();
                break;
        }
    }

    public void resetNestedLayout() {
        nestedLayout.collapse();
    }

    @Override
    public void onDoubleClick() {
        // Forwards to each fragment whose user-visible hint is set, so normally only the displayed
        // page reacts; null entries are skipped.
        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment fragment = fragments.get(i);
            if (fragment != null && fragment.getUserVisibleHint()) {
                fragment.onDoubleClick();
            }
        }
    }
}
