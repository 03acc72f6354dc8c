/*
 * Shows four push-reminder switches (coolsexy, comment, follow, im) and keeps them in step with
 * the server and with the flags stored in AppPreferences. initData fetches the server state once,
 * writes it to the switches and the stored flags, and then attaches a listener to each switch. A
 * switch change posts just that one key to the server. The new value is stored only when the
 * server answers code 0; otherwise the switch is put back to the stored flag. onResume re-reads
 * whether system notifications are enabled, and that flag decides whether switches are filled from
 * storage and whether a change is posted or the user is sent to system settings instead. Both
 * requests are unsubscribed in onDestroy.
 */
package com.android.soulsense.activity;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.SlideButton;
import com.android.soulsense.modle.PushStateInfo;
import com.android.soulsense.modle.SetPushStateInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ListUtil;

import java.util.HashMap;

///推送提醒
public class PushRemindActivity extends BaseAnalyActivity implements View.OnClickListener {
    private TextView titleTV;
    private LinearLayout llOpen;
    /**
     * Each switch maps to one server key: coolSexySB to coolsexy, commentSB to comment, followSB
     * to follow and imSB to im.
     */
    private SlideButton commentSB, coolSexySB, followSB, imSB;
    /**
     * Holds the last confirmed state of each reminder; a switch falls back to it after a failed
     * set request.
     */
    private AppPreferences mPushPre;
    private Subscription subscriptionPushState;
    /**
     * Reassigned by every switch change, so it refers only to the most recent set request when
     * onDestroy unsubscribes it.
     */
    private Subscription subscriptionSetPush;
    /**
     * Starts true and is refreshed from the system on every onResume; every switch listener and
     * the server-state handler branch on it.
     */
    private boolean mNotificationEnable = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_push_remind;
    }

    @Override
    protected void initViews() {
        mPushPre = AppPreferences.getInstance(this);
        titleTV = (TextView) findViewById(R.id.tv_title);
        llOpen = (LinearLayout) findViewById(R.id.ll_open);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleTV.setText(R.string.push_remind);
        coolSexySB = (SlideButton) findViewById(R.id.sb_cool_sexy);
        commentSB = (SlideButton) findViewById(R.id.sb_comments);
        followSB = (SlideButton) findViewById(R.id.sb_follow);
        imSB = (SlideButton) findViewById(R.id.sb_yo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checked on each resume, so returning from the system settings screen reflects a
        // permission the user just changed.
        mNotificationEnable = ListUtil.isNotificationEnabled(this);
        Log.e("BaseActivity","mNotificationEnable " + mNotificationEnable);
        // With notifications on, the switches show the stored flags and the row that links to
        // settings is hidden.
        if (mNotificationEnable) {
            coolSexySB.setOpen(mPushPre.isCoolsexyRemind());
            commentSB.setOpen(mPushPre.isCommentRemind());
            followSB.setOpen(mPushPre.isFollowRemind());
            imSB.setOpen(mPushPre.isImRemind());
            llOpen.setVisibility(View.GONE);
        } else {
            // With notifications off, the switches keep whatever they show and the prompt row
            // appears; its tv_goto_open click is handled in onClick.
            llOpen.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_goto_open).setOnClickListener(this);
        }
    }

    @Override
    protected void initData() {
        // Server state is requested once per activity, while the system notification check runs on
        // every resume.
        getUserPushState();
        coolSexySB.setOnSlideButtonChangeListener(new SlideButton.OnSlideChangeListener() {
            @Override
            public void onSlideButtonChange(SlideButton slideButton, boolean open) {
                // With notifications on, the change is posted at once, e.g. switching on gives
                // doSetPushState("coolsexy", "1").
                if (mNotificationEnable) {
                    doSetPushState("coolsexy", open ? "1" : "0");
                } else {
                    // With notifications off, nothing is posted. Only switching on raises the
                    // dialog, whose positive button opens system notification settings and whose
                    // negative button does nothing. Switching off is silent.
                    if (open) {
                        showNotifyPermissionDialog(getResources().getString(R.string.request_notify), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ListUtil.openNotificationSettings(PushRemindActivity.this);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                    }
                }
            }
        });
        // Same flow as the coolsexy switch, sent under the comment key.
        commentSB.setOnSlideButtonChangeListener(new SlideButton.OnSlideChangeListener() {
            @Override
            public void onSlideButtonChange(SlideButton slideButton, boolean open) {
                if (mNotificationEnable) {
                    doSetPushState("comment", open ? "1" : "0");
                } else {
                    if (open) {
                        showNotifyPermissionDialog(getResources().getString(R.string.request_notify), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ListUtil.openNotificationSettings(PushRemindActivity.this);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                    }
                }
            }
        });
        // Same flow as the coolsexy switch, sent under the follow key.
        followSB.setOnSlideButtonChangeListener(new SlideButton.OnSlideChangeListener() {
            @Override
            public void onSlideButtonChange(SlideButton slideButton, boolean open) {
                if (mNotificationEnable) {
                    doSetPushState("follow", open ? "1" : "0");
                } else {
                    if (open) {
                        showNotifyPermissionDialog(getResources().getString(R.string.request_notify), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ListUtil.openNotificationSettings(PushRemindActivity.this);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                    }
                }
            }
        });
        // Same flow as the coolsexy switch, sent under the im key.
        imSB.setOnSlideButtonChangeListener(new SlideButton.OnSlideChangeListener() {
            @Override
            public void onSlideButtonChange(SlideButton slideButton, boolean open) {
                if (mNotificationEnable) {
                    doSetPushState("im", open ? "1" : "0");
                } else {
                    if (open) {
                        showNotifyPermissionDialog(getResources().getString(R.string.request_notify), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ListUtil.openNotificationSettings(PushRemindActivity.this);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sends one reminder key with value "1" or "0" and updates the stored flag only when the
     * server accepts it. For example, turning follow on posts {"follow":"1"}. Code 0 stores
     * isFollowRemind as true. Any other code goes through onError(null), which sets followSB back
     * to isFollowRemind, still false.
     */
    private void doSetPushState(final String key, final String value) {
        HashMap<String, String> param = new HashMap<>();
        param.put(key, value);
        ApiService apiService = ApiClient.getRetrofit(this).create(ApiService.class);
        // The request body is a map with a single entry, so each switch change is an independent
        // request.
        subscriptionSetPush = apiService.postPushSetting("v2/api/push/set", param).compose(getRxTransformer())
                .subscribe(new Subscriber<SetPushStateInfo>() {
                    @Override
                    public void onNext(SetPushStateInfo o) {
                        setResponse(o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // The switch goes back to the stored state, which the failed request did not change.
                        if (key.equals("coolsexy")) {
                            coolSexySB.setOpen(mPushPre.isCoolsexyRemind());
                        } else if (key.equals("comment")) {
                            commentSB.setOpen(mPushPre.isCommentRemind());
                        } else if (key.equals("follow")) {
                            followSB.setOpen(mPushPre.isFollowRemind());
                        } else if (key.equals("im")) {
                            imSB.setOpen(mPushPre.isImRemind());
                        }
                    }

                    protected void setResponse(SetPushStateInfo result) {
                        // Only code 0 changes the stored preference. A different code, like onError,
                        // leaves it as it was and turns the switch back. A key other than the four
                        // known ones is ignored.
                        if (result.getCode() == 0) {
                            if (key.equals("coolsexy")) {
                                mPushPre.setCoolsexyRemind(value.equals("1") ? true : false);
                            } else if (key.equals("comment")) {
                                mPushPre.setCommentRemind(value.equals("1") ? true : false);
                            } else if (key.equals("follow")) {
                                mPushPre.setFollowRemind(value.equals("1") ? true : false);
                            } else if (key.equals("im")) {
                                mPushPre.setImRemind(value.equals("1") ? true : false);
                            }
                        } else {
                            onError(null);
                        }
                    }

                });
    }

    /**
     * Reads all four reminder states from the server and writes them both to the switches and to
     * the stored flags.
     */
    private void getUserPushState() {
        ApiService apiService = ApiClient.getRetrofit(this).create(ApiService.class);
        subscriptionPushState = apiService.postPushState("v2/api/push/get").compose(getRxTransformer())
                .subscribe(new Subscriber<PushStateInfo>() {
                    @Override
                    public void onNext(PushStateInfo o) {
                        setResponse(o);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    // A failed read changes nothing, so the switches keep the stored flags that
                    // onResume applied.
                    @Override
                    public void onError(Throwable throwable) {

                    }

                    protected void setResponse(PushStateInfo result) {
                        // A null result is ignored in the same way as an error.
                        if (result != null) {
                            PushStateInfo.DataBean data = result.getData();
                            // The server's 0 means off. Off states are always pushed to the switches
                            // here. A non-zero value turns a switch on only while notifications are
                            // enabled.
                            if (data.getComment() == 0) {

                                commentSB.setOpen(false);
                            } else if (mNotificationEnable) {
                                commentSB.setOpen(true);
                            }
                            if (data.getCoolsexy() == 0) {

                                coolSexySB.setOpen(false);
                            } else if (mNotificationEnable) {
                                coolSexySB.setOpen(true);
                            }
                            if (data.getFollow() == 0) {

                                followSB.setOpen(false);
                            } else if (mNotificationEnable) {
                                followSB.setOpen(true);
                            }
                            if (data.getIm() == 0) {

                                imSB.setOpen(false);
                            } else if (mNotificationEnable) {
                                imSB.setOpen(true);
                            }
                            // The stored flags take the server values whatever the notification
                            // state. For example, im = 1 while notifications are off leaves imSB
                            // untouched but stores isImRemind as true, so the next onResume with
                            // notifications on shows it switched on.
                            mPushPre.setCoolsexyRemind(data.getCoolsexy() == 0 ? false : true);
                            mPushPre.setCommentRemind(data.getComment() == 0 ? false : true);
                            mPushPre.setFollowRemind(data.getFollow() == 0 ? false : true);
                            mPushPre.setImRemind(data.getIm() == 0 ? false : true);
                        }
                    }

                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing only when still active avoids acting on a request that has already
        // finished.
        if (subscriptionPushState != null && !subscriptionPushState.isUnsubscribed()) {
            subscriptionPushState.unsubscribe();
        }
        if (subscriptionSetPush != null && !subscriptionSetPush.isUnsubscribed()) {
            subscriptionSetPush.unsubscribe();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This id only gets its listener in onResume while notifications are off.
            case R.id.tv_goto_open:
                ListUtil.openNotificationSettings(PushRemindActivity.this);
                break;
        }
    }
}
