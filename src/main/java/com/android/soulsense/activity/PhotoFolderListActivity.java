/*
 * Builds the album list for the photo picker by querying MediaStore for every image path, newest
 * first, and grouping the paths by parent directory. A synthetic all-images folder sits at index 0
 * and receives every grouped image; each real folder takes its first, newest image as its cover
 * and counts how many of the paths passed in as photo_lists it contains. The finished list goes to
 * a PhotoFolderAdapter in an LRecyclerView with load-more and pull-to-refresh turned off.
 */
package com.android.soulsense.activity;

import android.database.Cursor;
import android.provider.MediaStore;

import com.android.soulsense.R;
import com.android.soulsense.adapter.PhotoFolderAdapter;
import com.android.soulsense.base.BaseAnalyActivity;
import com.android.soulsense.custom.recycler.LRecyclerView;
import com.android.soulsense.custom.recycler.LRecyclerViewAdapter;
import com.android.soulsense.custom.recycler.NoBugLinearLayoutManager;
import com.android.soulsense.modle.ImageFolderInfo;
import com.android.soulsense.modle.ImageInfo;
import com.android.soulsense.util.ListUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoFolderListActivity extends BaseAnalyActivity {

    private LRecyclerView recyclerView;
    private LRecyclerViewAdapter recyclerAdapter;
    private PhotoFolderAdapter folderAdapter;
    private ImageFolderInfo allPhotosFolder;
    /**
     * Maps a directory path to its position in folders so later images of the same directory find
     * their folder without a search.
     */
    private HashMap<String, Integer> folderIndexes = new HashMap<>();
    private ArrayList<ImageFolderInfo> folders = new ArrayList<>();

    /**
     * Paths already chosen, passed in by the caller; used here only to count checked images per
     * folder.
     */
    public ArrayList<String> selectedPaths;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_photo_list;
    }

    @Override
    protected void initViews() {
        recyclerView = (LRecyclerView) findViewById(R.id.rv_photo);
    }

    @Override
    protected void initData() {
        selectedPaths = getIntent().getStringArrayListExtra("photo_lists");
        //扫描图片
        Cursor mCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Images.Media.DATA}, "", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        allPhotosFolder = new ImageFolderInfo();
        allPhotosFolder.setDir("/所有图片");
        folders.add(allPhotosFolder);
        if (mCursor.moveToFirst()) {
            int _date = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int i = 0;
            do {
                // i counts rows read, so only the first, newest row sets the all-images cover,
                // even if its directory is then skipped.
                i++;
                String path = mCursor.getString(_date);
                if (i == 1) {
                    allPhotosFolder.setFirstImagePath(path);
                }
                //获取父目录
                File parentFile = new File(path).getParentFile();
                // A path with no parent directory is skipped entirely and added to neither folder.
                if (parentFile == null) {
                    continue;
                }
                String dir = parentFile.getAbsolutePath();
                ImageFolderInfo imageFolder = null;
                //判断缓存是否已经持有该路径文件夹
                if (!folderIndexes.containsKey(dir)) {
                    imageFolder = new ImageFolderInfo();
                    imageFolder.setDir(dir);
                    imageFolder.setFirstImagePath(path);
                    folders.add(imageFolder);
                    // indexOf right after add returns the new last index. Example: rows /a/1,
                    // /b/2, /a/3 give folders [all, /a, /b] and indexes {/a:1, /b:2}, with /a
                    // holding two images and all-images three.
                    folderIndexes.put(dir, folders.indexOf(imageFolder));
                } else {
                    imageFolder = folders.get(folderIndexes.get(dir));
                }
                if (ListUtil.isNotEmpty(selectedPaths)) {
                    if (selectedPaths.contains(path)) {
                        imageFolder.setCheckCounts(imageFolder.getCheckedCounts() + 1);
                    }
                }
                imageFolder.images.add(new ImageInfo(path));
                allPhotosFolder.images.add(new ImageInfo(path));
            } while (mCursor.moveToNext());
        }
        mCursor.close();

        // The all-images count is the size of the whole selection list, not a count of matched
        // rows.
        allPhotosFolder.setCheckCounts(selectedPaths.size());
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        folderAdapter = new PhotoFolderAdapter(this, folders);
        recyclerAdapter = new LRecyclerViewAdapter(folderAdapter);
        recyclerView.setAdapter(recyclerAdapter);
        recyclerView.setLayoutManager(new NoBugLinearLayoutManager(this));
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);
    }
}
