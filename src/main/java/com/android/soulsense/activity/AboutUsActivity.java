/*
 * Shows one of two info screens, chosen by the boolean extra "about_us": the description, title,
 * background and QR image all switch together in initData. Taps go through onClick. Back finishes
 * the screen, the WeChat label copies a fixed id to the clipboard, and the QR image is saved to
 * the device gallery, behind a storage-permission check on API 23 and above. DoubleClickHelper is
 * set as the content area's touch listener with this activity as its callback, and it drives
 * onDoubleClick, which fills versionText with the channel and version name.
 */
package com.android.soulsense.activity;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.abs.DoubleClickHelper;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.DeviceInfo;
import com.android.soulsense.util.ImageCacheManager;
import com.android.soulsense.util.ImageStorage;
import com.android.soulsense.util.ImageUtils;
import com.android.soulsense.util.StoragePaths;
import com.android.soulsense.util.ToastUtils;

import java.io.File;

public class AboutUsActivity extends BaseAnalyActivity implements View.OnClickListener, DoubleClickHelper.OnDoubleClickListener {

    private TextView contentText;
    private TextView titleText;
    private View contentLayout;
    private ImageView qrImage;
    /**
     * Read once in initData. Besides the screen content, it also picks which toast copyWeChatId
     * shows.
     */
    private boolean aboutUs;
    private TextView versionText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initViews() {
        contentText = (TextView) findViewById(R.id.tv_content);
        titleText = (TextView) findViewById(R.id.tv_title);
        contentLayout = findViewById(R.id.ll_contant);
        qrImage = (ImageView) findViewById(R.id.iv_qr);
        versionText = (TextView) findViewById(R.id.tv_version);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_wx).setOnClickListener(this);
        // The helper receives this activity as its OnDoubleClickListener, so onDoubleClick below
        // is its callback.
        contentLayout.setOnTouchListener(new DoubleClickHelper(this));
        qrImage.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Defaults to true, so an intent without the extra opens the about-us variant.
        aboutUs = getIntent().getBooleanExtra("about_us", true);
        contentText.setText(aboutUs ? R.string.about_us_desc : R.string.watch_us);
        titleText.setText(aboutUs ? R.string.about_title : R.string.watch_title);
        contentLayout.setBackgroundResource(aboutUs ? R.mipmap.bg_about_us : R.mipmap.bg_watch_us);
        if (aboutUs) {
            qrImage.setImageResource(R.mipmap.ic_qr_about_us);
        } else {
            qrImage.setImageResource(R.mipmap.ic_qr_image);
        }
    }

    /**
     * Takes the path behind the image now shown in qrImage and loads it as a bitmap from the local
     * cache. It inserts that bitmap into MediaStore, turns the returned content URI back into a
     * file path, and broadcasts a media-scanner request for that file. The success toast is shown
     * only when every step inside the try completes.
     */
    private void saveQrImage() {
        String viewImagePath = ImageUtils.getViewImagePath(this, qrImage, null);
        Bitmap bitmap = ImageCacheManager.getInstance(getApplicationContext()).loadBitmap(ImageCacheManager.CacheType.Local, viewImagePath);
        // insertImage returns the new image's content URI as a string, or null if the insert
        // fails.
        String imageUrl = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        try {
            String filePath = ImageStorage.getRealPathFromUri(this, Uri.parse(imageUrl));
            Uri uri = Uri.fromFile(new File(filePath));
            scannerIntent.setData(uri);
            sendBroadcast(scannerIntent);
            Toast.makeText(this, getResources().getString(R.string.save_image_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Saving the image is best effort; failures are ignored.
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_wx:
                copyWeChatId();
                break;
            case R.id.iv_qr:
                // Runtime storage permission only exists from API 23 (M). Below that, the
                // permission is granted at install, so the image is saved directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions(StoragePaths.writePermissions, new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            saveQrImage();
                        }

                        @Override
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        public void onDenied() {
                            // Explains why storage is needed. The first listener calls
                            // ActivityLauncher.openManageApplications, and the second does
                            // nothing.
                            showPermissionDialog(getResources().getString(R.string
                                    .request_storge_permission), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    ActivityLauncher.openManageApplications(AboutUsActivity.this);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                        }
                    });
                } else {
                    saveQrImage();
                }
                break;
        }
    }

    @Override
    public void onDoubleClick() {
        // Both values come from DeviceInfo on each double tap and are joined with two spaces, e.g.
        // channel "store" and version "1.2" give "store  1.2".
        String versionName = DeviceInfo.getVersionName(this.getApplicationContext());
        String channel = DeviceInfo.getChannel(getApplicationContext());
        versionText.setText(channel + "  " + versionName);
    }

    /**
     * Puts the fixed string "SoulSense" on the clipboard with
     * android.content.ClipboardManager.setText. The toast shown afterwards is wx_copy_success in
     * about-us mode and wp_copy_success otherwise.
     */
    public void copyWeChatId() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String weChatId = "SoulSense";
        clipboardManager.setText(weChatId);
        ToastUtils.showToast(SSApplication.getAppContext(), aboutUs ? R.string.wx_copy_success : R.string.wp_copy_success);
    }
}
