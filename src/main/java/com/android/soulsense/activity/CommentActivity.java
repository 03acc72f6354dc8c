/*
 * Screen for writing a comment on a card, optionally as a reply to another comment. initData reads
 * the card, its list position and an optional reply id from the "card_bundle" extra. It then shows
 * a guide overlay on the first visit, or opens the keyboard after 300 ms on later ones; tapping
 * the overlay records it as seen and opens the keyboard the same way. Posting checks the trimmed
 * text and sends it as a form to the comment endpoint. On success it raises the card's comment
 * count, posts a CardWithPosition on RxBus and finishes, and the request's subscription is kept so
 * onDestroy can cancel it.
 */
package com.android.soulsense.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import rx.Subscription;
import rx.Subscriber;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.CardWithPosition;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;

import java.util.HashMap;

public class CommentActivity extends BaseAnalyActivity implements View.OnClickListener {
    private EditText etContent;
    private TextView titleView;
    private Button postButton;
    private FrameLayout postGuideLayout;
    /**
     * Card being commented on: its msg id is sent as post_id, and after a successful post its
     * comment count is raised and the card is posted on RxBus.
     */
    private CardInfo cardInfo;
    /**
     * Position from the caller, never changed here and passed back unchanged inside the
     * CardWithPosition event.
     */
    private int position;
    /**
     * Optional id from the bundle; only when it is non-empty is a reply_id key added to the
     * request.
     */
    private String replyId;
    private AppPreferences prefs;

    /**
     * Latest comment request; a new post replaces it, and onDestroy cancels it if it is still
     * active.
     */
    private Subscription subscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment;
    }

    @Override
    protected void initViews() {
        etContent = (EditText) findViewById(R.id.et_content);
        titleView = (TextView) findViewById(R.id.tv_title);
        postButton = (Button) findViewById(R.id.bt_post);
        postGuideLayout = (FrameLayout) findViewById(R.id.fl_post_guide);
        postButton.setOnClickListener(this);
        postGuideLayout.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        titleView.setText(R.string.comment_desc);
        // Without this extra, cardInfo stays null, position stays 0 and replyId stays null.
        Bundle bundle = getIntent().getBundleExtra("card_bundle");
        if (bundle != null) {
            cardInfo = (CardInfo) bundle.getSerializable("card_info");
            position = bundle.getInt("position");
            replyId = bundle.getString("reply_id");
        }

        prefs = AppPreferences.getInstance(this);

        boolean isAlreadyShow = prefs.isCommentGuideShow();
        if (!isAlreadyShow) {
            //首次则显示引导蒙版
            postGuideLayout.setVisibility(View.VISIBLE);

        } else {
            //不是第一次则不显示引导蒙版，显示键盘
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created in initData on the main thread, so this delayed call
                    // also runs on the UI thread.
                    showKeyBoard(etContent);
                }
            }, 300);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                hideKeyboard();
                finish();
                break;
            case R.id.fl_post_guide:
                // The flag is stored before the overlay is hidden, so on later visits initData
                // skips the guide and opens the keyboard directly.
                prefs.setCommentGuideShow(true);
                postGuideLayout.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyBoard(etContent);
                    }
                }, 300);
                break;
            case R.id.bt_post:
                postComment();
                break;
        }
    }

    /**
     * Checks run in order: network, empty text, then length. Each failure shows a toast and sends
     * nothing, and the keyboard is hidden first in every case.
     */
    private void postComment() {
        hideKeyboard();
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            String reviews = etContent.getText().toString().trim();
            if (TextUtils.isEmpty(reviews)) {
                ToastUtils.showShortToast(this, R.string.add_reviews);
            } else if (reviews.length() > 1000) {
                ToastUtils.showShortToast(this, R.string.content_too_long);
            } else {
                // The button stays unclickable until the request answers; onError and handleResult
                // make it clickable again, so taps during the request send nothing.
                postButton.setClickable(false);
                ApiService service = ApiClient.getRetrofit(this).create(ApiService.class);
                HashMap<String, String> params = new HashMap<>();
                params.put("post_id", cardInfo.getMsg_id());
                params.put("content", reviews);
                if (!TextUtils.isEmpty(replyId)) {
                    params.put("reply_id", replyId);
                }

                // Only onNext and onError act; onNext casts the emitted value to HttpResult before
                // handling it.
                subscription = service.postForm("v2/api/add/comment", params)
                        .compose(getRxTransformer())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                postButton.setClickable(true);
                                ToastUtils.showToast(CommentActivity.this, "发表评论失败");
                            }

                            @Override
                            public void onNext(Object o) {
                                handleResult((HttpResult) o);
                            }

                            /**
                             * 处理返回结果
                             */
                            private void handleResult(HttpResult result) {
                                // The button is made clickable before any code check, so a
                                // rejected comment can be edited and sent again. A null result
                                // changes nothing else and shows no toast.
                                postButton.setClickable(true);
                                if (result != null) {
                                    // Codes "501" and "1005" each show their own message and keep
                                    // the screen open; every other code, including ones not listed
                                    // here, takes the success path.
                                    if ("501".equals(result.getcCode())) {
                                        ToastUtils.showShortToast(CommentActivity.this, R.string.sensitive);
                                    } else if ("1005".equals(result.getcCode())) {
                                        ToastUtils.showShortToast(SSApplication.getAppContext(), R.string.bannedwords);
                                    } else {
                                        ToastUtils.showShortToast(CommentActivity.this, R.string.add_reviews_success);
                                        //更新评论数量，发送通知，并退出页面
                                        cardInfo.setComm_cnt((Integer.valueOf(cardInfo.getComm_cnt()) + 1) + "");
                                        // The event carries the updated card, the position
                                        // received from the caller and the value 3.
                                        RxBus.getInstance().post(new CardWithPosition(cardInfo, position, 3));
                                        finish();
                                    }
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing keeps the callbacks from running after the activity is destroyed;
        // subscription is still null if nothing was posted.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
