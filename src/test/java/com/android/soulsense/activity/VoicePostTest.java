/*
 * Drives the voice tab of the post editor under Robolectric and checks both the page's texts and
 * what the test server stored. A signed-in user 1001 reaches the editor through the add chooser,
 * records from a simulated microphone, then posts. setUpVoice grants the audio and storage
 * permissions and installs a silent audio source paced to real time; tearDownVoice removes that
 * source again. openVoiceTab builds on voicePage and tapIn and returns only after the page's
 * config tags have loaded, so tests may tap at once. coverSource follows the cover dialog through
 * PhotoTempActivity to the intent that activity starts.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.soulsense.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Voice post: PostActivity voice tab (PostVoiceFragment) records with VoiceRecorder, uploads the mp3, posts. */
@RunWith(RobolectricTestRunner.class)
public class VoicePostTest extends AccountTestSupport {

    @Before
    public void setUpVoice() throws Exception {
        signIn("1001");
        prefs.setPostFirst(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A microphone that delivers silence at the real rate (44.1 kHz mono).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Sleeping sizeInShorts / 44100 seconds makes recording take wall-clock time:
                    // a 4410-short read blocks for 100 ms.
                    Thread.sleep(sizeInShorts * 1000L / 44100);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with zero shorts reported instead of letting the
                    // exception leave the reading thread.
                    return 0;
                }
                // Reports the whole requested size as read and leaves audioData as it is.
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDownVoice() {
        // The audio source is static shadow state, so it is cleared to keep it out of later tests
        // in the same process.
        ShadowAudioRecord.clearSource();
    }

    /** The voice page's root view (page 1 of the editor's pager). */
    static View voicePage(PostActivity post) {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so ":1"
        // selects the second page, the voice page.
        Fragment page = post.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        assertNotNull("no voice page", page);
        return page.getView();
    }

    static void tapIn(View page, int id) {
        page.findViewById(id).performClick();
        // Runs the main-looper work the click posted, so the assertions that follow see its
        // effect.
        idle();
    }

    PostActivity openVoiceTab() throws Exception {
        AddActivity add = ImagePostTest.openChooser(this);
        tap(add, R.id.tv_image_and_text);
        PostActivity post = follow(waitForStarted(add), PostActivity.class);
        tap(post, R.id.ll_voice);
        // The post later must carry a tag from this config, so tests wait until the page shows it.
        ImagePostTest.waitForConfigTags(voicePage(post));
        return post;
    }

    @Test
    public void recordsTwoSecondsAndPostsTheVoice() throws Exception {
        final PostActivity post = openVoiceTab();
        View page = voicePage(post);
        tapIn(page, R.id.iv_record);
        assertEquals(app.getString(R.string.click_stop), ((TextView) page.findViewById(R.id.tv_desc)).getText().toString());
        // The real sleep lets the recording thread read about 1.5 s of paced silence. Idling the
        // main looper by 2.1 s moves the simulated clock for the page's timers. Together they lead
        // to the voice_duration of "2" asserted on the stored post.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        tapIn(page, R.id.iv_record);
        assertEquals(app.getString(R.string.click_audition), ((TextView) page.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_delete_voice).getVisibility());
        // the encoder finishes the mp3 after the stop
        final File dir = new File(android.os.Environment.getExternalStorageDirectory(), "SoundRecorder");
        // Accepts only one non-empty file in SoundRecorder whose size stays the same across 300
        // ms, so the encoder has stopped writing before the post uploads it.
        waitUntil("the mp3", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                File[] files = dir.listFiles();
                if (files == null || files.length != 1 || files[0].length() == 0) return false;
                long size = files[0].length();
                Thread.sleep(300);
                return size == files[0].length();
            }
        });

        ((EditText) page.findViewById(R.id.et_content)).setText("freestyle");
        tapIn(page, R.id.tv_post);
        waitForToast("发布成功");
        assertTrue(post.isFinishing());
        // The editor must be finishing with result code 500.
        assertEquals(500, shadowOf(post).getResultCode());

        // The newest post of user 1001 in the server's state is the one just made.
        JsonObject mine = ImagePostTest.newestPostOf(server.state(), "1001");
        assertEquals("1", mine.get("type").getAsString());
        assertEquals("freestyle", mine.get("content").getAsString());
        assertEquals("说唱", mine.get("tag").getAsString());
        assertEquals("2", mine.get("voice_duration").getAsString());
        String url = mine.get("voiceurl").getAsString();
        // The part of the URL after "/files/" is the key the server stored the upload under; for
        // ".../files/x.mp3" that is "x.mp3". Equal lengths show the whole file was sent, and a
        // first byte of 0xFF matches an MPEG frame sync.
        byte[] mp3 = server.file(url.substring(url.indexOf("/files/") + "/files/".length()));
        assertEquals(dir.listFiles()[0].length(), mp3.length);
        assertEquals(0xFF, mp3[0] & 0xFF);
    }

    /** Taps the cover sheet's row with the given label; returns the action of what PhotoTempActivity then opens. */
    String coverSource(PostActivity post, int row, String label) {
        tapIn(voicePage(post), R.id.ll_cover);
        View option = ShadowDialog.getLatestDialog().findViewById(row);
        ArrayList<View> labels = new ArrayList<>();
        option.findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view carrying the label shows the row displays the expected text.
        assertEquals(1, labels.size());
        option.performClick();
        // Lets work delayed after the click run before the started intent is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Builds PhotoTempActivity from the intent the editor started for a result; what that
        // activity starts in turn gives the returned action.
        PhotoTempActivity source = follow(shadowOf(post).getNextStartedActivityForResult().intent, PhotoTempActivity.class);
        return shadowOf(source).getNextStartedActivityForResult().intent.getAction();
    }

    @Test
    public void coverRowsOpenTheCameraAndTheAlbum() throws Exception {
        PostActivity post = openVoiceTab();
        // The row with id select_photo must lead to the camera capture action, and select_camera
        // to the get-content action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, coverSource(post, R.id.select_photo, "拍摄"));
        assertEquals(Intent.ACTION_GET_CONTENT, coverSource(post, R.id.select_camera, "从相册选择"));
    }

    @Test
    public void leavingTheEditorBeforeAnyPlaybackDoesNotFail() throws Exception {
        // as on a device, stop() on a player that was never prepared fails
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                // ASSERT makes any call in an invalid state throw, so the test fails if the editor
                // stops a player that was never prepared.
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
        AddActivity add = ImagePostTest.openChooser(this);
        tap(add, R.id.tv_image_and_text);
        // Built with an explicit controller so the test can drive pause and stop itself. The test
        // passes as long as those steps throw nothing.
        ActivityController<PostActivity> post = Robolectric.buildActivity(PostActivity.class, waitForStarted(add)).setup();
        tap(post.get(), R.id.ll_voice);
        ImagePostTest.waitForConfigTags(voicePage(post.get()));
        // the user goes to the home screen
        post.pause().stop();
    }

    @Test
    public void postingWithoutARecordingAsksForOne() throws Exception {
        PostActivity post = openVoiceTab();
        tapIn(voicePage(post), R.id.tv_post);
        waitForToast(app.getString(R.string.no_music));
        // Without a recording, the post is refused with the no_music toast and the editor stays
        // open.
        assertTrue(!post.isFinishing());
    }
}
