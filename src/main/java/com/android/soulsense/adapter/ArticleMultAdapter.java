/*
 * Binds a mixed list of ArticleInfo rows, type 0 as an article card and type 1 as a single banner,
 * each mapped to its own layout in the constructor. Image sizes are worked out once from the
 * screen width and reused on every bind. Click handlers cast the context to CardActivity,
 * HomeActivity or BaseActivity to open detail screens, route banner links and post stats, so the
 * context passed in must be the right activity. setFromType and setClickEnabled change how later
 * clicks are routed.
 */
package com.android.soulsense.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.abs.ArticleClickListener;
import com.android.soulsense.activity.CardActivity;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.VideoDetailActivity;
import com.android.soulsense.activity.X5WebActivity;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseMultiAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ViewUtils;

import java.util.List;

public class ArticleMultAdapter extends BaseMultiAdapter<ArticleInfo> {

    /**
     * Optional; when unset, taps on the forward icon do nothing.
     */
    private ArticleClickListener forwardListener;
    /**
     * Starts false, so tag clicks open CardActivity until this is set true.
     */
    private boolean clickEnabled;
    /**
     * 1 routes banner links through CardActivity; any other value, including the default 0, routes
     * them through HomeActivity.
     */
    private int fromType;
    private int screenWidth;
    private int articleImageHeight;
    private int bannerWidth;
    private int bannerHeight;
    private AppPreferences userSettings;

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public ArticleMultAdapter(Context context, List<ArticleInfo> data) {
        super(context, data);
        userSettings = AppPreferences.getInstance(context.getApplicationContext());
        addItemType(0, R.layout.item_article);
        addItemType(1, R.layout.item_banner);
        // The cast requires an Activity context; any other Context throws ClassCastException here.
        screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        // 文章图片按 720:406 缩放，横幅按 708:226 缩放
        articleImageHeight = (int) (screenWidth * 406 / 720.0);
        // Banner width is the screen width minus 20 dp; for example, at density 3 a 1080 px screen
        // gives 1080 - 60 = 1020 px.
        bannerWidth = screenWidth - ViewUtils.dp2px(context, 20);
        // Banner height uses the full screen width, not bannerWidth: 1080 * 226 / 708 = 344.7,
        // truncated to 344 px.
        bannerHeight = (int) (screenWidth * 226 / 708.0);
    }

    @Override
    public void bindEntity(BaseViewHolder holder, final int position, final ArticleInfo item) {
        // Item types other than 0 and 1 are left unbound.
        switch (item.getItemType()) {
            case 0:
                bindArticle(holder, position, item);
                break;
            case 1:
                bindBanner(holder, position, item);
                break;
        }
    }

    private void bindBanner(BaseViewHolder holder, int position, ArticleInfo item) {

        ImageView banner = (ImageView) holder.getView(R.id.iv_banner);
        ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
        layoutParams.height = bannerHeight;
        layoutParams.width = bannerWidth;
        banner.setLayoutParams(layoutParams);
        // The image URL comes from preferences, not from the item, so every banner row shows the
        // same swiper image.
        GlideUtils.loadImageWithPlaceholder(context, userSettings.getSwiperArticleImg(), banner, R.mipmap.ic_banner_plach_holder);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read when tapped, not when bound, so it follows any later change in
                // preferences; an empty or null URL makes the tap do nothing.
                String url = userSettings.getSwiperArticleUrl();
                if (!TextUtils.isEmpty(url)) {
                    if (fromType == 1) {
                        ((CardActivity) context).handleSchemeUri(url, 6);
                    } else {
                        ((HomeActivity) context).handleSchemeUri(url, 6);
                    }
                }
            }
        });
    }

    public void bindArticle(BaseViewHolder holder, final int position, final ArticleInfo info) {
        TextView contentTextView = (TextView) holder.getView(R.id.tv_content);
        TextView labelTextView = (TextView) holder.getView(R.id.tv_tab);
        TextView commentTextView = (TextView) holder.getView(R.id.tv_comment);
        ImageView shareImageView = (ImageView) holder.getView(R.id.iv_forward);
        ImageView commentImageView = (ImageView) holder.getView(R.id.iv_comment);
        RelativeLayout commentLayout = (RelativeLayout) holder.getView(R.id.rl_comment);

        ImageView imageView = (ImageView) holder.getView(R.id.iv_pic);
        ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
        imageLayoutParams.height = articleImageHeight;
        // The article image fills the screen width, with articleImageHeight keeping the 720:406
        // ratio (1080 px wide gives 609 px high).
        imageLayoutParams.width = screenWidth;
        imageView.setLayoutParams(imageLayoutParams);

        labelTextView.setText(info.getTag());

        contentTextView.setText(info.getContent());
        labelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag opens a CardActivity filtered by that tag, with from_type 2 and request
                // code 207, only while clicks are not enabled.
                if (!clickEnabled) {
                    Bundle bundle = new Bundle();
                    bundle.putString("tag", info.getTag());
                    bundle.putInt("from_type", 2);
                    ActivityLauncher.startActivityWithBundleForResult(context, CardActivity.class, "card_info_bundle", bundle, 207);
                }
            }
        });

        // 转发
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forwardListener != null) {
                    forwardListener.onArticleClick(v, info);
                }
            }
        });

        commentTextView.setText(String.valueOf(info.getComm_cnt()));
        // Only a count equal to the string "0" gets the dim colour and unlit icon; any other value
        // gets white text and the lit icon.
        if ("0".equals(info.getComm_cnt())) {
            commentTextView.setTextColor(context.getResources().getColor(R.color.color_4e4e4e));
            commentImageView.setImageResource(R.mipmap.ic_comment_unlit);

        } else {
            commentTextView.setTextColor(context.getResources().getColor(R.color.color_ffffff));
            commentImageView.setImageResource(R.mipmap.ic_comment_lit);
        }

        contentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ctype 1 opens the web page with from 2, ctype 2 opens the video detail with
                // request code 202; stats are posted for any ctype, even one that opens nothing.
                if (info.getCtype() == 1) {
                    ActivityLauncher.startActivityWithThreeSerializables(context, X5WebActivity.class, "url", info.getUrl(), "from", 2, "article_info", info);
                } else if (info.getCtype() == 2) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("card_info", info);
                    bundle.putInt("position", position);
                    bundle.putInt("from", 1);
                    ActivityLauncher.startActivityWithBundleForResult(context, VideoDetailActivity.class, "card_bundle", bundle, 202);
                }
                ((BaseActivity) context).postStats(info.getArticle_id(), 0, 1);
            }
        });

        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (info.getCtype() == 1) {
                    // Same routing as the content tap, except that the web page is opened with
                    // from 1 instead of 2.
                    ActivityLauncher.startActivityWithThreeSerializables(context, X5WebActivity.class, "url", info.getUrl(), "from", 1, "article_info", info);
                } else if (info.getCtype() == 2) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("card_info", info);
                    bundle.putInt("position", position);
                    bundle.putInt("from", 1);
                    ActivityLauncher.startActivityWithBundleForResult(context, VideoDetailActivity.class, "card_bundle", bundle, 202);
                }
                ((BaseActivity) context).postStats(info.getArticle_id(), 0, 1);
            }
        });

        // Only the first image is loaded; an empty image list throws IndexOutOfBoundsException
        // from get(0).
        GlideUtils.loadB2cImage(context, info.getImage_list().get(0), imageView);
        // Each bind appends this image view to the base adapter's imageViews list.
        imageViews.add(imageView);
    }

    public void setForwardListener(ArticleClickListener forwardListener) {
        this.forwardListener = forwardListener;
    }
}
