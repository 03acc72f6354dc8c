/*
 * Binds a mixed list of post cards (item type 0) and a single banner (item type 1) for a feed
 * screen. bindEntity dispatches on the item's type. Card binding fills author info, text, a photo
 * grid or a single sized image, voice and video covers, and the cool, sexy and comment counters.
 * Clicks either start other activities with request codes 202 and 207 or send form requests whose
 * results update the bound CardInfo and are broadcast on RxBus. The context must be a
 * BaseActivity, and for banner clicks a CardActivity or HomeActivity. cancelRequests drops the
 * latest pending feel and delete calls.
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
import com.android.soulsense.activity.HomeActivity;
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
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 宣示页列表多类型适配器
 */

public class SanctumMulitAdapter extends BaseMultiAdapter<CardInfo> implements View.OnClickListener {
    /**
     * Chooses which banner image and link are shown: 1 and 4 select their own settings, and any
     * other value falls back to the general banner.
     */
    private int fromType;
    /**
     * When 1, banner clicks cast the context to CardActivity; any other value casts it to
     * HomeActivity.
     */
    private int fromPage;
    /**
     * When true, tapping a card's tag does not open the tag screen.
     */
    private boolean readOnly;

    /**
     * Per-position caches keyed by adapter position; picAdapters is cleared for a position when
     * its post is deleted.
     */
    private SparseArray<List<String>> thumbLists = new SparseArray<>();
    private SparseArray<PicAdapter> picAdapters = new SparseArray<>();
    private SparseArray<LRecyclerViewAdapter> recyclerAdapters = new SparseArray<>();
    /**
     * -1 means no position is selected.
     */
    private int selectedPosition = -1;
    private AppPreferences settings;
    /**
     * Image links read once from preferences in the constructor; later preference changes are not
     * picked up by this adapter.
     */
    private String placeholderThumbUrl;
    private String placeholderUrl;
    /**
     * Single-element lists wrapping placeholderUrl, passed to the picture list screen when a voice
     * post has no thumbnails.
     */
    private ArrayList<String> placeholderUrls; // 占位图大图链接
    private ArrayList<String> placeholderThumbUrls; // 占位图略缩图链接
    /**
     * Told the position of a post the user confirms for deletion; when it is null, confirming does
     * nothing at all.
     */
    private PageSelectListener deleteListener;
    /**
     * Receives taps on a card's root layout with the bound position.
     */
    private PositionClickListener itemClickListener;
    /**
     * Each holds only the latest request of its kind; starting a new one replaces the reference,
     * so cancelRequests reaches only the most recent.
     */
    private Subscription deleteSubscription;
    private Subscription feelSubscription;
    // 画像缓存
    private HashMap<Integer, ArrayList<PictureData>> picDataCache;
    /**
     * Value 1 selects the compact layout, which hides the avatar, name, background and normal
     * tag/description and shows the "mine" variants; other values use the full layout.
     */
    private int viewMode;
    /**
     * Fixed for the adapter's lifetime; see the constructor for how both are derived.
     */
    private int bannerWidth; // 广告图宽度
    private int bannerHeight; // 广告高度
    /**
     * Receives the forward icon tap together with the card's data.
     */
    private CardClickListener forwardListener;

    /**
     * Maps item type 0 to the card layout and 1 to the banner layout; these keys must match the
     * values CardInfo.getItemType returns and the cases in bindEntity.
     */
    public SanctumMulitAdapter(Context context, List<CardInfo> datas) {
        super(context, datas);
        // 将不同类型与对应的布局文件关联
        addItemType(0, R.layout.item_sanctum);
        // Only type 1 uses the banner layout, and bindEntity routes it to bindBannerHolder.
        addItemType(1, R.layout.item_banner);
        settings = AppPreferences.getInstance(context.getApplicationContext());
        placeholderThumbUrl = settings.getSmallUrl();
        placeholderUrl = settings.getLargerUrl();
        placeholderUrls = new ArrayList<>();
        placeholderThumbUrls = new ArrayList<>();
        placeholderUrls.add(placeholderUrl);
        placeholderThumbUrls.add(placeholderThumbUrl);
        picDataCache = new HashMap<>();
        // The banner fills the screen width minus 20dp. For a 1080px screen at density 3 that is
        // 1080 - 60 = 1020px.
        bannerWidth = ViewUtils.getScreenWidth(context) - ViewUtils.dp2px(context, 20);
        // Keeps a 708:226 aspect ratio. With width 1020: 1020 * 226 / 708.0 = 325.59, truncated to
        // 325px.
        bannerHeight = (int) (bannerWidth * 226 / 708.0);
    }

    public void setFromPage(int fromPage) {
        this.fromPage = fromPage;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * 设置宣示界面的数据从哪一类型刷新而来
     */
    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    /**
     * Routes each row by item type. A type other than 0 or 1 binds nothing and keeps whatever the
     * recycled views last showed. The position passed on is captured by every listener, so it
     * stays the adapter index at bind time.
     */
    @Override
    public void bindEntity(BaseViewHolder helper, final int position, CardInfo item) {
        switch (item.getItemType()) {
            case 0:
                bindCardHolder(helper, position, item);
                break;
            case 1:
                bindBannerHolder(helper, position, item);
                break;
        }
    }

    /**
     * 绑定 广告类型
     */
    private void bindBannerHolder(BaseViewHolder holder, int position, final CardInfo info) {
        // Forces the precomputed banner size on every bind, so the layout does not depend on the
        // loaded image's size.
        ImageView bannerImageView = (ImageView) holder.getView(R.id.iv_banner);
        ViewGroup.LayoutParams lp = bannerImageView.getLayoutParams();
        lp.height = bannerHeight;
        lp.width = bannerWidth;
        bannerImageView.setLayoutParams(lp);
        String bannerImg;
        // Same fromType mapping as the click handler below: 1 picks the follow image, 4 the video
        // image, anything else the general image.
        if (fromType == 1) {
            bannerImg = settings.getSwiperFollowImg();
        } else if (fromType == 4) {
            bannerImg = settings.getSwiperVideoImg();
        } else {
            bannerImg = settings.getSwiperAllImg();
        }
        // Shows the local banner placeholder while the image loads or when it fails.
        GlideUtils.loadBitmapWithPlaceholder(context, bannerImg, bannerImageView, R.mipmap.ic_banner_plach_holder);

        // fromType and fromPage are read when the click happens, not at bind time, so later setter
        // calls change where an existing banner leads.
        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // from is the source code passed along with the link: 5 for fromType 1, 8 for
                // fromType 4, otherwise 4.
                String url;
                int from;
                if (fromType == 1) {
                    url = settings.getSwiperFollowUrl();
                    from = 5;
                } else if (fromType == 4) {
                    url = settings.getSwiperVideoUrl();
                    from = 8;
                } else {
                    url = settings.getSwiperAllUrl();
                    from = 4;
                }
                // An empty or null link makes the banner inert.
                if (!TextUtils.isEmpty(url)) {
                    // The cast requires the context to be that activity type; a mismatch throws
                    // ClassCastException.
                    if (fromPage == 1) {
                        ((CardActivity) context).handleSchemeUri(url, from);
                    } else {
                        ((HomeActivity) context).handleSchemeUri(url, from);
                    }
                }
            }
        });
    }

    /**
     * Partial refresh used when payloads are present. It redraws only the three counters and their
     * lit or unlit state and rebinds their click listeners, leaving images, text and user info as
     * they are.
     */
    @Override
    public void bindItemPayloads(final BaseViewHolder helper, final int position,
                                List<Object> payloads, CardInfo info) {
        // The base implementation runs first; everything below then overwrites the counter views.
        super.bindItemPayloads(helper, position, payloads, info);
        final CardInfo data = info;
        final ImageView coolImg = (ImageView) helper.getView(R.id.iv_cool);
        final ImageView sexyImg = (ImageView) helper.getView(R.id.iv_sexy);
        final TextView coolTv = (TextView) helper.getView(R.id.tv_cool);
        final TextView sexyTv = (TextView) helper.getView(R.id.tv_sexy);
        final TextView commentTv = (TextView) helper.getView(R.id.tv_comment);
        final ImageView commentImg = (ImageView) helper.getView(R.id.iv_comment);
        final RelativeLayout rlComment = (RelativeLayout) helper.getView(R.id.rl_comment);
        final RelativeLayout rlCool = (RelativeLayout) helper.getView(R.id.rl_cool);
        RelativeLayout rlSexy = (RelativeLayout) helper.getView(R.id.rl_sexy);
        // Counts are strings stored on CardInfo and shown as they are, with no formatting.
        coolTv.setText(data.getComm_cool_cnt());
        commentTv.setText(data.getComm_cnt());
        sexyTv.setText(data.getComm_sexy_cnt());
        // Coolable 1 means the user has not marked it yet, so it shows grey with the unlit icon.
        // Any other value is drawn as already marked.
        if (data.getCoolable() == 1) {
            coolTv.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            coolImg.setImageResource(R.mipmap.ic_cool_unlit);
        } else {
            coolTv.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            coolImg.setImageResource(R.mipmap.ic_cool_lit);
        }
        if (data.getSexyable() == 1) {
            sexyTv.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            sexyImg.setImageResource(R.mipmap.ic_sexy_unlit);
        } else {
            sexyTv.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            sexyImg.setImageResource(R.mipmap.ic_sexy_lit);
        }
        // Comment is lit whenever the count string is not exactly "0", so a null or non-numeric
        // count is also shown lit.
        if ("0".equals(data.getComm_cnt())) {
            commentTv.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            commentImg.setImageResource(R.mipmap.ic_comment_unlit);
        } else {
            commentTv.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            commentImg.setImageResource(R.mipmap.ic_comment_lit);
        }
        // With the network down this only shows a toast. Otherwise a coolable of 1 sends an add
        // request and any other value sends a removal request, and a stats event is posted either
        // way.
        rlCool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (data.getCoolable() == 1) {
                        toggleFeel(coolTv, data, true, true, position);
                    } else {
                        toggleFeel(coolTv, data, true, false, position);
                    }
                    ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                }

            }
        });
        // Opens the detail screen with request code 202. The bundle holds the card, the bound
        // position and from=1; the description click handlers below send no "from".
        rlComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_info", data);
                bundle.putInt("position", position);
                bundle.putInt("from", 1);
                ActivityLauncher.startActivityWithBundleForResult(context,
                        CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });
        // Mirrors the cool handler for the sexy counter, using sexyable to decide between add and
        // remove.
        rlSexy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showShortToast(context.getApplicationContext(),
                            R.string.network_not_available);
                } else {
                    if (data.getSexyable() == 1) {
                        toggleFeel(sexyTv, data, false, true, position);
                    } else {
                        toggleFeel(sexyTv, data, false, false, position);
                    }
                    ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                }
            }
        });
    }

    /**
     * 绑定 脑图明信片的 viewHolder
     */
    public void bindCardHolder(BaseViewHolder helper, final int position, final CardInfo data) {
        // Full bind of a card row. Every visibility is set explicitly in each branch because
        // holders are recycled and would otherwise keep the previous card's state.
        TextView tvUserName = (TextView) helper.getView(R.id.tv_name);
        TextView tvVideoDuration = (TextView) helper.getView(R.id.tv_duration);
        RelativeLayout rlRoot = (RelativeLayout) helper.getView(R.id.rl_root);
        final RelativeLayout rlCover = (RelativeLayout) helper.getView(R.id.rl_cover);
        RelativeLayout rlComment = (RelativeLayout) helper.getView(R.id.rl_comment);
        RelativeLayout rlCool = (RelativeLayout) helper.getView(R.id.rl_cool);
        RelativeLayout rlSexy = (RelativeLayout) helper.getView(R.id.rl_sexy);
        TextView tvTag = (TextView) helper.getView(R.id.tv_tab);
        TextView tvTagMine = (TextView) helper.getView(R.id.tv_tab_mine);
        EllipsizingTextView tvDescription = (EllipsizingTextView) helper.getView(R.id.tv_desc);
        TextView tvDatetime = (TextView) helper.getView(R.id.tv_time);
        TextView tvDelete = (TextView) helper.getView(R.id.tv_delete);
        final TextView coolTv = (TextView) helper.getView(R.id.tv_cool);
        TextView commentTv = (TextView) helper.getView(R.id.tv_comment);
        final TextView sexyTv = (TextView) helper.getView(R.id.tv_sexy);
        ImageView ivHead = (ImageView) helper.getView(R.id.iv_head);
        ImageView ivBg = (ImageView) helper.getView(R.id.iv_bg);
        ImageView ivVip = (ImageView) helper.getView(R.id.iv_vip);
        ImageView ivTransmit = (ImageView) helper.getView(R.id.iv_forward);
        ImageView ivSex = (ImageView) helper.getView(R.id.iv_sex);
        ImageView coolImg = (ImageView) helper.getView(R.id.iv_cool);
        ImageView sexyImg = (ImageView) helper.getView(R.id.iv_sexy);
        ImageView commentImg = (ImageView) helper.getView(R.id.iv_comment);
        final ImageView iv_cover = (ImageView) helper.getView(R.id.iv_cover);

        final LinearLayout llCover = (LinearLayout) helper.getView(R.id.ll_cover);

        /**********点击事件*******/
        rlRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no item listener is set.
                if (itemClickListener != null) {
                    itemClickListener.onPositionClick(v, position);
                }
            }
        });
        // Clearing Glide on the single-image view cancels a load still pending for the previous
        // card bound to this recycled holder, so it cannot overwrite this card's image.
        final ImageView imageView = (ImageView) helper.getView(R.id.iv_one_pic);
        imageViews.add(imageView);
        Glide.clear(imageView);
        final LRecyclerView mRecyclerView = (LRecyclerView) helper.getView(R.id.rv_photo);
        final EllipsizingTextView tvDescMine = (EllipsizingTextView) helper.getView(R.id.tv_desc_mine);
        // Opens the tag screen with request code 207, passing the tag and the current fromType.
        // Ignored when readOnly is set.
        tvTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readOnly) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tag", data.getTag());
                    bundle.putInt("from_type", fromType);
                    ActivityLauncher.startActivityWithBundleForResult(context, CardActivity.class,
                            "card_info_bundle", bundle, 207);
                }
            }
        });
        // The delete button is shown only when the stored user id equals the card author's id. For
        // other users it is INVISIBLE, so it keeps its space in the layout.
        if (settings.getUserId().equals(data.getUser_id())) {
            tvDelete.setVisibility(View.VISIBLE);
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion runs only after the dialog confirms, and only with a network
                    // connection and a delete listener set.
                    new DeleteDialog(context, new DeleteDialog.DeleteListener() {
                        @Override
                        public void onDelete() {
                            if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                                ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                            } else {
                                // The listener is told first and the cached PicAdapter for this
                                // position is dropped before the request is sent. A failed request
                                // only shows a toast; nothing here restores the row.
                                if (deleteListener != null) {
                                    deleteListener.onPageSelected(position);
                                    picAdapters.remove(position);
                                    deletePost(data);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            tvDelete.setVisibility(View.INVISIBLE);
        }
        // Opens the author's home page, passing the author's user id under the key "uid".
        ivHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.startActivityWithSerializable(context,
                        HomePageActivity.class, "uid", data.getUser_id());
            }
        });

        // Same cool toggle as in bindItemPayloads, so a full bind and a payload bind behave alike.
        rlCool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (data.getCoolable() == 1) {
                        toggleFeel(coolTv, data, true, true, position);
                    } else {
                        toggleFeel(coolTv, data, true, false, position);
                    }
                    ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                }
            }
        });

        // Same comment handler as in bindItemPayloads: request code 202 with from=1.
        rlComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                final Bundle bundle = new Bundle();
                bundle.putSerializable("card_info", data);
                bundle.putInt("position", position);
                bundle.putInt("from", 1);
                ActivityLauncher.startActivityWithBundleForResult(context,
                        CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });
        rlSexy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (data.getSexyable() == 1) {
                        toggleFeel(sexyTv, data, false, true, position);
                    } else {
                        toggleFeel(sexyTv, data, false, false, position);
                    }
                    ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                }
            }
        });

        /*************************设置数据*****************************/

        tvDatetime.setText(data.getDatetime());
        // Counter state is drawn here with the same rules as bindItemPayloads: flag 1 is grey and
        // unlit, and any comment count other than "0" is lit.
        coolTv.setText(data.getComm_cool_cnt());
        commentTv.setText(data.getComm_cnt());
        sexyTv.setText(data.getComm_sexy_cnt());
        if (data.getCoolable() == 1) {
            coolTv.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            coolImg.setImageResource(R.mipmap.ic_cool_unlit);
        } else {
            coolTv.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            coolImg.setImageResource(R.mipmap.ic_cool_lit);
        }
        if (data.getSexyable() == 1) {
            sexyTv.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            sexyImg.setImageResource(R.mipmap.ic_sexy_unlit);
        } else {
            sexyTv.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            sexyImg.setImageResource(R.mipmap.ic_sexy_lit);
        }
        if ("0".equals(data.getComm_cnt())) {
            commentTv.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            commentImg.setImageResource(R.mipmap.ic_comment_unlit);
        } else {
            commentTv.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            commentImg.setImageResource(R.mipmap.ic_comment_lit);
        }
        // Forward taps are ignored when no forward listener is set.
        ivTransmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardListener != null) {
                    forwardListener.onCardClick(v, data);
                }
            }
        });
        // In compact mode the text goes to tvDescMine. When there is neither content nor topic
        // that view is made INVISIBLE, not GONE, so it keeps its space.
        if (viewMode == 1) {
            tvDescMine.setVisibility(View.VISIBLE);
            tvTagMine.setVisibility(View.VISIBLE);
            tvTag.setVisibility(View.GONE);
            tvUserName.setVisibility(View.GONE);
            tvDescription.setVisibility(View.GONE);
            ivBg.setVisibility(View.GONE);
            ivHead.setVisibility(View.GONE);
            if (TextUtils.isEmpty(data.getContent())) {
                if (!TextUtils.isEmpty(data.getTopic())) {
                    // A topic is shown as a prefix such as "#art#  " (two trailing spaces). Its
                    // length, 7 here, goes to setmSubmit, and the bare "#art#" goes to
                    // setmPitch_name, along with the topic id.
                    String string = "#" + data.getTopic() + "#  ";
                    tvDescMine.setText(string);
                    tvDescMine.setIsnoPitch(true);
                    // The length passed is that of the prefix alone, even when content follows it.
                    tvDescMine.setmSubmit(string.length());
                    tvDescMine.setmTopic_id(data.getTopic_id());
                    tvDescMine.setmPitch_name("#" + data.getTopic() + "#");
                    tvDescMine.setMaxLines(6);
                } else {
                    // The text is cleared as well as hidden so a recycled view does not keep the
                    // previous card's text.
                    tvDescMine.setText("");
                    tvDescMine.setVisibility(View.INVISIBLE);
                }
            } else {
                // With content, the text is the prefix plus the content. Example: topic "art" and
                // content "hi" give "#art#  hi", with prefix length 7. Without a topic,
                // setIsnoPitch(false) turns the topic handling off.
                if (!TextUtils.isEmpty(data.getTopic())) {
                    String string = "#" + data.getTopic() + "#  ";
                    tvDescMine.setText(string + data.getContent());
                    tvDescMine.setIsnoPitch(true);
                    tvDescMine.setmSubmit(string.length());
                    tvDescMine.setmTopic_id(data.getTopic_id());
                    tvDescMine.setmPitch_name("#" + data.getTopic() + "#");
                } else {
                    tvDescMine.setText(data.getContent());
                    tvDescMine.setIsnoPitch(false);
                }
                tvDescMine.setMaxLines(6);
            }
            tvTagMine.setText(data.getTag());
        } else {
            // Full mode restores every view the compact branch may have hidden on this recycled
            // holder before it sets the description.
            tvTag.setText(data.getTag());
            tvTagMine.setVisibility(View.GONE);
            tvTag.setVisibility(View.VISIBLE);
            tvDescMine.setVisibility(View.GONE);
            tvUserName.setVisibility(View.VISIBLE);
            tvDescription.setVisibility(View.VISIBLE);
            ivBg.setVisibility(View.VISIBLE);
            ivHead.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(data.getContent())) {
                if (!TextUtils.isEmpty(data.getTopic())) {
                    String string = "#" + data.getTopic() + "#  ";
                    tvDescription.setText(string);
                    tvDescription.setIsnoPitch(true);
                    tvDescription.setmSubmit(string.length());
                    tvDescription.setmTopic_id(data.getTopic_id());
                    tvDescription.setmPitch_name("#" + data.getTopic() + "#");
                    tvDescription.setMaxLines(6);
                } else {
                    // With no content and no topic the full-mode description is removed from the
                    // layout (GONE).
                    tvDescription.setVisibility(View.GONE);
                }
            } else {
                if (TextUtils.isEmpty(tvDescription.getText().toString())) {
                }
                // Same prefix rule as in compact mode, with the description capped at 6 lines.
                if (!TextUtils.isEmpty(data.getTopic())) {
                    String string = "#" + data.getTopic() + "#  ";
                    tvDescription.setText(string + data.getContent());
                    tvDescription.setIsnoPitch(true);
                    tvDescription.setmSubmit(string.length());
                    tvDescription.setmTopic_id(data.getTopic_id());
                    tvDescription.setmPitch_name("#" + data.getTopic() + "#");
                } else {
                    tvDescription.setText(data.getContent());
                    tvDescription.setIsnoPitch(false);
                }
                tvDescription.setMaxLines(6);
            }
        }
        // Both description views open the detail screen with request code 202, passing the card
        // and position but no "from" key.
        tvDescMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle bundle = new Bundle();
                ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                bundle.putSerializable("card_info", data);
                bundle.putInt("position", position);
                ActivityLauncher.startActivityWithBundleForResult(context,
                        CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });

        tvDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle bundle = new Bundle();
                ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                bundle.putSerializable("card_info", data);
                bundle.putInt("position", position);
                ActivityLauncher.startActivityWithBundleForResult(context,
                        CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });
        // The thumbnail list decides how images are shown. The cast assumes getThumbList returns
        // an ArrayList; any other List type throws ClassCastException.
        final ArrayList<String> thumbList = (ArrayList<String>) data.getThumbList();
        // 如果语音为空，则隐藏语音封面
        if (TextUtils.isEmpty(data.getVoiceurl())) {
            // A post without a voice link hides the voice cover and shows its pictures: none, a
            // single image, or a grid.
            llCover.setVisibility(View.GONE);
            // 然后在判断 thumblist 是否为空
            if (ListUtil.isNotEmpty(thumbList)) {//如果不为空

                // Exactly one thumbnail uses the standalone image view and hides the grid.
                if (thumbList.size() == 1) {//如果只有一张
                    mRecyclerView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);

                    // A stored width of 0 means the size is unknown, so the bitmap is loaded at
                    // full size and the views are sized from it. Otherwise the stored width and
                    // height are used.
                    if (data.getWidth() == 0) {

                        // The default image serves as both placeholder and error image for this
                        // load.
                        Glide.with(context).load(thumbList.get(0)).asBitmap().placeholder(R.mipmap.ic_default_new)
                                .error(R.mipmap.ic_default_new).into(new BitmapImageViewTarget(imageView) {
                            @Override
                            public void getSize(SizeReadyCallback cb) {
                                // Reporting SIZE_ORIGINAL makes Glide deliver the bitmap at its
                                // own dimensions rather than the view's current size, which the
                                // resizing below depends on.
                                cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                            }

                            @Override

                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                // The bitmap's pixel size is used to resize both the image view
                                // and the video cover, so the cover matches the image.
                                int width = resource.getWidth();
                                int height = resource.getHeight();
                                ViewUtils.adjustViewSize(context, width, height, imageView);
                                ViewUtils.adjustViewSize(context, width, height, rlCover);
                                imageView.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                // On failure the view is sized from 230 x 230 and shows the
                                // default image; the video cover is not resized here.
                                ViewUtils.adjustViewSize(context, 230, 230, imageView);
                                imageView.setImageResource(R.mipmap.ic_default_new);
                            }
                        });
                    } else {
                        // Known dimensions let ViewUtils size the views without waiting for the
                        // bitmap.
                        int width = data.getWidth();
                        int height = data.getHeight();
                        ViewUtils.loadAdaptedImage(context, rlCover, imageView, thumbList, width, height);
                    }
                    // imageurls holds the original images, in the same order as thumbList.
                    final ArrayList<String> imageurls = (ArrayList<String>) data.getImageurls();
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds one PictureData from the view's current on-screen position,
                            // its 9-value image matrix and its size, for the picture viewer.
                            // imageurls must hold at least one entry, or get(0) throws.
                            final ArrayList<PictureData> datas = new ArrayList<>();
                            final PictureData pictureData = new PictureData();
                            pictureData.location = new int[2];
                            imageView.getLocationOnScreen(pictureData.location);
                            pictureData.matrixValue = new float[9];
                            imageView.getImageMatrix().getValues(pictureData.matrixValue);
                            pictureData.size = new int[]{imageView.getWidth(),
                                    imageView.getHeight()};
                            pictureData.url = thumbList.get(0);
                            // The viewer receives both the thumbnail and the original link for the
                            // same image.
                            pictureData.originalUrl = imageurls.get(0);
                            pictureData.imageSize = new int[]{imageView.getWidth(),
                                    imageView.getHeight()};
                            datas.add(pictureData);
                            ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                            // Opens the viewer at index 0 with the card attached.
                            ActivityLauncher.startPictureActivity(context, datas, 0, data);
                        }
                    });
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    // A new PicAdapter and wrapper are built on every bind, so the grid never
                    // keeps the previous card's thumbnails.
                    final PicAdapter picAdapter = new PicAdapter(context, thumbList);
                    final LRecyclerViewAdapter recyclerViewAdapter = new LRecyclerViewAdapter
                            (picAdapter);
                    // Exactly four images use two columns, giving a 2 x 2 square; every other
                    // count uses three. For example, 5 images fill a row of 3 and then a row of 2.
                    if (thumbList.size() == 4) {
                        GridLayoutManager manager = new GridLayoutManager(context, 2);
                        mRecyclerView.setLayoutManager(manager);
                    } else {
                        GridLayoutManager manager = new GridLayoutManager(context, 3);
                        mRecyclerView.setLayoutManager(manager);
                    }
                    // Pull-to-refresh and load-more are turned off so the nested grid only shows
                    // the images.
                    mRecyclerView.setAdapter(recyclerViewAdapter);
                    mRecyclerView.setLoadMoreEnabled(false);
                    mRecyclerView.setPullRefreshEnabled(false);
                    // The click handler pairs each photo view with thumbList and imageurls at the
                    // same index, so both lists must have at least as many entries as
                    // getPhotoViews returns.
                    final ArrayList<String> imageurls = (ArrayList<String>) data.getImageurls();
                    recyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position1) {
                            final ArrayList<PictureData> datas = new ArrayList<>();
                            // For each photo view, the on-screen location, image matrix and size
                            // are captured at tap time so the viewer can start from where each
                            // thumbnail sits.
                            ArrayList<ImageView> pac = picAdapter.getPhotoViews();
                            for (int i = 0; i < pac.size(); i++) {
                                final PictureData pictureData = new PictureData();
                                pictureData.location = new int[2];
                                final ImageView iv = pac.get(i);
                                iv.getLocationOnScreen(pictureData.location);
                                pictureData.matrixValue = new float[9];
                                iv.getImageMatrix().getValues(pictureData.matrixValue);
                                pictureData.size = new int[]{iv.getWidth(), iv.getHeight()};
                                // Index i is the grid index; it must line up with the order of the
                                // photo views that PicAdapter returns.
                                pictureData.url = thumbList.get(i);
                                pictureData.originalUrl = imageurls.get(i);
                                pictureData.imageSize = new int[]{iv.getWidth(), iv.getHeight()};
                                datas.add(pictureData);
                            }
                            // position1 is the tapped cell, so the viewer opens on that image.
                            ActivityLauncher.startPictureActivity(context, datas, position1, data);
                            ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                        }
                    });
                    // Any ACTION_UP inside the grid opens the detail screen, including one that
                    // ends a scroll or a tap on a photo.
                    mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Only the release is acted on; down and move events pass through
                            // untouched.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("card_info", data);
                                bundle.putInt("position", position);
                                ActivityLauncher.startActivityWithBundleForResult(context,
                                        CardDetailActivity.class, "card_bundle", bundle,
                                        202);
                            }

                            // Returning false lets the RecyclerView still handle the event, so
                            // item clicks and scrolling keep working alongside the detail launch.
                            return false;
                        }
                    });
                }
            } else {
                // A post with neither voice nor thumbnails shows no picture area.
                mRecyclerView.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
            }
        } else {
            // 如果语音不为空 则设置图片隐藏
            mRecyclerView.setVisibility(View.GONE);
            // A voice post never shows the image grid or single image; only the voice cover, with
            // its first thumbnail or the placeholder.
            imageView.setVisibility(View.GONE);
            //设置语音封面
            llCover.setVisibility(View.VISIBLE);

            // Tapping the voice cover opens the picture list at index 0, using the card's own
            // original and thumbnail lists.
            if (ListUtil.isNotEmpty(thumbList)) {
                GlideUtils.loadDefaultImage(context, thumbList.get(0), iv_cover);
                final ArrayList<String> imageurls = (ArrayList<String>) data.getImageurls();
                llCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityLauncher.startPictureListActivity(context, PicActivity.class,
                                "pic_list", imageurls, "pic_thumb_list", thumbList, iv_cover, 0, data, position);
                        ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                    }
                });
            } else {
                // Without thumbnails the cover uses the placeholder thumbnail, and a tap opens the
                // one-element placeholder lists.
                GlideUtils.loadDefaultImage(context, placeholderThumbUrl, iv_cover);
                llCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityLauncher.startPictureListActivity(context, PicActivity.class,
                                "pic_list", placeholderUrls, "pic_thumb_list", placeholderThumbUrls,
                                iv_cover, 0, data, position);
                        ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                    }
                });
            }
        }
        // The video cover shows only when the card has a video link and at least one original
        // image URL; in every other case it is hidden.
        if (TextUtils.isEmpty(data.getVideo_url())) {
            rlCover.setVisibility(View.GONE);
        } else {
            // The duration text is set only on this branch; when the cover is hidden its text is
            // left from the previous card.
            ArrayList<String> imageUrls = (ArrayList<String>) data.getImageurls();
            if (ListUtil.isNotEmpty(imageUrls)) {
                // 设置视频时长，并且添加监听事件，点击后即可进入视频播放Activity
                tvVideoDuration.setText(ListUtil.formatDuration(data.getVideo_duration()));
                // The click checks thumbList, not imageUrls, so a video post with originals but no
                // thumbnails shows the cover but ignores taps.
                rlCover.setVisibility(View.VISIBLE);
                rlCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 当缩略图不为空的时候才可以点击进入播放页面
                        if (ListUtil.isNotEmpty(thumbList)) {
                            // Starts playback through the wifi check helper, then posts two stats
                            // events for the message, with types 0 and 2.
                            ActivityLauncher.startPlaybackWithWifiCheck(context,
                                    VideoPlayActivity.class, data, 1);
                            ((BaseActivity) context).postStats(data.getMsg_id(), 0, 0);
                            ((BaseActivity) context).postStats(data.getMsg_id(), 2, 0);
                        }
                    }
                });
            } else {
                rlCover.setVisibility(View.GONE);
            }
        }
        // 设置用户信息
        UserInfo userInfo = data.getUser();
        // A null user clears every author view in the else branch, so a recycled holder shows no
        // previous author.
        if (userInfo != null) {
            // 设置名字
            tvUserName.setText(userInfo.getNickname());
            // Badge by shield level: 1 shows ic_vip for VIPs, otherwise copper; 2 shows ic_vip,
            // otherwise silver; 3 shows gold_s for VIPs, otherwise gold. Any other level shows
            // ic_vip only for VIPs and hides the badge otherwise.
            int shield = userInfo.getShield();
            if (1 == shield) {
                ivVip.setVisibility(View.VISIBLE);
                if (1 == userInfo.getVip()) {
                    ivVip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    ivVip.setBackgroundResource(R.mipmap.ic_shield_copper);
                }
            } else if (2 == shield) {
                ivVip.setVisibility(View.VISIBLE);
                if (1 == userInfo.getVip()) {
                    ivVip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    ivVip.setBackgroundResource(R.mipmap.ic_shield_silver);
                }
            } else if (3 == shield) {
                ivVip.setVisibility(View.VISIBLE);
                if (1 == userInfo.getVip()) {
                    ivVip.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                } else {
                    ivVip.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
            } else {
                // With no recognised shield, vip == 1 alone decides whether the badge is visible.
                if (1 == userInfo.getVip()) {
                    ivVip.setVisibility(View.VISIBLE);
                    ivVip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    ivVip.setVisibility(View.INVISIBLE);
                }
            }
            // Sex 1 shows the male icon and 2 the female icon; any other value hides the icon but
            // keeps its space.
            if (userInfo.getSex() == 1) {
                ivSex.setVisibility(View.VISIBLE);
                ivSex.setImageResource(R.mipmap.ic_ugc_male);
            } else if (userInfo.getSex() == 2) {
                ivSex.setVisibility(View.VISIBLE);
                ivSex.setImageResource(R.mipmap.ic_ugc_female);
            } else {
                ivSex.setVisibility(View.INVISIBLE);
            }
            // Loads the large avatar rounded, with the default circle head as placeholder.
            GlideUtils.loadRoundedImage(context, userInfo.getAvatar_large(),
                    ivHead, R.mipmap.ic_default_circle_head);
        } else {
            // Glide.clear on ivHead cancels any avatar load still pending from a previous bind
            // before the default head is set, so that load cannot replace it afterwards.
            tvUserName.setText("");
            ivVip.setVisibility(View.INVISIBLE);
            ivSex.setVisibility(View.INVISIBLE);
            Glide.clear(ivHead);
            ivHead.setImageResource(R.mipmap.ic_default_circle_head);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * @param isCool true 酷 ，false 性感
     * @param vot    true 添加，false 取消
     */
    private void toggleFeel(final TextView tv, final CardInfo data, final boolean isCool,
                            final boolean vot, final int position) {
        // Sends a form POST that adds or removes a cool (type 1) or sexy (type 2) mark for the
        // post. The request is composed with the host BaseActivity's Rx transformer, so the
        // context must be a BaseActivity.
        ApiService apiService = ApiClient.getRetrofit(context).create(ApiService.class);
        HashMap<String, String> map = new HashMap<>();
        map.put("post_id", data.getMsg_id());
        // Type is sent as a string: "1" for cool and "2" for sexy.
        if (isCool) {
            map.put("type", "1");
        } else {
            map.put("type", "2");
        }
        String url;
        // vot picks the endpoint: true adds a mark and false removes one.
        if (vot) {
            url = "v2/api/add/feel";
        } else {
            url = "v2/api/delete/feel";
        }
        // The subscription is stored so cancelRequests can drop it. Errors and completion are
        // ignored, so a failed request leaves the view and the model unchanged.
        feelSubscription = apiService.postForm(url, map).compose(((BaseActivity) context)
                .getRxTransformer()).subscribe(new Subscriber() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            // Each emitted item is cast to HttpResult; a different type would throw
            // ClassCastException here.
            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            // Success is judged by the message text "success". deletePost checks cCode "0"
            // instead.
            public void handleResult(HttpResult result) {
                // A null result or any other message changes nothing locally.
                if (result == null || !"success".equals(result.message)) {
                } else {
                    // On success the shown count and the stored count move by one in the requested
                    // direction, and the flag is flipped. Example: "12" with an add becomes "13"
                    // and coolable becomes 0, so the next bind draws it lit.
                    if (isCool) {
                        if (vot) {
                            try {
                                // A count that does not parse as an integer throws, and the catch
                                // shows the stored string unchanged without adjusting it; the flag
                                // is still flipped below.
                                int commentCount = Integer.valueOf(data.getComm_cool_cnt());
                                tv.setText("" + (commentCount + 1));
                                data.setComm_cool_cnt("" + (commentCount + 1));
                            } catch (Exception e) {
                                tv.setText(data.getComm_cool_cnt());
                            }
                            // 0 marks the card as already cooled; the next click on it then sends
                            // a removal.
                            data.setCoolable(0);
                        } else {
                            try {
                                int commentCount = Integer.valueOf(data.getComm_cool_cnt());
                                tv.setText("" + (commentCount - 1));
                                data.setComm_cool_cnt("" + (commentCount - 1));
                            } catch (Exception e) {
                                tv.setText(data.getComm_cool_cnt());
                            }
                            data.setCoolable(1);
                        }
                        // Broadcasts the updated card with kind 1 for cool; other screens
                        // listening on RxBus can sync their copy.
                        RxBus.getInstance().post(new CardWithPosition(data, 0, 1));
                    } else {
                        if (vot) {
                            try {
                                int commentCount = Integer.valueOf(data.getComm_sexy_cnt());
                                tv.setText("" + (commentCount + 1));
                                data.setComm_sexy_cnt("" + (commentCount + 1));
                            } catch (Exception e) {
                                tv.setText(data.getComm_sexy_cnt());
                            }
                            // Same rules as the cool branch, applied to the sexy count and flag.
                            data.setSexyable(0);
                        } else {
                            try {
                                int commentCount = Integer.valueOf(data.getComm_sexy_cnt());
                                tv.setText("" + (commentCount - 1));
                                data.setComm_sexy_cnt("" + (commentCount - 1));
                            } catch (Exception e) {
                                tv.setText(data.getComm_sexy_cnt());
                            }
                            data.setSexyable(1);
                        }
                        // Kind 2 marks a sexy change in the broadcast.
                        RxBus.getInstance().post(new CardWithPosition(data, 0, 2));
                    }
                }
            }
        });
    }

    /**
     * Sends a DELETE with post_id as a query parameter, composed with the host BaseActivity's Rx
     * transformer. The row has already been handed to the delete listener before this runs.
     */
    private void deletePost(CardInfo data) {
        ApiService apiService = ApiClient.getRetrofit(context).create(ApiService.class);
        HashMap<String, String> map = new HashMap<>();
        map.put("post_id", data.getMsg_id());
        // The subscription is stored so cancelRequests can drop it if it is still pending.
        deleteSubscription = apiService.deleteWithQuery("v2/api/delete/post", map).compose(((BaseActivity) context)
                .getRxTransformer()).subscribe(new Subscriber() {
            @Override
            public void onCompleted() {

            }

            // A network or transport error shows the same failure toast as a rejected response.
            @Override
            public void onError(Throwable e) {
                ToastUtils.showShortToast(context, R.string.delete_card_failed);
            }

            @Override
            public void onNext(Object o) {
                handleResult((HttpResult) o);
            }

            public void handleResult(HttpResult result) {
                // Any code other than "0", or a null result, counts as a failure. Success shows
                // nothing.
                if (result == null || !"0".equals(result.getcCode())) {
                    ToastUtils.showShortToast(context, R.string.delete_card_failed);
                }
            }
        });
    }

    /**
     * Must be set for deletion to work; without it, confirming the dialog does nothing.
     */
    public void setDeleteListener(PageSelectListener listener) {
        this.deleteListener = listener;
    }

    /**
     * Unsubscribing means the callbacks of pending calls no longer run, so they stop touching the
     * views or the CardInfo objects.
     */
    public void cancelRequests() {
        // The isUnsubscribed check avoids unsubscribing twice; a null field means no request of
        // that kind has been started yet.
        if (deleteSubscription != null && !deleteSubscription.isUnsubscribed()) {
            deleteSubscription.unsubscribe();
        }
        if (feelSubscription != null && !feelSubscription.isUnsubscribed()) {
            feelSubscription.unsubscribe();
        }
    }

    /**
     * Used by every card's forward icon; it takes effect for cards already bound because the field
     * is read at click time.
     */
    public void setForwardListener(CardClickListener listener) {
        this.forwardListener = listener;
    }
}
