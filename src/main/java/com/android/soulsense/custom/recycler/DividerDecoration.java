/*
 * Gives each qualifying row a strip below it and paints a line in that strip. hasDivider decides
 * both the offset in getItemOffsets and the drawing in onDraw, so space and line always agree.
 * With an LRecyclerViewAdapter it skips special positions and counts only the inner adapter's
 * rows; any other adapter gets a line under every row but its last. The Builder turns dimension
 * and color resources into pixel sizes and a color.
 */
package com.android.soulsense.custom.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line between the data rows of a vertical list, with optional blank space at its left and
 * right ends. The refresh header, header and footer views and the load-more footer of an
 * {@link LRecyclerViewAdapter} get no line, and neither does the last data row.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final int leftPadding;
    private final int rightPadding;
    private final Paint paint;

    private DividerDecoration(int height, int leftPadding, int rightPadding, int color) {
        this.height = height;
        this.leftPadding = leftPadding;
        this.rightPadding = rightPadding;
        this.paint = new Paint();
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.FILL);
    }

    private boolean hasDivider(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        // A row with no adapter position, such as one mid-removal, gets neither space nor line.
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter instanceof LRecyclerViewAdapter) {
            LRecyclerViewAdapter wrapper = (LRecyclerViewAdapter) adapter;
            if (wrapper.isSpecialPosition(position)) {
                return false;
            }
            // Maps the wrapper position to the inner data index; with 5 data rows, index 4 is the
            // last and gets no line.
            int dataIndex = wrapper.getAdapterPosition(true, position);
            return dataIndex < wrapper.getInnerAdapter().getItemCount() - 1;
        }
        // Plain adapter: every position but the last; with no adapter, none.
        return adapter != null && position < adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDivider(parent, view)) {
            // Space only at the bottom, matching where onDraw paints.
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's inner width, less the end paddings.
        int left = parent.getPaddingLeft() + leftPadding;
        int right = parent.getWidth() - parent.getPaddingRight() - rightPadding;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(parent, child)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the translation keeps the line under a row while the row animates.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + height, paint);
        }
    }

    /** Builds a divider from dimension and color resources. */
    public static class Builder {
        private final Context context;
        /**
         * Unset values stay 0: without setHeight rows get no space and no line, and without a
         * color call the paint color is 0, fully transparent.
         */
        private int height;
        private int leftPadding;
        private int rightPadding;
        private int color;

        public Builder(Context context) {
            this.context = context;
        }

        /** Thickness of the line. */
        public Builder setHeight(@DimenRes int resId) {
            // getDimensionPixelSize rounds to whole pixels, giving at least 1 for any nonzero
            // size.
            height = context.getResources().getDimensionPixelSize(resId);
            return this;
        }

        public Builder height(@DimenRes int resId) {
            return setHeight(resId);
        }

        /** Blank space at both ends of the line. */
        public Builder setPadding(@DimenRes int resId) {
            leftPadding = context.getResources().getDimensionPixelSize(resId);
            // Both ends get the same value; a later setLeftPadding overrides only the left.
            rightPadding = leftPadding;
            return this;
        }

        /** Blank space at the left end of the line. */
        public Builder setLeftPadding(@DimenRes int resId) {
            leftPadding = context.getResources().getDimensionPixelSize(resId);
            return this;
        }

        public Builder setColorResource(@ColorRes int resId) {
            // Resolves the resource into an ARGB int once, at build time.
            color = ContextCompat.getColor(context, resId);
            return this;
        }

        public Builder color(@ColorRes int resId) {
            return setColorResource(resId);
        }

        public DividerDecoration build() {
            return new DividerDecoration(height, leftPadding, rightPadding, color);
        }
    }
}
