/*
 * Exercises VirtualVideo on a real clip: getMediaInfo reads its duration and size, and export runs
 * until its listener reports an end code. Robolectric's MediaMetadataRetriever reads nothing from
 * files. So generatedVideo registers metadata for the clip path before the SDK asks: the duration
 * measured by ffprobe, plus a fixed rotation of 0 and a size of 160x120. The export test idles the
 * main looper until onExportEnd sets a result or 30 s pass. It then expects the code that matches
 * whether RdVECore initialised.
 */
package com.rd.vecore;

import com.android.soulsense.TestClips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.rd.lib.utils.CpuInfoReader;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.VideoConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VirtualVideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 2 s 160x120 clip made by ffmpeg; Robolectric's MediaMetadataRetriever is told what ffprobe reads from it. */
    private String generatedVideo() throws Exception {
        String path = TestClips.make(new File(tmp.getRoot(), "clip.mp4"), "duration=2:size=160x120:rate=15").getPath();
        // The absolute path needs ffprobe installed there. These options print only the container
        // duration in seconds, with no key or section wrapper, so readLine gets a bare number.
        Process probe = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", path).start();
        String seconds = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine();
        probe.waitFor();
        // Seconds become whole milliseconds: 2.0 gives "2000".
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(Double.parseDouble(seconds) * 1000)));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        return path;
    }

    @Test
    public void getMediaInfoReturnsTheDurationAndSize() throws Exception {
        VideoConfig config = new VideoConfig();
        // getMediaInfo returns seconds and fills the config's width and height. 0.05 allows the
        // container duration to differ slightly from 2 s.
        assertEquals(2.0f, VirtualVideo.getMediaInfo(generatedVideo(), config), 0.05f);
        assertEquals(160, config.getVideoWidth());
        assertEquals(120, config.getVideoHeight());
    }

    @Test
    public void exportEndsWithTheLicenceRefusal() throws Exception {
        Context context = RuntimeEnvironment.getApplication(); // SSApplication has run RdVECore.initialize
        VirtualVideo video = new VirtualVideo();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(new MediaObject(generatedVideo()));
        video.addScene(scene);
        // MIN_VALUE marks "no result yet", since onExportEnd may report any code, including 0.
        final AtomicInteger result = new AtomicInteger(Integer.MIN_VALUE);
        video.export(context, new File(tmp.getRoot(), "out.mp4").getPath(), new VideoConfig(), new ExportListener() {
            @Override
            public void onExportStart() {
            }

            @Override
            public boolean onExporting(int progress, int max) {
                return true;
            }

            @Override
            public void onExportEnd(int r) {
                result.set(r);
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == Integer.MIN_VALUE && System.currentTimeMillis() < end) {
            // Idling lets callbacks posted to the main looper run, the end callback among them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // RdVECore.initialize gives up on a non-ARM CPU (CpuInfoReader), and on ARM when the engine's native
        // library is missing; an initialised SDK would export and have the licence check (RdAuth) refuse it.
        if (!CpuInfoReader.isARMCPU()) {
            assertFalse(RdVECore.isInitialized());
        }
        assertEquals(RdVECore.isInitialized() ? VirtualVideo.RESULT_APPVERIFY_ERROR
                : VirtualVideo.WHAT_EDITOR_NO_INITIALIZED, result.get());
    }
}
