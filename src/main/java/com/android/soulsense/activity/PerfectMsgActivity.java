/*
 * Collects the user's sex and birthday and posts them to the server. initData creates the
 * ApiService and loads the current profile, which preselects any sex or birthday already stored
 * and sets finishState. With finishState 0 the finish button commits only after both a sex and a
 * birthday are chosen, and updateFinishButton swaps in the active image at that moment; with
 * finishState 1 it commits at once. A successful commit posts the returned UserInfo on RxBus and
 * finishes with RESULT_OK, and skipping finishes with RESULT_OK too.
 */
package com.android.soulsense.activity;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.custom.datepicker.date.DatePickerDialogFragment;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.ToastUtils;

import java.util.HashMap;

public class PerfectMsgActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivSelectGirl, ivSelectBoy, ivFinish, ivSelectDateDesc;
    private RelativeLayout rlGirl, rlBoy, rlSelectDate, rlFinish;
    private TextView tvSkip, tvSelectDateFinish;
    /**
     * 1 for the boy choice, 2 for the girl choice, as set in onClick and read back from the
     * profile; stays 0 until one is chosen or loaded.
     */
    private int sex;
    /**
     * Sent to the server as year-month-day; set only once a date is picked or a loaded birthday is
     * accepted.
     */
    private String birthday;

    private ApiService userApi;
    private Subscription commitSubscription, userInfoSubscription;
    private boolean sexSelected = false;
    private boolean birthdaySelected = false;
    /**
     * 0 means both fields must be chosen before committing; 1 means the loaded profile supplied a
     * usable value and the button commits without further checks.
     */
    private int finishState = 0;
    /**
     * Raw birthday from the loaded profile, kept apart from birthday so the placeholder value
     * compared in handleUserInfo is not copied into what gets sent.
     */
    private String birthdayText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_perfect_msg;
    }

    @Override
    protected void initViews() {
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //状态栏的颜色
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }

        rlGirl = findViewById(R.id.rl_girl);
        rlBoy = findViewById(R.id.rl_boy);
        rlSelectDate = findViewById(R.id.rl_select_date);
        rlFinish = findViewById(R.id.rl_finish);
        ivSelectGirl = findViewById(R.id.iv_select_girl);
        ivSelectBoy = findViewById(R.id.iv_select_boy);
        ivFinish = findViewById(R.id.iv_finish);
        ivSelectDateDesc = findViewById(R.id.iv_select_date_desc);
        tvSkip = findViewById(R.id.tv_skip);
        tvSelectDateFinish = findViewById(R.id.tv_select_date_finish);

        rlGirl.setOnClickListener(this);
        rlBoy.setOnClickListener(this);
        rlSelectDate.setOnClickListener(this);
        rlFinish.setOnClickListener(this);
        tvSkip.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        userApi = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);
        loadUserInfo();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_skip:
                // Skipping reports the same RESULT_OK as a successful save, with no data.
                setResult(RESULT_OK, null);
                finish();
                break;
            case R.id.rl_girl:
                sex = 2;
                ivSelectGirl.setVisibility(View.VISIBLE);
                ivSelectBoy.setVisibility(View.GONE);
                sexSelected = true;
                updateFinishButton();
                break;
            case R.id.rl_boy:
                sex = 1;
                ivSelectGirl.setVisibility(View.GONE);
                ivSelectBoy.setVisibility(View.VISIBLE);
                sexSelected = true;
                updateFinishButton();
                break;
            case R.id.rl_select_date:
                DatePickerDialogFragment datePicker = new DatePickerDialogFragment();
                datePicker.setOnDateSelectedListener(new DatePickerDialogFragment.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(int year, int month, int day) {
                        ivSelectDateDesc.setVisibility(View.GONE);
                        tvSelectDateFinish.setText(year + "." + month + "." + day);
                        tvSelectDateFinish.setVisibility(View.VISIBLE);
                        birthday = year + "-" + month + "-" + day;
                        birthdaySelected = true;
                        updateFinishButton();
                    }
                });
                datePicker.show(getSupportFragmentManager(), "DatePickerDialogFragment");
                break;
            case R.id.rl_finish:
                // In state 0 with a field still missing, the tap does nothing and shows no
                // message.
                if (finishState == 0) {
                    if (sexSelected && birthdaySelected) {
                        commitUserInfo();
                    }
                } else {
                    commitUserInfo();
                }
                break;

        }
    }

    /**
     * Acts only in state 0; once both flags are true the button shows the finished image.
     */
    private void updateFinishButton() {
        if (finishState == 0) {
            if (sexSelected && birthdaySelected) {
                ivFinish.setImageResource(R.mipmap.ic_perfect_finish_button);
            }
        }
    }

    private void commitUserInfo() {
        // Without a network only a toast is shown and no request is made.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
        } else {
            // sex is always sent, even 0 when nothing was chosen but finishState is 1; birthday is
            // left out when null or empty.
            HashMap<String, String> params = new HashMap<>(2);
            params.put("sex", String.valueOf(sex));
            if (!TextUtils.isEmpty(birthday)) {
                params.put("birthday", birthday);
            }

            // Kept so onDestroy can cancel the request if the activity goes away first.
            commitSubscription = userApi.postUser("api/commit/user", params)
                    .compose(getRxTransformer())
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onNext(Object o) {
                            // The raw Subscriber hands over Object, so the item is cast to
                            // HttpResult here.
                            handleCommitResult((HttpResult) o);
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.showShortToast(PerfectMsgActivity.this, R.string.update_user_failed);
                        }

                        public void handleCommitResult(HttpResult<UserInfo> result) {
                            // A null result leaves the screen open with no message.
                            if (result != null) {
                                // Code 501 shows the sensitive string resource, 502 shows the
                                // server's own message, and any other code is treated as success.
                                if ("501".equals(result.getcCode())) {
                                    ToastUtils.showShortToast(PerfectMsgActivity.this, R.string.sensitive);
                                } else if ("502".equals(result.getcCode())) {
                                    ToastUtils.showToast(PerfectMsgActivity.this, result.getMessage());
                                } else {
                                    UserInfo userInfo = result.getData();
                                    ToastUtils.showShortToast(PerfectMsgActivity.this, R.string.update_user_success);
                                    // Posted before finishing so RxBus listeners can pick up the
                                    // new profile.
                                    RxBus.getInstance().post(userInfo);

                                    setResult(RESULT_OK, null);
                                    finish();
                                }
                            }
                        }
                    });
        }
    }

    private void loadUserInfo() {
        userInfoSubscription = userApi.getUser("api/userinfo")
                .compose(getRxTransformer())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Object o) {
                        // The item is cast straight to UserInfo, unlike the HttpResult cast in
                        // commitUserInfo.
                        handleUserInfo((UserInfo) o);
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast(SSApplication.getAppContext(), "获取用户信息失败");
                    }

                    public void handleUserInfo(UserInfo userInfo) {
                        if (userInfo != null) {
                            // For example sex 1 with an accepted birthday shows the boy mark, sets
                            // both flags and ends at finishState 1; the same sex with the
                            // placeholder birthday ends at finishState 0.
                            sex = userInfo.getSex();
                            birthdayText = userInfo.getBirthday();
                            if (sex == 1) {
                                finishState = 1;
                                sexSelected = true;
                                ivSelectGirl.setVisibility(View.GONE);
                                ivSelectBoy.setVisibility(View.VISIBLE);
                            } else if (sex == 2) {
                                finishState = 1;
                                sexSelected = true;
                                ivSelectGirl.setVisibility(View.VISIBLE);
                                ivSelectBoy.setVisibility(View.GONE);
                            } else {
                                finishState = 0;
                                ivSelectGirl.setVisibility(View.GONE);
                                ivSelectBoy.setVisibility(View.GONE);
                                ivFinish.setImageResource(R.mipmap.ic_perfect_unfinish_button);
                            }
                            // Runs after the sex branch and overwrites finishState, so the
                            // birthday alone decides the final state.
                            if (!birthdayText.equals("1970-01-01")) {
                                finishState = 1;
                                birthdaySelected = true;
                                // Splits on dashes and shows the first three parts joined with
                                // dots.
                                String[] brithdays = birthdayText.split("-");
                                ivSelectDateDesc.setVisibility(View.GONE);
                                tvSelectDateFinish.setText(brithdays[0] + "." + brithdays[1] + "." + brithdays[2]);
                                tvSelectDateFinish.setVisibility(View.VISIBLE);

                                // The accepted loaded birthday is reused so a commit in state 1
                                // resends it unchanged.
                                birthday = birthdayText;
                            } else {
                                finishState = 0;
                                ivFinish.setImageResource(R.mipmap.ic_perfect_unfinish_button);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both requests stops their callbacks from touching views of a destroyed
        // activity.
        if (commitSubscription != null && !commitSubscription.isUnsubscribed()) {
            commitSubscription.unsubscribe();
        }
        if (userInfoSubscription != null && !userInfoSubscription.isUnsubscribed()) {
            userInfoSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_OK, null);
    }
}
