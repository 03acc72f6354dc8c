/*
 * Callback receiving the clicked view together with the ArticleInfo it shows.
 */
package com.android.soulsense.abs;

import android.view.View;

import com.android.soulsense.modle.ArticleInfo;

/**
 * description: 文章点击跳转监听
 */

public interface ArticleClickListener {

    void onArticleClick(View v, ArticleInfo data);
}
