/*
 * Shows the activity_promotion layout; initViews and initData are empty, so no views are bound and
 * no data is loaded.
 */
package com.android.soulsense.activity;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;

public class PromotionActivity extends BaseAnalyActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_promotion;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

}
