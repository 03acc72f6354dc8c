/*
 * Binds follow and fan rows: a nickname, a badge, a rounded avatar and a follow button. The
 * button's state depends on whether the row is the current user and whether the item is already
 * followed. followType picks which user object a row shows: 2 reads the followed user, and any
 * other value reads the item's own user. Tapping the button checks connectivity and then posts a
 * follow request through Retrofit and RxJava. On a result it marks the button as followed and
 * posts an event on RxBus. The latest request's Subscription is kept so cancelFollowRequest can
 * unsubscribe it.
 */
package com.android.soulsense.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAdapter;
import com.android.soulsense.base.BaseViewHolder;
import com.android.soulsense.modle.FollowInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;

import java.util.HashMap;
import java.util.List;

public class FollowAdapter extends BaseAdapter<FollowInfo.FollowUser> {
    private Context context;
    /**
     * Holds only the most recent follow request. A new request overwrites the reference, so
     * cancelFollowRequest stops just that one.
     */
    private Subscription subscription;
    /**
     * Read once from AppPreferences at construction and compared with each row's user id.
     */
    private String currentUserId;
    /**
     * Defaults to 0, which selects item.getUser().
     */
    private int followType;

    public FollowAdapter(Context context, List<FollowInfo.FollowUser> data) {
        super(context, data);
        this.context = context;
        currentUserId = AppPreferences.getInstance(this.context.getApplicationContext()).getUserId();
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_follow_and_fan;
    }

    /**
     * Does not rebind anything, so rows already bound keep the user chosen under the old type
     * until they are bound again.
     */
    public void setFollowType(int followType) {
        this.followType = followType;
    }

    @Override
    public void bindItem(BaseViewHolder holder, int position, FollowInfo.FollowUser item) {
        // Null items, and items whose selected user is null, bind nothing and leave the recycled
        // row's previous contents.
        if (item != null) {
            UserInfo flw_user;
            //区分不同的情况
            if (followType == 2) {
                flw_user = item.getFlw_user();
            } else {
                flw_user = item.getUser();
            }
            if (flw_user != null) {
                ImageView ivHead = holder.getView(R.id.iv_head);
                ImageView ivVip = holder.getView(R.id.iv_vip);
                TextView textView = holder.getView(R.id.tv_name);
                final TextView followView = holder.getView(R.id.tv_follow);
                textView.setText(flw_user.getNickname());
                // Your own row hides the button. A null isflw means you do not follow this user
                // yet, so the follow action is offered. Any non-null value shows the
                // already-followed label with no background and no click action, as a recycled row
                // may still hold another user's.
                if (flw_user.getUser_id().equals(currentUserId)) {
                    followView.setVisibility(View.INVISIBLE);
                } else if (item.getIsflw() == null) {
                    followView.setVisibility(View.VISIBLE);
                    followView.setText(R.string.add_follow);
                    followView.setBackgroundResource(R.mipmap.ic_follow_bg);
                    // A final copy is needed so the anonymous click listener can capture it.
                    final UserInfo finalFlw_user = flw_user;
                    followView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Connectivity is checked at tap time. An offline tap only shows a
                            // toast and sends nothing.
                            if (!DeviceUtils.isNetworkAvailable(context.getApplicationContext())) {
                                ToastUtils.showShortToast(context.getApplicationContext(), R.string.network_not_available);
                            } else {
                                //发送请求
                                sendFollowRequest(finalFlw_user, followView);
                            }
                        }
                    });
                } else {
                    followView.setVisibility(View.VISIBLE);
                    followView.setText(context.getResources().getString(R.string.already_follow));
                    followView.setBackgroundResource(0);
                    followView.setOnClickListener(null);
                }
                // Shield 1 or 2 with VIP shows the VIP icon instead of the copper or silver
                // shield. Shield 3 with VIP shows ic_shield_gold_s. Other shields show the VIP
                // icon or hide the badge. Example: shield 2 with vip 0 gives ic_shield_silver.
                int shield = flw_user.getShield();
                if (1 == shield) {
                    //铜牌
                    ivVip.setVisibility(View.VISIBLE);
                    if (1 == flw_user.getVip()) {
                        ivVip.setBackgroundResource(R.mipmap.ic_vip);
                    } else {
                        ivVip.setBackgroundResource(R.mipmap.ic_shield_copper);
                    }
                } else if (2 == shield) {
                    //银牌
                    ivVip.setVisibility(View.VISIBLE);
                    if (1 == flw_user.getVip()) {
                        ivVip.setBackgroundResource(R.mipmap.ic_vip);
                    } else {
                        ivVip.setBackgroundResource(R.mipmap.ic_shield_silver);
                    }
                } else if (3 == shield) {
                    //金盾
                    ivVip.setVisibility(View.VISIBLE);
                    if (1 == flw_user.getVip()) {
                        ivVip.setBackgroundResource(R.mipmap.ic_shield_gold_s);
                    } else {
                        ivVip.setBackgroundResource(R.mipmap.ic_shield_gold);
                    }
                } else if (1 == flw_user.getVip()) {
                    ivVip.setVisibility(View.VISIBLE);
                    ivVip.setBackgroundResource(R.mipmap.ic_vip);
                } else {
                    ivVip.setVisibility(View.INVISIBLE);
                }
                //加载图片
                GlideUtils.loadRoundedImage(context, flw_user.getAvatar_large(), ivHead, R.mipmap.ic_default_bg);
            }
        }
    }

    /**
     * 关注
     */
    private void sendFollowRequest(final UserInfo user, final TextView followView) {
        //访问网络
        HashMap<String, String> params = new HashMap<>();
        // The request carries the followed user's id, nickname and large avatar URL as form
        // parameters.
        params.put("flw_uid", user.getUser_id());
        params.put("flw_uname", user.getNickname());
        params.put("flw_headimgurl", user.getAvatar_large());
        ApiService apiService = ApiClient.getRetrofit(context).create(ApiService.class);
        // The context is cast to BaseActivity for its Rx transformer, so the adapter must be built
        // with a BaseActivity. The raw Subscriber makes onNext receive Object, hence the cast to
        // HttpResult.
        subscription = apiService.postAction("v2/api/follow/a", params).compose(((BaseActivity) context).getRxTransformer()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object result) {
                HttpResult httpResult = (HttpResult) result;
                // Any non-null result counts as success. The button is updated in place, stops
                // following on tap, and an empty FollowInfo is posted on RxBus.
                if (httpResult != null) {
                    //加关注成功
                    followView.setText(context.getResources().getString(R.string.already_follow));
                    followView.setBackgroundResource(0);
                    followView.setOnClickListener(null);
                    RxBus.getInstance().post(new FollowInfo());
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failure only shows a toast. The button keeps its follow label and listener, so
                // the user can tap again.
                ToastUtils.showToast(context, "关注失败");
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Call this when the hosting screen no longer needs the result of the last follow request.
     */
    public void cancelFollowRequest() {
        // Does nothing when no request was ever sent or the last one is already unsubscribed.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
