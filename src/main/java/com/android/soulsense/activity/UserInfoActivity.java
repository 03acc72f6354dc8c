/*
 * Edits a user's profile: nickname, sex, birthday and avatar, starting from the UserInfo passed in
 * the "user_info" extra. A new avatar comes back from PhotoTempActivity as a file path, with
 * request code 800 for the camera and 600 for the gallery. It is uploaded in two steps: the app
 * API is asked for an upload key and token, then the Qiniu UploadManager sends the file, and a
 * successful upload stores qiniuInfo. Saving compares the on-screen values and qiniuInfo with the
 * original UserInfo, sends only what changed, posts the returned user on RxBus and closes. Both
 * network subscriptions are cancelled in onDestroy.
 */
package com.android.soulsense.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.PicSelectDialog;
import com.android.soulsense.custom.autoedit.AutofitEditText;
import com.android.soulsense.custom.pickerview.DatePickerView;
import com.android.soulsense.custom.takephoto.model.TakePhotoImage;
import com.android.soulsense.modle.QiniuInfo;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.net.HttpResult;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.GlideUtils;
import com.android.soulsense.util.ImageUtils2;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.DeviceUtils;
import com.android.soulsense.util.StoragePaths;
import com.android.soulsense.util.TextHelper;
import com.android.soulsense.util.ToastUtils;
import com.qiniu.android.common.AutoZone;
import com.android.soulsense.util.UploadZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import rx.Subscriber;
import rx.Subscription;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoActivity extends BaseAnalyActivity implements TextWatcher, View.OnClickListener {
    private ImageView avatarView;
    private AutofitEditText nicknameEdit;
    private TextView sexText;
    private TextView birthdayText;

    /**
     * Profile as received. saveUserInfo compares against it to decide which fields to send and
     * whether to send anything at all.
     */
    private UserInfo userInfo;

    /**
     * The same dialog class serves both choices; each click supplies its own pair of listeners.
     */
    private PicSelectDialog avatarDialog;
    private PicSelectDialog sexDialog;

	// 临时图片的uri
	private Uri avatarUri;

    private ArrayList<String> imagePaths;

    private Subscription uploadSubscription;
    private Subscription commitSubscription;
    private ApiService apiService;
    private UploadManager uploadManager;
    /**
     * Set only when an avatar upload finishes successfully. While it is null no avatar field is
     * sent, and an otherwise unchanged form closes without a request.
     */
    private QiniuInfo qiniuInfo;

    private DatePickerView birthdayPicker;

    /**
     * Local path of the last picked or captured image, reused to show the avatar once its upload
     * succeeds.
     */
    private String avatarPath;

    /**
     * Storage and camera are requested together, for the gallery flow as well as the camera flow.
     */
    private String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_info;
    }

    @Override
    protected void initViews() {

        avatarView = (ImageView) findViewById(R.id.iv_head);
        nicknameEdit = (AutofitEditText) findViewById(R.id.et_nickname);
        sexText = (TextView) findViewById(R.id.tv_sex);
        birthdayText = (TextView) findViewById(R.id.tv_birthday);

        findViewById(R.id.iv_close).setOnClickListener(this);
        findViewById(R.id.iv_save).setOnClickListener(this);
        avatarView.setOnClickListener(this);
        sexText.setOnClickListener(this);
        birthdayText.setOnClickListener(this);
        nicknameEdit.addTextChangedListener(this);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        userInfo = (UserInfo) intent.getSerializableExtra("user_info");

        // Without a profile there is nothing to edit. The return also keeps the lines below from
        // dereferencing a null userInfo.
        if (userInfo == null) {
            finish();
            return;
        }

        String nickname = userInfo.getNickname();
        if (TextUtils.isEmpty(nickname)) {
            nicknameEdit.setText("");
            nicknameEdit.setSelection(0);
        } else {
            // The trimmed name is shown with the cursor at its end, but never past position 10: a
            // 14-character name puts the cursor at 10.
            nickname = nickname.trim();
            nicknameEdit.setText(nickname);
            if (nickname.length() > 10) {
                nicknameEdit.setSelection(10);
            } else {
                nicknameEdit.setSelection(nickname.length());
            }
        }

        // Sex codes are 1 for male and 2 for female, and anything else shows the unknown label.
        // saveUserInfo maps the labels back to these codes by comparing text.
        if (userInfo.getSex() == 1) {
            sexText.setText(R.string.male);
        } else if (userInfo.getSex() == 2) {
            sexText.setText(R.string.female);
        } else {
            sexText.setText(R.string.unknow);
        }

        // An empty birthday leaves whatever text the layout already shows.
        if (!TextUtils.isEmpty(userInfo.getBirthday())) {
            birthdayText.setText(userInfo.getBirthday());
        }

        GlideUtils.loadCircleImageWithTimestamp(this, userInfo.getAvatar_large(), avatarView, R.mipmap.ic_default_circle_head_large);

        avatarDialog = new PicSelectDialog(this);
        sexDialog = new PicSelectDialog(this);

        imagePaths = new ArrayList<>();
        File outputImage = new File(StoragePaths.tempImagePath);
        avatarUri = Uri.fromFile(outputImage);

        apiService = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class);

        // Built once here so each avatar upload reuses the same UploadManager.
        initUploadManager();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.iv_head:
                // The first listener starts the camera flow and the second the gallery flow; each
                // one dismisses the dialog.
                avatarDialog.showWithListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        avatarDialog.dismiss();
                        startAvatarCapture(UserInfoActivity.this);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAvatarPick(UserInfoActivity.this);
                        avatarDialog.dismiss();
                    }
                });
                break;
            case R.id.iv_save:
                saveUserInfo();
                break;
            case R.id.tv_sex:
                sexDialog.showWithListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sexDialog.dismiss();
                        // The label text set here is what saveUserInfo reads back to compute the
                        // sex code.
                        sexText.setText(R.string.male);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sexText.setText(R.string.female);
                        sexDialog.dismiss();
                    }
                });

                sexDialog.setLabels(R.string.male, R.string.female);
                break;
            case R.id.tv_birthday:
                showBirthdayPicker();
                break;
            default:
                break;
        }
    }

    private void showBirthdayPicker() {
        // A new picker is built on each tap, starting at today's date rather than the birthday
        // already shown.
        birthdayPicker = new DatePickerView(this, DatePickerView.PickerType.YEAR_MONTH_DAY);
        birthdayPicker.setDate(new Date());

        birthdayPicker.setCloseable(false);
        birthdayPicker.setCyclic(true);
        birthdayPicker.setOnDateSelectListener(new DatePickerView.OnDateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                // The formatted text is what saveUserInfo sends as the birthday; for example, 5
                // March 1990 becomes 1990-03-05.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                birthdayText.setText(format.format(date));
            }
        });
        birthdayPicker.setTextSize(16.0F);
        birthdayPicker.show();
    }

    /**
     * On Android 6.0 and later the camera and storage permissions are checked first, while earlier
     * versions launch directly. The camera flow passes camera_type 1 with cropping and compression
     * on, and its result arrives under request code 800.
     */
    private void startAvatarCapture(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(permissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    ActivityLauncher.startActivityWithThreeSerializablesForResult(activity, PhotoTempActivity.class,
                            "camera_type", 1,
                            "isCrop", true,
                            "isCompress", true,
                            800);
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onDenied() {
                    // On denial a dialog is shown; its first listener opens the app management
                    // settings and its second does nothing.
                    showPermissionDialog(getResources().getString(R.string.request_camera_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityLauncher.openManageApplications(activity);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            });
        } else {
            ActivityLauncher.startActivityWithThreeSerializablesForResult(activity, PhotoTempActivity.class,
                    "camera_type", 1,
                    "isCrop", true,
                    "isCompress", true,
                    800);
        }
    }

    /**
     * Same flow as startAvatarCapture but for the gallery: camera_type 2 and request code 600.
     */
    private void startAvatarPick(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions(permissions, new BaseActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    ActivityLauncher.startActivityWithThreeSerializablesForResult(activity, PhotoTempActivity.class,
                            "camera_type", 2,
                            "isCrop", true,
                            "isCompress", true,
                            600);
                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onDenied() {
                    showPermissionDialog(getResources().getString(R.string.request_camera_permission), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityLauncher.openManageApplications(activity);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            });
        } else {
            ActivityLauncher.startActivityWithThreeSerializablesForResult(activity, PhotoTempActivity.class,
                    "camera_type", 2,
                    "isCrop", true,
                    "isCompress", true,
                    600);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the presence of a result intent is checked, and a result without an intent is
        // ignored.
        if (data != null) {
            switch (requestCode) {
                case 600:
                    ArrayList<TakePhotoImage> pickUrls = (ArrayList<TakePhotoImage>) data.getSerializableExtra("images");
                    if (ListUtil.isNotEmpty(pickUrls)) {
                        // Only the first returned image is used. A loading image replaces the
                        // avatar until the upload finishes, and the picked file is shown only
                        // after a successful upload.
                        avatarPath = pickUrls.get(0).getImagePath();

                        GlideUtils.loadResourceImageWithPlaceholder(this, R.mipmap.ic_bt_loading, avatarView, R.mipmap.ic_default_bg);

                        uploadAvatar(avatarPath);
                    }
                    break;
                case 800:
                    ArrayList<TakePhotoImage> capUrls = (ArrayList<TakePhotoImage>) data.getSerializableExtra("images");
                    if (ListUtil.isNotEmpty(capUrls)) {
                        avatarPath = capUrls.get(0).getImagePath();

                        GlideUtils.loadResourceImageWithPlaceholder(this, R.mipmap.ic_bt_loading, avatarView, R.mipmap.ic_default_bg);

                        uploadAvatar(avatarPath);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void initUploadManager() {
        // Only the zone is configured; all other upload settings keep the SDK's defaults.
        Configuration config = new Configuration.Builder()
                .zone(UploadZone.get(this))
                .build();
        uploadManager = new UploadManager(config);
    }

    /**
     * Asks the app API for an upload key and token, then sends the file with that pair. qiniuInfo
     * is updated only when the upload reports success. A failed upload leaves the loading image in
     * place and gives saveUserInfo no avatar to send.
     */
    private void uploadAvatar(final String filePath) {
        // Without a network the avatar stays on the loading image shown by onActivityResult, and
        // nothing is uploaded.
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            return;
        }

        HashMap<String, String> params = new HashMap<>(1);
        params.put("type", "avatar"); // 上传图片类型：用户头像avatar

        // The extension is sent only when one can be worked out from the file; otherwise params
        // holds just type=avatar.
        String imageType = ImageUtils2.getImageType(filePath);
        if (!TextUtils.isEmpty(imageType)) {
            params.put("ext", imageType);
        }

        uploadSubscription = apiService.postQiniuToken("v2/api/file/requestUpload", params)
                .compose(this.<HttpResult<QiniuInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<QiniuInfo>>() {
                    @Override
                    public void onNext(HttpResult<QiniuInfo> httpResult) {
                        handleUploadResult(httpResult);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showShortToast(UserInfoActivity.this, R.string.update_img_failed);
                    }

                    public void handleUploadResult(HttpResult<QiniuInfo> httpResult) {
                        // A missing response or missing data ends here silently, with no toast.
                        if (httpResult == null) {
                            return;
                        }
                        final QiniuInfo data = httpResult.getData();
                        if (data == null) {
                            return;
                        }
                        // The key and token from the API decide where the file is stored. The same
                        // QiniuInfo is kept so saveUserInfo can send its getObj value.
                        uploadManager.put(filePath, data.getKey(), data.getToken(), new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if (info.isOK()) {
                                    // Keeping data here is what marks the avatar as changed for
                                    // saveUserInfo.
                                    qiniuInfo = data;
                                    GlideUtils.loadCircleImageWithTimestamp(UserInfoActivity.this, avatarPath, avatarView, R.mipmap.ic_default_circle_head_large);
                                    Log.e("qiniu", "Upload Success");
                                } else {
                                    Log.e("qiniu", "Upload Fail");
                                }
                                Log.i("qiniu", key + ",\r\n "+info + ",\r\n " + response);
                            }
                        }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                    @Override
                                    public void progress(String key, double percent) {
                                        Log.e("qiniu", key + ": " + percent);
                                    }
                                }, null)
                        );
                    }
                });
    }

    /**
     * Sends only the fields that differ from the original profile, plus the uploaded avatar if
     * there is one.
     */
    private void saveUserInfo() {
        if (!DeviceUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.network_not_available);
            return;
        }

        String nickname = nicknameEdit.getText().toString().trim();
        // A nickname made only of spaces trims to empty and is rejected.
        if (TextUtils.isEmpty(nickname)) {
            ToastUtils.showShortToast(getApplicationContext(), R.string.nikename_error);
            return;
        }

        String sex = sexText.getText().toString().trim();
        // An unrecognised label keeps 0, so the unknown label on a profile whose sex is 0 counts
        // as unchanged.
        int sexVal = 0;
        if (getResources().getString(R.string.male).equals(sex)) {
            sexVal = 1;
        } else if (getResources().getString(R.string.female).equals(sex)) {
            sexVal = 2;
        }

        String birthday = birthdayText.getText().toString().trim();

        if (userInfo == null) {
            return;
        }

        // Nothing changed and no avatar was uploaded, so the screen closes without a request.
        if (userInfo != null && TextUtils.equals(nickname, userInfo.getNickname()) && sexVal == userInfo.getSex() && TextUtils.equals(birthday, userInfo.getBirthday()) && qiniuInfo == null) {
            finish();
            return;
        }

        // Example: changing only sex from male to female sends just sex=2.
        HashMap<String, String> params = new HashMap<>(2);

        if (!TextUtils.equals(nickname, userInfo.getNickname())) {
            params.put("nickname", nickname);
        }

        // The avatar is sent as the object value from the upload reply, not as the local file
        // path.
        if (qiniuInfo != null) {
            params.put("avatar", qiniuInfo.getObj());
        }

        if (sexVal != userInfo.getSex()) {
            params.put("sex", String.valueOf(sexVal));
        }

        if (!TextUtils.equals(birthday, userInfo.getBirthday())) {
            params.put("birthday", birthday);
        }

        commitSubscription = apiService.postUser("api/commit/user", params)
                .compose(this.<HttpResult<UserInfo>>getRxTransformer())
                .subscribe(new Subscriber<HttpResult<UserInfo>>() {
                    @Override
                    public void onNext(HttpResult<UserInfo> userInfoHttpResult) {
                        handleCommitResult(userInfoHttpResult);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showShortToast(UserInfoActivity.this, R.string.update_user_failed);
                    }

                    public void handleCommitResult(HttpResult<UserInfo> httpResult) {
                        if (httpResult == null) {
                            return;
                        }

                        // 501 shows a fixed sensitive-content message and 502 shows the server's
                        // own message. Both keep the screen open for another try.
                        if ("501".equals(httpResult.getcCode())) {
                            ToastUtils.showShortToast(UserInfoActivity.this, R.string.sensitive);
                        } else if ("502".equals(httpResult.getcCode())) {
                            ToastUtils.showToast(UserInfoActivity.this, httpResult.getMessage());
                        } else {
                            // Any other code counts as success: the returned user is posted on
                            // RxBus so its subscribers receive it, and this screen closes.
                            final UserInfo data = httpResult.getData();
                            ToastUtils.showShortToast(UserInfoActivity.this, R.string.update_user_success);
                            RxBus.getInstance().post(data);
                            UserInfoActivity.this.finish();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling keeps pending token or save callbacks from running after the activity is
        // gone.
        if (uploadSubscription != null && !uploadSubscription.isUnsubscribed()) {
            uploadSubscription.unsubscribe();
        }

        if (commitSubscription != null && !commitSubscription.isUnsubscribed()) {
            commitSubscription.unsubscribe();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The length limit is re-chosen on every change. Text that TextHelper.isAlphanumeric
        // accepts may be up to 20 characters, other text 10. Typing one rejected character into a
        // 15-character alphanumeric name switches the limit to 10.
        if (s != null && TextHelper.isAlphanumeric(s.toString())) {
            nicknameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
        } else {
            nicknameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open birthday picker, and leaves the activity only when no picker
        // is showing.
        if (birthdayPicker != null && birthdayPicker.isShowing()) {
            birthdayPicker.dismiss();
        } else {
            super.onBackPressed();
        }
    }
}
