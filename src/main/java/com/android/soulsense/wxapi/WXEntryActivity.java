package com.android.soulsense.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.soulsense.R;
import com.android.soulsense.modle.WXShareStateInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.AppPreferences;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's callback activity (<package>.wxapi.WXEntryActivity). An auth result stores the code
 * (AppPreferences.setWxCode) and posts the Integer R.string.login_success on RxBus, which
 * BaseLoginActivity turns into api/wxlogin. A share result posts the BaseResp (stats, on success,
 * also sent as the share_weixin_success broadcast) and a WXShareStateInfo (ShareActivity.finishShare)
 * on RxBus.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp instanceof SendAuth.Resp) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                AppPreferences.getInstance(getApplicationContext()).setWxCode(((SendAuth.Resp) baseResp).code);
                RxBus.getInstance().post(Integer.valueOf(R.string.login_success));
            }
        } else {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                RxBus.getInstance().post(baseResp);
                // a page in a process of its own (X5WebActivity, WebActivity) counts it from this broadcast
                sendBroadcast(new Intent("share_weixin_success").setPackage(getPackageName()));
            }
            RxBus.getInstance().post(new WXShareStateInfo());
        }
    }
}
