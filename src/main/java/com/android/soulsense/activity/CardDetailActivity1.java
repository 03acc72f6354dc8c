/*
 * Shows one card passed in the launching intent: its author, text, tag, time and counters, its
 * thumbnails and the author's avatar, plus a three-tab pager of Cool, Sexy and comment lists under
 * a tab strip. initViews binds the views first. initData then reads the CardInfo extra and fills
 * them. Only when both the card and its user are non-null does it build the tab titles and
 * fragments and then call initIndicator, which needs tabTitles and viewPager to be ready.
 */
package com.android.soulsense.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.adapter.PicAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseFragment;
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
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.fragment.CommentFragment;
import com.android.soulsense.fragment.CoolAndSexyFragment;
import com.android.soulsense.fragment.FragmentFactory;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout and lifecycle hooks come from BaseActivity; the fields hold views found in initViews and
 * tab data built in initData.
 */
public class CardDetailActivity1 extends BaseActivity {

    private ImageView headImage;
    private TextView nameText;
    private TextView tagText;
    private TextView descText;
    private LRecyclerView photoList;
    private ImageView onePicView;
    private TextView timeText;
    private TextView coolText;
    private TextView sexyText;
    private TextView commentText;
    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Stays null unless initData reaches the tab setup, which needs a non-null card and user; the
     * navigator adapter reads it, so its order must match fragments.
     */
    private List<String> tabTitles;
    /**
     * Pager pages in tab order: Cool list, Sexy list, comments.
     */
    private List<BaseFragment> fragments;
    private CardInfo cardInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card_detail1;
    }

    @Override
    protected void initViews() {
        headImage = (ImageView) findViewById(R.id.iv_head);
        nameText = (TextView) findViewById(R.id.tv_name);
        tagText = (TextView) findViewById(R.id.tv_tab);
        descText = (TextView) findViewById(R.id.tv_desc);
        onePicView = (ImageView) findViewById(R.id.iv_one_pic);
        timeText = (TextView) findViewById(R.id.tv_time);
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        coolText = (TextView) findViewById(R.id.tv_cool);
        sexyText = (TextView) findViewById(R.id.tv_sexy);
        commentText = (TextView) findViewById(R.id.tv_comment);
        photoList = (LRecyclerView) findViewById(R.id.rv_photo);
    }

    @Override
    protected void initData() {
        // A missing extra, or one of another type, ends setup here and leaves every view at its
        // layout defaults.
        cardInfo = (CardInfo) getIntent().getSerializableExtra("card_info");
        if (cardInfo == null) return;
        nameText.setText(cardInfo.getUser_name());
        descText.setText(cardInfo.getContent());
        tagText.setText(cardInfo.getTag());
        timeText.setText(cardInfo.getDatetime());
        coolText.setText(cardInfo.getComm_cool_cnt());
        commentText.setText(cardInfo.getComm_cnt());
        sexyText.setText(cardInfo.getComm_sexy_cnt());
        UserInfo user = cardInfo.getUser();
        List<String> thumbList = cardInfo.getThumbList();
        // The thumbnail area depends on the count: one image goes into the single large view, two
        // or more into a three-column grid, and none hides both. For example, 4 thumbnails give a
        // grid of two rows, 3 and 1.
        if (ListUtil.isNotEmpty(thumbList)) {
            if (thumbList.size() == 1) {
                photoList.setVisibility(View.GONE);
                onePicView.setVisibility(View.VISIBLE);
                // The loading placeholder shows until Glide delivers the first thumbnail.
                GlideUtils.loadImageWithPlaceholder(this, thumbList.get(0), onePicView, R.mipmap.ic_bt_loading);
            } else {
                photoList.setVisibility(View.VISIBLE);
                onePicView.setVisibility(View.GONE);
                PicAdapter picAdapter = new PicAdapter(this, thumbList);
                // The plain PicAdapter is wrapped because LRecyclerView takes its own wrapper
                // adapter.
                LRecyclerViewAdapter wrapAdapter = new LRecyclerViewAdapter(picAdapter);
                photoList.setLayoutManager(new GridLayoutManager(this, 3));
                photoList.setAdapter(wrapAdapter);
                // The list is the card's fixed set of thumbnails, so load-more and pull-to-refresh
                // are switched off.
                photoList.setLoadMoreEnabled(false);
                photoList.setPullRefreshEnabled(false);
            }
        } else {
            photoList.setVisibility(View.GONE);
            onePicView.setVisibility(View.GONE);
        }
        // Without a user, the avatar, tabs and indicator are all skipped and the pager stays
        // without an adapter.
        if (user == null) return;
        GlideUtils.loadRoundedImage(this, user.getAvatar_small(), headImage, R.mipmap.ic_default_bg);

        // Each title joins a label with its counter; for example, a cool count of 12 gives "Cool
        // 12".
        tabTitles = new ArrayList<>(3);
        tabTitles.add("Cool " + cardInfo.getComm_cool_cnt());
        tabTitles.add("Sexy " + cardInfo.getComm_sexy_cnt());
        tabTitles.add("评论 " + cardInfo.getComm_cnt());

        fragments = new ArrayList<>(3);
        // Factory keys 5, 6 and 7 are cast to the type expected at each position, so a key that
        // yields another type fails here with ClassCastException.
        CoolAndSexyFragment fragment1 = (CoolAndSexyFragment) FragmentFactory.create(5);
        Bundle b1 = new Bundle();
        b1.putString("post_id", cardInfo.getMsg_id());
        b1.putString("detail_type", "1");
        fragment1.setArguments(b1);
        fragments.add(fragment1);
        CoolAndSexyFragment fragment2 = (CoolAndSexyFragment) FragmentFactory.create(6);
        // b2 copies post_id from b1 and overrides only detail_type, so fragment1 keeps its own
        // value "1".
        Bundle b2 = new Bundle(b1);
        b2.putString("detail_type", "2");
        fragment2.setArguments(b2);
        fragments.add(fragment2);
        CommentFragment commentFragment = (CommentFragment) FragmentFactory.create(7);
        // The comment tab gets the same bundle as the second tab, with the same post_id and
        // detail_type "2".
        commentFragment.setArguments(b2);
        fragments.add(commentFragment);
        CardFragmentAdapter adapter = new CardFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Called last because the navigator reads tabTitles and binds to viewPager, both set up
        // above.
        initIndicator();
    }

    /**
     * Builds the tab strip: one title per tabTitles entry, gray normally and white when selected,
     * a white line indicator, and 15 dp gaps between titles. It then ties the strip to viewPager
     * through MagicIndicatorHelper.
     */
    private void initIndicator() {
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new NavigatorAdapter() {
            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public PagerTitleView getTitleView(Context context, final int index) {
                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                SimpleTitleView titleView = new ColorTitleView(context);
                titleView.setNormalColor(Color.GRAY);
                titleView.setSelectedColor(Color.WHITE);
                titleView.setText(tabTitles.get(index));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // index is final so this click listener can capture it; tapping a title
                        // moves the pager to that page.
                        viewPager.setCurrentItem(index);
                    }
                });
                // The colored title sits inside a badge wrapper, and the navigator gets the
                // wrapper.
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
        // A ColorDrawable with no color set draws nothing, so overriding getIntrinsicWidth turns
        // the middle divider into 15 dp of empty space between titles.
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return ViewUtils.dp2px(CardDetailActivity1.this, 15);
            }
        });
        MagicIndicatorHelper.bind(magicIndicator, viewPager);
    }

}
