/*
 * Shows the JPEG bytes left by the camera screen. On confirm it saves them as a file, asks the
 * media scanner to index the file, opens the sticker screen with its path, and returns result 200
 * so the camera screen closes too. The bytes come in through the static setPicture before this
 * activity's onCreate reads them.
 */
package com.android.soulsense.custom.cameraview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.android.soulsense.R;
import com.android.soulsense.activity.StickerActivity;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.BitmapUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class PicturePreviewActivity extends Activity {

    private static final String baseDir = Environment.getExternalStorageDirectory() + "/soulsense";
    private static final String imageDir = Environment.getExternalStorageDirectory() + "/soulsense/img";
    private static final String videoDir = Environment.getExternalStorageDirectory() + "/soulsense/video";
    /**
     * Held weakly, so if the bytes have been collected before onCreate reads them, the preview
     * finishes at once.
     */
    private static WeakReference<byte[]> lastPicture;
    private ImageView imageView;
    private ImageView backButton;
    private ImageView finishButton;

    public PicturePreviewActivity() {
    }

    public static void setPicture(@Nullable byte[] lastPicture) {
        PicturePreviewActivity.lastPicture = lastPicture != null ? new WeakReference<>(lastPicture) : null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_preview);
        imageView = (ImageView) findViewById(R.id.iv_image);
        backButton = (ImageView) findViewById(R.id.iv_back);
        finishButton = (ImageView) findViewById(R.id.iv_finish);
        final byte[] data = lastPicture == null ? null : lastPicture.get();

        // With no picture there is nothing to show, so the activity finishes without setting a
        // result.
        if (data == null) {
            finish();
        } else {
            // The bitmap is decoded once here, then shown and later saved by the confirm handler.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            imageView.setImageBitmap(bitmap);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File saveFile = new File(baseDir);
                    File imgFile = new File(imageDir);
                    File videoFile = new File(videoDir);
                    // mkdir creates only one level, so the base folder must exist before img and
                    // video can be created inside it.
                    if (!saveFile.exists()){
                        saveFile.mkdir();
                        imgFile.mkdir();
                        videoFile.mkdir();
                    }
                    if (!imgFile.exists()){
                        imgFile.mkdir();
                    }
                    if (!videoFile.exists()){
                        videoFile.mkdir();
                    }
                    // The JPEG is saved directly in the base folder and named after the current
                    // time in milliseconds.
                    String thumbImgPath = baseDir + "/" + System.currentTimeMillis() + ".jpg";
                    BitmapUtil.saveBitmap(bitmap, thumbImgPath);
                    //扫描刚才创建过的图片文件,将其在图库中显示出来
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + thumbImgPath)));
                    // The sticker screen receives the saved file's path plus a flag marking that
                    // it came from the camera.
                    ActivityLauncher.startActivityWithSerializables(PicturePreviewActivity.this,
                            StickerActivity.class, "path", thumbImgPath, "camera_to_sticker", true);
                    Intent intent = new Intent();
                    // Result 200 with a non-null Intent is what makes CameraActivity finish as
                    // well.
                    setResult(200, intent);
                    finish();
                }
            });
        }
    }
}
