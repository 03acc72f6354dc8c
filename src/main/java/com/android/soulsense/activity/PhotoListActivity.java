/*
 * Shows a three-column grid of images for the photo picker and returns the chosen paths. The
 * images come from a folder passed as an extra or, without one, from a MediaStore scan of all
 * images, newest first, marked checked where their path is in photo_lists. The adapter holds the
 * live selection: each click first copies it into selectedPaths, then either opens
 * PhotoFolderListActivity with request 500 or returns the paths with RESULT_OK. A result for
 * request 500 with a new position replaces the grid's images and re-marks them from selectedPaths.
 */
package com.android.soulsense.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.adapter.PhotoSelectAdapter;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.modle.ImageFolderInfo;
import com.android.soulsense.modle.ImageInfo;
import com.android.soulsense.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoListActivity extends BaseAnalyActivity implements View.OnClickListener {

    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerAdapter;
    private PhotoSelectAdapter photoAdapter;
    /**
     * Set from the folder's image list in initData; a folder change later refills this same list
     * instead of assigning a new one.
     */
    private List<ImageInfo> photos;
    private ImageInfo currentImage;
    /**
     * Position of the folder last shown; 0 at start, so a returned position of 0 changes nothing.
     */
    private int folderPosition = 0;

    public ArrayList<String> selectedPaths;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_list;
    }

    @Override
    protected void initViews() {
        recyclerView = (LRecyclerView) findViewById(R.id.rv_photo);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_action).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        selectedPaths = getIntent().getStringArrayListExtra("photo_lists");
        ImageFolderInfo serializable = (ImageFolderInfo) getIntent().getSerializableExtra("folder");
        if (serializable == null) {
            //扫描所有图片
            Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA},
                    "",
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            serializable = new ImageFolderInfo();
            serializable.setDir("/所有图片");
            if (mCursor.moveToFirst()) {
                int _date = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                do {
                    String path = mCursor.getString(_date);
                    currentImage = new ImageInfo(path);
                    // With no selection each image keeps its initial checked state.
                    if (ListUtil.isNotEmpty(selectedPaths)) {
                        currentImage.setChecked(selectedPaths.contains(path));
                    }
                    serializable.images.add(currentImage);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        photos = serializable.images;

        setupRecyclerView();
    }

    @Override
    public void onClick(View view) {
        // Read before either branch so both the folder list and the final result get the latest
        // selection.
        selectedPaths = photoAdapter.getSelectedPaths();
        switch (view.getId()) {
            case R.id.iv_back://返回相册
                Intent intent = new Intent(this, PhotoFolderListActivity.class);
                intent.putExtra("position", folderPosition);
                intent.putStringArrayListExtra("photo_lists", selectedPaths);
                startActivityForResult(intent, 500);
                break;
            case R.id.tv_action://完成
                Intent intent1 = new Intent();
                intent1.putStringArrayListExtra("photo_lists", selectedPaths);
                setResult(RESULT_OK, intent1);
                finish();
                break;
        }
    }

    private void setupRecyclerView() {
        photoAdapter = new PhotoSelectAdapter(this, photos);
        photoAdapter.setSelectedPaths(selectedPaths);
        recyclerAdapter = new LRecyclerViewAdapter(photoAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // The request code, RESULT_OK and a non-null intent must all match before anything
            // changes.
            if (requestCode == 500 && RESULT_OK == resultCode) {
                Bundle bundle = data.getExtras();
                int position = bundle.getInt("position", 0);
                if (folderPosition != position) {
                    folderPosition = position;
                    ImageFolderInfo folderInfo = (ImageFolderInfo) bundle.getSerializable("folder");
                    if (folderInfo != null) {
                        List<ImageInfo> newPhotos = folderInfo.images;
                        // An empty or missing image list keeps the old photos, though the adapter
                        // is still refreshed.
                        if (newPhotos != null && !newPhotos.isEmpty()) {
                            photos.clear();
                            photos.addAll(newPhotos);
                            // Clears every flag first so checks carried in the returned folder are
                            // dropped; the next loop sets only paths present in selectedPaths.
                            for (ImageInfo info:
                                 photos) {
                                info.setChecked(false);
                            }
                            for (ImageInfo info :
                                    photos) {
                                if (selectedPaths.contains(info.getPath())) {
                                    info.setChecked(true);
                                }
                            }
                        }
                        // Runs whenever the folder info is present, including when the photos were
                        // left unchanged.
                        photoAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
