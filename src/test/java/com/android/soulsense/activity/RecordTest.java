/*
 * Records two voice segments on RecordActivity, merges them, and follows the recording into
 * PostActivity's voice page, where it is uploaded and posted. recordSegment() runs
 * RecordingService by hand for about two seconds of looper time per segment. It also registers
 * fake AAC samples for the segment's path, so the merge has data to read. The @After hook clears
 * those fake tracks between tests. The other tests cover finishing with nothing recorded, and
 * pausing playback with a second tap on play.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.service.RecordingService;
import com.android.soulsense.util.StoragePaths;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Record voice: home post button -> AddActivity "voice" -> RecordActivity records segments through RecordingService,
 * merges them, opens PostActivity, whose voice page takes the recording and posts it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AccountTestSupport {

    @After
    public void tearDownExtractor() {
        // Tracks added in recordSegment are kept statically by ShadowMediaExtractor, so they are
        // cleared after each test.
        ShadowMediaExtractor.reset();
    }

    /** One segment: tap record, the service records to the given path, tap again. Returns the path. */
    String recordSegment(RecordActivity record, byte[] samples) {
        // Tapping record asks for RecordingService to start. The intent's audio_path is an .aac
        // file under SoundRecorder on external storage.
        tap(record, R.id.iv_record);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.class.getName(), start.getComponent().getClassName());
        String path = start.getStringExtra("audio_path");
        assertTrue(path, path.startsWith(new File(android.os.Environment.getExternalStorageDirectory(), "SoundRecorder").getPath())
                && path.endsWith(".aac"));
        // Robolectric only records a service start, so the service is created and started here
        // from the same intent, with flags 0 and start id 1.
        ServiceController<RecordingService> service = Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        // Moving the main looper on by 2000 ms makes the segment last about two seconds.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        tap(record, R.id.iv_record);
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // what the microphone gave for this segment (MediaRecorder writes nothing here)
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), aac, samples);
        return path;
    }

    @Test
    public void recordsTwoSegmentsAndPostsTheMerge() throws Exception {
        signIn("1001");
        prefs.setPostFirst(true);
        AddActivity add = ImagePostTest.openChooser(this);
        tap(add, R.id.tv_voice);
        RecordActivity record = follow(waitForStarted(add), RecordActivity.class);

        recordSegment(record, new byte[]{1, 2, 3, 4});
        recordSegment(record, new byte[]{5, 6, 7});
        tap(record, R.id.iv_finish);

        Intent next = shadowOf(record).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(record.isFinishing());
        Bundle audio = next.getBundleExtra("audio_bundle");
        assertEquals(StoragePaths.mergeAacPath, audio.getString("audio_path"));
        int seconds = audio.getInt("audio_duration");
        // Two segments of about 2 s each give a merged length that rounds to 3 or 4 seconds.
        assertTrue("duration " + seconds, seconds >= 3 && seconds <= 4);
        assertTrue(Files.size(new File(StoragePaths.mergeAacPath).toPath()) > 0);

        // the post screen opens on the voice page with the recording ready to play, uploads it and posts it
        PostActivity post = follow(next, PostActivity.class);
        View page = VoicePostTest.voicePage(post);
        ImagePostTest.waitForConfigTags(page);
        // The chronometer shows the duration in formatElapsedTime form, for example 4 seconds as
        // "00:04".
        assertEquals(DateUtils.formatElapsedTime(seconds), ((TextView) page.findViewById(R.id.chronometer)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_delete_voice).getVisibility());
        // the page shows the upload's progress in tv_desc and clears it when the upload is done
        final TextView desc = page.findViewById(R.id.tv_desc);
        // The upload is done once the server has a file key starting with "audio/1001_" and the
        // progress text has been cleared.
        waitUntil("the recording uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.state().getAsJsonArray("files").toString().contains("audio/1001_")
                        && desc.getText().length() == 0;
            }
        });
        VoicePostTest.tapIn(page, R.id.tv_post);
        waitForToast("发布成功");
        JsonObject mine = ImagePostTest.newestPostOf(server.state(), "1001");
        // Voice posts are type "1". The duration is posted as whole seconds, the same number
        // RecordActivity passed on.
        assertEquals("1", mine.get("type").getAsString());
        assertEquals("说唱", mine.get("tag").getAsString());
        assertEquals(String.valueOf(seconds), mine.get("voice_duration").getAsString());
    }

    @Test
    public void finishingWithoutARecordingAsksForOne() throws Exception {
        RecordActivity record = launch(RecordActivity.class);
        // With nothing recorded, finishing only shows a toast, and the screen stays open.
        tap(record, R.id.iv_finish);
        waitForToast("请先录音");
        assertTrue(!record.isFinishing());
    }

    @Test
    public void theSecondTapOnPlayPausesThePlayback() throws Exception {
        RecordActivity record = launch(RecordActivity.class);
        String path = recordSegment(record, new byte[]{1, 2, 3});
        // Media info of 2000 ms with no preparation delay lets the player prepare and start for
        // this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The player is a private field, read here by reflection to check its state.
        Field field = RecordActivity.class.getDeclaredField("player");
        field.setAccessible(true);

        tap(record, R.id.iv_start);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(record));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        // While playing, the record button cannot be clicked.
        assertFalse(record.findViewById(R.id.iv_record).isClickable());

        // the second tap pauses, and record and delete can be used again
        tap(record, R.id.iv_start);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        // The play button's background goes back to ic_start when paused.
        assertEquals(R.mipmap.ic_start, shadowOf(record.findViewById(R.id.iv_start).getBackground()).getCreatedFromResId());
        assertTrue(record.findViewById(R.id.iv_record).isClickable());
        assertTrue(record.findViewById(R.id.tv_delete).isClickable());
    }
}
