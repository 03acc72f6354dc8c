/*
 * Holds one set of options (crop, compress, output uri) and drives a chain of activity results. A
 * camera shot or album pick returns through onActivityResult; album uris are copied to cache
 * files, and process sends a single picture to a crop screen when asked and one is installed.
 * deliver then compresses each file if asked and hands the paths to the activity's onTakeSuccess.
 * setOptions must come before a pick, since capture and crop read outUri, and cropFile carries the
 * crop target from process to the crop result, so the same instance must handle both.
 */
package com.android.soulsense.custom.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.android.soulsense.custom.takephoto.model.TakePhotoImage;
import com.android.soulsense.custom.takephoto.model.TakePhotoResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Starts the camera, the album and the crop screen for a TakePhotoActivity and turns their
 * results into a TakePhotoResult of files (copied, cropped and compressed as asked).
 */
public class TakePhoto {
    /**
     * Request codes that tell the three kinds of result apart in onActivityResult.
     */
    static final int REQUEST_CAPTURE = 1001;
    static final int REQUEST_ALBUM = 1002;
    static final int REQUEST_CROP = 1003;

    /**
     * Longest side, in pixels, that compression lets a picture keep.
     */
    private static final int MAX_SIDE = 1280;

    private final TakePhotoActivity activity;
    private boolean crop;
    private boolean compress;
    /**
     * Used through getPath as a file path, so it is expected to point at a file.
     */
    private Uri outUri;
    private File cropFile;

    TakePhoto(TakePhotoActivity activity) {
        this.activity = activity;
    }

    public void setOptions(boolean crop, boolean compress, Uri outUri) {
        this.crop = crop;
        this.compress = compress;
        this.outUri = outUri;
    }

    /**
     * Opens the camera; the picture is written to the output uri's file.
     */
    public void onPickFromCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight into outUri's file, shared through shareUri with grant flags
        // so the camera app may write it.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(new File(outUri.getPath())));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    /**
     * Opens the album; several pictures (up to the activity's limit) may be picked when no crop is asked.
     */
    public void onPickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selection only when more than one picture is allowed and no crop is asked,
        // since a crop works on one picture.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, activity.limit > 1 && !crop);
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed screen delivers nothing, and onTakeSuccess is not called.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        ArrayList<File> files = new ArrayList<>();
        if (requestCode == REQUEST_CAPTURE) {
            files.add(new File(outUri.getPath()));
            process(files);
        } else if (requestCode == REQUEST_ALBUM && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Multiple picks arrive as ClipData and are capped at the limit but at least 1;
                // e.g. limit 3 with 5 picked keeps the first 3, and limit 0 still keeps 1.
                for (int i = 0; i < clip.getItemCount() && uris.size() < Math.max(1, activity.limit); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (int i = 0; i < uris.size(); i++) {
                // Uris that cannot be read are dropped; the index keeps names distinct for copies
                // made in the same millisecond.
                File file = toFile(uris.get(i), i);
                if (file != null) {
                    files.add(file);
                }
            }
            // When every pick failed, nothing is delivered.
            if (!files.isEmpty()) {
                process(files);
            }
        } else if (requestCode == REQUEST_CROP) {
            // The crop app has written its output to cropFile, which process chose.
            files.add(cropFile);
            deliver(files);
        }
    }

    private void process(ArrayList<File> files) {
        // A crop is started only for exactly one picture; several go straight to deliver.
        if (crop && files.size() == 1) {
            File source = files.get(0);
            cropFile = new File(outUri.getPath());
            // A captured picture already lives at outUri's file, so the crop output goes to a
            // "crop_" sibling instead of overwriting its own input.
            if (cropFile.getAbsolutePath().equals(source.getAbsolutePath())) {
                cropFile = new File(cropFile.getParentFile(), "crop_" + cropFile.getName());
            }
            // Asks for a square crop written to the output file rather than returned in the result
            // intent.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(shareUri(source), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(cropFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // With no app to handle the crop, the picture falls through and is delivered
            // uncropped.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, REQUEST_CROP);
                return;
            }
        }
        deliver(files);
    }

    private void deliver(ArrayList<File> files) {
        ArrayList<TakePhotoImage> images = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String path = file.getAbsolutePath();
            if (compress) {
                File compressed = compress(file, i);
                // When compression fails, the original path is delivered.
                if (compressed != null) {
                    path = compressed.getAbsolutePath();
                }
            }
            images.add(new TakePhotoImage(path));
        }
        activity.onTakeSuccess(new TakePhotoResult(images));
    }

    private Uri shareUri(File file) {
        // From Android 7.0 a file uri passed to another app throws FileUriExposedException, so a
        // FileProvider content uri is used; the authority must match the provider declared in the
        // manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return TakePhotoFileProvider.getUriForFile(activity, activity.getPackageName() + ".takephoto.fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    private File workDir() {
        // External cache is null when that storage is unavailable, so the internal cache is used.
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        dir = new File(dir, "takephoto");
        // Its result is ignored; an existing folder is fine.
        dir.mkdirs();
        return dir;
    }

    /**
     * A file uri is used as is; a content uri is copied into the cache folder.
     */
    private File toFile(Uri uri, int index) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        File file = new File(workDir(), "pick_" + System.currentTimeMillis() + "_" + index + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            // openInputStream can return null, and then no file is produced.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed on every path, including the early null return.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Scales the picture down to at most MAX_SIDE pixels a side and saves it as a JPEG.
     */
    private File compress(File file, int index) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without loading pixels.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        // Doubles the sample size until the longest side fits; e.g. 4000x3000 gives 4000, 2000,
        // then 1000, so sample 4 decodes about 1000x750. An unreadable file leaves the sizes at
        // -1, the loop does not run, and the decode below returns null.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }
        File out = new File(workDir(), "compress_" + System.currentTimeMillis() + "_" + index + ".jpg");
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            // Written as JPEG at quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(stream);
            // The bitmap is released once written, whether or not the write succeeded.
            bitmap.recycle();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
