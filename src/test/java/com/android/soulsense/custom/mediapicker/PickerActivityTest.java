/*
 * Drives PickerActivity under Robolectric against an in-memory media table. A SQLite-backed
 * content provider is registered under the MediaStore authority and filled with two images, one
 * video and one audio file before each test. Each test opens the picker with an intent and polls
 * until the grid's adapter holds the expected count. It then taps cells by adapter position and
 * checks the result code and extras the done button sets. The tests cover newest-first listing
 * with pick numbering, an image-only mode, and the grid filling once the storage permission is
 * granted late.
 */
package com.android.soulsense.custom.mediapicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.custom.mediapicker.entity.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {
    /** Robolectric has no MediaStore provider: this one keeps the files table in SQLite. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Made in onCreate with no path, so it is an in-memory database and each provider instance
         * starts empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Columns carry the MediaStore file column names, so the picker's projections and the
            // insert helper's keys match them.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, date_added INTEGER,"
                    + " media_type INTEGER, _size INTEGER, duration INTEGER, width INTEGER, height INTEGER,"
                    + " title TEXT, album TEXT, artist TEXT, mime_type TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the uri and runs the caller's projection, selection and sort on the single
            // table. A column the table lacks fails here as an SQLite error.
            return db.query("files", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the given uri. A failed insert returns -1, which would be
            // appended as well.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Deletes and updates change nothing and report 0 rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the picker's ContentResolver queries to
        // this provider. It must come before the inserts below, which go through the same
        // resolver.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Granted by default so the picker loads at once; the permission test revokes it before
        // opening.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // dateAdded sets the order: audio 400, video 300, d.png 200, a.jpg 100. With audio left
        // out, newest-first puts the video, d.png and a.jpg at positions 0, 1 and 2.
        insert("/sdcard/DCIM/Camera/a.jpg", 100, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0);
        insert("/sdcard/Movies/b.mp4", 300, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 65000);
        insert("/sdcard/Music/c.mp3", 400, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, 90000);
        insert("/sdcard/Pictures/d.png", 200, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0);
    }

    private static void insert(String path, long dateAdded, int type, long duration) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Files.FileColumns.DATA, path);
        v.put(MediaStore.Files.FileColumns.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
        v.put(MediaStore.Files.FileColumns.DATE_ADDED, dateAdded);
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type);
        // Every row gets the same size and dimensions, so only path, date, type and duration tell
        // them apart.
        v.put(MediaStore.Files.FileColumns.SIZE, 1000);
        // Written on every row. Only the video's 65000 ms is a real length; images carry 0.
        v.put(MediaStore.Video.VideoColumns.DURATION, duration);
        v.put(MediaStore.MediaColumns.WIDTH, 640);
        v.put(MediaStore.MediaColumns.HEIGHT, 480);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
    }

    /** Starts the picker and waits for its loader to fill the grid. */
    private static PickerActivity open(Intent intent, int expected) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so the grid exists before
        // polling.
        ActivityController<PickerActivity> controller = Robolectric.buildActivity(PickerActivity.class, intent).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recycler_view);
        long end = System.currentTimeMillis() + 10000;
        // Each round sleeps in real time, giving any background work a chance, and idles the
        // paused main looper by 20 ms. The loop stops once the count is reached or 10 s pass, and
        // the assert then reports the count actually reached.
        while (grid.getAdapter().getItemCount() < expected && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(expected, grid.getAdapter().getItemCount());
        return controller.get();
    }

    private static void tap(PickerActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for positions not laid out, so only cells
        // already on screen can be tapped.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsImagesAndVideosNewestFirstAndReturnsTheSelection() throws Exception {
        // The "from" extra of 1 lists images and videos, which here gives three cells.
        PickerActivity activity = open(new Intent().putExtra("from", 1), 3);
        tap(activity, 0); // the video, added last
        assertTrue(activity.hasVideoSelected());
        tap(activity, 1); // d.png
        // The picks were video then d.png. Unpicking the video leaves only d.png, so its badge
        // must be renumbered from 2 to 1.
        tap(activity, 0); // unselect the video
        // d.png, picked second, is now the first pick (the cell's number is its third child)
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Child 2 of the cell is the badge TextView added third in onCreateViewHolder.
        assertEquals("1", ((TextView) ((ViewGroup) grid.findViewHolderForAdapterPosition(1).itemView).getChildAt(2)).getText().toString());
        tap(activity, 2); // a.jpg
        assertFalse(activity.hasVideoSelected());
        // The done label ends with the pick count over the picker's cap.
        assertTrue(((TextView) activity.findViewById(R.id.done)).getText().toString().endsWith("(2/40)"));
        activity.findViewById(R.id.done).performClick();

        // The result code the picker sets for this entry mode.
        assertEquals(19901026, shadowOf(activity).getResultCode());
        ArrayList<Media> result = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("select_result");
        assertEquals(2, result.size());
        // Results come back in pick order, not grid order: d.png was picked before a.jpg.
        assertEquals("/sdcard/Pictures/d.png", result.get(0).path);
        assertEquals("/sdcard/DCIM/Camera/a.jpg", result.get(1).path);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageModeListsOnlyImagesAndReturnsOnePath() throws Exception {
        // select_mode 100 lists only the two images, d.png then a.jpg, so position 1 is a.jpg.
        // This mode returns result code 200 and a single "path" extra.
        PickerActivity activity = open(new Intent().putExtra("select_mode", 100).putExtra("position", 100), 2);
        tap(activity, 1);
        activity.findViewById(R.id.done).performClick();

        assertEquals(200, shadowOf(activity).getResultCode());
        assertEquals("/sdcard/DCIM/Camera/a.jpg", shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void grantingTheStoragePermissionFillsTheGrid() throws Exception {
        // Revoked before opening, so the picker asks for the permission and the grid stays at 0
        // items.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PickerActivity activity = open(new Intent().putExtra("from", 1), 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // the user allows it in the system dialog
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivers the answer as the system would after the dialog, with the permission already
        // granted to the shadow app.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        long end = System.currentTimeMillis() + 10000;
        // Same polling as open(), since the load started by the grant does not complete
        // synchronously.
        while (grid.getAdapter().getItemCount() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(3, grid.getAdapter().getItemCount());
    }
}
