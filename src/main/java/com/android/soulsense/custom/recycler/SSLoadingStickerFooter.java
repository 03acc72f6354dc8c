package com.android.soulsense.custom.recycler;

import android.content.Context;
import android.util.AttributeSet;

import com.android.soulsense.R;

/**
 * The load-more footer of the sticker grid: the list footer with the sticker page's texts.
 */
public class SSLoadingStickerFooter extends SSLoadingFooter {

    public SSLoadingStickerFooter(Context context) {
        super(context);
    }

    public SSLoadingStickerFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLoadingText() {
        return R.string.ss_sticker_footer_loading;
    }

    @Override
    protected int getNoMoreText() {
        return R.string.ss_sticker_footer_no_more;
    }
}
