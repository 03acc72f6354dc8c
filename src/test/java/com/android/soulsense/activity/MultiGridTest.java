/*
 * Drives the multi-grid video flow from the image-and-text editor: two generated clips are listed
 * in the gallery, each grid cell of MultiSquaredActivity gets one clip through
 * SelectVideoActivity, and MultiPreviewActivity confirms. The clips go back to the editor by hand
 * with receiveResult, since each activity is built on its own. The test then waits for the export
 * failure in the log and checks that no export file, upload or post appears, including after the
 * user closes the upload overlay.
 */
package com.android.soulsense.activity;

import com.android.soulsense.TestClips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.custom.mediapicker.PickerActivityTest;
import com.rd.vecore.VirtualVideo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Multi-grid video: post button -> 图文 -> add cell -> 从相册选择视频 -> MultiSquaredActivity, one clip per cell
 * from SelectVideoActivity, MultiPreviewActivity, back to the post screen, whose merge export the video SDK
 * refuses (not initialised here, see README), so nothing is uploaded or posted.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiGridTest extends AccountTestSupport {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 5 s 540x960 clip made by Debian's ffmpeg, listed in the gallery. */
    void clip(String name) throws Exception {
        // TestClips.make writes a real mp4 from these ffmpeg parameters; the row's duration of
        // 5000 ms and 540x960 size match them.
        File f = TestClips.make(new File(tmp.getRoot(), name + ".mp4"), "duration=5:size=540x960:rate=24");
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("title", name);
        v.put("_display_name", name + ".mp4");
        v.put("mime_type", "video/mp4");
        v.put("duration", 5000);
        v.put("_size", f.length());
        v.put("width", 540);
        v.put("height", 960);
        // Rows go to the video table of whichever provider is registered for MediaStore.AUTHORITY,
        // so the test registers it before calling this.
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** The album button, the clip's check box in the gallery, next. */
    void pickClip(MultiSquaredActivity multi, int position) throws Exception {
        tap(multi, R.id.iv_album);
        // SelectVideoActivity is started for a result; follow builds it from that intent.
        SelectVideoActivity gallery = follow(shadowOf(multi).getNextStartedActivityForResult().intent, SelectVideoActivity.class);
        final RecyclerView list = gallery.findViewById(R.id.rv_select_video);
        waitUntil("the gallery", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows: the two clips inserted by the test.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // Laid out by hand so the row's view holder exists and its check box can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        // position chooses the clip: the test passes 0 for the first cell and 1 for the second, so
        // each cell gets a different clip.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cb_checked).performClick();
        tap(gallery, R.id.tv_select_video_next);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void twoClipsReachTheRefusedExport() throws Exception {
        signIn("1001");
        prefs.setPostFirst(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before clip() so its inserts and the gallery's queries meet in the same
        // provider.
        Robolectric.setupContentProvider(PickerActivityTest.MediaProvider.class, MediaStore.AUTHORITY);
        clip("one");
        clip("two");
        int postsBefore = server.state().getAsJsonArray("posts").size();
        // File and post counts are taken first so the end can prove nothing was added.
        int filesBefore = server.state().getAsJsonArray("files").size();

        // Same route as ImagePostTest up to the editor with its config tags loaded.
        AddActivity add = ImagePostTest.openChooser(this);
        tap(add, R.id.tv_image_and_text);
        PostActivity post = follow(waitForStarted(add), PostActivity.class);
        ImagePostTest.waitForConfigTags(post.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0").getView());
        RecyclerView grid = post.findViewById(R.id.rv_photo);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, 1920);
        grid.findViewById(R.id.iv_add).performClick();
        idle();
        // select_video, where the image test taps select_photo, leads to MultiSquaredActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.select_video).performClick();
        ImagePostTest.idleFor(300);
        Intent compose = shadowOf(post).getNextStartedActivityForResult().intent;
        MultiSquaredActivity multi = follow(compose, MultiSquaredActivity.class);

        pickClip(multi, 0);
        // the second cell's add button (the id MultiSquaredActivity gives it)
        multi.findViewById("video1".hashCode()).performClick();
        idle();
        // Fills the second cell, whose add button was clicked just above.
        pickClip(multi, 1);

        tap(multi, R.id.tv_post);
        // The preview is started for a result; its intent is kept to answer it with receiveResult.
        Intent preview = shadowOf(multi).getNextStartedActivityForResult().intent;
        MultiPreviewActivity done = follow(preview, MultiPreviewActivity.class);
        tap(done, R.id.tv_post);
        assertTrue(done.isFinishing());
        shadowOf(multi).receiveResult(preview, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
        assertTrue(multi.isFinishing());
        // MultiSquaredActivity finishes with code 888 and both clips under media_objects; that
        // code and intent are passed on to the editor as the answer to its compose request.
        assertEquals(888, shadowOf(multi).getResultCode());
        Intent clips = shadowOf(multi).getResultIntent();
        assertEquals(2, clips.getParcelableArrayListExtra("media_objects").size());
        shadowOf(post).receiveResult(compose, 888, clips);

        waitUntil("the export's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the log for the failure message the editor writes under tag
                // PostImageFragment when the export ends.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PostImageFragment")) {
                    if ("导出失败".equals(item.msg)) return true;
                }
                return false;
            }
        });
        boolean notInitialised = false;
        // The |= scan over every log line requires the specific WHAT_EDITOR_NO_INITIALIZED result,
        // so a different export error fails the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            notInitialised |= ("Export failed,result:" + VirtualVideo.WHAT_EDITOR_NO_INITIALIZED).equals(item.msg);
        }
        assertTrue(notInitialised);
        // No export file is left in the export directory.
        assertFalse(new File(com.android.soulsense.mixvideo.util.MixPathUtil.getExportDir(), "export.mp4").exists());

        // posting waits on the upload overlay; nothing is uploaded or posted, since the export never finished
        tap(post, R.id.tv_post);
        // Posting opens LoadingActivity for a result instead of posting.
        Intent loading = shadowOf(post).getNextStartedActivityForResult().intent;
        LoadingActivity overlay = follow(loading, LoadingActivity.class);
        assertEquals(filesBefore, server.state().getAsJsonArray("files").size());
        // the user gives up on the overlay: close, confirm -> result 400 back to the editor, still nothing posted
        tap(overlay, R.id.iv_close);
        // tv_delete in the confirm dialog ends the overlay.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        idle();
        assertTrue(overlay.isFinishing());
        // The overlay finishes with code 400, which is handed back to the editor below.
        assertEquals(400, shadowOf(overlay).getResultCode());
        shadowOf(post).receiveResult(loading, 400, shadowOf(overlay).getResultIntent());
        idle();
        assertEquals(filesBefore, server.state().getAsJsonArray("files").size());
        assertEquals(postsBefore, server.state().getAsJsonArray("posts").size());
        // After the 400 answer no file or post was added and the editor stays open.
        assertFalse(post.isFinishing());
    }
}
