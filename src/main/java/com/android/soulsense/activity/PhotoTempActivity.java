/*
 * Runs one photo action through the takephoto classes and returns its images. The camera_type
 * extra picks the source, 1 for the camera and 2 for the album, and any other value closes the
 * screen at once; both sources get a new timestamped JPEG file under a temp folder on external
 * storage, with crop and compress flags taken from extras. Success returns the images under images
 * with RESULT_OK, and a cancelled result closes this screen too.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.android.soulsense.custom.takephoto.app.TakePhotoActivity;
import com.android.soulsense.custom.takephoto.helper.PhotoHelper;
import com.android.soulsense.custom.takephoto.model.TakePhotoImage;
import com.android.soulsense.custom.takephoto.model.TakePhotoResult;

import java.io.File;
import java.util.ArrayList;

public class PhotoTempActivity extends TakePhotoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int position = getIntent().getIntExtra("camera_type", 0);
        boolean isCrop = getIntent().getBooleanExtra("isCrop", false);
        boolean isCompress = getIntent().getBooleanExtra("isCompress", false);
        // The inherited limit is 9 minus the position extra, so a position of 3 gives 6.
        limit = 9 - getIntent().getIntExtra("position", 0);
        PhotoHelper takePhotoManager = PhotoHelper.getInstance();
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        // Creates the parent folder when missing before the file's URI is handed on.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        Uri uri = Uri.fromFile(file);
        if (position == 1) {
            takePhotoManager.takeFromCamera(getTakePhoto(), isCrop, isCompress, uri);
        } else if (position == 2) {
            takePhotoManager.takeFromAlbum(getTakePhoto(), isCrop, isCompress, uri);
        } else {
            finish();
        }
    }

    @Override
    public void onTakeSuccess(TakePhotoResult result) {
        super.onTakeSuccess(result);
        returnResult(result.getImages());
    }

    private void returnResult(ArrayList<TakePhotoImage> userImages) {
        Intent intent = new Intent();
        intent.putExtra("images", userImages);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No result is set on this path, so the caller receives RESULT_CANCELED.
        if (resultCode == RESULT_CANCELED) finish();
    }
}
