/*
 * The constructor nests a title row and an indicator layer in one content frame inside a
 * horizontal scroll view. rebuild recreates titles and indicator from the adapter when it is set
 * or reports a change. Each layout records the title bounds, gives them to the indicator and
 * replays the stored scroll position, so the indicator is placed right after a rebuild or resize.
 * Page callbacks from MagicIndicator update selectedIndex, scrollPosition and scrollOffset, tell
 * the titles and the indicator, and scroll the strip.
 */
package com.android.soulsense.custom.indicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.android.soulsense.custom.indicator.base.IPagerTitleView;
import com.android.soulsense.custom.indicator.base.NavigatorAdapter;
import com.android.soulsense.custom.indicator.base.PagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab strip shown by a {@link MagicIndicator}: the titles from a {@link NavigatorAdapter} in
 * a row (scrolling sideways when they don't fit), with the adapter's indicator drawn over them.
 * It follows the pager through {@link MagicIndicatorHelper}: the selected title is told it is
 * selected, the titles being left and entered are told how far, and the indicator moves along.
 */
public class CommonNavigator extends FrameLayout {
    /**
     * Fill-viewport stretches the content to the strip's width when the titles are narrower than
     * it.
     */
    private final HorizontalScrollView scrollView;
    private final LinearLayout titleContainer;
    /**
     * Added after the title row in the same frame, so the indicator is drawn over the titles.
     */
    private final FrameLayout indicatorContainer;
    private final List<IPagerTitleView> titles = new ArrayList<>();
    /**
     * Each title's rectangle in the title row, refilled on every layout.
     */
    private final List<Rect> titleBounds = new ArrayList<>();
    private NavigatorAdapter adapter;
    private PagerIndicator indicator;
    private int selectedIndex;
    /**
     * The last pager position and offset, replayed on the next layout.
     */
    private int scrollPosition;
    private float scrollOffset;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * Lets adapter.notifyDataSetChanged rebuild this navigator.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public CommonNavigator(Context context) {
        super(context);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        addView(scrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout content = new FrameLayout(context);
        scrollView.addView(content, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(titleContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indicatorContainer = new FrameLayout(context);
        content.addView(indicatorContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(NavigatorAdapter navigatorAdapter) {
        // Setting the same adapter again does not rebuild; notifyDataSetChanged does that.
        if (adapter == navigatorAdapter) {
            return;
        }
        // The old adapter must stop rebuilding this navigator.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = navigatorAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    /** The row holding the title views, e.g. to set dividers between them. */
    public LinearLayout getTitleContainer() {
        return titleContainer;
    }

    /** Builds the titles and the indicator again from the adapter, keeping the selected page. */
    private void rebuild() {
        titleContainer.removeAllViews();
        indicatorContainer.removeAllViews();
        titles.clear();
        titleBounds.clear();
        indicator = null;
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = adapter.getTitleView(getContext(), i);
            titles.add(title);
            // A title that is not a View still gets selection and scroll calls but takes no place
            // in the row.
            if (title instanceof View) {
                titleContainer.addView((View) title, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator instanceof View) {
            indicatorContainer.addView((View) indicator, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Keeps the selection in range, e.g. 5 with 3 titles becomes 2, and 0 when there are none.
        if (selectedIndex >= count) {
            selectedIndex = count > 0 ? count - 1 : 0;
        }
        // The strip rests on the selected page until the pager reports otherwise.
        scrollPosition = selectedIndex;
        scrollOffset = 0;
        updateSelection();
        requestLayout();
    }

    private void updateSelection() {
        int count = titles.size();
        for (int i = 0; i < count; i++) {
            if (i == selectedIndex) {
                titles.get(i).onSelected(i, count);
            } else {
                titles.get(i).onDeselected(i, count);
            }
        }
        // An empty adapter passes no page index to the indicator.
        if (indicator != null && count > 0) {
            indicator.onPageSelected(selectedIndex);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bounds are read after super.onLayout, once the children have their final positions.
        super.onLayout(changed, left, top, right, bottom);
        titleBounds.clear();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View child = titleContainer.getChildAt(i);
            titleBounds.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
        }
        if (indicator != null) {
            indicator.onPositionDataProvide(titleBounds);
            // Offset pixels are passed as 0 since only the stored position and fraction are kept.
            indicator.onPageScrolled(scrollPosition, scrollOffset, 0);
        }
        scrollToTitle(scrollPosition, scrollOffset);
    }

    /** Keeps the title under the indicator in the middle of the strip when the titles don't fit. */
    private void scrollToTitle(int position, float offset) {
        if (titleBounds.isEmpty() || position < 0 || position >= titleBounds.size()) {
            return;
        }
        Rect current = titleBounds.get(position);
        // The last title pairs with itself, so the centre stays on it.
        Rect next = titleBounds.get(Math.min(position + 1, titleBounds.size() - 1));
        // E.g. centres 100 and 300 at offset 0.25 give 150; in a 200 px strip that scrolls to 50,
        // and the scroll view keeps the value within its scroll range.
        float center = current.centerX() + (next.centerX() - current.centerX()) * offset;
        scrollView.scrollTo((int) (center - scrollView.getWidth() / 2f), 0);
    }

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        scrollPosition = position;
        scrollOffset = positionOffset;
        int count = titles.size();
        if (position >= 0 && position < count) {
            // The page at position is being left and the next one entered, both by the same
            // fraction.
            titles.get(position).onLeave(position, count, positionOffset, true);
            if (position + 1 < count) {
                titles.get(position + 1).onEnter(position + 1, count, positionOffset, true);
            }
        }
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        scrollToTitle(position, positionOffset);
    }

    void onPageSelected(int position) {
        selectedIndex = position;
        // With no scroll in progress, as for the call from bind, the change is replayed as a
        // scroll with offset 0 so the indicator and strip jump there; during a scroll the
        // following onPageScrolled calls move them.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            scrollPosition = position;
            scrollOffset = 0;
            onPageScrolled(position, 0, 0);
        }
        updateSelection();
    }

    void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (indicator != null) {
            indicator.onPageScrollStateChanged(state);
        }
        // Once the swipe settles, every title gets its final selected or deselected call after the
        // leave and enter calls.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            updateSelection();
        }
    }
}
