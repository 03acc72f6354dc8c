/*
 * Hosts a grid media picker. It reads its mode, limits and preselected items from the launching
 * Intent, then starts a loader once READ_EXTERNAL_STORAGE is granted, and the loader's
 * onFoldersLoaded callback fills both the folder popup and the grid with the first folder. The
 * grid adapter owns the selection, and the done and preview labels are rebuilt from it when a
 * PickerSelectInfo event arrives on RxBus or a preview returns. Confirming a selection routes it
 * by content: a video is probed with MediaMetadataRetriever, its cover frame is saved as JPEG and
 * a ClipInfo is posted on RxBus, while images go back through setResult or on to StickerActivity.
 */
package com.android.soulsense.custom.mediapicker;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.functions.Action1;

import com.android.soulsense.R;
import com.android.soulsense.activity.StickerActivity;
import com.android.soulsense.activity.VideoPlayActivity;
import com.android.soulsense.custom.mediapicker.loader.AllMediaLoaderCallbacks;
import com.android.soulsense.custom.mediapicker.loader.ImageLoaderCallbacks;
import com.android.soulsense.custom.mediapicker.loader.MediaPickerCallback;
import com.android.soulsense.custom.mediapicker.loader.VideoLoaderCallbacks;
import com.android.soulsense.custom.mediapicker.adapter.FolderAdapter;
import com.android.soulsense.custom.mediapicker.adapter.MediaGridAdapter;
import com.android.soulsense.custom.mediapicker.adapter.SpacingDecoration;
import com.android.soulsense.custom.mediapicker.entity.Folder;
import com.android.soulsense.custom.mediapicker.entity.Media;
import com.android.soulsense.custom.mediapicker.utils.ScreenUtils;
import com.android.soulsense.modle.ClipInfo;
import com.android.soulsense.modle.PickerSelectInfo;
import com.android.soulsense.modle.StickerPhotoInfo;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ToastUtils;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

public class PickerActivity extends AppCompatActivity implements View.OnClickListener, MediaPickerCallback {

    RecyclerView recyclerView;
    Button categoryButton;
    MediaGridAdapter mediaAdapter;
    private FolderAdapter folderAdapter;
    ListPopupWindow folderPopup;
    TextView doneText;
    Button previewButton;
    Intent intent;
    /**
     * Read from the "position" extra; only the value 100 takes the branch that returns a single
     * path with result code 200.
     */
    private int selectMode;
    /**
     * Set when MediaMetadataRetriever cannot open the chosen video; the finally block in
     * finishWithSelection reads it to choose the toast-and-finish branch.
     */
    private boolean extractFailed;
    //保存路径
    private static final String soulsenseDir = Environment.getExternalStorageDirectory() + "/soulsense";
    /**
     * Cover JPEGs are written under imageDir; videoDir is only created here, and nothing is
     * written into it by this class.
     */
    private static final String imageDir = Environment.getExternalStorageDirectory() + "/soulsense/img";
    private static final String videoDir = Environment.getExternalStorageDirectory() + "/soulsense/video";
    /**
     * Stream for the cover JPEG, flushed and closed right after the bitmap is compressed into it.
     */
    private FileOutputStream fos;
    /**
     * Path of the cover just written, or empty when no frame could be grabbed.
     */
    private String picPath;
    /**
     * Read from the "from" extra; only 0 lets a single chosen image go on to StickerActivity.
     */
    private int fromMode;//发送来源
    /**
     * Both are unsubscribed in onDestroy so bus events stop reaching this activity after it is
     * gone.
     */
    Subscription selectSubscription,stickerSubscription;//选择事件订阅

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later extra is read through this field, so it must be set before updateTitle,
        // initRecyclerView and loadMedia run.
        intent = getIntent();
        // Defaults to 0 when the extra is absent, so only an explicit 100 selects the single-path
        // result.
        selectMode = intent.getIntExtra("position", 0);
        fromMode = intent.getIntExtra("from", 0);
        setContentView(R.layout.main);
        recyclerView = findViewById(R.id.recycler_view);
        findViewById(R.id.btn_back).setOnClickListener(this);
        updateTitle();
        doneText = findViewById(R.id.done);
        categoryButton = findViewById(R.id.category_btn);
        doneText.setOnClickListener(this);
        previewButton = findViewById(R.id.preview);
        categoryButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        // Both adapters must exist before loadMedia, because the loader callback writes into each
        // of them.
        initRecyclerView();
        initFolderPopup();
        loadMedia();//加载数据

        // Subscribed after mediaAdapter exists, since a selection event reads the adapter's
        // selected list.
        subscribeEvents();
    }

    /**
     * 订阅图片选择相关的event
     */
    private void subscribeEvents() {
        // Every PickerSelectInfo posted on the bus refreshes the counters; the event's own fields
        // are not read.
        selectSubscription = RxBus.getInstance().observe(PickerSelectInfo.class).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                onPickerSelect((PickerSelectInfo) o);

            }

            private void onPickerSelect(PickerSelectInfo pickerSelectInfo) {
                updateDoneButtons();
            }
        });


        // A StickerPhotoInfo closes the picker, ending the single-image path that opened
        // StickerActivity without finishing.
        stickerSubscription = RxBus.getInstance().observe(StickerPhotoInfo.class).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                onStickerPhotoSelected((StickerPhotoInfo) o);

            }

            private void onStickerPhotoSelected(StickerPhotoInfo stickerPhotoInfo) {
                finish();
            }
        });


    }

    /**
     * Picks the title from select_mode: 100 for images, 102 for videos, 101 or a missing extra for
     * all media; any other value leaves the layout's title unchanged.
     */
    public void updateTitle() {
        int select_mode = intent.getIntExtra("select_mode", 101);
        if (select_mode == 101) {
            ((TextView) findViewById(R.id.bar_title)).setText(getString(R.string.select_title));
        } else if (select_mode == 100) {
            ((TextView) findViewById(R.id.bar_title)).setText(getString(R.string.select_image_title));
        } else if (select_mode == 102) {
            ((TextView) findViewById(R.id.bar_title)).setText(getString(R.string.select_video_title));
        }
    }

    void initRecyclerView() {
        // The same column count is given to SpacingDecoration so the gutters line up with the grid
        // columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, PickerConfig.columnCount);

        recyclerView.setLayoutManager(layoutManager);

        int spacing = PickerConfig.spacing;
        recyclerView.addItemDecoration(new SpacingDecoration(PickerConfig.columnCount, spacing));

        recyclerView.setHasFixedSize(true);
        ArrayList<Media> rawList = new ArrayList<>();
        // Preselected items; this is null when the extra is missing, and the adapter receives it
        // as it is.
        ArrayList<Media> checkedList = intent.getParcelableArrayListExtra("default_list");
        int max = intent.getIntExtra("max_select_count", 40);
        // Caps on how many items and how many bytes may be picked; the default 180 * 1024 * 1024
        // is 188,743,680 bytes.
        long maxSize = intent.getLongExtra("max_select_size", 180 * 1024 * 1024);
        // The grid starts empty; onFoldersLoaded supplies its media later.
        mediaAdapter = new MediaGridAdapter(rawList, this, checkedList, max, maxSize);

        recyclerView.setAdapter(mediaAdapter);
    }

    /**
     * Builds the folder chooser as a modal white popup anchored to the footer, 60% of the screen
     * tall, for example 1200 px on a 2000 px screen; its list stays empty until onFoldersLoaded.
     */
    void initFolderPopup() {
        ArrayList<Folder> folders = new ArrayList<>();
        folderAdapter = new FolderAdapter(folders, this);
        folderPopup = new ListPopupWindow(this);
        folderPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setHeight((int) (ScreenUtils.getScreenHeight(this) * 0.6));
        folderPopup.setAnchorView(findViewById(R.id.footer));
        folderPopup.setModal(true);
        folderPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Order matters: selectFolder runs before getSelectedMedia is read to fill the
                // grid.
                folderAdapter.selectFolder(position);
                categoryButton.setText(folderAdapter.getFolder(position).name);
                mediaAdapter.setMediaList(folderAdapter.getSelectedMedia());
                folderPopup.dismiss();
            }
        });
    }

    /**
     * select_mode both picks the loader callbacks and serves as the loader id; without permission
     * it asks under request code 119, and onRequestPermissionsResult calls back here once access
     * is granted.
     */
    void loadMedia() {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            int select_mode = intent.getIntExtra("select_mode", 101);
            if (select_mode == 101) {
                // LoaderManager.initLoader reuses an existing loader with the same id, so a
                // repeated call does not start a second query.
                getLoaderManager().initLoader(select_mode, null, new AllMediaLoaderCallbacks(this, this));
            } else if (select_mode == 100) {
                getLoaderManager().initLoader(select_mode, null, new ImageLoaderCallbacks(this, this));
            } else if (select_mode == 102) {
                getLoaderManager().initLoader(select_mode, null, new VideoLoaderCallbacks(this, this));
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.READ_EXTERNAL_STORAGE), 119, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        }

    }

    /**
     * Requires a non-empty list: folder 0 feeds both the grid and the category button label.
     */
    @Override
    public void onFoldersLoaded(ArrayList<Folder> folders) {
        refreshGrid(folders);
        categoryButton.setText(folders.get(0).name);
        folderAdapter.setFolders(folders);
    }

    /**
     * Shows folder 0 and resets the counters; the listener given here overrides none of its
     * methods.
     */
    void refreshGrid(ArrayList<Folder> folders) {
        mediaAdapter.setMediaList(folders.get(0).getMedia());
        updateDoneButtons();
        mediaAdapter.setSelectionListener(new MediaGridAdapter.SelectionListener() {
        });
    }

    /**
     * With 3 items selected and a max_select_count of 40, the labels read done text plus "(3/40)"
     * and preview text plus "(3)".
     */
    void updateDoneButtons() {
        int count = intent.getIntExtra("max_select_count", 40);
        doneText.setText(getString(R.string.done) + "(" + mediaAdapter.getSelectedList().size() + "/" + count + ")");
        previewButton.setText(getString(R.string.preview) + "(" + mediaAdapter.getSelectedList().size() + ")");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back://返回
                finish();
                break;
            case R.id.category_btn://切换相册
                if (folderPopup.isShowing()) {
                    folderPopup.dismiss();
                } else {
                    folderPopup.show();
                }
                break;
            case R.id.done://已选
                finishWithSelection(mediaAdapter.getSelectedList());
                break;
            case R.id.preview://预览
                // An empty selection only shows a toast; with a video selected the first selected
                // item is played under request 500, otherwise every selected item goes to
                // PreviewActivity under request 200.
                if (mediaAdapter.getSelectedList().size() <= 0) {
                    Toast.makeText(this, getString(R.string.select_null), Toast.LENGTH_SHORT).show();
                } else {
                    if (hasVideoSelected()) {
                        Media media = mediaAdapter.getSelectedList().get(0);
                        ActivityLauncher.startActivityWithFiveSerializablesForResult(PickerActivity.this, VideoPlayActivity.class, "video_url", media.path, "cover_url", "", "video_duration", media.duration, "width", media.width, "height", media.height, 500);


                    } else {
                        // This local intent shadows the field, so this.intent still supplies the
                        // launch extras.
                        Intent intent = new Intent(this, PreviewActivity.class);
                        intent.putExtra("max_select_count", this.intent.getIntExtra("max_select_count", 40));
                        intent.putExtra("pre_raw_List", mediaAdapter.getSelectedList());
                        startActivityForResult(intent, 200);
                    }
                }
                break;
        }
    }

    /**
     * Returns true when any item in the adapter's current selection has type 3, scanning the whole
     * list.
     */
    public boolean hasVideoSelected() {
        boolean contains = false;
        for (int i = 0; i < mediaAdapter.getSelectedList().size(); i++) {
            if (mediaAdapter.getSelectedList().get(i).type == 3) {
                contains = true;
            }
        }
        return contains;

    }

    /**
     * Ends the picker with the given items, and a null or empty list does nothing. The video check
     * reads the adapter's selection, not result, and then result's first item is the one probed;
     * without a video, selectMode and fromMode choose how the images are returned.
     */
    public void finishWithSelection(ArrayList<Media> result) {
        if (result == null || result.size() == 0) {
        } else {
            //视频：读取元数据并保存封面后通过事件返回
            if (hasVideoSelected()) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    // Any failure to open the source lands in the catch below, not only a bad
                    // format.
                    mmr.setDataSource(result.get(0).path);
                } catch (Exception e) {
                    //格式不正确
                    extractFailed = true;
                    e.printStackTrace();
                } finally {
                    // The success path also lives in this finally block, so it runs once the try
                    // completes normally.
                    if (extractFailed) {
                        ToastUtils.showShortToast(getApplicationContext(), R.string.video_invalid);
                        finish();
                    } else {
                        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        String bitRate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                        // Takes the frame closest to 100000 microseconds, which is 0.1 s into the
                        // video, as the cover.
                        Bitmap bitmap = mmr.getFrameAtTime(100000, MediaMetadataRetriever.OPTION_CLOSEST);
                        File destDir = new File(soulsenseDir);
                        File imgDir = new File(imageDir);
                        File vDir = new File(videoDir);
                        // mkdir creates one level only, so the root must exist before its
                        // subfolders; the next two checks cover a root that exists without them.
                        if (!destDir.exists()) {
                            destDir.mkdir();
                            imgDir.mkdir();
                            vDir.mkdir();
                        }
                        if (!imgDir.exists()) {
                            imgDir.mkdir();
                        }
                        if (!vDir.exists()) {
                            vDir.mkdir();
                        }

                        // Named by the current millisecond time so repeated picks get distinct
                        // files.
                        picPath = imageDir + "/" + System.currentTimeMillis() + ".jpg";
                        File pic = new File(picPath);
                        try {
                            fos = new FileOutputStream(pic);
                            // With no frame the file is still opened, but picPath is cleared so
                            // the ClipInfo carries no cover.
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            } else {
                                picPath = "";
                            }
                        } catch (FileNotFoundException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // isEmpty is tested before each Integer.valueOf; if the retriever reports
                        // a missing or zero size, for example width "0", the loader's own path,
                        // duration, width and height are posted instead.
                        if (TextUtils.isEmpty(width) || Integer.valueOf(width) == 0 || TextUtils.isEmpty(height) || Integer.valueOf(height) == 0) {
                            RxBus.getInstance().post(new ClipInfo(result.get(0).path, result.get(0).duration, result.get(0).width, result.get(0).height, picPath, rotation, bitRate));
                        } else {
                            // Here the retriever's width and height strings are passed as they
                            // are, and the duration text, in milliseconds, is parsed to a long.
                            RxBus.getInstance().post(new ClipInfo(result.get(0).path, Long.valueOf(duration), width, height, picPath, rotation, bitRate));
                        }
                        finish();
                    }
                    try {
                        // Released on both branches, after the toast-and-finish path as well as
                        // after posting.
                        mmr.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Mode 100 returns only the first path with result code 200; a single image with
                // fromMode 0 instead opens StickerActivity and keeps this picker open until a
                // StickerPhotoInfo event arrives.
                if (selectMode == 100) {
                    Intent i = new Intent();
                    i.putExtra("path", result.get(0).path);
                    setResult(200, i);
                    finish();
                } else if (mediaAdapter.getSelectedList().size() == 1 && fromMode == 0) {
                    //单张图片，进入编辑
                    ActivityLauncher.startActivityWithSerializable(this, StickerActivity.class, "path", result.get(0).path);
                } else {
                    // Otherwise the whole list is returned under select_result with result code
                    // 19901026, the same code onActivityResult accepts from the preview screen.
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("select_result", result);
                    setResult(19901026, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's in-memory cache before the bus subscriptions are released.
        Glide.get(this).clearMemory();
        if (selectSubscription != null && !selectSubscription.isUnsubscribed()) {
            selectSubscription.unsubscribe();
        }
        if (stickerSubscription != null && !stickerSubscription.isUnsubscribed()) {
            stickerSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions is handed the result as well; a grant for request 119 restarts loading,
        // while a denial leaves the grid empty.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        if (requestCode == 119 && EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loadMedia();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 200 is the preview screen: result code 1990 replaces the grid selection with the
        // returned list, and 19901026 confirms that list directly.
        if (requestCode == 200) {
            ArrayList<Media> result = data.getParcelableArrayListExtra("select_result");
            if (resultCode == 1990) {
                mediaAdapter.setSelectedList(result);
                updateDoneButtons();
            } else if (resultCode == 19901026) {
                finishWithSelection(result);
            }
        }
        // Request 500 is the video player; its result code 200 closes the picker as well.
        if (requestCode == 500) {
            if (resultCode == 200) {
                finish();
            }
        }
    }
}
