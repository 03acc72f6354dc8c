package com.android.soulsense.base;

/**
 * Description:带统计的基类, 子类实现 getLayoutId/initViews/initData
 */
public abstract class BaseAnalyActivity extends BaseActivity {
}
