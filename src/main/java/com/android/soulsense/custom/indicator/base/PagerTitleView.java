package com.android.soulsense.custom.indicator.base;

/**
 * The title type the screens' navigator adapters return: a View that is an
 * {@link IPagerTitleView}.
 */
public interface PagerTitleView extends IPagerTitleView {
}
