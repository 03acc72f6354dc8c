/*
 * Full-screen viewer for a list of PictureData passed in the intent with a start index, shown one
 * per page in a pager. Each page first plays an enter transition on a TransitionImageView, then
 * loads the original URL through Glide into a zoomable PhotoView that takes its place. Back, or a
 * tap on that PhotoView, swaps the views back and plays the exit transition, and the activity
 * finishes when it ends. The download button saves the current page's original image into the
 * public Pictures directory with an RxJava chain and asks the media scanner to index it. Views are
 * cached by position in photoViews, bigPhotoViews and the adapter's pageViews, and onDestroy uses
 * these caches to clear Glide requests.
 */
package com.android.soulsense.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Subscriber;
import rx.Subscription;

import com.android.soulsense.R;
import com.android.soulsense.abs.LoadListener;
import com.android.soulsense.base.BaseActivity;
import com.android.soulsense.custom.FixMultiViewPager;
import com.android.soulsense.custom.VolumeRealView;
import com.android.soulsense.custom.photoview.PhotoView;
import com.android.soulsense.custom.photoview.TransitionImageView;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.PictureData;
import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.ApiService;
import com.android.soulsense.util.ToastUtils;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.StoragePaths;
import com.android.soulsense.util.FileUtils2;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

/**
 * initData reads viewPager, which initViews assigns, so initViews must run before initData.
 */
public class PictureActivity extends BaseActivity implements View.OnClickListener {

    private FixMultiViewPager viewPager;

    /**
     * Read from the "data" extra and may be null; the adapter then reports zero pages.
     */
    private ArrayList<PictureData> pictureList;

    /**
     * TransitionImageView of each page, keyed by position and added only when that page is first
     * inflated; onDestroy walks it to clear Glide requests.
     */
    private SparseArray<View> photoViews;

    private PicturePagerAdapter pagerAdapter;

    private int startIndex;

    /**
     * Position of the selected page; the download button uses it to choose which picture to save.
     */
    private int currentIndex;

    private Chronometer chronometer;

    private RelativeLayout rootLayout;

    private ImageView downloadButton;

    private CardInfo cardInfo;
    private ImageView waveView;

    private VolumeRealView volumeView;

    /**
     * Passed to each page built after it changes. It turns false when any page's enter animation
     * ends, so pages built later skip the enter animation, while pages built before that, such as
     * neighbours created together with the start page, still get true.
     */
    boolean enableInAnima = true;

    private Subscription pageSubscription;

    private Subscription downloadSubscription;

    /**
     * Becomes true when any page's enter animation ends; until then onBackPressed does nothing.
     */
    boolean enterAnimDone = false;

    private String[] permissions = {Manifest.permission.RECORD_AUDIO,//录音
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * On API 21 and above, lets the content draw behind the status bar using the stable,
     * fullscreen and immersive flags, then sets the bar colour. Older versions are left unchanged.
     * initViews passes 0, which is a fully transparent ARGB colour.
     */
    public void setStatusBarColor(int statusColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
            window.setStatusBarColor(statusColor);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pic;
    }

    @Override
    protected void initViews() {
        setStatusBarColor(0);
        // Transparent window and decor backgrounds, so only the layout's own drawing covers what
        // lies beneath this activity.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().getDecorView().setBackgroundColor(0);
        viewPager = (FixMultiViewPager) findViewById(R.id.viewpager);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        downloadButton = (ImageView) findViewById(R.id.iv_download);
        waveView = (ImageView) findViewById(R.id.iv_wave);
        volumeView = (VolumeRealView) findViewById(R.id.vv);
        downloadButton = (ImageView) findViewById(R.id.iv_download);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        downloadButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        pictureList = getIntent().getParcelableArrayListExtra("data");
        // The start page defaults to 0 when the "index" extra is missing.
        startIndex = getIntent().getIntExtra("index", 0);
        cardInfo = (CardInfo) getIntent().getSerializableExtra("card_info");
        photoViews = new SparseArray<View>();
        bigPhotoViews = new SparseArray<View>();
        pagerAdapter = new PicturePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so the page exists. Passing false jumps straight to the page
        // without a scroll animation.
        viewPager.setCurrentItem(startIndex, false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only page selection matters here; the download button reads this value.
                currentIndex = position;
            }

        });
        // The listener was attached after setCurrentItem, so it never saw the first page;
        // currentIndex is set by hand instead.
        currentIndex = startIndex;
    }

    /**
     * Does not call super, so the activity closes only when the exit animation ends. Before
     * enterAnimDone is true, back is ignored. The current page's view comes from the adapter
     * cache. The big PhotoView is hidden and the transition view is shown so the exit animation
     * can run from it. Passing 0,0 to overridePendingTransition removes the system close
     * animation.
     */
    @Override
    public void onBackPressed() {
        if (enterAnimDone) {
            View curPageView = pagerAdapter.pageViews.get(viewPager.getCurrentItem());
            TransitionImageView view = (TransitionImageView) curPageView.findViewById(R.id.photoView);
            PhotoView photoView = (PhotoView) curPageView.findViewById(R.id.bigPhotoView);
            if (photoView != null) {
                photoView.setVisibility(View.INVISIBLE);
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.startExitAnimation(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        finish();
                        overridePendingTransition(0, 0);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the download button is handled.
        switch (view.getId()) {
            case R.id.iv_download: //下载按钮
                // From API 23, storage access is asked for at runtime through
                // BaseActivity.checkPermissions; below that the download starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermissions(StoragePaths.storagePermissions, new BaseActivity.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            // Bounds guard: for example, with 3 pictures a currentIndex of 3 fails
                            // size() > currentIndex and nothing is downloaded.
                            if (ListUtil.isNotEmpty(pictureList) && pictureList.size() > currentIndex) {
                                PictureData pictureData = pictureList.get(currentIndex);
                                if (pictureData != null) {
                                    String imageUrl = pictureData.originalUrl;
                                    downloadPicture(imageUrl);
                                }
                            }
                        }

                        @RequiresApi(api = Build.VERSION_CODES.M)
                        @Override
                        public void onDenied() {
                            // The first listener opens this app's settings page through
                            // ActivityLauncher; the second does nothing.
                            showPermissionDialog(getResources().getString(R.string.request_storge_permission),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityLauncher.openManageApplications(PictureActivity.this);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                        }
                    });
                } else {
                    if (ListUtil.isNotEmpty(pictureList) && pictureList.size() > currentIndex) {
                        PictureData pictureData = pictureList.get(currentIndex);
                        if (pictureData != null) {
                            String imageUrl = pictureData.originalUrl;
                            downloadPicture(imageUrl);
                        }
                    }
                }
                break;
        }
    }

    /**
     * 下载图片
     *
     * @param imageUrl
     */
    private void downloadPicture(String imageUrl) {
        String fileName = ListUtil.hashKey(imageUrl) + ".jpg";
        final String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/" + fileName;
        final File file = new File(filePath);
        // An existing file counts as already downloaded: the path is shown in a toast and no
        // request is made.
        if (file.exists()) {
            ToastUtils.showToast(this, String.format(
                    getResources().getString(R.string.download_path), filePath));
        } else {
            // Kept so onDestroy can unsubscribe. The request runs on the io scheduler, and the
            // response is turned into its byte stream.
            downloadSubscription = ApiClient.getRetrofit(getApplicationContext()).create(ApiService.class)
                    .downloadFile(imageUrl).subscribeOn(rx.schedulers.Schedulers.io())
                    .unsubscribeOn(rx.schedulers.Schedulers.io())
                    .map(new Func1<ResponseBody, InputStream>() {

                        @Override
                        public InputStream call(ResponseBody body) {
                            return body.byteStream();
                        }

                    })
                    .observeOn(rx.schedulers.Schedulers.computation())
                    .doOnNext(new Action1() {
                        @Override
                        public void call(Object o) {
                            saveStream((InputStream) o);
                        }

                        public void saveStream(InputStream stream) {
                            try {
                                // If writing fails, the partial file is deleted so the exists
                                // check above will not later treat it as a finished download. The
                                // error is rethrown so it reaches onError and skips the toast and
                                // the scan.
                                FileUtils2.writeStream(stream, file);
                            } catch (IOException e) {
                                e.printStackTrace();
                                file.delete();
                                throw new RuntimeException(e);
                            }
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.e("PictureActivity","onError: "+e.getMessage());
                        }

                        @Override
                        public void onNext(Object o) {
                            ToastUtils.showToast(PictureActivity.this, String.format(
                                    getResources().getString(R.string.download_path), filePath));

                            sendBroadcast(new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.parse("file://" + filePath)));
                        }
                    });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 重写onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pageSubscription != null && !pageSubscription.isUnsubscribed()) {
            pageSubscription.unsubscribe();
        }

        if (downloadSubscription != null && !downloadSubscription.isUnsubscribed()) {
            downloadSubscription.unsubscribe();
        }

        if (photoViews != null) {
            for (int i = 0; i < photoViews.size(); i++) {
                View photoView = photoViews.valueAt(i);
                if (photoView != null) {
                    Glide.clear(photoView);
                }
            }
        }

        if (bigPhotoViews != null) {
            for (int i = 0; i < bigPhotoViews.size(); i++) {
                View photoView = bigPhotoViews.valueAt(i);
                if (photoView != null) {
                    Glide.clear(photoView);
                }
            }
        }
        // Clears Glide's memory cache for the whole app, not only for images from this screen.
        Glide.get(this).clearMemory();
        recycleView(rootLayout);
    }

    /**
     * PhotoView of each page, keyed by position and filled alongside photoViews.
     */
    private SparseArray<View> bigPhotoViews;

    /**
     * Each page is inflated once and kept in pageViews. A later instantiateItem for the same
     * position re-adds the cached view, so its listeners and loaded bitmap survive. destroyItem
     * only detaches the view and leaves the cache in place.
     */
    class PicturePagerAdapter extends PagerAdapter {

        SparseArray<View> pageViews = new SparseArray<View>();

        @Override
        public int getCount() {
            return pictureList == null ? 0 : pictureList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The object returned by instantiateItem is the page view itself.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = pageViews.get(position);
            final PictureData data = pictureList.get(position);
            if (view == null) {
                view = LayoutInflater.from(container.getContext()).
                        inflate(R.layout.layout_picture_page, container, false);
                final TransitionImageView photoView = (TransitionImageView) view.findViewById(R.id.photoView);
                final PhotoView bigPhotoView = (PhotoView) view.findViewById(R.id.bigPhotoView);
                // Links the big view to this page's transition view; the big view stays GONE until
                // the original image has loaded or failed.
                bigPhotoView.setTransitionImageView(photoView);
                bigPhotoView.setVisibility(View.GONE);
                // A tap on the loaded image closes the screen through the same exit path as back.
                bigPhotoView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        bigPhotoView.setVisibility(View.INVISIBLE);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.startExitAnimation(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                finish();
                                overridePendingTransition(0, 0);
                            }
                        });
                    }
                });

                // While this listener is set, onSuccess hides the download button and onFailure
                // shows it again.
                bigPhotoView.setOnMoveListener(new LoadListener() {

                    @Override
                    public void onSuccess() {
                        downloadButton.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onFailure() {
                        downloadButton.setVisibility(View.VISIBLE);
                    }
                });

                photoView.setInitData(data);
                photoView.setEnableInAnima(enableInAnima);
                // When the enter animation ends, the screen is marked ready and later pages skip
                // the enter animation. The original image is then loaded as a bitmap. Both success
                // and failure swap the views, so the PhotoView always takes over: it shows the
                // bitmap, or ic_default_new on failure.
                photoView.setEnterAnimationListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        enterAnimDone = true;
                        enableInAnima = false;
                        Context context = photoView.getContext();
                        if (context != null) {
                            // Activity.isDestroyed exists only from API 17. Below that, or when
                            // the context is not an Activity, the load always starts; otherwise it
                            // is skipped for a destroyed activity.
                            if (Build.VERSION.SDK_INT < 17 || !(context instanceof Activity) || !((Activity) context).isDestroyed()) {
                                Glide.with(context).load(data.originalUrl).asBitmap().
                                        placeholder(R.mipmap.ic_default_mid).
                                        error(R.mipmap.ic_default_mid).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        bigPhotoView.setVisibility(View.VISIBLE);
                                        photoView.setVisibility(View.INVISIBLE);
                                        bigPhotoView.setImageBitmap(bitmap);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        super.onLoadFailed(e, errorDrawable);
                                        bigPhotoView.setVisibility(View.VISIBLE);
                                        photoView.setVisibility(View.INVISIBLE);
                                        bigPhotoView.setImageResource(R.mipmap.ic_default_new);
                                    }
                                });
                            }
                        }
                    }
                });

                // The caches are written only for newly inflated pages; reused pages are already
                // in them.
                bigPhotoViews.put(position, bigPhotoView);
                photoViews.put(position, photoView);
                pageViews.put(position, view);
            }
            // Runs for both new and cached views, since destroyItem removed the view from the
            // container.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Any exception from removal is logged and ignored.
            try {
                container.removeView((View) object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears each background drawable's callback so it no longer points at its view, then recurses
     * through children before removing them. AdapterView is skipped because its removeAllViews
     * throws UnsupportedOperationException.
     */
    private void recycleView(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleView(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

}
