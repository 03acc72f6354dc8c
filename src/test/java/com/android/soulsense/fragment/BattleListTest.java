/*
 * Tests the Battle page of the Discover tab against the test server. openBattleList navigates to
 * the page's RecyclerView, battleRow waits until a row with a given title is laid out, and battle
 * fetches one battle's data over HTTP as a given user. The test first subscribes user 1001 to
 * battle 7003 so the upcoming show lists one subscriber. It then checks each row's status tag,
 * replays battle 7000, and opens the waiting room of live battle 7002.
 */
package com.android.soulsense.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.AccountTestSupport;
import com.android.soulsense.activity.BattlePrepareActivity;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.modle.BattleInfo;
import com.android.soulsense.util.ListUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Discover tab -> Battle page: the battle list, replay of a finished battle, opening a battle's waiting room. */
@RunWith(RobolectricTestRunner.class)
public class BattleListTest extends AccountTestSupport {

    /** Home -> Discover tab -> the "Battle" title of its pager; the list on that page. */
    public static RecyclerView openBattleList(HomeActivity home) throws Exception {
        // After the click, the discover fragment is found under the tag made from this button's
        // id.
        home.findViewById(R.id.rb_enlightenment).performClick();
        idle();
        Fragment discover = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_enlightenment));
        // Pager titles are matched by text inside magic_indicator and clicked to switch pages.
        text(discover.getView().findViewById(R.id.magic_indicator), "Battle").performClick();
        idle();
        // Returns the list of the first child fragment that is a BattleFragment and fails if there
        // is none.
        for (Fragment f : discover.getChildFragmentManager().getFragments()) {
            if (f instanceof BattleFragment) {
                return f.getView().findViewById(R.id.rv_card);
            }
        }
        throw new AssertionError("no battle page");
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string, or
     * null if none does.
     */
    static TextView text(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The row of the battle with the given title, once the list shows it. */
    public static View battleRow(final RecyclerView list, final String title) throws Exception {
        // One-slot array so the Callable can hand the found row back.
        final View[] row = new View[1];
        waitUntil("battle row " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Measures 480 px wide with up to 100000 px of height and lays out at the measured
                // height, so rows far down the list are bound as children and can be searched.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, 480, list.getMeasuredHeight());
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView content = list.getChildAt(i).findViewById(R.id.tv_content);
                    if (content != null && title.equals(content.getText().toString())) {
                        row[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return row[0];
    }

    private JsonObject battle(String id, String uid) throws Exception {
        // Calls the battle info endpoint with a bearer token for uid and returns the response's
        // "data" object.
        Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "v2/api/battle/info?b_id=" + id)
                .header("Authorization", "Bearer " + server.tokenFor(uid)).build()).execute();
        JsonObject o = new JsonParser().parse(r.body().string()).getAsJsonObject().getAsJsonObject("data");
        r.close();
        return o;
    }

    @Test
    public void listShowsBattlesReplaysOneAndOpensAnother() throws Exception {
        signIn("1003");
        // someone has subscribed to the upcoming show, as its waiting room does
        Response sub = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "api/subscribe")
                .header("Authorization", "Bearer " + server.tokenFor("1001"))
                .post(new okhttp3.FormBody.Builder().add("type", "battle").add("content", "{\"battle_id\":7003}").build()).build()).execute();
        sub.close();
        HomeActivity home = launch(HomeActivity.class);
        RecyclerView list = openBattleList(home);

        // each status has its own tag; the upcoming one shows its subscribers, the replay its plays
        View upcoming = battleRow(list, "积分赛 第一场");
        assertEquals(home.getString(R.string.not_start), ((TextView) upcoming.findViewById(R.id.tv_tag)).getText().toString());
        View show = battleRow(list, "表演赛 预告");
        assertEquals(View.VISIBLE, show.findViewById(R.id.tv_subcrib).getVisibility());
        assertEquals("1", ((TextView) show.findViewById(R.id.tv_num)).getText().toString());
        final View replay = battleRow(list, "淘汰赛 回放");
        assertEquals(home.getString(R.string.play_back), ((TextView) replay.findViewById(R.id.tv_tag)).getText().toString());
        assertEquals("12", ((TextView) replay.findViewById(R.id.tv_num)).getText().toString());
        View live = battleRow(list, "积分赛 直播");
        assertEquals(home.getString(R.string.living), ((TextView) live.findViewById(R.id.tv_tag)).getText().toString());

        // replay: the play is counted by the server, the clips play through the vod player (the stand-in plays
        // nothing and ends at once), then the row shows its cover again
        replay.findViewById(R.id.fl_layer).performClick();
        waitUntil("play counted", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The replay row showed 12 plays, so a count of 13 proves the server counted this
                // play.
                return battle("7000", "1003").get("play_cnt").getAsInt() == 13;
            }
        });
        waitUntil("replay ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // fl_layer visible again means playback has ended and the cover is back.
                return replay.findViewById(R.id.fl_layer).getVisibility() == View.VISIBLE;
            }
        });
        // After playback the row shows a duration of one second, hides ll_music, and no activity
        // was started.
        assertEquals(ListUtil.formatSeconds(1), ((TextView) replay.findViewById(R.id.tv_duration)).getText().toString());
        assertEquals(View.GONE, replay.findViewById(R.id.ll_music).getVisibility());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // a live battle opens its waiting room with the battle
        battleRow(list, "积分赛 直播").performClick();
        Intent prepare = shadowOf(home).getNextStartedActivity();
        assertNotNull(prepare);
        assertEquals(BattlePrepareActivity.class.getName(), prepare.getComponent().getClassName());
        assertEquals("7002", ((BattleInfo) prepare.getSerializableExtra("battle_info")).getB_id());
    }
}
