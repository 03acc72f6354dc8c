/*
 * Runs FFmpegService on a two-second clip made by TestClips and collects the values it broadcasts
 * as extra pro under the action ffmpeg_progress. The service is started with an intent naming the
 * input and output paths. The test then pumps the main looper until the end marker 10000 arrives
 * or a minute passes. It checks that a real position in milliseconds came just before that marker
 * and that the output file is not empty.
 */
package com.android.soulsense.service;

import com.android.soulsense.TestClips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFmpegServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reEncodesAClipAndBroadcastsItsProgress() throws Exception {
        File in = TestClips.make(new File(tmp.getRoot(), "in.mp4"), "duration=2:size=160x120:rate=15");
        File out = new File(tmp.getRoot(), "out.mp4");

        final List<Long> progress = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra is recorded as -1, which fails the later range check.
                progress.add(intent.getLongExtra("pro", -1));
            }
        }, new IntentFilter("ffmpeg_progress"));

        Intent intent = new Intent(app, FFmpegService.class)
                .putExtra("inputPath", in.getPath()).putExtra("outputPath", out.getPath());
        // Android parcels a broadcast intent when it is sent; Robolectric queues the object itself, which the
        // service goes on changing, so the copy is made here. Not destroyed: FFmpegService.onDestroy ends the process.
        FFmpegService service = new FFmpegService() {
            @Override
            public void sendBroadcast(Intent intent) {
                super.sendBroadcast(new Intent(intent));
            }
        };
        // Flags 0 and start id 1 are passed to onStartCommand.
        ServiceController.of(service, intent).create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 60000;
        while (!progress.contains(10000L) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // Receivers are called on the main looper, so it must be idled for queued broadcasts
            // to reach the list; the sleep leaves the service time to work between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Positions from ffmpeg's time= output (in ms, up to the clip's 2 s), then 10000 at the end.
        assertTrue(progress.toString(), progress.size() >= 2);
        // The position before the marker must lie in the 2 s clip, with up to 100 ms over allowed
        // (2100).
        assertTrue(progress.toString(), progress.get(progress.size() - 2) > 0 && progress.get(progress.size() - 2) <= 2100);
        assertEquals(Long.valueOf(10000L), progress.get(progress.size() - 1));
        assertTrue(out.length() > 0);
    }
}
