/*
 * Checks the card detail screen, opened by a tap on a feed row or launched directly with an id
 * extra. The first test toggles cool and sexy and waits for the tab titles, the counters and the
 * cool list to follow the server, then reports the post through the share sheet and reads the
 * stored report from the server's state. The other tests open the comment tab by id, close on an
 * id the server does not have, and play a voice card's audio from the picture viewer. The static
 * helpers read texts from the view tree and the tab fragments so that the tests can poll them with
 * waitUntil.
 */
package com.android.soulsense.activity;

import static com.android.soulsense.fragment.HomeFeedTest.page;
import static com.android.soulsense.fragment.HomeFeedTest.row;
import static com.android.soulsense.fragment.HomeFeedTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.custom.VoiceView;
import com.android.soulsense.fragment.AllCardFragment;
import com.android.soulsense.fragment.CommentFragment;
import com.android.soulsense.fragment.CoolAndSexyFragment;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Card detail: opened from the feed or by id; cool/sexy toggles with counts and lists, comments tab, report. */
@RunWith(RobolectricTestRunner.class)
public class CardDetailTest extends AccountTestSupport {

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** True when the view tree shows a text view with exactly this text. */
    static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also matches a substring without regard to case, so the exact-equality
        // check below keeps a title such as 酷 1 from matching 酷 10.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // isShown skips views that are hidden or have a hidden parent; every match is assumed
            // to be a TextView.
            if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the rows (view id) in the list of the detail's tab fragment of this type. */
    static List<String> tabRows(CardDetailActivity detail, Class<? extends Fragment> type, int index, int id) {
        List<String> texts = new ArrayList<>();
        // n counts only fragments of the requested type, so index 0 selects the first such
        // fragment in the manager's order.
        int n = 0;
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && n++ == index) {
                RecyclerView list = f.getView().findViewById(R.id.rv_card);
                // Only rows the list has laid out as children are read, and rows without a view of
                // that id are skipped.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView t = list.getChildAt(i).findViewById(id);
                    if (t != null) {
                        texts.add(t.getText().toString());
                    }
                }
            }
        }
        return texts;
    }

    static void waitForShown(final View root, final String text) throws Exception {
        waitUntil("\"" + text + "\" shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(root, text);
            }
        });
    }

    @Test
    public void openFromTheFeedToggleFeelsAndReport() throws Exception {
        signIn("1002");
        HomeActivity home = launch(HomeActivity.class);
        RecyclerView feed = page(home, AllCardFragment.class).getView().findViewById(R.id.rv_card);
        waitForRow(feed, "第一条动态，大家好");
        row(feed, "第一条动态，大家好").performClick();
        final CardDetailActivity detail = follow(shadowOf(home).getNextStartedActivity(), CardDetailActivity.class);
        final View tabs = detail.findViewById(R.id.magic_indicator);
        assertEquals("#今日说唱#  第一条动态，大家好", text(detail, R.id.tv_desc));
        assertEquals("小明", text(detail, R.id.tv_name));
        // The tab titles carry the counts: cool, sexy and comments, which is the order the view
        // pager's pages follow.
        assertTrue(shows(tabs, "酷 0") && shows(tabs, "性感 0") && shows(tabs, "评论 1"));

        // cool: count and tab title go up, the cool list shows the user; sexy on and off again
        tap(detail, R.id.tv_cool);
        // Polled, because the tab title changes only after the server answers the toggle.
        waitForShown(tabs, "酷 1");
        assertEquals("1", text(detail, R.id.tv_cool));
        waitUntil("cool list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabRows(detail, CoolAndSexyFragment.class, 0, R.id.tv_name).contains("小红");
            }
        });
        tap(detail, R.id.tv_sexy);
        waitForShown(tabs, "性感 1");
        // A second tap on sexy undoes the first, so both the title and the counter go back to 0.
        tap(detail, R.id.tv_sexy);
        waitForShown(tabs, "性感 0");
        assertEquals("0", text(detail, R.id.tv_sexy));

        // report from the share sheet
        tap(detail, R.id.iv_share);
        PopupWindow share = shadowOf(app).getLatestPopupWindow();
        share.getContentView().findViewById(R.id.fl_report).performClick();
        // Idling lets the report popup that the share sheet's tap opened come up before it is read
        // as the latest popup.
        idle();
        final PopupWindow report = shadowOf(app).getLatestPopupWindow();
        RecyclerView reasons = report.getContentView().findViewById(R.id.rv_msg);
        // The popup's list has no children until it is measured and laid out: 480 px wide and at
        // most 800 px high is enough for the row used next.
        reasons.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        reasons.layout(0, 0, 480, reasons.getMeasuredHeight());
        reasons.getChildAt(1).performClick(); // "垃圾广告" (row 0 is the refresh header)
        waitForToast("举报成功");
        JsonElement stored = server.state().getAsJsonArray("reports").get(0);
        assertEquals("post", stored.getAsJsonObject().get("type").getAsString());
        // The report's content is itself a JSON string that names the reported post.
        assertEquals("{\"post_id\":\"3001\"}", stored.getAsJsonObject().get("content").getAsString());
        assertEquals("垃圾广告", stored.getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void openByIdOnTheCommentTab() throws Exception {
        signIn("1001");
        // The subtype extra selects the tab the detail opens on.
        Intent intent = new Intent(app, CardDetailActivity.class).putExtra("id", "3001").putExtra("subtype", "comment");
        final CardDetailActivity detail = launch(CardDetailActivity.class, intent);
        waitUntil("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "小明".equals(text(detail, R.id.tv_name));
            }
        });
        // Item 2 is the third page, the comments tab.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.view_pager)).getCurrentItem());
        waitUntil("the comments", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Searches the joined row texts, so the check holds wherever in a row's text the
                // comment appears.
                return tabRows(detail, CommentFragment.class, 0, R.id.tv_comment).toString().contains("写得好");
            }
        });
    }

    @Test
    public void openByIdOfADeletedPostCloses() throws Exception {
        signIn("1001");
        // No post has id 9999, so the detail closes itself once the lookup fails.
        final CardDetailActivity detail = launch(CardDetailActivity.class,
                new Intent(app, CardDetailActivity.class).putExtra("id", "9999"));
        waitUntil("finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
    }

    @Test
    public void aVoiceCardsCoverPlaysItsAudio() throws Exception {
        String voice = server.url() + "files/seed/beat.mp3";
        // Registers a 3000 ms duration with no preparation delay for the voice url, so the shadow
        // media player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // User 1002 posts a voice card straight to the api with a voice_duration of 25 and a cover
        // picture; the test then reads it as user 1001.
        okhttp3.Response posted = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(server.url() + "v2/api/add/post")
                .header("Authorization", "Bearer " + server.tokenFor("1002"))
                .post(new okhttp3.FormBody.Builder().add("content", "一段语音").add("tag", "说唱").add("type", "1").add("voice", voice)
                        .add("voice_duration", "25").add("url", server.url() + "files/seed/a.png").build()).build()).execute();
        assertEquals(200, posted.code());
        posted.close();
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        RecyclerView feed = page(home, AllCardFragment.class).getView().findViewById(R.id.rv_card);
        waitForRow(feed, "一段语音");

        // the cover opens the picture viewer, whose voice bubble shows the card's duration and plays its audio
        row(feed, "一段语音").findViewById(R.id.ll_cover).performClick();
        PicActivity pic = follow(shadowOf(home).getNextStartedActivity(), PicActivity.class);
        View bubble = pic.findViewById(R.id.vv_voice);
        assertTrue(bubble.isShown());
        // The bubble shows the posted duration, 25, followed by the app's quotes string.
        assertEquals("25" + pic.getString(R.string.quotes), text(pic, R.id.tv_duration));
        bubble.findViewById(R.id.ll_contant).performClick();
        // Reflection reads VoiceView's private mediaPlayer so its shadow can report the data
        // source and state.
        Field field = VoiceView.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        ShadowMediaPlayer player = shadowOf((MediaPlayer) field.get(bubble));
        assertEquals(DataSource.toDataSource(voice), player.getDataSource());
        // The bubble's tap has gone from setting the source through to playback: the player is in
        // the started state.
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
