/*
 * Screen holding a mail-information form with consignee, phone and address inputs plus header
 * icons. initViews looks up every view into fields, and initData only adjusts the header. No click
 * handlers are attached and no field is read in this class.
 */
package com.android.soulsense.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;

public class AddressActivity extends BaseAnalyActivity {
    private ImageView logoImage, setupImage, backImage, submitImage;

    private TextView logoDescText, addressText;

    private EditText consigneeEdit, phoneEdit, addressEdit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_address;
    }

    @Override
    protected void initViews() {
        logoImage = (ImageView) findViewById(R.id.iv_logo);
        logoDescText = (TextView) findViewById(R.id.tv_logo_desc);
        setupImage = (ImageView) findViewById(R.id.iv_setup);
        backImage = (ImageView) findViewById(R.id.iv_back);
        consigneeEdit = (EditText) findViewById(R.id.et_consignee);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        addressText = (TextView) findViewById(R.id.tv_address);
        addressEdit = (EditText) findViewById(R.id.et_address);
        submitImage = (ImageView) findViewById(R.id.iv_submit);
    }

    @Override
    protected void initData() {
        // INVISIBLE, unlike GONE, keeps the logo's space in the layout. The back icon and the
        // mail_information caption are then made visible in its header.
        logoImage.setVisibility(View.INVISIBLE);
        backImage.setVisibility(View.VISIBLE);
        logoDescText.setVisibility(View.VISIBLE);
        logoDescText.setText(R.string.mail_information);
    }
}
