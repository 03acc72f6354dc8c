/*
 * Reads the picture path and edit flags, loads the picture and then waits for one of three
 * buttons. Adding a sticker makes a round trip through the sticker picker. The returned URL is
 * loaded as a bitmap into stickerBitmap, which both shows the overlay and later decides whether
 * done() draws anything. done() either passes the original path on, or draws the sticker onto a
 * downscaled mutable copy of the photo and saves it, then posts the result and closes.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.modle.StickerPhotoInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.BitmapUtil;
import com.android.soulsense.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;

/**
 * Edits one picture before it is posted: shows the picture at "path", lets the user put one
 * sticker from StickerPhotoActivity (request 100, result 200 with the sticker's "path") in its
 * middle, and on done posts a StickerPhotoInfo on RxBus, which PostImageFragment adds to the post
 * and which closes PickerActivity. Extras: "path"; from PostImageFragment also
 * "postimage_to_sticker" true and "position" (the edited picture replaces that slot); from the
 * camera "camera_to_sticker" true.
 */
public class StickerActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the sticker picker; its answer is accepted only with result code 200.
     */
    private static final int REQUEST_STICKER = 100;

    private ImageView backButton;
    private TextView doneText;
    private TextView addText;
    private ImageView photoView;
    private ImageView stickerView;

    private String path;
    /**
     * Passed along unchanged in the posted StickerPhotoInfo.
     */
    private boolean isEditor;
    /**
     * 0 when the extra is absent.
     */
    private int position;
    /**
     * Null until a sticker has loaded; a newer pick replaces the older one, so at most one sticker
     * is drawn.
     */
    private Bitmap stickerBitmap;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sticker;
    }

    @Override
    protected void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_sticker_back);
        doneText = (TextView) findViewById(R.id.tv_sticker_done);
        addText = (TextView) findViewById(R.id.tv_sticker_add);
        photoView = (ImageView) findViewById(R.id.iv_sticker_photo);
        stickerView = (ImageView) findViewById(R.id.iv_sticker_overlay);
        backButton.setOnClickListener(this);
        doneText.setOnClickListener(this);
        addText.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        path = (String) getIntent().getSerializableExtra("path");
        isEditor = getIntent().getBooleanExtra("postimage_to_sticker", false);
        position = getIntent().getIntExtra("position", 0);
        // Without a path there is nothing to edit, so the screen closes.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }
        Glide.with(this).load(new File(path)).error(R.mipmap.ic_default_mid).into(photoView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_sticker_back:
                finish();
                break;
            case R.id.tv_sticker_add:
                startActivityForResult(new Intent(this, StickerPhotoActivity.class), REQUEST_STICKER);
                break;
            case R.id.tv_sticker_done:
                done();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_STICKER && resultCode == 200 && data != null) {
            String stickerUrl = data.getStringExtra("path");
            if (!TextUtils.isEmpty(stickerUrl)) {
                // The sticker loads asynchronously; pressing done before it arrives posts the
                // picture without one.
                Glide.with(this).load(stickerUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        stickerBitmap = bitmap;
                        stickerView.setImageBitmap(bitmap);
                        stickerView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Without a sticker the picture goes on unchanged. With one, the sticker is drawn in the middle
     * of the picture at a third of its width and the result is saved under
     * SelectVideoActivity.imageDir.
     */
    private void done() {
        String resultPath = path;
        if (stickerBitmap != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // The sample doubles until both sides fit within 2048. Example: 5000 x 3000 is still
            // 2500 wide at 2, then 1250 x 750 at 4, so the sample is 4.
            while (options.outWidth / sample > 2048 || options.outHeight / sample > 2048) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // inMutable asks for a bitmap a Canvas can draw on; the copy below covers a decode
            // that comes back immutable anyway.
            options.inMutable = true;
            Bitmap photo = BitmapFactory.decodeFile(path, options);
            // A null decode, as for an unreadable file, stops here with a toast and the screen
            // stays open.
            if (photo == null) {
                ToastUtils.showShortToast(getApplicationContext(), R.string.sticker_edit_failed);
                return;
            }
            if (!photo.isMutable()) {
                photo = photo.copy(Bitmap.Config.ARGB_8888, true);
            }
            Canvas canvas = new Canvas(photo);
            int width = photo.getWidth() / 3;
            // Keeps the sticker's aspect ratio, and Math.max(1, …) avoids dividing by zero.
            // Example: a photo 1200 wide gives a width of 400, and a 200 x 100 sticker gets a
            // height of 200.
            int height = width * stickerBitmap.getHeight() / Math.max(1, stickerBitmap.getWidth());
            int left = (photo.getWidth() - width) / 2;
            int top = (photo.getHeight() - height) / 2;
            // A null source rect draws the whole sticker, scaled into the destination rect.
            canvas.drawBitmap(stickerBitmap, null, new Rect(left, top, left + width, top + height), null);
            // The timestamp name gives each save a new file.
            resultPath = SelectVideoActivity.imageDir + "/" + System.currentTimeMillis() + ".jpg";
            BitmapUtil.saveBitmap(photo, resultPath);
            // Success is judged only by whether the file exists after the save.
            if (!new File(resultPath).exists()) {
                ToastUtils.showShortToast(getApplicationContext(), R.string.sticker_edit_failed);
                return;
            }
        }
        // The posted path is the original one when no sticker was added.
        RxBus.getInstance().post(new StickerPhotoInfo(resultPath, isEditor, position));
        finish();
    }
}
