package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.mixvideo.mix.MixInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Multi-grid video post as MultiPreviewActivity hands it on (PostActivity from_type 1 with the clips):
 * the merge export is refused by the video SDK's licence check, so nothing is uploaded or posted.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiGridTest extends AccountTestSupport {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MixInfo clip(String name, RectF rect) throws Exception {
        File video = tmp.newFile(name + ".mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File thumb = tmp.newFile(name + ".jpg");
        Files.write(thumb.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0});
        MixInfo mix = new MixInfo(rect);
        mix.setMixPathAndDuration(video.getPath(), 5f);
        mix.setThumbPath(thumb.getPath());
        return mix;
    }

    @Test
    public void theRefusedMergeExportPostsNothing() throws Exception {
        signIn("1001");
        prefs.setSearchTabList(Arrays.asList("说唱", "街拍"));
        prefs.setDefaultPhotoTag("街拍");
        prefs.setPostFirst(true);
        int postsBefore = server.state().getAsJsonArray("posts").size();
        ArrayList<MixInfo> clips = new ArrayList<>();
        clips.add(clip("left", new RectF(0, 0, 0.5f, 1)));
        clips.add(clip("right", new RectF(0.5f, 0, 1, 1)));
        Intent intent = new Intent(app, PostActivity.class)
                .putExtra("media_objects", clips).putExtra("height", 960).putExtra("width", 540)
                .putExtra("totle_path", clips.get(0).getThumbPath()).putExtra("from_type", 1);
        PostActivity post = launch(PostActivity.class, intent);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        RecyclerView grid = post.findViewById(R.id.rv_photo);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, 1920);

        tap(post, R.id.tv_post);
        // the upload overlay opens and waits; no upload starts, since the export never finished
        Intent loading = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, server.state().getAsJsonArray("files").size() - seedFiles());
        assertEquals(postsBefore, server.state().getAsJsonArray("posts").size());
        assertFalse(post.isFinishing());
        // the fragment's own failure branch ran (the SDK answered RESULT_APPVERIFY_ERROR)
        boolean failed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PostImageFragment")) {
            failed |= "导出失败".equals(item.msg);
        }
        assertTrue("export failure not reached", failed);
        assertFalse(new File(com.android.soulsense.mixvideo.util.MixPathUtil.getExportDir(), "export.mp4").exists());

        // the user gives up on the overlay: close, confirm -> result 400 back to the editor, still nothing posted
        LoadingActivity overlay = launch(LoadingActivity.class, loading);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        tap(overlay, R.id.iv_close);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(overlay.isFinishing());
        assertEquals(400, shadowOf(overlay).getResultCode());
        shadowOf(post).receiveResult(loading, 400, shadowOf(overlay).getResultIntent());
        idle();
        assertEquals(postsBefore, server.state().getAsJsonArray("posts").size());
    }

    int seedFiles() {
        int n = 0;
        for (com.google.gson.JsonElement k : server.state().getAsJsonArray("files")) {
            if (!k.getAsString().contains("/1001_")) n++;
        }
        return n;
    }
}
