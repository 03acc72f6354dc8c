/*
 * Builds a CursorLoader over the external MediaStore files table and turns its cursor into picker
 * folders. onCreateLoader ORs together one MEDIA_TYPE=? test per type from mediaTypes() and sorts
 * the rows newest first. onLoadFinished walks the cursor and builds a Media per row. It adds each
 * Media to the leading all-folder and to the folder for its parent directory, then hands the list
 * to the callback. Subclasses supply only the types and the all-folder name, and a LoaderManager
 * drives these hooks.
 */
package com.android.soulsense.custom.mediapicker.loader;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.android.soulsense.custom.mediapicker.entity.Folder;
import com.android.soulsense.custom.mediapicker.entity.Media;

import java.io.File;
import java.util.ArrayList;

/**
 * Queries MediaStore's files table for the given media types, newest first, and groups the rows
 * into an "all" folder followed by one folder per directory.
 */
abstract class MediaLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Each column here is looked up by name in onLoadFinished, so adding or removing one needs the
     * matching change there.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns._ID,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT};

    private final Context context;
    private final MediaPickerCallback callback;

    MediaLoaderCallbacks(Context context, MediaPickerCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The MediaStore media types to list.
     */
    abstract int[] mediaTypes();

    /**
     * Name of the folder holding everything.
     */
    abstract String allFolderName();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int[] types = mediaTypes();
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = new String[types.length];
        // Example: types {image, video} give the selection "media_type=? OR media_type=?" with the
        // two type numbers as its arguments, one per placeholder in the same order.
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Files.FileColumns.MEDIA_TYPE).append("=?");
            selectionArgs[i] = String.valueOf(types[i]);
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        // Sorting by DATE_ADDED descending also orders every folder's list newest first, because
        // rows are appended in cursor order.
        return new CursorLoader(context, uri, PROJECTION, selection.toString(), selectionArgs,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ArrayList<Folder> folders = new ArrayList<>();
        Folder all = new Folder(allFolderName());
        folders.add(all);
        // A null or empty cursor still delivers a list holding just the empty all-folder.
        if (data != null && data.moveToFirst()) {
            do {
                String path = data.getString(data.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                // Rows with no file path are skipped; continue inside a do-while jumps to the
                // moveToNext condition, so the loop still advances.
                if (path == null) {
                    continue;
                }
                String name = data.getString(data.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                long time = data.getLong(data.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED));
                int type = data.getInt(data.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
                long size = data.getLong(data.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                int id = data.getInt(data.getColumnIndex(MediaStore.Files.FileColumns._ID));
                long duration = data.getLong(data.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                String width = data.getString(data.getColumnIndex(MediaStore.MediaColumns.WIDTH));
                String height = data.getString(data.getColumnIndex(MediaStore.MediaColumns.HEIGHT));
                // Folders are keyed by the parent directory's name alone:
                // /sdcard/DCIM/Camera/a.jpg goes to "Camera", and a path with no parent gets the
                // empty name.
                File parent = new File(path).getParentFile();
                String dirName = parent != null ? parent.getName() : "";
                Media media = new Media(path, name, time, type, size, id, dirName, duration, width, height);
                all.addMedias(media);
                folderOf(folders, dirName).addMedias(media);
            } while (data.moveToNext());
        }
        callback.onFoldersLoaded(folders);
    }

    private static Folder folderOf(ArrayList<Folder> folders, String name) {
        // Index 0 is the all-folder, so the search starts at 1. New folders are appended in
        // first-seen order, which under the newest-first query means by each directory's newest
        // item.
        for (int i = 1; i < folders.size(); i++) {
            if (folders.get(i).name.equals(name)) {
                return folders.get(i);
            }
        }
        Folder folder = new Folder(name);
        folders.add(folder);
        return folder;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    Context getContext() {
        return context;
    }
}
