/*
 * Lets the user pick a sticker from four tabbed pages and hands the chosen image path back to the
 * caller. Four tab images sit above a ViewPager holding four StickerTabFragment pages. selectTab
 * keeps the highlighted tab and the shown page in step, whether the user taps a tab or swipes. The
 * chosen path is stored through setSelectedPath. Tapping the add label returns it in an Intent
 * extra named "path" with result code 200, then the activity finishes.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.fragment.StickerTabFragment;
import com.android.soulsense.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class StickerPhotoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleText;
    private TextView postText;
    private LRecyclerView cardList;
    private ViewPager stickerPager;

    /**
     * Pager pages in tab order: index 0 belongs to tab1 and index 3 to tab4.
     */
    private List<BaseFragment> fragments;

    private int itemWidth;
    private int itemHeight;

    private ImageView tab1;
    private ImageView tab2;
    private ImageView tab3;
    private ImageView tab4;

    private String selectedPath;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sticker_photo;
    }

    @Override
    protected void initViews() {
        titleText = (TextView) findViewById(R.id.tv_logo);
        postText = (TextView) findViewById(R.id.tv_post);
        backButton = (ImageView) findViewById(R.id.iv_back);
        tab1 = (ImageView) findViewById(R.id.iv_tab1);
        tab2 = (ImageView) findViewById(R.id.iv_tab2);
        tab3 = (ImageView) findViewById(R.id.iv_tab3);
        tab4 = (ImageView) findViewById(R.id.iv_tab4);

        backButton.setImageResource(R.mipmap.ic_close);

        titleText.setText(R.string.select_sticker);
        postText.setText(R.string.add);

        cardList = (LRecyclerView) findViewById(R.id.rv_card);
        stickerPager = (ViewPager) findViewById(R.id.vp_sticker);

        tab1.setSelected(true);

        backButton.setOnClickListener(this);
        postText.setOnClickListener(this);
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        tab4.setOnClickListener(this);

        // Each tab takes a quarter of the screen width with an 80:180 height ratio. On a 1080 px
        // wide screen that gives 270 px wide and 270 * 80 / 180.0 = 120 px high.
        itemWidth = ViewUtils.getScreenWidth(this) / 4;
        itemHeight = (int)(itemWidth * 80 / 180.0);
        // One LayoutParams object, taken from tab1, is given to all four tabs, so they all share
        // the same size.
        ViewGroup.LayoutParams params = tab1.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;

        tab1.setLayoutParams(params);
        tab2.setLayoutParams(params);
        tab3.setLayoutParams(params);
        tab4.setLayoutParams(params);
    }

    @Override
    protected void initData() {
        fragments = new ArrayList<>();
        // The numbers passed are 1 to 4, the same numbering selectTab uses for the tabs.
        fragments.add(new StickerTabFragment(1));
        fragments.add(new StickerTabFragment(2));
        fragments.add(new StickerTabFragment(3));
        fragments.add(new StickerTabFragment(4));

        CardFragmentAdapter stickerAdapter = new CardFragmentAdapter(getSupportFragmentManager(), fragments);
        stickerPager.setAdapter(stickerAdapter);
        stickerPager.setCurrentItem(0);
        stickerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager positions are 0-based and selectTab takes 1-based tab numbers, so swiping
                // to page 2 highlights tab3.
                selectTab(position + 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_post:
                // Add does nothing until a path has been set, so the screen stays open and no
                // result is returned.
                if (!TextUtils.isEmpty(selectedPath)) {
                    Intent intent = new Intent();
                    intent.putExtra("path", selectedPath);
                    // The caller gets result code 200, not RESULT_OK, and must check for that
                    // value before reading the path.
                    setResult(200, intent);

                    finish();
                }
                break;
            case R.id.iv_tab1:
                selectTab(1);
                break;
            case R.id.iv_tab2:
                selectTab(2);
                break;
            case R.id.iv_tab3:
                selectTab(3);
                break;
            case R.id.iv_tab4:
                selectTab(4);
                break;
            default:
                break;
        }
    }

    /**
     * Public so code outside this activity can record the chosen sticker; a later call replaces
     * the earlier path.
     */
    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    /**
     * Clears every tab first so only one stays highlighted, then moves the pager to the matching
     * page. An index outside 1 to 4 leaves no tab highlighted and the page unchanged.
     */
    private void selectTab(int index) {
        tab1.setSelected(false);
        tab2.setSelected(false);
        tab3.setSelected(false);
        tab4.setSelected(false);
        switch (index) {
            case 1:
                tab1.setSelected(true);
                stickerPager.setCurrentItem(0);
                break;
            case 2:
                tab2.setSelected(true);
                stickerPager.setCurrentItem(1);
                break;
            case 3:
                tab3.setSelected(true);
                stickerPager.setCurrentItem(2);
                break;
            case 4:
                tab4.setSelected(true);
                stickerPager.setCurrentItem(3);
                break;
            default:
                break;
        }
    }
}
