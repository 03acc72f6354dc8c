/*
 * Stands in a ContentProvider for MediaStore so that SelectMusicActivity lists exactly one song
 * with album art. The song and art are set through static fields before the screen opens. The main
 * test picks the song from PostActivity's voice page and checks the returned path and duration. It
 * then delivers the result to PostActivity by hand, waits for the song and its art to upload, and
 * posts. The second test opens the screen with no songs and expects it to close.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** Local music: SelectMusicActivity lists MediaStore songs, returns the pick to the voice page (request 901), which posts it. */
@RunWith(RobolectricTestRunner.class)
public class SelectMusicTest extends AccountTestSupport {
    /**
     * A fresh folder is made for each test and deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** MediaStore audio rows and album art; set by each test before the screen opens. */
    static Object[] song;
    static String albumArt;

    /**
     * Album URIs (paths containing "/albums/") get one ALBUM_ART column. Any other query gets the
     * media columns with at most one row, taken from song.
     */
    public static class AudioProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().contains("/albums/")) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Albums.ALBUM_ART});
                if (albumArt != null) c.addRow(new Object[]{albumArt});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.ALBUM_ID});
            // The song array must follow the column order: _ID, DISPLAY_NAME, ARTIST, DATA,
            // DURATION, SIZE, ALBUM_ID.
            if (song != null) c.addRow(song);
            return c;
        }

        /**
         * The write methods change nothing and report no rows affected.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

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
    public void setUpMusic() throws Exception {
        signIn("1001");
        prefs.setPostFirst(true);
        // Permissions are granted up front, so the screens never stop to ask.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registered under MediaStore.AUTHORITY, the provider receives the app's MediaStore
        // queries.
        Robolectric.setupContentProvider(AudioProvider.class, MediaStore.AUTHORITY);
        // The statics survive from one test to the next, so they are reset here and each test sets
        // its own.
        song = null;
        albumArt = null;
    }

    /**
     * Writes size bytes that are zero except the first three, and returns the file. A size under 3
     * throws ArrayIndexOutOfBoundsException.
     */
    static File file(File f, int size, int first) throws Exception {
        byte[] b = new byte[size];
        b[0] = (byte) first;
        b[1] = (byte) 0xD8;
        b[2] = (byte) 0xFF;
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
        return f;
    }

    @Test
    public void picksALocalSongAndPostsIt() throws Exception {
        // The song file is 900 * 1000 = 900000 bytes.
        File mp3 = file(tmp.newFile("Band-Tune.mp3"), 900 * 1000, 0xFF);
        albumArt = file(tmp.newFile("art.jpg"), 64, 0xFF).getPath();
        // A duration of 215400 ms and album id "3" make the provider's single row.
        song = new Object[]{7, "Band-Tune.mp3", "Band", mp3.getPath(), 215400, mp3.length(), "3"};
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getPath()), new ShadowMediaPlayer.MediaInfo(215400, 0));

        AddActivity add = ImagePostTest.openChooser(this);
        tap(add, R.id.tv_image_and_text);
        PostActivity post = follow(waitForStarted(add), PostActivity.class);
        tap(post, R.id.ll_voice);
        ImagePostTest.waitForConfigTags(VoicePostTest.voicePage(post));

        VoicePostTest.tapIn(VoicePostTest.voicePage(post), R.id.tv_local_music);
        Intent open = shadowOf(post).getNextStartedActivityForResult().intent;
        SelectMusicActivity music = follow(open, SelectMusicActivity.class);
        RecyclerView list = music.findViewById(R.id.rc_music);
        // Measuring and laying out the list makes it bind position 0. Without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 1920);
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The display name "Band-Tune.mp3" is shown as "Tune.mp3".
        assertEquals("Tune.mp3", ((TextView) music.findViewById(R.id.tv_song)).getText().toString());
        assertEquals(View.VISIBLE, music.findViewById(R.id.music_bottom).getVisibility());
        tap(music, R.id.tv_post);
        assertTrue(music.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(music).getResultCode());
        Intent result = shadowOf(music).getResultIntent();
        assertEquals(mp3.getPath(), result.getStringExtra("song_path"));
        // 215400 ms becomes 215 seconds, with the fraction dropped.
        assertEquals(215, result.getIntExtra("song_duration", 0));

        // Robolectric does not pass a finished activity's result back on its own, so it is handed
        // to PostActivity here.
        shadowOf(post).receiveResult(open, shadowOf(music).getResultCode(), result);
        final View page = VoicePostTest.voicePage(post);
        waitUntil("the song and its art uploaded", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = 0;
                for (com.google.gson.JsonElement k : server.state().getAsJsonArray("files")) {
                    if (k.getAsString().startsWith("audio/1001_") || k.getAsString().startsWith("img/1001_")) n++;
                }
                // Exactly two files are expected: the song under "audio/1001_" and its album art
                // under "img/1001_".
                return n == 2;
            }
        });
        VoicePostTest.tapIn(page, R.id.tv_post);
        waitForToast("发布成功");
        assertTrue(post.isFinishing());

        JsonObject mine = ImagePostTest.newestPostOf(server.state(), "1001");
        assertEquals("1", mine.get("type").getAsString());
        assertEquals("215", mine.get("voice_duration").getAsString());
        assertEquals(1, mine.getAsJsonArray("imageurls").size());
        String url = mine.get("voiceurl").getAsString();
        // The part of voiceurl after "/files/" is the server's file key. The stored file must have
        // the same length as the local 900000-byte song.
        assertEquals(mp3.length(), server.file(url.substring(url.indexOf("/files/") + "/files/".length())).length);
    }

    @Test
    public void closesWithoutLocalMusic() throws Exception {
        SelectMusicActivity music = launch(SelectMusicActivity.class);
        // With no song rows, the screen shows a toast and closes itself.
        waitForToast("没有本地音乐");
        assertTrue(music.isFinishing());
    }
}
