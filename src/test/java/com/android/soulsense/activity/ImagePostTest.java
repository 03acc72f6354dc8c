/*
 * Drives an image-and-text post end to end under Robolectric against the test backend. setUpPoster
 * signs in user 1001 before each test. openEditor walks from the home screen's post button through
 * AddActivity to PostActivity, then waits for the config's tag chips. The main test fills the
 * gallery, picks two images in PickerActivity, waits until both uploads reach the backend and the
 * fragment, then posts. Each started activity is built on its own, so results are handed back by
 * hand with receiveResult. openChooser, waitForConfigTags and idleFor are static so MultiGridTest
 * can take the same route.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import com.android.soulsense.R;
import com.android.soulsense.custom.mediapicker.PickerActivity;
import com.android.soulsense.custom.mediapicker.PickerActivityTest;
import com.android.soulsense.fragment.PostImageFragment;
import com.android.soulsense.modle.PhotoInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** Image + text post: AddActivity -> PostActivity (PostImageFragment) -> gallery picker -> Qiniu uploads -> post. */
@RunWith(RobolectricTestRunner.class)
public class ImagePostTest extends AccountTestSupport {
    /**
     * Holds the gallery image files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test starts signed in as 1001 with the post-first flag set and camera and storage
     * permissions granted, so the editor and picker open without a permission request.
     */
    @Before
    public void setUpPoster() throws Exception {
        signIn("1001");
        prefs.setPostFirst(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A JPEG-headed file in the gallery (MediaStore row) at the given age. */
    File galleryImage(String name, long dateAdded) throws Exception {
        // The few bytes written give the file a non-zero size for the SIZE column; the 640x480
        // dimensions exist only in the MediaStore row, not in the file.
        File f = tmp.newFile(name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, 6, 7, 8});
        out.close();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Files.FileColumns.DATA, f.getPath());
        v.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
        // dateAdded sets the row's age: the test inserts a.jpg at 100 and b.jpg at 200.
        v.put(MediaStore.Files.FileColumns.DATE_ADDED, dateAdded);
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        v.put(MediaStore.Files.FileColumns.SIZE, f.length());
        v.put(MediaStore.MediaColumns.WIDTH, 640);
        v.put(MediaStore.MediaColumns.HEIGHT, 480);
        // The insert reaches whatever provider is registered for MediaStore.AUTHORITY, so the test
        // must register PickerActivityTest.MediaProvider before calling this.
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
        return f;
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, for steps whose
     * follow-up is posted with a delay.
     */
    static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** As the user gets there: the home screen (which loads the config), its post button, the chooser. */
    static AddActivity openChooser(AccountTestSupport test) throws Exception {
        // waitForStarted returns the intent the home screen fires after the tap, and follow builds
        // the AddActivity it names.
        HomeActivity home = test.launch(HomeActivity.class);
        tap(home, R.id.tv_home_post);
        return test.follow(test.waitForStarted(home), AddActivity.class);
    }

    /** Waits until the post page shows the tag chips of the config (seed: 说唱, 街拍, 摄影). */
    static void waitForConfigTags(final View page) throws Exception {
        waitUntil("the config's tags", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup tags = page.findViewById(R.id.fl_tab);
                // Both the count of 3 and the third label are checked, so a partly filled row or
                // other chips do not end the wait.
                return tags.getChildCount() == 3 && "摄影".equals(((TextView) tags.getChildAt(2)).getText().toString());
            }
        });
    }

    PostActivity openEditor() throws Exception {
        AddActivity add = openChooser(this);
        tap(add, R.id.tv_image_and_text);
        PostActivity post = follow(waitForStarted(add), PostActivity.class);
        // The image page is page 0 of the ViewPager; FragmentPagerAdapter tags its fragments
        // android:switcher:<pager id>:<position>, which is how it is found here.
        waitForConfigTags(post.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").getView());
        return post;
    }

    /**
     * Keeps the last post in the backend's list whose user_id matches, so with several posts by
     * uid the one appended latest wins; returns null if uid has none.
     */
    static JsonObject newestPostOf(JsonObject state, String uid) {
        JsonObject found = null;
        for (JsonElement e : state.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (uid.equals(p.get("user_id").getAsString())) {
                found = p;
            }
        }
        return found;
    }

    @Test
    public void picksTwoPhotosUploadsThemAndPosts() throws Exception {
        // Registers PickerActivityTest.MediaProvider under MediaStore.AUTHORITY so galleryImage's
        // inserts and the picker's queries go to the same provider.
        Robolectric.setupContentProvider(PickerActivityTest.MediaProvider.class, MediaStore.AUTHORITY);
        galleryImage("a.jpg", 100);
        galleryImage("b.jpg", 200);
        // Taken before anything happens so the end can demand exactly one new post.
        final int postsBefore = server.state().getAsJsonArray("posts").size();
        final PostActivity post = openEditor();

        // the add cell of the photo grid opens the chooser; "photo" opens the gallery picker
        RecyclerView grid = post.findViewById(R.id.rv_photo);
        // The grid is measured and laid out at 1080x1920 by hand so its cells are bound and
        // findViewById can reach the add cell.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, 1920);
        View add = grid.findViewById(R.id.iv_add);
        assertNotNull("no add cell", add);
        add.performClick();
        idle();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.select_photo).performClick();
        idleFor(400);
        // The picker is started for a result; its intent is kept so this same request can be
        // answered with receiveResult below.
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(PickerActivity.class.getName(), pick.getComponent().getClassName());

        // Built as its own activity from the captured intent, so its result never reaches post by
        // itself.
        final PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
        final RecyclerView pickerGrid = picker.findViewById(R.id.recycler_view);
        waitUntil("the gallery", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll lets 20 ms of main-looper time pass so the picker's gallery load can
                // post its rows; two rows match the two inserted images.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return pickerGrid.getAdapter().getItemCount() == 2;
            }
        });
        pickerGrid.findViewHolderForAdapterPosition(0).itemView.performClick();
        pickerGrid.findViewHolderForAdapterPosition(1).itemView.performClick();
        picker.findViewById(R.id.done).performClick();
        idle();
        // Hands the picker's result code and intent to the editor as the answer to the pick
        // request, which starts the uploads.
        shadowOf(post).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // both photos go to the upload host under the keys the backend handed out
        waitUntil("two uploads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts backend file keys with the img/1001_ prefix the uploads for user 1001
                // carry; exactly 2 means both photos arrived.
                int n = 0;
                for (JsonElement k : server.state().getAsJsonArray("files")) {
                    if (k.getAsString().startsWith("img/1001_")) n++;
                }
                return n == 2;
            }
        });
        // and the app has taken both upload answers (Qiniu answers on its own thread)
        final Field photos = PostImageFragment.class.getDeclaredField("photoInfos");
        // photoInfos is private in PostImageFragment, so it is read by reflection; renaming that
        // field makes getDeclaredField throw NoSuchFieldException.
        photos.setAccessible(true);
        final Object page = post.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        waitUntil("both uploads taken", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int n = 0;
                for (Object photo : (List<?>) photos.get(page)) {
                    // isLoadOver marks a photo whose upload answer the fragment has taken; the
                    // wait ends only when both are marked.
                    if (((PhotoInfo) photo).isLoadOver()) n++;
                }
                return n == 2;
            }
        });
        ((EditText) post.findViewById(R.id.et_content)).setText("今天的街头");
        tap(post, R.id.tv_post);
        waitForToast("发布成功");
        assertTrue(post.isFinishing());
        // The editor finishes with result code 500, which is what its caller receives.
        assertEquals(500, shadowOf(post).getResultCode());

        JsonObject state = server.state();
        assertEquals(postsBefore + 1, state.getAsJsonArray("posts").size());
        JsonObject mine = newestPostOf(state, "1001");
        assertEquals("今天的街头", mine.get("content").getAsString());
        // The test taps no tag chip, yet the post carries the tag 街拍.
        assertEquals("街拍", mine.get("tag").getAsString());
        assertEquals("0", mine.get("type").getAsString());
        assertEquals(2, mine.getAsJsonArray("imageurls").size());
        String key = mine.getAsJsonArray("imageurls").get(0).getAsString();
        // Each image URL holds the stored key after /files/; the substring drops everything up to
        // it, e.g. …/files/img/1001_a gives img/1001_a, which must exist on the backend.
        assertNotNull(server.file(key.substring(key.indexOf("/files/") + "/files/".length())));
    }

    @Test
    public void refusesAnEmptyPost() throws Exception {
        // No text and no photo: posting shows the empty-content toast and the editor stays open.
        PostActivity post = openEditor();
        tap(post, R.id.tv_post);
        waitForToast(app.getString(R.string.content_or_image_empty));
        assertTrue(!post.isFinishing());
    }
}
