/*
 * Binds a feed of CardInfo posts into two row layouts. Type 0 is a full post card and type 1 is a
 * banner image sized from the screen width. bindEntity dispatches on the item type. bindCardItem
 * fills text, counters, media (single image, image grid, voice cover, video) and user badges, and
 * wires the taps that open detail, tag, profile, picture and video screens. bindItemPayloads
 * redraws only the cool, sexy and comment counters on partial updates. sendFeel and deletePost
 * send Retrofit/RxJava requests and keep their subscriptions in fields so that cancelRequests can
 * stop them; a successful feel changes the shared CardInfo in place and announces it on RxBus.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.abs.CardClickListener;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.abs.PositionClickListener;
import com.android.soulsense.activity.CardActivity;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.HomePageActivity;
import com.android.soulsense.activity.PicActivity;
import com.android.soulsense.activity.VideoPlayActivity;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseMultiAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.custom.EllipsizingTextView;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.OnItemClickListener;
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
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ViewUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Multi-type adapter whose host must be a BaseActivity, because click handlers and requests cast
 * mContext to BaseActivity for postStats and getRxTransformer.
 */
public class CampaignAdapter extends BaseMultiAdapter<CardInfo> implements View.OnClickListener {
    private SparseArray<List<String>> imageUrlCache;
    private AppPreferences sessionManager;
    private Subscription deleteSubscription;
    private Subscription feelSubscription;
    private PageSelectListener deleteListener;
    private String defaultCoverUrl;
    private String defaultPicUrl;
    private ArrayList<String> defaultPicList;
    private ArrayList<String> defaultThumbList;
    private HashMap<Integer, ArrayList<PictureData>> mPhotoViewsSparseArray;
    /**
     * Text placed before a post's content, separated by two spaces, in both the mine and the
     * public layouts; it is only used when the content is non-empty.
     */
    private String contentPrefix = "";
    private Context mContext;
    /**
     * Keyed by adapter position; the entry for a row is removed when that row's post is deleted
     * through the delete dialog.
     */
    private SparseArray<PicAdapter> picAdapters;
    private SparseArray<LRecyclerViewAdapter> recyclerAdapters;
    private int fromType;
    private CardClickListener forwardListener;
    /**
     * Starts at -1 in the constructor, a value outside every valid adapter position.
     */
    private int selectedPosition;
    /**
     * When 1, rows use the "mine" layout: name, avatar, background, public tag and public
     * description are hidden, and the mine tag and mine description are shown. Any other value,
     * including the default 0, gives the public layout.
     */
    private int mode;
    private PositionClickListener cardClickListener;
    /**
     * When true, tapping a card's tag does nothing instead of opening CardActivity.
     */
    private boolean disableDetail;
    /**
     * Banner width and height in pixels. They are computed once in the constructor, so they do not
     * follow later screen changes.
     */
    private int itemWidth;
    private int itemHight;

    /**
     * Registers layout item_sanctum for type 0 and item_banner for type 1. It reads the default
     * small and large image URLs from AppPreferences and wraps each in a single-element list;
     * those lists are used when a voice post has no thumbnails.
     */
    public CampaignAdapter(Context context, List<CardInfo> data, String prefix) {
        super(context, data);
        this.mContext = context;
        this.contentPrefix = prefix;
        picAdapters = new SparseArray<>();
        recyclerAdapters = new SparseArray<>();
        imageUrlCache = new SparseArray<>();
        selectedPosition = -1;
        addItemType(0, R.layout.item_sanctum);
        addItemType(1, R.layout.item_banner);

        sessionManager = AppPreferences.getInstance(mContext.getApplicationContext());
        defaultCoverUrl = sessionManager.getSmallUrl();
        defaultPicUrl = sessionManager.getLargerUrl();
        defaultPicList = new ArrayList<>();
        defaultThumbList = new ArrayList<>();
        defaultPicList.add(defaultPicUrl);
        defaultThumbList.add(defaultCoverUrl);
        mPhotoViewsSparseArray = new HashMap<>();
        // Width is the screen width minus 20dp. Height keeps a 226:708 ratio. For a 1080px screen
        // at density 3, 20dp is 60px, so width is 1020 and height is 1020 * 226 / 708.0 = 325.59,
        // which the cast truncates to 325.
        itemWidth = ViewUtils.getScreenWidth(mContext) - ViewUtils.dp2px(mContext, 20);
        itemHight = (int) (itemWidth * 226 / 708.0);
    }

    /**
     * The value is passed as "from_type" to CardActivity when a card's tag is tapped, so it must
     * be set before rows are bound.
     */
    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    /**
     * Item type 0 gets the full card bind and type 1 only the banner sizing; any other type leaves
     * the row untouched.
     */
    @Override
    public void bindEntity(BaseViewHolder holder, int holderPosition, CardInfo info) {
        switch (info.getItemType()) {
            case 0:
                bindCardItem(holder, holderPosition, info);
                break;
            case 1:
                setBannerSize(holder, holderPosition, info);
                break;
            default:
                break;
        }
    }

    /**
     * Only applies the precomputed size to the banner ImageView; the banner image itself is not
     * loaded here.
     */
    private void setBannerSize(BaseViewHolder holder, int holderPosition, CardInfo info) {
        ImageView bannerView = (ImageView) holder.findView(R.id.iv_banner);
        ViewGroup.LayoutParams params = bannerView.getLayoutParams();
        params.height = itemHight;
        params.width = itemWidth;
        bannerView.setLayoutParams(params);
    }

    /**
     * Partial rebind that refreshes the three counters and their icons without reloading media or
     * user data. The cool, comment and sexy listeners are registered again so they capture this
     * call's position and info rather than those from the earlier full bind.
     */
    @Override
    public void bindItemPayloads(BaseViewHolder holder, final int position, List<Object> payloads, final CardInfo info) {
        super.bindItemPayloads(holder, position, payloads, info);
        final ImageView coolIcon = (ImageView) holder.findView(R.id.iv_cool);
        final ImageView sexIcon = (ImageView) holder.findView(R.id.iv_sexy);
        final TextView likeText = (TextView) holder.findView(R.id.tv_cool);
        final TextView sexText = (TextView) holder.findView(R.id.tv_sexy);
        final TextView commentText = (TextView) holder.findView(R.id.tv_comment);
        final ImageView commentIcon = (ImageView) holder.findView(R.id.iv_comment);
        final RelativeLayout commentLayout = (RelativeLayout) holder.findView(R.id.rl_comment);
        final RelativeLayout likeLayout = (RelativeLayout) holder.findView(R.id.rl_cool);
        final RelativeLayout sexLayout = (RelativeLayout) holder.findView(R.id.rl_sexy);

        // Counts are strings taken from the model and shown as they are, with no number
        // formatting.
        likeText.setText(info.getComm_cool_cnt());
        commentText.setText(info.getComm_cnt());
        sexText.setText(info.getComm_sexy_cnt());

        // A coolable value of 1 means the feel can still be added, so the counter is grey with the
        // unlit icon. Any other value means it was already given, so it is white with the lit
        // icon; sendFeel sets 0 after an add and 1 after a remove.
        if (info.getCoolable() == 1) {
            likeText.setTextColor(mContext.getResources().getColor(R.color.color_4e4e4e));
            coolIcon.setImageResource(R.mipmap.ic_cool_unlit);
        } else {
            likeText.setTextColor(mContext.getResources().getColor(R.color.color_ffffff));
            coolIcon.setImageResource(R.mipmap.ic_cool_lit);
        }

        if (info.getSexyable() == 1) {
            sexText.setTextColor(mContext.getResources().getColor(R.color.color_4e4e4e));
            sexIcon.setImageResource(R.mipmap.ic_sexy_unlit);
        } else {
            sexText.setTextColor(mContext.getResources().getColor(R.color.color_ffffff));
            sexIcon.setImageResource(R.mipmap.ic_sexy_lit);
        }

        // The comment icon is unlit only when the count string is exactly "0"; an empty or null
        // count shows as lit.
        if ("0".equals(info.getComm_cnt())) {
            commentText.setTextColor(mContext.getResources().getColor(R.color.color_4e4e4e));
            commentIcon.setImageResource(R.mipmap.ic_comment_unlit);
        } else {
            commentText.setTextColor(mContext.getResources().getColor(R.color.color_ffffff));
            commentIcon.setImageResource(R.mipmap.ic_comment_lit);
        }

        // A tap toggles the cool feel: coolable 1 sends an add, anything else sends a delete.
        // Stats are posted only when the network is available; without it, only a toast is shown.
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isNetworkAvailable(mContext.getApplicationContext())) {
                    ToastUtils.showShortToast(mContext.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (info.getCoolable() == 1) {
                        sendFeel(likeText, info, true, true, position);
                    } else {
                        sendFeel(likeText, info, true, false, position);
                    }
                    ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                }
            }
        });

        // Opens the card detail with request code 202 and "from" set to 1, passing the whole
        // CardInfo and this row's position so the result can be matched to the row.
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_info", info);
                bundle.putInt("position", position);
                bundle.putInt("from", 1);
                ActivityLauncher.startActivityWithBundleForResult(mContext, CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });

        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isNetworkAvailable(mContext.getApplicationContext())) {
                    ToastUtils.showShortToast(mContext.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (info.getSexyable() == 1) {
                        sendFeel(sexText, info, false, true, position);
                    } else {
                        sendFeel(sexText, info, false, false, position);
                    }
                    ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                }
            }
        });
    }

    /**
     * Full bind of a post row. Row views are recycled, so each branch below sets visibility and
     * content explicitly; a branch that left a view alone would show the previous post's state.
     */
    public void bindCardItem(BaseViewHolder holder, final int position, final CardInfo info) {
        final TextView nameText = (TextView) holder.findView(R.id.tv_name);
        final TextView durationText = (TextView) holder.findView(R.id.tv_duration);
        final RelativeLayout mContentContainer = (RelativeLayout) holder.findView(R.id.rl_root);
        final RelativeLayout coverLayout = (RelativeLayout) holder.findView(R.id.rl_cover);
        final RelativeLayout commentLayout = (RelativeLayout) holder.findView(R.id.rl_comment);
        final RelativeLayout likeLayout = (RelativeLayout) holder.findView(R.id.rl_cool);
        final RelativeLayout sexLayout = (RelativeLayout) holder.findView(R.id.rl_sexy);

        final TextView tagText = (TextView) holder.findView(R.id.tv_tab);
        final TextView tagText_mine = (TextView) holder.findView(R.id.tv_tab_mine);
        final EllipsizingTextView descContent = (EllipsizingTextView) holder.findView(R.id.tv_desc);
        final TextView timeText = (TextView) holder.findView(R.id.tv_time);
        final TextView deleteText = (TextView) holder.findView(R.id.tv_delete);

        final TextView likeText = (TextView) holder.findView(R.id.tv_cool);
        final TextView commentText = (TextView) holder.findView(R.id.tv_comment);
        final TextView sexText = (TextView) holder.findView(R.id.tv_sexy);
        final ImageView headIcon = (ImageView) holder.findView(R.id.iv_head);
        final ImageView bgIcon = (ImageView) holder.findView(R.id.iv_bg);
        final ImageView vipHat = (ImageView) holder.findView(R.id.iv_vip);
        final ImageView transmitIcon = (ImageView) holder.findView(R.id.iv_forward);
        final ImageView sexIcon = (ImageView) holder.findView(R.id.iv_sex);
        final ImageView coolIcon = (ImageView) holder.findView(R.id.iv_cool);
        final ImageView sexyIcon = (ImageView) holder.findView(R.id.iv_sexy);
        final ImageView commentIcon = (ImageView) holder.findView(R.id.iv_comment);

        final ImageView coverView = (ImageView) holder.findView(R.id.iv_cover);
        final LinearLayout coverContainer = (LinearLayout) holder.findView(R.id.ll_cover);
        // Tapping the card body forwards the row position to cardClickListener if one is set;
        // otherwise the tap is ignored.
        mContentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != cardClickListener) {
                    cardClickListener.onPositionClick(v, position);
                }
            }
        });

        final ImageView onePhotoView = (ImageView) holder.findView(R.id.iv_one_pic);
        // The single-photo view is added to imageViews and cleared from Glide, so a load still
        // pending from this view's previous row cannot draw into it after rebinding.
        imageViews.add(onePhotoView);
        Glide.clear(onePhotoView);

        final LRecyclerView picList = (LRecyclerView) holder.findView(R.id.rv_photo);
        final EllipsizingTextView descTextMine = (EllipsizingTextView) holder.findView(R.id.tv_desc_mine);
        // Opens CardActivity for the post's tag with request code 207, unless detail navigation is
        // disabled.
        tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!disableDetail) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tag", info.getTag());
                    bundle.putInt("from_type", fromType);
                    ActivityLauncher.startActivityWithBundleForResult(mContext, CardActivity.class, "card_info_bundle", bundle, 207);
                }
            }
        });

        // The delete action is shown only when the session user id equals the post's author id.
        // getUserId must not return null here, because equals is called on it.
        if (sessionManager.getUserId().equals(info.getUser_id())) {
            deleteText.setVisibility(View.VISIBLE);
            deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On confirm with network available, the page listener is told the position
                    // first, then the cached PicAdapter for that position is dropped, then the
                    // delete request is sent. With no deleteListener set, nothing is removed and
                    // no request is made.
                    DeleteDialog dialog = new DeleteDialog(mContext, new DeleteDialog.DeleteListener() {
                        @Override
                        public void onDelete() {
                            if (!DeviceUtils.isNetworkAvailable(mContext.getApplicationContext())) {
                                ToastUtils.showShortToast(mContext.getApplicationContext(), R.string.network_not_available);
                            } else {
                                if (deleteListener != null) {
                                    deleteListener.onPageSelected(position);
                                    picAdapters.remove(position);
                                    deletePost(info);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            deleteText.setVisibility(View.INVISIBLE);
        }

        // Opens the author's home page, passing the user id as a serializable extra under "uid".
        headIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.startActivityWithSerializable(mContext, HomePageActivity.class, "uid", info.getUser_id());
            }
        });

        // Same toggle as in bindItemPayloads: coolable 1 adds the cool feel, any other value
        // removes it. Stats are posted only after the network check passes.
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isNetworkAvailable(mContext.getApplicationContext())) {
                    ToastUtils.showShortToast(mContext.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (info.getCoolable() == 1) {
                        sendFeel(likeText, info, true, true, position);
                    } else {
                        sendFeel(likeText, info, true, false, position);
                    }
                    {
                        ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                    }
                }
            }
        });

        // Opens CardDetailActivity with request code 202 and "from" set to 1, so the returned
        // result can be tied back to this row.
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_info", info);
                bundle.putInt("position", position);
                bundle.putInt("from", 1);
                ActivityLauncher.startActivityWithBundleForResult(mContext, CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });

        // Same toggle as the cool counter, using sexyable and the sexy text view.
        sexLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isNetworkAvailable(mContext.getApplicationContext())) {
                    ToastUtils.showShortToast(mContext.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (info.getSexyable() == 1) {
                        sendFeel(sexText, info, false, true, position);
                    } else {
                        sendFeel(sexText, info, false, false, position);
                    }
                    ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                }
            }
        });

        // Counters and icons follow the same rules as in bindItemPayloads, so both paths draw
        // identical states for the same CardInfo.
        timeText.setText(info.getDatetime());
        likeText.setText(info.getComm_cool_cnt());
        commentText.setText(info.getComm_cnt());
        sexText.setText(info.getComm_sexy_cnt());

        if (info.getCoolable() == 1) {
            likeText.setTextColor(mContext.getResources().getColor(R.color.color_4e4e4e));
            coolIcon.setImageResource(R.mipmap.ic_cool_unlit);
        } else {
            likeText.setTextColor(mContext.getResources().getColor(R.color.color_ffffff));
            coolIcon.setImageResource(R.mipmap.ic_cool_lit);
        }

        if (info.getSexyable() == 1) {
            sexText.setTextColor(mContext.getResources().getColor(R.color.color_4e4e4e));
            sexyIcon.setImageResource(R.mipmap.ic_sexy_unlit);
        } else {
            sexText.setTextColor(mContext.getResources().getColor(R.color.color_ffffff));
            sexyIcon.setImageResource(R.mipmap.ic_sexy_lit);
        }

        if ("0".equals(info.getComm_cnt())) {
            commentText.setTextColor(mContext.getResources().getColor(R.color.color_4e4e4e));
            commentIcon.setImageResource(R.mipmap.ic_comment_unlit);
        } else {
            commentText.setTextColor(mContext.getResources().getColor(R.color.color_ffffff));
            commentIcon.setImageResource(R.mipmap.ic_comment_lit);
        }


        // The forward tap is passed to forwardListener with the whole CardInfo; with no listener
        // set, the tap does nothing.
        transmitIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != forwardListener) {
                    forwardListener.onCardClick(view, info);
                }
            }
        });

        // Mine mode swaps the public name, avatar, background, tag and description for the mine
        // variants.
        if (mode == 1) {
            descTextMine.setVisibility(View.VISIBLE);
            tagText_mine.setVisibility(View.VISIBLE);
            tagText.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            descContent.setVisibility(View.GONE);
            bgIcon.setVisibility(View.GONE);
            headIcon.setVisibility(View.GONE);

            // With no content but a topic, the text becomes "#topic#  " with up to six lines. With
            // neither, the mine description is blanked and set INVISIBLE, so it still takes up
            // layout space.
            if (TextUtils.isEmpty(info.getContent())) {
                if (!TextUtils.isEmpty(info.getTopic())) {
                    descTextMine.setText("#" + info.getTopic() + "#  ");
                    descTextMine.setMaxLines(6);
                } else {
                    descTextMine.setText("");
                    descTextMine.setVisibility(View.INVISIBLE);
                }
            } else {
                descTextMine.setText(contentPrefix + "  " + info.getContent());
                descTextMine.setMaxLines(6);
            }
            tagText_mine.setText(info.getTag());
        } else {
            // Public mode; unlike mine mode, a post with no content and no topic sets the
            // description GONE, so the space collapses.
            tagText.setText(info.getTag());
            tagText_mine.setVisibility(View.GONE);
            tagText.setVisibility(View.VISIBLE);
            descTextMine.setVisibility(View.GONE);
            nameText.setVisibility(View.VISIBLE);
            descContent.setVisibility(View.VISIBLE);
            bgIcon.setVisibility(View.VISIBLE);
            headIcon.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(info.getContent())) {
                if (!TextUtils.isEmpty(info.getTopic())) {
                    descContent.setText("#" + info.getTopic() + "#  ");
                    descContent.setMaxLines(6);
                } else {
                    descContent.setVisibility(View.GONE);
                }
            } else {
                if (TextUtils.isEmpty(descContent.getText().toString())) {

                }
                // Content posts show the prefix, two spaces and the content, capped at six lines.
                descContent.setText(contentPrefix + "  " + info.getContent());
                descContent.setMaxLines(6);
            }
        }
        // Tapping either description opens the detail with request code 202; unlike the comment
        // counter, these launches do not put "from" in the bundle.
        descTextMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                bundle.putSerializable("card_info", info);
                bundle.putInt("position", position);
                ActivityLauncher.startActivityWithBundleForResult(mContext, CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });

        descContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                bundle.putSerializable("card_info", info);
                bundle.putInt("position", position);
                ActivityLauncher.startActivityWithBundleForResult(mContext, CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });

        // 隐藏图片或者视频
        final ArrayList<String> thumbList = (ArrayList<String>) info.getThumbList();
        // With no voice URL, the row shows images and hides the voice cover; with a voice URL, the
        // cover replaces any image display.
        if (TextUtils.isEmpty(info.getVoiceurl())) {
            coverContainer.setVisibility(View.GONE);
            if (ListUtil.isNotEmpty(thumbList)) {
                // Exactly one thumbnail uses the single ImageView; two or more use the grid
                // recycler.
                if (thumbList.size() == 1) {
                    picList.setVisibility(View.GONE);
                    onePhotoView.setVisibility(View.VISIBLE);
                    int width = info.getWidth();
                    // A stored width of 0 means the size is unknown, so the bitmap is decoded at
                    // its original size and the views are resized to match it.
                    if (width == 0) {
                        Glide.with(mContext)
                                .load(thumbList.get(0))
                                .asBitmap()
                                .placeholder(R.mipmap.ic_default_new).error(R.mipmap.ic_default_new)
                                .into(new BitmapImageViewTarget(onePhotoView) {
                                    // Reporting SIZE_ORIGINAL makes Glide decode without
                                    // downscaling, so the width and height in onResourceReady are
                                    // those of the source image.
                                    @Override
                                    public void getSize(SizeReadyCallback cb) {
                                        cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        int imageWidth = resource.getWidth();
                                        final int imageHeight = resource.getHeight();
                                        // Both the photo view and coverLayout take the image's
                                        // proportions, keeping the video cover container aligned
                                        // with the photo.
                                        ViewUtils.adjustViewSize(mContext, imageWidth, imageHeight, onePhotoView);
                                        ViewUtils.adjustViewSize(mContext, imageWidth, imageHeight, coverLayout);
                                        onePhotoView.setImageBitmap(resource);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        super.onLoadFailed(e, errorDrawable);
                                        // On failure the view is sized as a 230 by 230 square and
                                        // shows the default image; coverLayout keeps its previous
                                        // size.
                                        ViewUtils.adjustViewSize(mContext, 230, 230, onePhotoView);
                                        onePhotoView.setImageResource(R.mipmap.ic_default_new);
                                    }
                                });
                    } else {
                        // With a known size, loadAdaptedImage sizes the views from the stored
                        // width and height before the image arrives, so there is no resize after
                        // loading.
                        int width1 = info.getWidth();
                        int height1 = info.getHeight();
                        ViewUtils.loadAdaptedImage(mContext, coverLayout, onePhotoView, thumbList, width1, height1);
                    }
                    // imageUrls is the full-size list that pairs with thumbList by index; the tap
                    // handler reads index 0 of both, so both must be non-empty.
                    final ArrayList<String> imageUrls = (ArrayList<String>) info.getImageurls();
                    onePhotoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Captures the view's on-screen position, image matrix and size, so
                            // the picture screen can start its view from where the thumbnail sits.
                            ArrayList<PictureData> pictures = new ArrayList<>();
                            PictureData imageData = new PictureData();
                            imageData.location = new int[2];
                            onePhotoView.getLocationOnScreen(imageData.location);
                            imageData.matrixValue = new float[9];
                            onePhotoView.getImageMatrix().getValues(imageData.matrixValue);
                            imageData.size = new int[]{onePhotoView.getWidth(), onePhotoView.getHeight()};
                            imageData.url = thumbList.get(0);
                            imageData.originalUrl = imageUrls.get(0);
                            imageData.imageSize = new int[]{onePhotoView.getWidth(), onePhotoView.getHeight()};
                            pictures.add(imageData);
                            ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                            ActivityLauncher.startPictureActivity(mContext, pictures, 0, info);
                        }
                    });
                } else {
                    picList.setVisibility(View.VISIBLE);
                    onePhotoView.setVisibility(View.GONE);
                    // A new PicAdapter and wrapper are built on every bind, so grid state does not
                    // carry over from a recycled row.
                    final PicAdapter picAdapter = new PicAdapter(mContext, thumbList);
                    LRecyclerViewAdapter recyclerViewAdapter = new LRecyclerViewAdapter(picAdapter);
                    final int num = thumbList.size();
                    // Four images use two columns (a 2x2 grid); any other count uses three
                    // columns, so five images form a row of three and a row of two.
                    if (num == 4) {
                        GridLayoutManager manager = new GridLayoutManager(mContext, 2);
                        picList.setLayoutManager(manager);
                    } else {
                        GridLayoutManager manager = new GridLayoutManager(mContext, 3);
                        picList.setLayoutManager(manager);
                    }

                    picList.setAdapter(recyclerViewAdapter);
                    picList.setLoadMoreEnabled(false);
                    picList.setPullRefreshEnabled(false);

                    final ArrayList<String> imageUrls = (ArrayList<String>) info.getImageurls();

                    // The position parameter here is the tapped picture's index, not the row
                    // position. Data is built for every photo view the PicAdapter holds, reading
                    // thumbList and imageUrls at the same index, so both lists must be at least as
                    // long as that view list.
                    recyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            ArrayList<PictureData> images = new ArrayList<>();
                            ArrayList<ImageView> imageViews = picAdapter.getPhotoViews();
                            for (int i = 0; i < imageViews.size(); i++) {
                                PictureData imageData = new PictureData();
                                imageData.location = new int[2];
                                ImageView view1 = imageViews.get(i);
                                view1.getLocationOnScreen(imageData.location);
                                imageData.matrixValue = new float[9];
                                view1.getImageMatrix().getValues(imageData.matrixValue);
                                imageData.size = new int[]{view1.getWidth(), view1.getHeight()};
                                imageData.url = thumbList.get(i);
                                imageData.originalUrl = imageUrls.get(i);
                                imageData.imageSize = new int[]{view1.getWidth(), view1.getHeight()};
                                images.add(imageData);
                            }
                            ActivityLauncher.startPictureActivity(mContext, images, position, info);
                            ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                        }
                    });

                    // Each ACTION_UP on the grid opens the card detail. Returning false lets the
                    // recycler still process the touch, so an item click can also fire on the same
                    // tap.
                    picList.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("card_info", info);
                                bundle.putInt("position", position);
                                ActivityLauncher.startActivityWithBundleForResult(mContext, CardDetailActivity.class, "card_bundle", bundle, 202);
                            }
                            return false;
                        }
                    });
                }
            } else {
                // An empty or null thumbnail list hides both the grid and the single image,
                // leaving a text-only card.
                picList.setVisibility(View.GONE);
                onePhotoView.setVisibility(View.GONE);
            }
        } else {
            picList.setVisibility(View.GONE);
            onePhotoView.setVisibility(View.GONE);
            coverContainer.setVisibility(View.VISIBLE);
            // The voice cover shows the first thumbnail; a tap opens PicActivity with the
            // full-size URLs, the thumbnails, the cover view and the row position.
            if (ListUtil.isNotEmpty(thumbList)) {
                GlideUtils.loadDefaultImage(mContext, thumbList.get(0), coverView);
                final ArrayList<String> urls = (ArrayList<String>) info.getImageurls();
                coverContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.startPictureListActivity(mContext, PicActivity.class, "pic_list", urls, "pic_thumb_list", thumbList,
                                coverView, 0, info, position);
                        ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                    }
                });
            } else {
                // Without thumbnails, the preference default images are shown and passed, so the
                // cover always opens something.
                GlideUtils.loadDefaultImage(mContext, defaultCoverUrl, coverView);
                coverContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityLauncher.startPictureListActivity(mContext, PicActivity.class, "pic_list", defaultPicList, "pic_thumb_list", defaultThumbList,
                                coverView, 0, info, position);
                        ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                    }
                });
            }
        }

        // coverLayout is the video container. It is hidden with no video URL; otherwise it shows
        // the duration formatted by ListUtil.formatDuration.
        if (TextUtils.isEmpty(info.getVideo_url())) {
            coverLayout.setVisibility(View.GONE);
        } else {
            durationText.setText(ListUtil.formatDuration(info.getVideo_duration()));
            coverLayout.setVisibility(View.VISIBLE);
            coverLayout.setOnClickListener(new View.OnClickListener() {
                // Playback starts only when the post has thumbnails. A play posts two stats calls,
                // with second arguments 0 and 2.
                @Override
                public void onClick(View v) {
                    if (ListUtil.isNotEmpty(thumbList)) {
                        ActivityLauncher.startPlaybackWithWifiCheck(mContext, VideoPlayActivity.class, info, 1);
                        ((BaseActivity) mContext).postStats(info.getMsg_id(), 0, 0);
                        ((BaseActivity) mContext).postStats(info.getMsg_id(), 2, 0);
                    }
                }
            });
        }

        UserInfo user = info.getUser();
        // A null user clears the name, badges, sex icon and avatar left by a recycled row.
        if (user != null) {
            nameText.setText(user.getNickname());
            int shield = user.getShield();
            // Shield 1 shows copper, 2 silver and 3 gold. For shield 1 or 2, vip 1 replaces the
            // shield with the vip icon; for shield 3, vip 1 picks the small gold icon. With any
            // other shield, only vip 1 shows a badge, otherwise the badge is INVISIBLE.
            if (1 == shield) {
                vipHat.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    vipHat.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipHat.setBackgroundResource(R.mipmap.ic_shield_copper);
                }
            } else if (2 == shield) {
                vipHat.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    vipHat.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipHat.setBackgroundResource(R.mipmap.ic_shield_silver);
                }
            } else if (3 == shield) {
                vipHat.setVisibility(View.VISIBLE);
                if (1 == user.getVip()) {
                    vipHat.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                } else {
                    vipHat.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
            } else {
                if (1 == user.getVip()) {
                    vipHat.setVisibility(View.VISIBLE);
                    vipHat.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipHat.setVisibility(View.INVISIBLE);
                }
            }

            // Sex 1 shows the male icon and 2 the female icon; any other value hides the icon but
            // keeps its space.
            if (user.getSex() == 1) {
                sexIcon.setVisibility(View.VISIBLE);
                sexIcon.setImageResource(R.mipmap.ic_ugc_male);
            } else if (user.getSex() == 2) {
                sexIcon.setVisibility(View.VISIBLE);
                sexIcon.setImageResource(R.mipmap.ic_ugc_female);
            } else {
                sexIcon.setVisibility(View.INVISIBLE);
            }

            // Loads the large avatar rounded, using the default circle head as placeholder.
            GlideUtils.loadRoundedImage(mContext, user.getAvatar_large(), headIcon, R.mipmap.ic_default_circle_head);
        } else {
            nameText.setText("");
            vipHat.setVisibility(View.INVISIBLE);
            sexIcon.setVisibility(View.INVISIBLE);
            Glide.clear(headIcon);
            headIcon.setImageResource(R.mipmap.ic_default_circle_head);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }


    // isCool picks the cool or the sexy feel, isLike adds it (true) or removes it (false)
    private void sendFeel(final TextView text, final CardInfo info, final boolean isCool, final boolean isLike, final int position) {
        // The form carries post_id and type, where 1 is cool and 2 is sexy; isLike picks the add
        // or the delete endpoint. The subscription replaces the one kept from any earlier call, so
        // cancelRequests reaches only the most recent feel request.
        ApiService request = ApiClient.getRetrofit(mContext).create(ApiService.class);
        HashMap<String, String> map = new HashMap<>();
        map.put("post_id", info.getMsg_id());
        if (isCool) {
            map.put("type", "1");
        } else {
            map.put("type", "2");
        }
        String url;
        if (isLike) {
            url = "v2/api/add/feel";
        } else {
            url = "v2/api/delete/feel";
        }

        // The activity's Rx transformer is applied before subscribing, so the result handling
        // below relies on what that transformer provides.
        feelSubscription = request.postForm(url, map).compose(((BaseActivity) mContext).getRxTransformer()).subscribe(new Subscriber<HttpResult>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(HttpResult result) {
                // Only a result whose message is "success" changes anything. The count is parsed
                // and moved by one; for example "12" becomes "13" on add. If parsing fails, the
                // text is reset to the stored count but the feel flag is still flipped.
                if (null != result && "success".equals(result.message)) {
                    if (isCool) {
                        int likeCountLike;
                        if (isLike) {
                            try {
                                likeCountLike = Integer.valueOf(info.getComm_cool_cnt());
                                text.setText("" + (likeCountLike + 1));
                                info.setComm_cool_cnt("" + (likeCountLike + 1));
                            } catch (Exception e) {
                                text.setText(info.getComm_cool_cnt());
                            }
                            info.setCoolable(0);
                        } else {
                            try {
                                likeCountLike = Integer.valueOf(info.getComm_cool_cnt());
                                text.setText("" + (likeCountLike - 1));
                                info.setComm_cool_cnt("" + (likeCountLike - 1));
                            } catch (Exception e) {
                                text.setText(info.getComm_cool_cnt());
                            }
                            info.setCoolable(1);
                        }
                        // Announces the changed CardInfo on RxBus as a CardWithPosition, with the
                        // third value 1 for cool here and 2 for sexy below.
                        RxBus.getInstance().post(new CardWithPosition(info, 0, 1));
                    } else {
                        if (isLike) {
                            int sexCountLike;
                            try {
                                sexCountLike = Integer.valueOf(info.getComm_sexy_cnt());
                                text.setText("" + (sexCountLike + 1));
                                info.setComm_sexy_cnt("" + (sexCountLike + 1));
                            } catch (Exception e) {
                                text.setText(info.getComm_sexy_cnt());
                            }
                            info.setSexyable(0);
                        } else {
                            int sexCountLike;
                            try {
                                sexCountLike = Integer.valueOf(info.getComm_sexy_cnt());
                                text.setText("" + (sexCountLike - 1));
                                info.setComm_sexy_cnt("" + (sexCountLike - 1));
                            } catch (Exception e) {
                                text.setText(info.getComm_sexy_cnt());
                            }
                            info.setSexyable(1);
                        }
                        RxBus.getInstance().post(new CardWithPosition(info, 0, 2));
                    }
                }
            }
        });
    }

    private void deletePost(final CardInfo msgInfo) {
        // Sends post_id as a query on a delete request; the row was already removed through
        // deleteListener before this call. A cCode of "0" counts as success and needs nothing
        // further; any other result, or an error, shows the delete-failed toast.
        ApiService request = ApiClient.getRetrofit(mContext).create(ApiService.class);
        HashMap<String, String> map = new HashMap<>();
        map.put("post_id", msgInfo.getMsg_id());
        deleteSubscription = request.deleteWithQuery("v2/api/delete/post", map)
                .compose(((BaseActivity) mContext).getRxTransformer()).subscribe(new Subscriber<HttpResult>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.showShortToast(mContext, R.string.delete_card_failed);
            }

            @Override
            public void onNext(HttpResult result) {
                if (null != result && "0".equals(result.getcCode())) {

                } else {
                    ToastUtils.showShortToast(mContext, R.string.delete_card_failed);
                }
            }
        });
    }

    /**
     * Required for deletion: without a listener, confirming the delete dialog removes nothing and
     * sends no request.
     */
    public void setOnDeleteListener(PageSelectListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Unsubscribes the latest delete and feel requests if they are still active, so their
     * callbacks stop updating views and models. A second call does nothing, because the
     * isUnsubscribed checks skip subscriptions that are already stopped.
     */
    public void cancelRequests() {
        if (null != deleteSubscription && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }

        if (null != feelSubscription && !feelSubscription.isUnsubscribed()) {
            feelSubscription.unsubscribe();
        }
    }

    /**
     * Receives forward taps from every bound card; it can be replaced at any time, and rows use
     * the current value when tapped.
     */
    public void setOnForwardListener(CardClickListener listener) {
        this.forwardListener = listener;
    }
}
