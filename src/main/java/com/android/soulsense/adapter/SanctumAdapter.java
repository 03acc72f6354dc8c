/*
 * Binds each CardInfo post into an item_sanctum row. A row shows a text body with an optional
 * "#topic#" prefix, pictures (one size-adapted image, a 2- or 3-column grid, or a voice-card
 * cover), a video cover with duration, the author's name, avatar and badge, and three reaction
 * counters (cool, sexy, comment). bindItem does the full binding; bindItemPayloads refreshes only
 * the counters and reaction listeners when a partial update arrives. Cool and sexy taps go through
 * updateFeel, which posts to the add or delete feel endpoint and, on success, changes the CardInfo
 * and label and broadcasts a CardWithPosition on RxBus. Deleting goes DeleteDialog, then
 * deleteListener, then deletePost. The context is cast to BaseActivity for stats, launches and the
 * Rx transformer, and cancelRequests stops the latest pending requests.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.abs.CardClickListener;
import com.android.soulsense.abs.PageSelectListener;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.HomePageActivity;
import com.android.soulsense.activity.PicActivity;
import com.android.soulsense.activity.VideoPlayActivity;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAdapter;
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
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sanctum page card RecyclerView adapter: card related adapter
 */

public class SanctumAdapter extends BaseAdapter<CardInfo> implements View.OnClickListener {

    /**
     * Host context; listeners and requests cast it to BaseActivity, so the adapter must be built
     * with a BaseActivity context.
     */
    private Context context;
    /**
     * Set through setUserInfo and sent as "user_info" only when the text body is tapped;
     * bindItem's author lookup uses its own local of the same name.
     */
    private UserInfo userInfo;
    /**
     * Only the latest feel request is held; a newer tap overwrites the reference, so
     * cancelRequests can reach only that last one.
     */
    private Subscription feelSubscription;
    /**
     * Latest delete request, overwritten on each delete in the same way as the feel subscription.
     */
    private Subscription deletePostSubscription;
    /**
     * Gets forward-icon taps with the tapped card; when null, the tap does nothing.
     */
    private CardClickListener forwardListener;
    /**
     * Told the row position when a delete is confirmed; when null, confirming a delete sends no
     * request at all.
     */
    private PageSelectListener deleteListener;

    private AppPreferences session;
    /**
     * Read once from preferences in the constructor; later changes to the stored URLs are not seen
     * by this adapter.
     */
    private String defaultCoverUrl,defaultPicUrl;
    /**
     * A value of 1 selects the "mine" variant of the row (no avatar, name or standard text views);
     * any other value gives the standard row.
     */
    private int viewType;

    /**
     * Fallback original and thumbnail lists for voice cards with no thumbnails, shared by every
     * such card.
     */
    private ArrayList<String> picList;
    private ArrayList<String> picThumbList;
    private SparseArray<List<String>> thumbListMap = new SparseArray<>();
    private SparseArray<PicAdapter> picAdapters = new SparseArray<>();
    private SparseArray<LRecyclerViewAdapter> recyclerAdapters = new SparseArray<>();
    private int selectedPosition = -1;

    public SanctumAdapter(Context context, List<CardInfo> dataList) {

        super(context, dataList);

        this.context = context;
        // The application context is used for preferences so the singleton does not hold the
        // activity.
        session = AppPreferences.getInstance(this.context.getApplicationContext());
        defaultCoverUrl = session.getSmallUrl();
        defaultPicUrl = session.getLargerUrl();

        picList = new ArrayList<>();
        picThumbList = new ArrayList<>();

        // Each fallback list holds exactly one entry, the default picture, so the picture screen
        // opens on index 0 with one image.
        picList.add(defaultPicUrl);
        picThumbList.add(defaultCoverUrl);
    }

    /**
     * Affects only rows bound after the call; rows already on screen keep their variant until they
     * are bound again.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_sanctum;
    }

    /**
     * Partial refresh: after the base call it rewrites only the three counters, their colours and
     * icons, and the cool, comment and sexy listeners, so the listeners capture the current card
     * and position without rebinding pictures or text.
     */
    @Override
    public void bindItemPayloads(final BaseViewHolder holder, final int position, List<Object> payloads, final CardInfo card) {
        super.bindItemPayloads(holder, position, payloads, card);

        final ImageView coolImageView = (ImageView) holder.getView(R.id.iv_cool);
        final ImageView sexyImageView = (ImageView) holder.getView(R.id.iv_sexy);

        final TextView coolNumView = (TextView) holder.getView(R.id.tv_cool);
        final TextView sexyNumView = (TextView) holder.getView(R.id.tv_sexy);
        final TextView commentNumView = (TextView) holder.getView(R.id.tv_comment);

        final ImageView commentImageView = (ImageView) holder.getView(R.id.iv_comment);

        final RelativeLayout commentLayout = (RelativeLayout) holder.getView(R.id.rl_comment);
        final RelativeLayout coolLayout = (RelativeLayout) holder.getView(R.id.rl_cool);
        final RelativeLayout sexyLayout = (RelativeLayout) holder.getView(R.id.rl_sexy);

        // Counts arrive as strings and are shown as they are; updateFeel is what turns them into
        // numbers.
        coolNumView.setText(card.getComm_cool_cnt());
        commentNumView.setText(card.getComm_cnt());
        sexyNumView.setText(card.getComm_sexy_cnt());

        // A coolable value of 1 means the user can still add a cool, shown grey and unlit; any
        // other value is shown lit and white, and a tap then sends a removal.
        if (card.getCoolable() == 1) {
            coolNumView.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            coolImageView.setImageResource(R.mipmap.ic_cool_unlit);
        } else {
            coolNumView.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            coolImageView.setImageResource(R.mipmap.ic_cool_lit);
        }

        if (card.getSexyable() == 1) {
            sexyNumView.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            sexyImageView.setImageResource(R.mipmap.ic_sexy_unlit);
        } else {
            sexyNumView.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            sexyImageView.setImageResource(R.mipmap.ic_sexy_lit);
        }

        // The comment count is compared with the literal string "0", so only exactly "0" is shown
        // unlit; null or any other text is lit.
        if ("0".equals(card.getComm_cnt())) {
            commentNumView.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            commentImageView.setImageResource(R.mipmap.ic_comment_unlit);
        } else {
            commentNumView.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            commentImageView.setImageResource(R.mipmap.ic_comment_lit);
        }

        // Taps do nothing but toast when offline; otherwise the flag picks add or remove, for
        // example coolable 1 gives an add. Stats post right away because the request is
        // asynchronous.
        coolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (card.getCoolable() == 1) {
                        updateFeel(coolNumView, card, true, true, position);
                    } else {
                        updateFeel(coolNumView, card, true, false, position);
                    }
                    ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                }
            }
        });

        // Opens the card detail for a result with request code 202 and "from" 1. Unlike the
        // reaction taps, there is no network check here.
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_info", card);
                bundle.putInt("position", position);
                //from = 1
                bundle.putInt("from", 1);
                ActivityLauncher.startActivityWithBundleForResult(context, CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });

        // Same flow as the cool tap but for the sexy counter, keyed on getSexyable.
        sexyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (card.getSexyable() == 1) {
                        updateFeel(sexyNumView, card, false, true, position);
                    } else {
                        updateFeel(sexyNumView, card, false, false, position);
                    }
                    ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                }
            }
        });
    }

    /**
     * Full bind, in this order: clear any old single-image load, divider, delete button,
     * listeners, counters, text by viewType, pictures or voice cover, video cover, then author.
     * Every visibility is set on each branch because rows are recycled.
     */
    @Override
    public void bindItem(final BaseViewHolder holder, final int position, final CardInfo card) {
        final TextView nameTextView = (TextView) holder.getView(R.id.tv_name);
        final TextView durationTextView = (TextView) holder.getView(R.id.tv_duration);
        final RelativeLayout coverLayout = (RelativeLayout) holder.getView(R.id.rl_cover);
        final TextView tagTextView = (TextView) holder.getView(R.id.tv_tab);
        final TextView tagMineTextView = (TextView) holder.getView(R.id.tv_tab_mine);
        final EllipsizingTextView contentTextView = (EllipsizingTextView) holder.getView(R.id.tv_desc);
        final TextView timeTextView = (TextView) holder.getView(R.id.tv_time);
        final TextView deleteTextView = (TextView) holder.getView(R.id.tv_delete);
        final TextView coolNumView = (TextView) holder.getView(R.id.tv_cool);
        final TextView commentNumView = (TextView) holder.getView(R.id.tv_comment);
        final TextView sexyNumView = (TextView) holder.getView(R.id.tv_sexy);
        final ImageView avatarImageView = (ImageView) holder.getView(R.id.iv_head);
        final ImageView coverImageView = (ImageView) holder.getView(R.id.iv_bg);
        final ImageView vipImageView = (ImageView) holder.getView(R.id.iv_vip);
        final ImageView forwardImageView = (ImageView) holder.getView(R.id.iv_forward);
        final ImageView sexImageView = (ImageView) holder.getView(R.id.iv_sex);
        final ImageView coolImageView = (ImageView) holder.getView(R.id.iv_cool);
        final ImageView sexyImageView = (ImageView) holder.getView(R.id.iv_sexy);
        final ImageView commentImageView = (ImageView) holder.getView(R.id.iv_comment);

        final ImageView ivPic = (ImageView) holder.getView(R.id.iv_cover);
        final LinearLayout llPicLayout = (LinearLayout) holder.getView(R.id.ll_cover);

        final ImageView iv_one_pic = (ImageView) holder.getView(R.id.iv_one_pic);
        // Cancels a load still pending from the card this recycled row showed before, so its
        // bitmap cannot land on the current card.
        Glide.clear(iv_one_pic);
        final LRecyclerView lrv_pic = (LRecyclerView) holder.getView(R.id.rv_photo);

        final EllipsizingTextView contentMineTextView = (EllipsizingTextView) holder.getView(R.id.tv_desc_mine);
        final RelativeLayout commentLayout = (RelativeLayout) holder.getView(R.id.rl_comment);
        final RelativeLayout coolLayout = (RelativeLayout) holder.getView(R.id.rl_cool);
        final RelativeLayout sexyLayout = (RelativeLayout) holder.getView(R.id.rl_sexy);

        LinearLayout topicLayout = (LinearLayout) holder.getView(R.id.ll_driver_top_san);

        // hide the top divider on the first item
        if (position == 0) {
            topicLayout.setVisibility(View.GONE);
        } else {
            topicLayout.setVisibility(View.VISIBLE);
        }

        // no user sex gender
        sexImageView.setVisibility(View.INVISIBLE);
        // delete tag
        if (session.getUserId().equals(card.getUser_id())) {
            deleteTextView.setVisibility(View.VISIBLE);
            deleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // delete dialog
                    new DeleteDialog(context, new DeleteDialog.DeleteListener() {
                        @Override
                        public void onDelete() {
                            if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                                ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                            } else {
                                // delete card & data
                                if (deleteListener != null) {
                                    Log.e("sanadapter","position " + position);
                                    deleteListener.onPageSelected(position);
                                    picAdapters.remove(position);
                                    deletePost(card);
                                }
                            }
                        }
                    });
                }
            });
        } else {
            deleteTextView.setVisibility(View.INVISIBLE);
        }

        // Opens the author's home page, passing the card's user id under "uid".
        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityLauncher.startActivityWithSerializable(context, HomePageActivity.class, "uid", card.getUser_id());
            }
        });

        // Same cool flow as in bindItemPayloads, set here so a full bind also wires the counter.
        coolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (card.getCoolable() == 1) {
                        updateFeel(coolNumView, card, true, true, position);
                    } else {
                        updateFeel(coolNumView, card, true, false, position);
                    }
                    ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                }
            }
        });

        // Same comment-detail launch as the payload path: request code 202, "from" 1.
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_info", card);
                bundle.putInt("position", position);
                // from = 1
                bundle.putInt("from", 1);
                ActivityLauncher.startActivityWithBundleForResult(context, CardDetailActivity.class, "card_bundle", bundle, 202);
            }
        });

        // Same sexy flow as in bindItemPayloads.
        sexyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                    ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                } else {
                    if (card.getSexyable() == 1) {
                        updateFeel(sexyNumView, card, false, true, position);
                    } else {
                        updateFeel(sexyNumView, card, false, false, position);
                    }
                    ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                }
            }
        });

        timeTextView.setText(card.getDatetime());
        coolNumView.setText(card.getComm_cool_cnt());
        commentNumView.setText(card.getComm_cnt());
        sexyNumView.setText(card.getComm_sexy_cnt());

        // Counter styling is repeated from bindItemPayloads so a full bind and a partial bind
        // leave the row looking the same.
        if (card.getCoolable() == 1) {
            coolNumView.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            coolImageView.setImageResource(R.mipmap.ic_cool_unlit);
        } else {
            coolNumView.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            coolImageView.setImageResource(R.mipmap.ic_cool_lit);
        }

        if (card.getSexyable() == 1) {
            sexyNumView.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            sexyImageView.setImageResource(R.mipmap.ic_sexy_unlit);
        } else {
            sexyNumView.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            sexyImageView.setImageResource(R.mipmap.ic_sexy_lit);
        }

        if("0".equals(card.getComm_cnt())){
            commentNumView.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            commentImageView.setImageResource(R.mipmap.ic_comment_unlit);
        }else{
            commentNumView.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            commentImageView.setImageResource(R.mipmap.ic_comment_lit);
        }

        // Forward taps are handed to forwardListener with the card; this adapter does nothing else
        // with them.
        forwardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (forwardListener != null) {
                    forwardListener.onCardClick(view, card);
                }
            }
        });

        // The "mine" variant shows tv_desc_mine and tv_tab_mine and hides the name, avatar, cover
        // image and standard text and tag.
        if (viewType == 1) {
            contentMineTextView.setVisibility(View.VISIBLE);
            tagMineTextView.setVisibility(View.VISIBLE);

            tagTextView.setVisibility(View.GONE);
            nameTextView.setVisibility(View.GONE);
            contentTextView.setVisibility(View.GONE);
            coverImageView.setVisibility(View.GONE);
            avatarImageView.setVisibility(View.GONE);

            // With a topic, the text starts with "#topic#" and two spaces, and setmSubmit gets
            // that prefix length. For topic "run" the prefix "#run#  " has length 7, the pitch
            // name is "#run#", and content "hi" gives "#run#  hi".
            if (TextUtils.isEmpty(card.getContent())) {
                if (!TextUtils.isEmpty(card.getTopic())) {
                    String topic = "#" + card.getTopic() + "#" + "  ";
                    contentMineTextView.setText(topic);
                    contentMineTextView.setIsnoPitch(true);
                    contentMineTextView.setmSubmit(topic.length());
                    contentMineTextView.setmTopic_id(card.getTopic_id());
                    contentMineTextView.setmPitch_name("#" + card.getTopic() + "#");
                    contentMineTextView.setMaxLines(6);
                } else {
                    // With neither content nor topic, the mine text is emptied and made INVISIBLE,
                    // so it keeps its space; the standard variant uses GONE instead.
                    contentMineTextView.setText("");
                    contentMineTextView.setVisibility(View.INVISIBLE);
                }
            } else {
                if (!TextUtils.isEmpty(card.getTopic())) {
                    String topic = "#" + card.getTopic() + "#" + "  ";
                    contentMineTextView.setText(topic + card.getContent());
                    contentMineTextView.setIsnoPitch(true);
                    contentMineTextView.setmSubmit(topic.length());
                    contentMineTextView.setmTopic_id(card.getTopic_id());
                    contentMineTextView.setmPitch_name("#" + card.getTopic() + "#");
                } else {
                    contentMineTextView.setText(card.getContent());
                    // Plain content without a topic turns the topic handling off, so a recycled
                    // view does not keep a previous card's topic state.
                    contentMineTextView.setIsnoPitch(false);
                }
                contentMineTextView.setMaxLines(6);
            }

            tagMineTextView.setText(card.getTag());
        } else {
            // Standard variant: every view hidden by the mine branch is made visible again,
            // because a recycled row may have come from that branch.
            tagTextView.setText(card.getTag());

            tagMineTextView.setVisibility(View.GONE);
            tagTextView.setVisibility(View.VISIBLE);

            contentMineTextView.setVisibility(View.GONE);
            nameTextView.setVisibility(View.VISIBLE);
            contentTextView.setVisibility(View.VISIBLE);
            coverImageView.setVisibility(View.VISIBLE);
            avatarImageView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(card.getContent())) {
                if (!TextUtils.isEmpty(card.getTopic())) {
                    String topic = "#" + card.getTopic() + "#" + "  ";
                    contentTextView.setText(topic);
                    contentTextView.setIsnoPitch(true);
                    contentTextView.setmSubmit(topic.length());
                    contentTextView.setmTopic_id(card.getTopic_id());
                    contentTextView.setmPitch_name("#" + card.getTopic() + "#");
                    contentTextView.setMaxLines(6);
                } else {
                    contentTextView.setVisibility(View.GONE);
                }
            } else {
                if (!TextUtils.isEmpty(card.getTopic())) {
                    String topic = "#" + card.getTopic() + "#" + "  ";
                    contentTextView.setText(topic + card.getContent());
                    contentTextView.setIsnoPitch(true);
                    contentTextView.setmSubmit(topic.length());
                    contentTextView.setmTopic_id(card.getTopic_id());
                    contentTextView.setmPitch_name("#" + card.getTopic() + "#");
                } else {
                    contentTextView.setText(card.getContent());
                    contentTextView.setIsnoPitch(false);
                }
                contentTextView.setMaxLines(6);
            }
        }

        // Text taps open the detail with request code 202 and add the adapter's userInfo, but no
        // "from" value, unlike the comment tap.
        contentMineTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_info", card);
                bundle.putInt("position", position);
                bundle.putSerializable("user_info", userInfo);
                ActivityLauncher.startActivityWithBundleForResult(context, CardDetailActivity.class, "card_bundle", bundle, 202);
                ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
            }
        });

        contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("card_info", card);
                bundle.putInt("position", position);
                bundle.putSerializable("user_info", userInfo);
                ActivityLauncher.startActivityWithBundleForResult(context, CardDetailActivity.class, "card_bundle", bundle, 202);
                ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
            }
        });
        // The cast needs getThumbList to return an ArrayList or null; any other List type throws
        // ClassCastException here.
        final ArrayList<String> thumbList = (ArrayList<String>) card.getThumbList();

        // no voice: show the pictures
        if (TextUtils.isEmpty(card.getVoiceurl())) {
            llPicLayout.setVisibility(View.GONE);
            // pic card
            if (ListUtil.isNotEmpty(thumbList)) {
                // Exactly one thumbnail uses the single ImageView; two or more use the grid.
                if (thumbList.size() == 1) {
                    lrv_pic.setVisibility(View.GONE);
                    iv_one_pic.setVisibility(View.VISIBLE);

                    // A stored width of 0 means the size is unknown, so the bitmap is loaded at
                    // original size and its real pixel size sizes both the image and the cover
                    // layout.
                    if (card.getWidth() == 0) {
                        Glide.with(context).load(thumbList.get(0)).asBitmap().placeholder(R.mipmap.ic_default_new).error(R.mipmap.ic_default_new).into(new BitmapImageViewTarget(iv_one_pic) {
                            @Override
                            public void getSize(SizeReadyCallback cb) {
                                // Asking for SIZE_ORIGINAL stops Glide from scaling to the view,
                                // so onResourceReady sees the true bitmap size.
                                cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                                int w = resource.getWidth();
                                int h = resource.getHeight();

                                ViewUtils.adjustViewSize(context, w, h, iv_one_pic);
                                ViewUtils.adjustViewSize(context, w, h, coverLayout);
                                iv_one_pic.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable drawable) {
                                super.onLoadFailed(e, drawable);
                                // On failure the image is set to a fixed 230x230 with the default
                                // picture; coverLayout is not resized on this path.
                                ViewUtils.adjustViewSize(context, 230, 230, iv_one_pic);
                                iv_one_pic.setImageResource(R.mipmap.ic_default_new);
                            }
                        });
                    } else {
                        // Known dimensions skip the measuring load; ViewUtils sizes and loads from
                        // the stored width and height.
                        int w = card.getWidth();
                        int h = card.getHeight();

                        // size taken from the card's stored dimensions
                        ViewUtils.loadAdaptedImage(this.context, coverLayout, iv_one_pic, thumbList, w, h);
                    }

                    // Original-size URLs, matched by index with thumbList when building the
                    // picture data.
                    final ArrayList<String> imageUrls = (ArrayList<String>) card.getImageurls();
                    iv_one_pic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ArrayList<PictureData> photoList = new ArrayList<PictureData>();

                            // One PictureData per original URL, each holding the single view's
                            // screen location, image matrix and size, so the picture screen can
                            // start its transition from that view. It always opens at index 0.
                            for (int i = 0; i < imageUrls.size(); i++) {
                                PictureData data = new PictureData();
                                data.location = new int[2];
                                iv_one_pic.getLocationOnScreen(data.location);
                                data.matrixValue = new float[9];
                                iv_one_pic.getImageMatrix().getValues(data.matrixValue);
                                data.size = new int[]{iv_one_pic.getWidth(), iv_one_pic.getHeight()};
                                data.url = thumbList.get(i);
                                data.originalUrl = imageUrls.get(i);
                                data.imageSize = new int[]{iv_one_pic.getWidth(), iv_one_pic.getHeight()};
                                photoList.add(data);
                            }
                            ActivityLauncher.startPictureActivity(context,photoList,0,card);
                            ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                        }
                    });
                } else {
                    lrv_pic.setVisibility(View.VISIBLE);
                    iv_one_pic.setVisibility(View.GONE);

                    // A new PicAdapter and wrapper are built on every bind; nothing here caches
                    // them for reuse.
                    final PicAdapter adapter = new PicAdapter(this.context,thumbList);
                    LRecyclerViewAdapter recyclerViewAdapter = new LRecyclerViewAdapter(adapter);

                    // Four thumbnails use 2 columns (a 2x2 block); any other count uses 3, so 5
                    // thumbnails fill a row of 3 and a row of 2.
                    if(thumbList.size() == 4){
                        lrv_pic.setLayoutManager(new GridLayoutManager(this.context, 2));
                    }else{
                        lrv_pic.setLayoutManager(new GridLayoutManager(this.context, 3));
                    }


                    lrv_pic.setAdapter(recyclerViewAdapter);
                    // The nested list has pull-to-refresh and load-more off, and cannot take
                    // focus, so focus stays with the outer list.
                    lrv_pic.setLoadMoreEnabled(false);
                    lrv_pic.setPullRefreshEnabled(false);
                    lrv_pic.setFocusableInTouchMode(false);
                    lrv_pic.setFocusable(false);

                    final ArrayList<String> imageUrls = (ArrayList<String>) card.getImageurls();

                    recyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
                        // The position parameter here is the tapped grid cell, which hides the row
                        // position, and it becomes the picture screen's start index.
                        @Override
                        public void onItemClick(View view, int position) {
                            ArrayList<PictureData> photoList = new ArrayList<PictureData>();
                            ArrayList<ImageView> photoViews = adapter.getPhotoViews();

                            // The geometry comes from the cell views PicAdapter exposes; thumbList
                            // and imageUrls are read at the same index as each cell.
                            for (int i = 0; i < photoViews.size(); i++) {
                                PictureData data = new PictureData();
                                data.location = new int[2];
                                ImageView temp = photoViews.get(i);
                                temp.getLocationOnScreen(data.location);
                                data.matrixValue = new float[9];
                                temp.getImageMatrix().getValues(data.matrixValue);
                                data.size = new int[]{temp.getWidth(), temp.getHeight()};
                                data.url = thumbList.get(i);
                                data.originalUrl = imageUrls.get(i);
                                data.imageSize = new int[]{temp.getWidth(), temp.getHeight()};
                                photoList.add(data);
                            }
                            ActivityLauncher.startPictureActivity(context,photoList,position,card);
                            ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                        }
                    });

                    // Lifting a finger anywhere on the grid opens the card detail and posts stats.
                    // Returning false leaves the event unconsumed, so the grid's own touch and
                    // item-click handling still run.
                    lrv_pic.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                                ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("card_info", card);
                                bundle.putInt("position", position);
                                ActivityLauncher.startActivityWithBundleForResult(context, CardDetailActivity.class,
                                        "card_bundle", bundle, 202);
                            }
                            return false;
                        }
                    });
                }
            } else {
                lrv_pic.setVisibility(View.GONE);
                iv_one_pic.setVisibility(View.GONE);
            }
        } else {
            // Voice card: both inline picture views are hidden and only the cover block is shown.
            lrv_pic.setVisibility(View.GONE);
            iv_one_pic.setVisibility(View.GONE);
            llPicLayout.setVisibility(View.VISIBLE);

            if (ListUtil.isNotEmpty(thumbList)) {
                // The first thumbnail is the cover; a tap opens PicActivity with all originals and
                // thumbnails, starting at index 0.
                GlideUtils.loadDefaultImage(context, thumbList.get(0), ivPic);

                final ArrayList<String> imageUrls = (ArrayList<String>) card.getImageurls();

                llPicLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityLauncher.startPictureListActivity(context, PicActivity.class, "pic_list",
                                imageUrls, "pic_thumb_list", thumbList, ivPic, 0, card, position);
                        ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                    }
                });
            } else {
                // pic card default
                GlideUtils.loadDefaultImage(context, defaultCoverUrl, ivPic);

                llPicLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityLauncher.startPictureListActivity(context, PicActivity.class, "pic_list",
                                picList, "pic_thumb_list", picThumbList, ivPic, 0, card, position);
                        ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                    }
                });
            }
        }

        // A non-empty video URL shows the cover layout with the formatted duration. Playback
        // starts only when the card has thumbnails, and it posts stats with types 0 and 2.
        if (!TextUtils.isEmpty(card.getVideo_url())) {
            durationTextView.setText(ListUtil.formatDuration(card.getVideo_duration()));
            coverLayout.setVisibility(View.VISIBLE);
            coverLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ListUtil.isNotEmpty(thumbList)) {
                        ActivityLauncher.startPlaybackWithWifiCheck(context, VideoPlayActivity.class, card, 1);
                        ((BaseActivity) context).postStats(card.getMsg_id(), 0, 0);
                        ((BaseActivity) context).postStats(card.getMsg_id(), 2, 0);
                    }
                }
            });
        } else {
            // No video: the cover layout is hidden, though the single-picture path above may
            // already have resized it.
            coverLayout.setVisibility(View.GONE);
        }

        // The card's author; this local hides the userInfo field for the rest of the method.
        UserInfo userInfo = card.getUser();
        if (userInfo != null) {
            nameTextView.setText(userInfo.getNickname());

            int shield = userInfo.getShield();

            // Shield levels 1, 2 and 3 show copper, silver and gold badges. A vip value of 1 swaps
            // in ic_vip for levels 1 and 2 and ic_shield_gold_s for level 3, so shield 3 with vip
            // 1 shows ic_shield_gold_s.
            if (1 == shield) {
                vipImageView.setVisibility(View.VISIBLE);
                if (1 == userInfo.getVip()) {
                    vipImageView.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipImageView.setBackgroundResource(R.mipmap.ic_shield_copper);
                }
            } else if (2 == shield) {
                vipImageView.setVisibility(View.VISIBLE);
                if (1 == userInfo.getVip()) {
                    vipImageView.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipImageView.setBackgroundResource(R.mipmap.ic_shield_silver);
                }
            } else if (3 == shield) {
                vipImageView.setVisibility(View.VISIBLE);
                if (1 == userInfo.getVip()) {
                    vipImageView.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                } else {
                    vipImageView.setBackgroundResource(R.mipmap.ic_shield_gold);
                }
            } else {
                // No shield level: only vip users get a badge, and the view stays INVISIBLE
                // otherwise so the layout does not shift.
                if (1 == userInfo.getVip()) {
                    vipImageView.setVisibility(View.VISIBLE);
                    vipImageView.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    vipImageView.setVisibility(View.INVISIBLE);
                }
            }
            GlideUtils.loadRoundedImage(context, userInfo.getAvatar_large(), avatarImageView, R.mipmap.ic_default_circle_head);
        } else {
            // With no author, the name, badge and avatar are reset, and the pending avatar load is
            // cleared so a recycled row shows no other user's face.
            nameTextView.setText("");
            vipImageView.setVisibility(View.INVISIBLE);
            Glide.clear(avatarImageView);
            avatarImageView.setImageResource(R.mipmap.ic_default_circle_head);
        }
    }

    /**
     * Required by View.OnClickListener; every id falls to the default case and nothing happens.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    /**
     * Sends post_id and type ("1" for cool, "2" for sexy) to the add endpoint when isAdd is true
     * and to the delete endpoint otherwise. Only a "success" message changes anything: the count
     * moves by one, the flag flips and RxBus is told. The icon and colour update on the next bind.
     */
    private void updateFeel(final TextView text, final CardInfo cardInfo, final boolean isCool, final boolean isAdd, final int position) {
        ApiService apiService = ApiClient.getRetrofit(context).create(ApiService.class);

        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", cardInfo.getMsg_id());

        if (isCool) {
            params.put("type", "1");
        } else {
            params.put("type", "2");
        }

        String url = "v2/api/add/feel";
        if (!isAdd) {
            url = "v2/api/delete/feel";
        }

        // The host activity's transformer is applied before subscribing, and the subscription is
        // kept for cancelRequests.
        feelSubscription = apiService.postForm(url, params)
                .compose(((BaseActivity) context).getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        HttpResult result = (HttpResult) o;
                        if (result != null && "success".equals(result.message)) {
                            // success
                            if (isCool) {
                                if (isAdd) {
                                    try {
                                        // For count "12", an add shows and stores "13"; the int
                                        // sum is done before the string join. A null or
                                        // non-numeric count throws, and the label then shows the
                                        // stored string unchanged.
                                        int coolNum = Integer.valueOf(cardInfo.getComm_cool_cnt());
                                        text.setText(coolNum + 1 + "");
                                        cardInfo.setComm_cool_cnt((coolNum + 1) + "");
                                    } catch (Exception e) {
                                        text.setText(cardInfo.getComm_cool_cnt());
                                    }
                                    // The flag flips even when the count could not be parsed:
                                    // after an add it becomes 0 (a later tap removes), after a
                                    // removal 1.
                                    cardInfo.setCoolable(0);
                                } else {
                                    try {
                                        int coolNum = Integer.valueOf(cardInfo.getComm_cool_cnt());
                                        text.setText(coolNum - 1 + "");
                                        cardInfo.setComm_cool_cnt((coolNum - 1) + "");
                                    } catch (Exception e) {
                                        text.setText(cardInfo.getComm_cool_cnt());
                                    }
                                    cardInfo.setCoolable(1);
                                }
                                // The last CardWithPosition argument marks which counter changed:
                                // 1 for cool, 2 for sexy.
                                RxBus.getInstance().post(new CardWithPosition(cardInfo, 0, 1));
                            } else {
                                if (isAdd) {
                                    try {
                                        int coolNum = Integer.valueOf(cardInfo.getComm_sexy_cnt());
                                        text.setText(coolNum + 1 + "");
                                        cardInfo.setComm_sexy_cnt((coolNum + 1) + "");
                                    } catch (Exception e) {
                                        text.setText(cardInfo.getComm_sexy_cnt());
                                    }
                                    cardInfo.setSexyable(0);
                                } else {
                                    try {
                                        int coolNum = Integer.valueOf(cardInfo.getComm_sexy_cnt());
                                        text.setText(coolNum - 1 + "");
                                        cardInfo.setComm_sexy_cnt((coolNum - 1) + "");
                                    } catch (Exception e) {
                                        text.setText(cardInfo.getComm_sexy_cnt());
                                    }
                                    cardInfo.setSexyable(1);
                                }
                                RxBus.getInstance().post(new CardWithPosition(cardInfo, 0, 2));
                            }
                        }
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request changes neither the card nor the label, so the counter
                        // stays as it was before the tap.
                        ToastUtils.showToast(context, "获取列表失败");
                    }
                });
    }

    /**
     * The server's result code is read. A failure code or an error callback shows the failure
     * toast.
     */
    private void deletePost(final CardInfo cardInfo) {
        // Sends only post_id, as query parameters, to the delete-post endpoint.
        ApiService apiService = ApiClient.getRetrofit(context).create(ApiService.class);

        HashMap<String, String> params = new HashMap<>();
        params.put("post_id", cardInfo.getMsg_id());

        String url = "v2/api/delete/post";

        // Kept so cancelRequests can stop the latest delete request.
        deletePostSubscription = apiService.deleteWithQuery(url, params)
                .compose(((BaseActivity) context).getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        HttpResult result = (HttpResult) o;
                        // A result code of "0" counts as success and needs no action, because the
                        // row was already handed to deleteListener before the request.
                        if (result != null && "0".equals(result.getcCode())) {
                            // success
                        } else {
                            // failed
                            ToastUtils.showShortToast(context, R.string.delete_card_failed);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showShortToast(context, R.string.delete_card_failed);
                    }
                });
    }

    /**
     * Without a delete listener, confirming a delete in the dialog sends nothing.
     */
    public void setDeleteListener(PageSelectListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Provides the userInfo sent with text-body taps; rows bound earlier pick up a new value only
     * when tapped.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Unsubscribes the latest delete and feel requests if still active, so their callbacks stop
     * touching views and toasts once the host is gone. Earlier overwritten requests are not
     * reached.
     */
    public void cancelRequests() {
        if (deletePostSubscription != null && !deletePostSubscription.isUnsubscribed()) {
            deletePostSubscription.unsubscribe();
        }

        if (feelSubscription != null && !feelSubscription.isUnsubscribed()) {
            feelSubscription.unsubscribe();
        }
    }

    /**
     * Sets the receiver of forward-icon taps; a null listener turns those taps off.
     */
    public void setForwardListener(CardClickListener forwardListener) {
        this.forwardListener = forwardListener;
    }
}
