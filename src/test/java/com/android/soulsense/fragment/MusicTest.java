/*
 * Plays music from the Discover tab's Music page, which is turned on in prefs before the home
 * screen starts. The row click only records a start of MediaPlayerService, so the test builds that
 * service itself from the recorded intent. It reads the service's private mediaPlayer by
 * reflection to watch the shadow player. ShadowMediaPlayer is given media info for the song URL so
 * playback can run out and the next song take over. The bar click also only records commands, and
 * the test feeds them to the same service in order.
 */
package com.android.soulsense.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.modle.MusicInfo;
import com.android.soulsense.service.MediaPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Discover tab, Music page (shown when the music setting is on): play a song of the list, the next one follows, pause it from the bar. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends DiscoverTestSupport {

    @Test
    public void playASongAndPauseItFromTheBar() throws Exception {
        prefs.setMusicShow(true);
        HomeActivity[] home = new HomeActivity[1];
        EnlightenmentFragment discover = openDiscover(home);
        textIn(discover.getView().findViewById(R.id.magic_indicator), "Music").performClick();
        idle();
        final View view = page(discover, MusicFragment.class).getView();
        RecyclerView list = view.findViewById(R.id.rv_card);
        String song = server.url() + "files/seed/beat.mp3";
        // MediaInfo(3000, 10) sets a duration of 3000 ms and a preparation delay of 10 ms. The
        // shadow player needs it registered for this data source before the service sets it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(3000, 10));

        // waitForText returns the title view once the list has been laid out, and clicking the row
        // that contains it starts playback.
        list.findContainingItemView(waitForText(list, "Silence")).performClick();
        Intent start = shadowOf(home[0]).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), start.getComponent().getClassName());
        // The intent carries the whole two-song list, keyed music_list_item plus an index. Item 0
        // is the song registered above.
        assertEquals(2, start.getIntExtra("music_list_size", 0));
        assertEquals(song, ((MusicInfo) start.getSerializableExtra("music_list_item0")).getPlay_url());
        ServiceController<MediaPlayerService> service = Robolectric.buildService(MediaPlayerService.class, start).create();
        // startCommand(0, 1) delivers the start intent with start id 1. The pause commands below
        // continue the ids from 2.
        service.startCommand(0, 1);
        final ShadowMediaPlayer player = shadowOf(playerOf(service.get()));
        assertEquals(DataSource.toDataSource(song), player.getDataSource());
        // the service reports the progress; the bar shows the song, then the next one when the first ends
        final View bar = (View) view.findViewById(R.id.iv_cover).getParent(); // the rows are rl_root too
        final ProgressBar progress = view.findViewById(R.id.pb_progress);
        for (final String title : new String[] {"Silence", "Echo"}) {
            waitUntil(title + " playing with progress on the bar", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Each poll advances the main looper's clock by 500 ms, so the 3000 ms song
                    // plays out and the bar moves from Silence to Echo. The progress bar's max
                    // must equal the registered duration.
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                    return player.getState() == ShadowMediaPlayer.State.STARTED && progress.getMax() == 3000
                            && title.equals(((TextView) bar.findViewById(R.id.tv_title)).getText().toString());
                }
            });
        }

        // a tap on the bar pauses
        bar.performClick();
        Intent command;
        int startId = 2;
        // Every service start recorded by the bar tap must be a pause. Each one is delivered to
        // the same service with an increasing start id until the queue is empty, and the player
        // must then be paused.
        while ((command = shadowOf(home[0]).getNextStartedService()) != null) {
            assertEquals("pause", command.getStringExtra("music_status"));
            service.withIntent(command).startCommand(0, startId++);
        }
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    }

    private static MediaPlayer playerOf(MediaPlayerService service) throws Exception {
        // mediaPlayer is a private field of the service, so it is read by reflection after making
        // it accessible.
        Field field = MediaPlayerService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service);
    }
}
