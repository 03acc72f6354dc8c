/*
 * Shows one post, called a card here, in full: its text and optional topic, its pictures or voice
 * cover, an optional video entry, the author header, and a pager with three lists (cool, sexy,
 * comment) under a scrolling header. The card comes either serialized in the launch intent's
 * "card_bundle" or is fetched by id from "v2/api/post/detail", and both paths end in
 * showCardDetail, which binds the views and builds the pager. Tapping cool or sexy calls an add or
 * delete feel endpoint, changes the shared card fields, and posts a CardWithPosition on RxBus.
 * This activity also observes that event to refresh its counts and tab titles. Sharing and
 * reporting go through popups, and every network and bus subscription is released in onDestroy.
 */
package com.android.soulsense.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.adapter.CardFragmentAdapter;
import com.android.soulsense.adapter.PicAdapter;
import com.android.soulsense.base.BaseFragment;
import com.android.soulsense.custom.HeaderViewPager;
import com.android.soulsense.custom.ReportPopup;
import com.android.soulsense.custom.ShareDetailPopup;
import com.android.soulsense.custom.indicator.CommonNavigator;
import com.android.soulsense.custom.indicator.MagicIndicator;
import com.android.soulsense.custom.indicator.MagicIndicatorHelper;
import com.android.soulsense.custom.indicator.base.NavigatorAdapter;
import com.android.soulsense.custom.indicator.base.PagerIndicator;
import com.android.soulsense.custom.indicator.base.PagerTitleView;
import com.android.soulsense.custom.indicator.indicators.LinePagerIndicator;
import com.android.soulsense.custom.indicator.titles.BadgePagerTitleView;
import com.android.soulsense.custom.indicator.titles.ColorTitleView;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.OnItemClickListener;
import com.android.soulsense.fragment.CommentFragment;
import com.android.soulsense.fragment.CoolAndSexyFragment;
import com.android.soulsense.fragment.FragmentFactory;
import com.android.soulsense.modle.CardDetailInfo;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.modle.PictureData;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.TextHelper;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CardDetailActivity extends ShareActivity implements View.OnClickListener, WbShareCallback {
    /**
     * Request code for CommentActivity launches. onActivityResult matches it to read back the card
     * the comment screen returns.
     */
    public static final int REQUEST_COMMENT_NOTE = 203;
    /**
     * Values of fromType that choose the first visible tab: 1 opens the comment tab (index 2) and
     * 2 opens the sexy tab (index 1). Any other value keeps the first tab.
     */
    private static final int FROM_COMMENT = 1;
    private static final int FROM_SEXY = 2;

    private ImageView headView;
    private ImageView shareView;
    private TextView coolView;
    private TextView sexyView;
    private RelativeLayout videoCoverLayout;

    private TextView commentView;
    private TextView timeView;
    private TextView nameView;
    private ImageView vipView;
    private ImageView sexView;
    private TextView tabView;
    private LinearLayout coverLayout;
    private ImageView coverImage;
    private TextView durationView;
    private ReportPopup commentPopup;
    private CommonNavigator commonNavigator;
    private NavigatorAdapter titleAdapter;
    private ApiService apiService;
    private TextView descView;
    private MagicIndicator indicator;
    private ViewPager viewPager;
    private LRecyclerView photoList;
    private ImageView onePicView;
    private HeaderViewPager headerViewPager;
    /**
     * The post being shown. It stays null until the bundle or the detail request supplies it,
     * which is why click handlers check it first. Bus events and comment results replace it later.
     */
    private CardInfo card;
    /**
     * Tab labels in the same order as the fragments (cool, sexy, comment). The navigator adapter
     * reads this list live, so it is cleared and refilled in place rather than replaced.
     */
    private List<String> tabTitles;
    private List<BaseFragment> fragments;
    private ShareDetailPopup shareDialog;
    /**
     * The subtype extra from a launch by id. It stays null for bundle launches, and
     * subscribeEvents treats an empty value as leave to jump to the comment tab.
     */
    private String subType;
    private int fromType;
    /**
     * The card's list position taken from the launcher's bundle. It is passed on in bus events and
     * to the comment screens, and stays 0 when the card is loaded by id.
     */
    private int position;

    /**
     * One handle per RxJava subscription, each released in onDestroy. The feel and report handles
     * are overwritten by every new request, so only the latest request of each kind is held.
     */
    private Subscription cardSubscription;
    private Subscription reportSubscription;
    private Subscription feelSubscription;
    private Subscription userInfoSubscription;
    private Subscription detailSubscription;
    private AppPreferences settings;
    /**
     * Fallback image URLs read from AppPreferences, used by voice cards that have no thumbnails.
     * The list forms wrap the single URL for the picture screen.
     */
    private String defaultThumbUrl, defaultOriginalUrl;
    private ArrayList<String> defaultOriginalUrls, defaultThumbUrls;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card_detail;
    }

    @Override
    protected void initViews() {
        headView = (ImageView) findViewById(R.id.iv_head);
        vipView = (ImageView) findViewById(R.id.iv_vip);
        sexView = (ImageView) findViewById(R.id.iv_sex);
        nameView = (TextView) findViewById(R.id.tv_name);
        tabView = (TextView) findViewById(R.id.tv_tab);
        descView = (TextView) findViewById(R.id.tv_desc);
        durationView = (TextView) findViewById(R.id.tv_duration);
        onePicView = (ImageView) findViewById(R.id.iv_one_pic);
        timeView = (TextView) findViewById(R.id.tv_time);
        indicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        coolView = (TextView) findViewById(R.id.tv_cool);
        sexyView = (TextView) findViewById(R.id.tv_sexy);
        commentView = (TextView) findViewById(R.id.tv_comment);
        photoList = (LRecyclerView) findViewById(R.id.rv_photo);
        shareView = (ImageView) findViewById(R.id.iv_share);
        headerViewPager = (HeaderViewPager) findViewById(R.id.scrollableLayout);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        coverLayout = (LinearLayout) findViewById(R.id.ll_cover);
        videoCoverLayout = (RelativeLayout) findViewById(R.id.rl_cover);
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);
        coolView.setOnClickListener(this);
        sexyView.setOnClickListener(this);
        commentView.setOnClickListener(this);
        shareView.setOnClickListener(this);
        headView.setOnClickListener(this);
    }

    @Override
    protected void initShare() {
        Bundle bundle = getIntent().getBundleExtra("card_bundle");
        apiService = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);
        if (bundle == null) {
            String id = getIntent().getStringExtra("id");
            subType = getIntent().getStringExtra("subtype");
            // Maps the subtype to a starting tab: "comment" gives 1 (FROM_COMMENT) and "sexy"
            // gives 2 (FROM_SEXY). Anything else, or an empty subtype, leaves fromType at 0, the
            // first tab.
            if (!TextUtils.isEmpty(subType)) {
                if ("comment".equals(subType)) {
                    fromType = 1;
                } else if ("sexy".equals(subType)) {
                    fromType = 2;
                }
            }
            loadCardDetail(id);
        } else {
            card = (CardInfo) bundle.getSerializable("card_info");
            position = bundle.getInt("position");
            fromType = bundle.getInt("from");
            // user_info may be missing from the bundle. showCardDetail then falls back to the
            // card's own user, and to a network lookup if that is null as well.
            showCardDetail((UserInfo) bundle.getSerializable("user_info"));
        }
    }

    /**
     * Binds the whole card to the views and builds the tab pager. In order it fills the
     * description, picks the media layout (voice cover, one picture, a grid, or nothing), sets up
     * the video entry and the author header, then creates the three fragments and the indicator,
     * and ends with the action buttons and the bus subscription. card must be non-null on entry.
     */
    private void showCardDetail(UserInfo info) {
        // Description cases: a topic alone shows "#topic#  " as plain text; a topic with content
        // is linkified together with the topic prefix; content alone is linkified; with neither,
        // the view is hidden. LinkMovementMethod is set only on the linkified paths so their spans
        // respond to taps.
        if (TextUtils.isEmpty(card.getContent())) {//动态内容为空
            if (!TextUtils.isEmpty(card.getTopic())) {
                descView.setText("#" + card.getTopic() + "#" + "  ");
            } else {
                descView.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(card.getTopic())) {//动态话题存在
                SpannableStringBuilder spannableStringBuilder = TextHelper.linkifyText(CardDetailActivity.this,
                        "#" + card.getTopic() + "#" + "  " + card.getContent());
                descView.setMovementMethod(LinkMovementMethod.getInstance());
                descView.setText(spannableStringBuilder);
            } else {
                SpannableStringBuilder spannableStringBuilder = TextHelper.linkifyText(CardDetailActivity.this, card.getContent());
                descView.setMovementMethod(LinkMovementMethod.getInstance());
                descView.setText(spannableStringBuilder);
            }
        }

        tabView.setText(card.getTag());
        timeView.setText(card.getDatetime());
        shareView.setVisibility(View.VISIBLE);
        // The default URLs are read on every bind; voice cards without thumbnails use them further
        // down.
        settings = AppPreferences.getInstance(getApplicationContext());
        defaultThumbUrl = settings.getSmallUrl();
        defaultOriginalUrl = settings.getLargerUrl();
        defaultOriginalUrls = new ArrayList<>();
        defaultOriginalUrls.add(defaultOriginalUrl);
        defaultThumbUrls = new ArrayList<>();
        defaultThumbUrls.add(defaultThumbUrl);

        // A user passed in explicitly wins over card.getUser(). If both are null, the header is
        // filled later by loadUserInfo.
        final UserInfo user;
        if (info == null) {
            user = card.getUser();
        } else {
            user = info;
        }

        // The cast expects getThumbList to hold an ArrayList. The final list is captured by the
        // click listeners below, which index it by position.
        final ArrayList<String> thumbs = (ArrayList<String>) card.getThumbList();
        // Cards without a voice URL show pictures: exactly one thumbnail uses the large single
        // view, two or more use the grid, and none hides both.
        if (TextUtils.isEmpty(card.getVoiceurl())) {//不是语音卡片
            coverLayout.setVisibility(View.GONE);
            if (ListUtil.isNotEmpty(thumbs)) {
                if (thumbs.size() == 1) {
                    photoList.setVisibility(View.GONE);
                    onePicView.setVisibility(View.VISIBLE);

                    // A width of 0 means the card carries no image size. The bitmap is then
                    // downloaded first, and the single view and the video cover are sized from its
                    // real dimensions. Otherwise the given width and height size the layout before
                    // the image arrives.
                    if (card.getWidth() == 0) {
                        Glide.with(CardDetailActivity.this).load(thumbs.get(0)).asBitmap().placeholder(R.mipmap.ic_default_new).error(R.mipmap.ic_default_new).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();
                                //调整布局大小
                                ViewUtils.adjustViewSize(CardDetailActivity.this, width, height, onePicView);
                                ViewUtils.adjustViewSize(CardDetailActivity.this, width, height, videoCoverLayout);
                                onePicView.setImageBitmap(bitmap);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                // When the download fails, a 230 by 230 size and the default image
                                // stop the single view from collapsing.
                                ViewUtils.adjustViewSize(CardDetailActivity.this, 230, 230, onePicView);
                                onePicView.setImageResource(R.mipmap.ic_default_new);
                            }
                        });
                    } else {
                        int width = card.getWidth();
                        int height = card.getHeight();
                        //调整布局大小
                        ViewUtils.loadAdaptedImage(CardDetailActivity.this, videoCoverLayout, onePicView, thumbs, width, height);
                    }

                    // Original URLs are expected to line up with thumbs index by index; the viewer
                    // entry for thumbnail i reads originalUrls.get(i).
                    final ArrayList<String> originalUrls = (ArrayList<String>) card.getImageurls();
                    onePicView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<PictureData> pictureList = new ArrayList<>();
                            // Every entry is taken from the one visible view, and with a single
                            // thumbnail the loop builds exactly one entry. Screen location, image
                            // matrix and size let the picture screen animate out of this view, and
                            // it opens at index 0.
                            for (int i = 0; i < thumbs.size(); i++) {
                                PictureData pictureData = new PictureData();
                                pictureData.location = new int[2];
                                onePicView.getLocationOnScreen(pictureData.location);
                                pictureData.matrixValue = new float[9];
                                onePicView.getImageMatrix().getValues(pictureData.matrixValue);
                                pictureData.size = new int[]{onePicView.getWidth(), onePicView.getHeight()};
                                pictureData.url = thumbs.get(i);
                                pictureData.originalUrl = originalUrls.get(i);
                                pictureData.imageSize = new int[]{onePicView.getWidth(), onePicView.getHeight()};
                                pictureList.add(pictureData);
                            }
                            ActivityLauncher.startPictureActivity(CardDetailActivity.this, pictureList, 0, card);
                        }
                    });
                } else {
                    photoList.setVisibility(View.VISIBLE);
                    onePicView.setVisibility(View.GONE);
                    final PicAdapter adapter = new PicAdapter(CardDetailActivity.this, thumbs);
                    final LRecyclerViewAdapter recyclerViewAdapter = new LRecyclerViewAdapter(adapter);
                    // Four pictures get a 2-column grid, laid out 2 by 2. Any other count of two
                    // or more gets 3 columns, so 5 pictures fill a row of 3 and then a row of 2.
                    if (thumbs.size() == 4) {
                        photoList.setLayoutManager(new GridLayoutManager(CardDetailActivity.this, 2));
                    } else {
                        photoList.setLayoutManager(new GridLayoutManager(CardDetailActivity.this, 3));
                    }
                    photoList.setAdapter(recyclerViewAdapter);
                    // The grid holds a fixed set of pictures, so paging and pull refresh are
                    // turned off.
                    photoList.setLoadMoreEnabled(false);
                    photoList.setPullRefreshEnabled(false);
                    final ArrayList<String> originalUrls = (ArrayList<String>) card.getImageurls();

                    recyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            ArrayList<PictureData> pictureList = new ArrayList<>();
                            // Entries are built from the image views the adapter has created, so
                            // their count follows photoViews rather than thumbs. Each entry takes
                            // its URLs from the same index, and the tapped position becomes the
                            // starting page.
                            ArrayList<ImageView> photoViews = adapter.getPhotoViews();
                            for (int i = 0; i < photoViews.size(); i++) {
                                PictureData pictureData = new PictureData();
                                pictureData.location = new int[2];
                                ImageView photoView = photoViews.get(i);
                                photoView.getLocationOnScreen(pictureData.location);
                                pictureData.matrixValue = new float[9];
                                photoView.getImageMatrix().getValues(pictureData.matrixValue);
                                pictureData.size = new int[]{photoView.getWidth(), photoView.getHeight()};
                                pictureData.url = thumbs.get(i);
                                pictureData.originalUrl = originalUrls.get(i);
                                pictureData.imageSize = new int[]{photoView.getWidth(), photoView.getHeight()};
                                pictureList.add(pictureData);
                            }
                            ActivityLauncher.startPictureActivity(CardDetailActivity.this, pictureList, position, card);
                        }
                    });
                }
            } else {
                photoList.setVisibility(View.GONE);
                onePicView.setVisibility(View.GONE);
            }
        } else {//语音卡片
            photoList.setVisibility(View.GONE);
            onePicView.setVisibility(View.GONE);
            coverLayout.setVisibility(View.VISIBLE);

            if (ListUtil.isNotEmpty(thumbs)) {
                GlideUtils.loadDefaultImage(CardDetailActivity.this, thumbs.get(0), coverImage);
                final ArrayList<String> originalUrls = (ArrayList<String>) card.getImageurls();
                coverLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.startPictureListActivity(CardDetailActivity.this, PicActivity.class,
                                "pic_list", originalUrls, "pic_thumb_list", thumbs,
                                coverImage, 0, card, position);
                    }
                });
            } else {
                GlideUtils.loadDefaultImage(CardDetailActivity.this, defaultThumbUrl, coverImage);
                coverLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.startPictureListActivity(CardDetailActivity.this, PicActivity.class,
                                "pic_list", defaultOriginalUrls, "pic_thumb_list", defaultThumbUrls,
                                coverImage, 0, card, position);
                    }
                });
            }
        }

        // A non-empty video URL shows the video cover with its formatted duration. A tap starts
        // playback through the Wi-Fi check and then records the play with postStats, but only when
        // the card has thumbnails.
        if (TextUtils.isEmpty(card.getVideo_url())) {//不是视频卡片
            videoCoverLayout.setVisibility(View.GONE);
        } else {//视频卡片
            durationView.setText(ListUtil.formatDuration(card.getVideo_duration()));
            videoCoverLayout.setVisibility(View.VISIBLE);
            videoCoverLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ListUtil.isNotEmpty(thumbs)) {
                        ActivityLauncher.startPlaybackWithWifiCheck(CardDetailActivity.this, VideoPlayActivity.class, card, 1);
                        postStats(card.getMsg_id(), 2, 0);
                    }
                }
            });
        }

        // Badge rules: shield 1, 2 or 3 always shows the badge. A vip user gets ic_vip for shields
        // 1 and 2 and ic_shield_gold_s for shield 3; a non-vip user gets copper, silver or gold.
        // For any other shield the badge shows only for vip users, and INVISIBLE keeps its space
        // in the layout.
        if (user != null) {
            GlideUtils.loadRoundedImage(CardDetailActivity.this, user.getAvatar_large(),
                    headView, R.mipmap.ic_default_circle_head);
            int shield = user.getShield();
            if (1 == shield) {
                vipView.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    vipView.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipView.setBackgroundResource(R.mipmap.ic_shield_copper);
                }
            } else if (2 == shield) {
                vipView.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    vipView.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipView.setBackgroundResource(R.mipmap.ic_shield_silver);
                }
            } else if (3 == shield) {
                vipView.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    vipView.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                } else {
                    vipView.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
            } else {
                if (1 == user.getVip()) {
                    vipView.setVisibility(View.VISIBLE);
                    vipView.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipView.setVisibility(View.INVISIBLE);
                }
            }

            // Sex 1 shows the male icon and 2 the female icon. Any other value hides the icon but
            // keeps its space.
            if (user.getSex() == 1) {
                sexView.setImageResource(R.mipmap.ic_ugc_male);
            } else if (user.getSex() == 2) {
                sexView.setImageResource(R.mipmap.ic_ugc_female);
            } else {
                sexView.setVisibility(View.INVISIBLE);
            }
            nameView.setText(user.getNickname());
        } else {
            //如果详情里没有传user，则调用接口获取
            loadUserInfo(card.getUser_id());
        }

        // Each title fills an R.string template with one of the card's count strings. The order
        // must match the fragments list and the tab indices 1 and 2 that fromType selects.
        tabTitles = new ArrayList<>(3);
        tabTitles.add(String.format(getResources().getString(R.string.cool), card.getComm_cool_cnt()));
        tabTitles.add(String.format(getResources().getString(R.string.sexy), card.getComm_sexy_cnt()));
        tabTitles.add(String.format(getResources().getString(R.string.comment), card.getComm_cnt()));

        fragments = new ArrayList<>(3);
        // The casts require factory codes 5 and 6 to return CoolAndSexyFragment and code 7 to
        // return CommentFragment. The two lists are told apart by detail_type "1" and "2", and
        // both get the post id.
        CoolAndSexyFragment fragment = (CoolAndSexyFragment) FragmentFactory.create(5);
        Bundle args = new Bundle();
        args.putString("post_id", card.getMsg_id());
        args.putString("detail_type", "1");
        fragment.setArguments(args);
        fragments.add(fragment);

        Bundle args2 = new Bundle();
        CoolAndSexyFragment fragment2 = (CoolAndSexyFragment) FragmentFactory.create(6);
        args2.putString("detail_type", "2");
        args2.putString("post_id", card.getMsg_id());
        fragment2.setArguments(args2);
        fragments.add(fragment2);

        CommentFragment commentFragment = (CommentFragment) FragmentFactory.create(7);
        args.putInt("from", fromType);
        args.putInt("position", position);
        args.putSerializable("card_info", card);
        commentFragment.setArguments(args);
        fragments.add(commentFragment);
        CardFragmentAdapter adapter = new CardFragmentAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        initIndicator();
        // Opens the tab chosen by fromType and gives the header the matching fragment as its
        // scroll container. For example, from = 2 selects index 1, the sexy list.
        if (fromType == FROM_COMMENT) {
            viewPager.setCurrentItem(2);
            headerViewPager.setCurrentScrollableContainer(fragments.get(2));
        } else if (fromType == FROM_SEXY) {
            Log.e("ttt", "sexy");
            viewPager.setCurrentItem(1);
            headerViewPager.setCurrentScrollableContainer(fragments.get(1));
        } else {
            headerViewPager.setCurrentScrollableContainer(fragments.get(0));
        }
        // With three pages, a limit of 3 keeps all fragments alive, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(3);
        // Each page change hands the header the newly visible fragment, so the header keeps
        // following the list on screen.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                headerViewPager.setCurrentScrollableContainer(fragments.get(position));
            }
        });

        // These run last: updateActionButtons reads the final card, and the subscription's handler
        // relies on tabTitles and titleAdapter, which exist only from this point on.
        updateActionButtons();
        subscribeCardUpdates();

    }

    /**
     * Listens for CardWithPosition events on RxBus, including the ones this activity posts after a
     * feel change. Each event replaces card with the event's card without looking at its position.
     * It then restyles the buttons, refills tabTitles in place, notifies the navigator adapter,
     * and sets the 15dp title divider again as initIndicator does.
     */
    private void subscribeCardUpdates() {
        cardSubscription = RxBus.getInstance().observe(CardWithPosition.class)
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object event) {
                        CardWithPosition cardWithPosition = (CardWithPosition) event;
                        card = cardWithPosition.getCardInfo();
                        updateActionButtons();

                        //更新指示器数字
                        tabTitles.clear();
                        tabTitles.add(String.format(getResources().getString(R.string.cool), card.getComm_cool_cnt()));
                        tabTitles.add(String.format(getResources().getString(R.string.sexy), card.getComm_sexy_cnt()));
                        tabTitles.add(String.format(getResources().getString(R.string.comment), card.getComm_cnt()));
                        titleAdapter.notifyDataSetChanged();
                        LinearLayout titleContainer = commonNavigator.getTitleContainer();
                        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                        titleContainer.setDividerDrawable(new ColorDrawable() {
                            @Override
                            public int getIntrinsicWidth() {
                                return ViewUtils.dp2px(CardDetailActivity.this, 15);
                            }
                        });
                    }
                });
    }

    /**
     * Puts the three count strings on the buttons and picks their colors and icons. coolable or
     * sexyable equal to 1 means the user has not acted yet and gets the grey unclicked style; any
     * other value gets the white clicked style. The comment button is grey only when its count is
     * exactly the string "0".
     */
    private void updateActionButtons() {
        coolView.setText(card.getComm_cool_cnt());
        sexyView.setText(card.getComm_sexy_cnt());
        commentView.setText(card.getComm_cnt());

        if (card.getCoolable() == 1) {//未点赞
            coolView.setTextColor(getResources().getColor(R.color.color_414141));
            Drawable drawable = getResources().getDrawable(R.mipmap.ic_cool_unclick);
            coolView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {//已点赞
            coolView.setTextColor(getResources().getColor(R.color.color_ffffff));
            Drawable drawable = getResources().getDrawable(R.mipmap.ic_cool_click);
            coolView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        if (card.getSexyable() == 1) {//未炫耀
            sexyView.setTextColor(getResources().getColor(R.color.color_414141));
            Drawable drawable = getResources().getDrawable(R.mipmap.ic_sexy_unclick);
            sexyView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {//已炫耀
            sexyView.setTextColor(getResources().getColor(R.color.color_ffffff));
            Drawable drawable = getResources().getDrawable(R.mipmap.ic_sexy_click);
            sexyView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }

        if ("0".equals(card.getComm_cnt())) {//没有评论
            commentView.setTextColor(getResources().getColor(R.color.color_414141));
            Drawable drawable = getResources().getDrawable(R.mipmap.ic_comment_unclick);
            commentView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            commentView.setTextColor(getResources().getColor(R.color.color_ffffff));
            Drawable drawable = getResources().getDrawable(R.mipmap.ic_comment_click);
            commentView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
    }

    /**
     * Builds the tab strip. The adapter reads tabTitles on every call, so the count and labels
     * follow the list's current contents. Each title is a gray-to-white ColorTitleView wrapped in
     * a BadgePagerTitleView, and tapping it selects that pager page. A white line marks the
     * current tab.
     */
    private void initIndicator() {
        commonNavigator = new CommonNavigator(this);
        titleAdapter = new NavigatorAdapter() {

            @Override
            public int getCount() {
                return tabTitles.size();
            }

            @Override
            public PagerTitleView getTitleView(Context context, final int position) {
                BadgePagerTitleView badgeTitle = new BadgePagerTitleView(context);
                ColorTitleView titleView = new ColorTitleView(context);
                titleView.setNormalColor(Color.GRAY);
                titleView.setSelectedColor(Color.WHITE);
                titleView.setText(tabTitles.get(position));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position);
                    }
                });
                badgeTitle.setInnerPagerTitleView(titleView);
                return badgeTitle;
            }

            @Override
            public PagerIndicator getIndicator(Context context) {
                LinePagerIndicator pagerIndicator = new LinePagerIndicator(context);
                pagerIndicator.setColors(Color.WHITE);
                return pagerIndicator;
            }
        };
        commonNavigator.setAdapter(titleAdapter);
        indicator.setNavigator(commonNavigator);
        // A middle divider whose drawable reports a 15dp intrinsic width puts a fixed gap between
        // titles. MagicIndicatorHelper then links the indicator to the pager's scrolling.
        LinearLayout titleContainer = commonNavigator.getTitleContainer();
        titleContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        titleContainer.setDividerDrawable(new ColorDrawable() {
            @Override
            public int getIntrinsicWidth() {
                return ViewUtils.dp2px(CardDetailActivity.this, 15);
            }
        });
        MagicIndicatorHelper.bind(indicator, viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_cool:
                if (card != null) {
                    // coolable 1 means the user has not cooled the card yet, so a tap adds a cool;
                    // any other value removes it. The sexy button follows the same rule with
                    // sexyable.
                    if (card.getCoolable() == 1) {//未点赞
                        updateFeel(true,true);
                    } else {//已点赞
                        updateFeel(true, false);
                    }
                }
                break;
            case R.id.tv_sexy:
                if (card != null) {
                    if (card.getSexyable() == 1) {//未炫耀
                       updateFeel(false,true);
                    } else {//已炫耀
                       updateFeel(false,false);
                    }
                }
                break;
            case R.id.tv_comment:
                if (card != null) {
                    // Opens CommentActivity for a result under REQUEST_COMMENT_NOTE. The int
                    // position is stored through putSerializable, so it travels boxed.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("card_info", card);
                    bundle.putSerializable("position", position);
                    ActivityLauncher.startActivityWithBundleForResult(CardDetailActivity.this,
                            CommentActivity.class, "card_bundle", bundle, REQUEST_COMMENT_NOTE);
                }
                break;
            case R.id.iv_share:
                // A new share popup is built on each tap. The chosen platform id selects one of
                // the inherited share methods, and the report entry opens the reason popup
                // anchored to the share button v captured from the outer onClick.
                shareDialog = new ShareDetailPopup(CardDetailActivity.this, new ShareDetailPopup.ShareDetailListener() {
                    @Override
                    public void onShareTo(int sharePlatform) {
                        switch (sharePlatform) {
                            case R.id.fl_weixin:
                                shareCardToSession(card);
                                break;
                            case R.id.fl_friend:
                                shareCardToTimeline(card);
                                break;
                            case R.id.fl_weibo:
                                shareCardToWeibo(card);
                                break;
                            case R.id.fl_qq:
                                shareCardViaQq(card);
                                break;
                            case R.id.fl_report:
                                showCommentInput(v);
                                break;
                        }
                    }
                });
                shareDialog.show(v);
                break;
            case R.id.iv_head:
                if (card != null) {
                    // Opens the author's home page, passing the card's user id under "uid".
                    ActivityLauncher.startActivityWithSerializable(CardDetailActivity.this, HomePageActivity.class,
                            "uid", card.getUser_id());
                }
                break;
        }
    }

    /**
     * Works like the comment button but can add a reply target. A null or empty reply leaves
     * reply_id out, so the comment screen gets the same bundle as a plain comment.
     */
    public void openCommentWithReply(String reply) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("card_info", card);
        bundle.putSerializable("position", position);
        if (!TextUtils.isEmpty(reply)) {
            bundle.putSerializable("reply_id", reply);
        }
        ActivityLauncher.startActivityWithBundleForResult(CardDetailActivity.this,
                CommentActivity.class, "card_bundle", bundle, REQUEST_COMMENT_NOTE);
    }

    /**
     * Switches to the comment tab only when subType is empty, as it is for bundle launches or
     * by-id launches with no subtype. Before the pager exists it does nothing.
     */
    public void subscribeEvents() {
        if (viewPager != null) {
            if (TextUtils.isEmpty(subType)) {
                viewPager.setCurrentItem(2);
            }
        }
    }

    /**
     * Creates the report popup once and reuses it afterwards. A chosen reason reports the current
     * card's author and post id with that reason as the type.
     */
    private void showCommentInput(View view) {
        if (commentPopup == null) {
            commentPopup = new ReportPopup(CardDetailActivity.this, new ReportPopup.ReportSelectListener() {
                @Override
                public void onReasonSelected(String type) {
                    //举报帖子
                    reportPost(card.getUser_id(), type, card.getMsg_id());

                }
            });
        }
        commentPopup.show(view);
    }

    /**
     *
     * @param uid          举报的目标用户id
     * @param reason       举报原因
     * @param golbeId       举报的帖子id
     */
    private void reportPost(String uid, String reason, String golbeId) {
        // The body nests JSON. post_id is serialized into a string first, then the same map is
        // cleared and reused for type "post", that string as content, and the reason as
        // description. For a post "123" the content is {"post_id":"123"}. Any non-null result
        // shows the success toast, and an error shows the failure toast.
        HashMap<String, Object> contentMap = new HashMap<>();
        contentMap.put("post_id", golbeId);
        String contentString = new Gson().toJson(contentMap);
        contentMap.clear();
        contentMap.put("type", "post");
        contentMap.put("content", contentString);
        contentMap.put("description", reason);
        reportSubscription = apiService.postObjectForm("v2/api/sns/report", contentMap)
                .compose(getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(CardDetailActivity.this, "举报失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleReportResult((HttpResult) o);
                    }

                    public void handleReportResult(HttpResult result) {
                        if (result != null) {
                            ToastUtils.showToast(CardDetailActivity.this, "举报成功");
                        }
                    }
                });
    }

    /**
     *
     * @param isCool 是否点赞
     * @param isAdd 是否是加
     */
    private void updateFeel(boolean isCool, boolean isAdd) {
        // type "1" is a cool and "2" is a sexy, and isAdd chooses the add or delete endpoint.
        // Local state changes only when the result's message equals "success"; other results leave
        // the card and views as they were.
        HashMap<String, String> contentMap = new HashMap<>();
        contentMap.put("post_id", card.getMsg_id());
        if (isCool) {
            contentMap.put("type", "1");
        } else {
            contentMap.put("type", "2");
        }
        String url;
        if (isAdd) {
            url = "v2/api/add/feel";
        } else {
            url = "v2/api/delete/feel";
        }
        feelSubscription = apiService.postForm(url, contentMap)
                .compose(getRxTransformer())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(CardDetailActivity.this, "获取列表失败");
                    }

                    @Override
                    public void onNext(Object o) {
                        handleFeelResult((HttpResult) o);
                    }

                    public void handleFeelResult(HttpResult result) {
                        if (result != null && "success".equals(result.message)) {//成功了
                            if (isCool) {//点赞
                                if (isAdd) {
                                    try {
                                        // Counts are kept as strings. The count is parsed, moved
                                        // by one, and written to both the view and the card, so
                                        // "12" becomes "13" on add. If it does not parse, the view
                                        // keeps the old string and only the flag changes. Flag 0
                                        // means done and 1 means not done, as updateActionButtons
                                        // reads them.
                                        int likeCount = Integer.valueOf(card.getComm_cool_cnt());
                                        coolView.setText((likeCount + 1) + "");
                                        card.setComm_cool_cnt((likeCount + 1) + "");
                                    } catch (Exception e) {
                                        coolView.setText(card.getComm_cool_cnt());
                                    }
                                    //已点赞
                                    card.setCoolable(0);
                                } else {
                                    try {
                                        int likeCount = Integer.valueOf(card.getComm_cool_cnt());
                                        coolView.setText((likeCount - 1) + "");
                                        card.setComm_cool_cnt((likeCount - 1) + "");
                                    } catch (Exception e) {
                                        coolView.setText(card.getComm_cool_cnt());
                                    }
                                    //未点赞
                                    card.setCoolable(1);
                                }
                                // Posting with kind 1 for cool, or 2 for sexy, tells other
                                // subscribers which count changed. This activity's own
                                // subscription also receives it, and its call to
                                // updateActionButtons is what switches the button icon.
                                RxBus.getInstance().post(new CardWithPosition(card, position, 1));
                            } else {//喜欢
                                if (isAdd) {
                                    try {
                                        int likeCount = Integer.valueOf(card.getComm_sexy_cnt());
                                        sexyView.setText((likeCount + 1) + "");
                                        card.setComm_sexy_cnt((likeCount + 1) + "");
                                    } catch (Exception e) {
                                        sexyView.setText(card.getComm_sexy_cnt());
                                    }
                                    card.setSexyable(0);
                                } else {
                                    try {
                                        int likeCount = Integer.valueOf(card.getComm_sexy_cnt());
                                        sexyView.setText((likeCount - 1) + "");
                                        card.setComm_sexy_cnt((likeCount - 1) + "");
                                    } catch (Exception e) {
                                        sexyView.setText(card.getComm_sexy_cnt());
                                    }
                                    card.setSexyable(1);
                                }
                                RxBus.getInstance().post(new CardWithPosition(card, position, 2));
                            }
                        }
                    }
                });
    }

    /**
     * 请求用户信息
     *
     * @param userId 用户id
     */
    private void loadUserInfo(String userId) {
        // Without a network it only shows a toast. A null id requests "api/userinfo" with no
        // suffix, and any other id requests "api/userinfo/<id>". On success only the avatar, the
        // name and vip visibility are updated; shield and sex icons are left as they are.
        if (!DeviceUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            String url;
            if (userId == null) {
                url = "api/userinfo";
            } else { //获取别人用户信息
                url = "api/userinfo/" + userId;
            }
            userInfoSubscription = apiService.getUser(url)
                    .compose(getRxTransformer())
                    .subscribe(new rx.Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showToast(getApplicationContext(), "获取用户信息失败");
                        }

                        @Override
                        public void onNext(Object o) {
                            handleUserInfo((UserInfo) o);
                        }

                        public void handleUserInfo(UserInfo userInfo) {
                            if (userInfo != null) {
                                GlideUtils.loadRoundedImage(CardDetailActivity.this, userInfo.getAvatar_large(),
                                        headView, R.mipmap.ic_default_circle_head);
                                if (1 == userInfo.getVip()) {
                                    vipView.setVisibility(View.VISIBLE);
                                } else {
                                    vipView.setVisibility(View.INVISIBLE);
                                }
                                nameView.setText(userInfo.getNickname());
                            }
                        }
                    });
        }
    }

    /**
     * 获取帖子详情
     */
    private void loadCardDetail(String id) {
        // Requests the post by post_id. A null result or null data finishes the activity, while a
        // null msg leaves the screen empty. Otherwise the card's own user is passed on, so
        // showCardDetail may still fall back to loadUserInfo.
        if (!DeviceUtils.isNetworkAvailable(getApplicationContext())) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            HashMap<String, String> params = new HashMap<>(1);
            params.put("post_id", id);
            detailSubscription = apiService.getCardDetail("v2/api/post/detail", params)
                    .compose(getRxTransformer())
                    .subscribe(new rx.Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showToast(getApplicationContext(), "获取帖子信息失败");
                        }

                        @Override
                        public void onNext(Object o) {
                            handleDetailResult((HttpResult<CardDetailInfo>) o);
                        }

                        public void handleDetailResult(HttpResult<CardDetailInfo> result) {
                            if (result == null) {
                                finish();
                            } else {
                                CardDetailInfo data = result.getData();
                                if (data == null) {
                                    finish();
                                } else {
                                    card = data.getMsg();
                                    if (card != null) {
                                        UserInfo userSelf = card.getUser();
                                        showCardDetail(userSelf);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case REQUEST_COMMENT_NOTE:
                    if (data != null) {
                        card = (CardInfo) data.getSerializableExtra("card_info");
                    }
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cardSubscription != null && !cardSubscription.isUnsubscribed()) {
            cardSubscription.unsubscribe();
        }
        if (reportSubscription != null && !reportSubscription.isUnsubscribed()) {
            reportSubscription.unsubscribe();
        }
        if (feelSubscription != null && !feelSubscription.isUnsubscribed()) {
            feelSubscription.unsubscribe();
        }
        if (userInfoSubscription != null && !userInfoSubscription.isUnsubscribed()) {
            userInfoSubscription.unsubscribe();
        }
        if (detailSubscription != null && !detailSubscription.isUnsubscribed()) {
            detailSubscription.unsubscribe();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
}
