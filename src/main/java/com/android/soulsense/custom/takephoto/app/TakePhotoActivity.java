package com.android.soulsense.custom.takephoto.app;

import android.app.Activity;
import android.content.Intent;

import com.android.soulsense.custom.takephoto.model.TakePhotoResult;

/**
 * Base of screens that take a photo or pick from the album: getTakePhoto starts them, results come
 * back through onActivityResult to onTakeSuccess. limit is how many album pictures may be picked.
 */
public class TakePhotoActivity extends Activity {
    protected int limit = 1;
    private TakePhoto takePhoto;

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = new TakePhoto(this);
        }
        return takePhoto;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called with the pictures once they are ready.
     */
    public void onTakeSuccess(TakePhotoResult result) {
    }
}
