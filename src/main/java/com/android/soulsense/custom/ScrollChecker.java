/*
 * Tells whether a scrollable view supplied by a ScrollTargetProvider is scrolled to its top, and
 * flings that view. Each call asks the provider again, so the target may change between calls.
 * With no provider or an unsupported view type, isAtTop returns false and fling does nothing.
 * AdapterView and RecyclerView compare the first visible position and the first child's offset,
 * while ScrollView and WebView check scrollY.
 */
package com.android.soulsense.custom;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

public class ScrollChecker {
	public interface ScrollTargetProvider {
		View getScrollView();
	}

	private ScrollTargetProvider provider;

	/**
	 * Platform level read once; it picks which scroll call an AbsListView gets in fling.
	 */
	private int sdkInt = Build.VERSION.SDK_INT;

	public void setProvider(ScrollTargetProvider provider) {
		this.provider = provider;
	}

	private View getScrollTarget() {
		if (provider == null)
			return null;
		return provider.getScrollView();
	}

	public boolean isAtTop() {
		View scrollTarget = getScrollTarget();
        if (scrollTarget instanceof AdapterView) {
            return isAdapterAtTop((AdapterView<?>) scrollTarget);
        } else if (scrollTarget instanceof ScrollView) {
            return isScrollViewAtTop((ScrollView) scrollTarget);
        } else if (scrollTarget instanceof RecyclerView) {
            return isRecyclerAtTop((RecyclerView) scrollTarget);
        } else if (scrollTarget instanceof android.webkit.WebView) {
            return isWebViewAtTop((WebView) scrollTarget);
        }
		return false;
	}

    /**
     * Only a LinearLayoutManager or a subclass is supported, and other managers report not at top.
     * With no children the list counts as at top. Example: position 0 with its first child's top
     * at 0 gives true, while a top of -12 or a position of 3 gives false.
     */
    private boolean isRecyclerAtTop(RecyclerView adapter) {
        if (adapter == null) {
            return false;
        }
        int position = 0;
        int v = 0;
        if(adapter.getLayoutManager() instanceof LinearLayoutManager){
            position = ((LinearLayoutManager)adapter.getLayoutManager()).findFirstVisibleItemPosition();
        } else {
            return false;
        }
        View firstVisiblieChild = adapter.getChildAt(0);
        if (firstVisiblieChild == null) {
            return true;
        } else {
            v = firstVisiblieChild.getTop();
        }
        return (position == 0 && v == 0);
    }
    
	/**
	 * Same rule for AdapterView: no children means at top, otherwise position 0 with the first
	 * child's top at 0.
	 */
	private boolean isAdapterAtTop(AdapterView<?> adapter) {
		if (adapter == null) {
			return false;
		}
		int position = adapter.getFirstVisiblePosition();
		int v = 0;
		View firstVisiblieChild = adapter.getChildAt(0);
		if (firstVisiblieChild == null) {
			return true;
		} else {
			v = firstVisiblieChild.getTop();
		}
		return (position == 0 && v == 0);
	}

	private boolean isScrollViewAtTop(ScrollView adapter) {
		// Any scroll offset of 0 or less counts as top.
		return adapter != null && adapter.getScrollY() <= 0;
	}

    private boolean isWebViewAtTop(WebView adapter) {
        return adapter != null && adapter.getScrollY() <= 0;
    }
    
	/**
	 * y is a fling velocity. deltaY and duration are used only by the AbsListView fallback below
	 * level 21, which scrolls a fixed distance over a set time; the lint suppression covers the
	 * level 21 fling call behind that check.
	 */
	@SuppressLint("NewApi")
	public void fling(int y, int deltaY, int duration) {
		View scrollTarget = getScrollTarget();
        if (scrollTarget instanceof AbsListView) {
            AbsListView absListView = (AbsListView) scrollTarget;
            if (sdkInt >= 21) {
                absListView.fling(y);
            } else {
                absListView.smoothScrollBy(deltaY, duration);
            }
        } else if (scrollTarget instanceof ScrollView) {
            ((ScrollView) scrollTarget).fling(y);
        } else if (scrollTarget instanceof RecyclerView) {
            ((RecyclerView) scrollTarget).fling(0, y);
        } else if (scrollTarget instanceof android.webkit.WebView) {
            ((WebView) scrollTarget).flingScroll(0, y);
        }
	}
}
