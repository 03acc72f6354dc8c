/*
 * Reads two URL lists and a start page from the intent and falls back to the thumbnails when there
 * are no originals. It then feeds the list to an inner PagerAdapter, which builds one ImageView
 * per page. A page-change listener and a direct call keep the counter label in step with the
 * current page. Glide loads are cleared for each page when the pager drops it, and the whole
 * memory cache is cleared when the screen is destroyed.
 */
package com.android.soulsense.activity;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.custom.VoiceView;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.util.ListUtil;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Full-screen viewer for the cover pictures of a voice card. Started by
 * ActivityLauncher.startPictureListActivity with the original URLs under "pic_list", their
 * thumbnails under "pic_thumb_list" and the first page under "position". Each page shows the
 * thumbnail first and then the original; a tap on a page closes the viewer. A voice card (under
 * "card_info") shows its voice bubble, which plays the card's audio.
 */
public class PicActivity extends BaseActivity {
    private ViewPager viewPager;
    private TextView indexText;
    private VoiceView voiceView;

    /**
     * Never null after initData, which both the adapter and showIndex rely on.
     */
    private ArrayList<String> picList;
    /**
     * May be null or shorter than picList; the adapter checks both cases before reading it.
     */
    private ArrayList<String> thumbList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pic_list;
    }

    @Override
    protected void initViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_pic_list);
        indexText = (TextView) findViewById(R.id.tv_pic_index);
        voiceView = (VoiceView) findViewById(R.id.vv_voice);
    }

    @Override
    protected void initData() {
        picList = getIntent().getStringArrayListExtra("pic_list");
        thumbList = getIntent().getStringArrayListExtra("pic_thumb_list");
        // With no originals the thumbnails are shown on their own.
        if (!ListUtil.isNotEmpty(picList)) {
            // If both lists are missing, picList is still null here; the next check handles that.
            picList = thumbList;
        }
        if (picList == null) {
            picList = new ArrayList<>();
        }
        int position = getIntent().getIntExtra("position", 0);
        // An out-of-range start page falls back to the first; with an empty list, 0 is kept even
        // though no page exists.
        if (position < 0 || position >= picList.size()) {
            position = 0;
        }

        viewPager.setAdapter(new PicPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // false jumps straight to the page without a scroll. showIndex is also called directly, so
        // the label is set even when no selection event fires for the start page.
        viewPager.setCurrentItem(position, false);
        showIndex(position);
        CardInfo card = (CardInfo) getIntent().getSerializableExtra("card_info");
        // The voice bubble keeps the visibility the layout gives it unless the card has a
        // non-empty voice URL.
        if (card != null && !TextUtils.isEmpty(card.getVoiceurl())) {
            voiceView.setVisibility(View.VISIBLE);
            voiceView.setUrl(card.getVoiceurl());
            voiceView.setDuration(card.getVoice_duration());
        }
    }

    /**
     * The page counter is shown only when there is more than one picture.
     */
    private void showIndex(int position) {
        if (picList.size() > 1) {
            indexText.setVisibility(View.VISIBLE);
            // Positions are zero-based, so the label uses position + 1: page 0 of 3 pictures is
            // shown as 1 and 3 through the pic_list_index format.
            indexText.setText(getString(R.string.pic_list_index, position + 1, picList.size()));
        } else {
            indexText.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations make the viewer close with no transition; putting this in finish covers
        // both back and the page tap.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the decoded pictures held in Glide's memory cache once the viewer is gone.
        Glide.get(this).clearMemory();
    }

    class PicPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return picList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is the ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String url = picList.get(position);
            String thumb = null;
            // Thumbnails are matched by index, so the two lists must line up; a missing entry
            // means no thumbnail.
            if (thumbList != null && position < thumbList.size()) {
                thumb = thumbList.get(position);
            }
            // A distinct thumbnail is shown while the original loads. When it equals the URL, as
            // after the fallback to thumbnails, or is absent, the placeholder is used instead, so
            // the same image is not loaded twice.
            if (thumb != null && !thumb.equals(url)) {
                Glide.with(PicActivity.this).load(url)
                        .thumbnail(Glide.with(PicActivity.this).load(thumb))
                        .error(R.mipmap.ic_default_mid)
                        .into(imageView);
            } else {
                Glide.with(PicActivity.this).load(url)
                        .placeholder(R.mipmap.ic_default_mid)
                        .error(R.mipmap.ic_default_mid)
                        .into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Cancels any load still pending for this view before it leaves the pager.
            Glide.clear((View) object);
            container.removeView((View) object);
        }
    }
}
