/*
 * Builds the waiting room's intent from the server's own battle info, fetched over HTTP with a
 * user's token, and launches BattlePrepareActivity with it. The tests check the countdown,
 * subscribing once and the refusal of a subscription, and the jump into BattleMicActivity once
 * less than a minute is left. battleJson and prepareIntent are package-visible so that
 * BattlePlayTest can open a battle the same way.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.custom.countdown.BattleCountdown;
import com.android.soulsense.modle.BattleInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Battle waiting room: countdown by the server clock, subscribe, and the jump into the battle screen. */
@RunWith(RobolectricTestRunner.class)
public class BattlePrepareTest extends AccountTestSupport {

    /** The battle as the list hands it to the waiting room (v2/api/battle/info, seen by uid). */
    static JsonObject battleJson(String url, String id, String token) throws Exception {
        // Calls the api directly rather than through the app, so the answer is the battle as the
        // token's user sees it, with fields such as subscribed that depend on that user.
        Response r = new OkHttpClient().newCall(new Request.Builder().url(url + "v2/api/battle/info?b_id=" + id)
                .header("Authorization", "Bearer " + token).build()).execute();
        // Returns the mutable data object, so a test can change fields such as start_time or b_id
        // before the activity gets them.
        JsonObject o = new JsonParser().parse(r.body().string()).getAsJsonObject().getAsJsonObject("data");
        r.close();
        return o;
    }

    static Intent prepareIntent(android.content.Context context, JsonObject battle) {
        // Gson maps the JSON keys onto BattleInfo, which is put under battle_info, the extra that
        // the tests also read back from the started screens.
        return new Intent(context, BattlePrepareActivity.class)
                .putExtra("battle_info", new Gson().fromJson(battle, BattleInfo.class));
    }

    @Test
    public void viewerSubscribesWhileTheCountdownRuns() throws Exception {
        signIn("1001");
        BattlePrepareActivity room = launch(BattlePrepareActivity.class,
                prepareIntent(app, battleJson(server.url(), "7003", prefs.getWxAccessToken())));
        waitUntil("countdown", () -> ((BattleCountdown) room.findViewById(R.id.chronometer)).isRunning());
        long left = ((BattleCountdown) room.findViewById(R.id.chronometer)).getRemainTime();
        // 7200000 ms is two hours; the range allows up to ten seconds to pass between the server
        // seed and this read.
        assertTrue("left " + left, left > 7190000 && left <= 7200000);
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_subscribe).getVisibility());

        tap(room, R.id.iv_subscribe);
        waitForToast("订阅成功");
        assertEquals(1, battleJson(server.url(), "7003", prefs.getWxAccessToken()).get("subscribed").getAsInt());
        // subscribed is kept: a second tap sends nothing more
        ShadowToast.reset();
        tap(room, R.id.iv_subscribe);
        // The sleep gives a background request time to run, and idle then delivers its result on
        // the main looper; zero toasts after that means the second tap was not answered.
        Thread.sleep(200);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        // Read as another user, the battle's subscribe count is 1, so the repeated tap did not
        // count twice.
        assertEquals(1, battleJson(server.url(), "7003", server.tokenFor("1002")).get("subscribe_cnt").getAsInt());
        assertTrue(!room.isFinishing());
    }

    @Test
    public void countdownUnderAMinuteOpensTheBattle() throws Exception {
        signIn("1003");
        JsonObject battle = battleJson(server.url(), "7002", prefs.getWxAccessToken());
        // start_time is in whole seconds: 70 s ahead puts the countdown just over a minute, so
        // nothing opens at first.
        battle.addProperty("start_time", System.currentTimeMillis() / 1000 + 70);
        BattlePrepareActivity room = launch(BattlePrepareActivity.class, prepareIntent(app, battle));
        waitUntil("countdown", () -> ((BattleCountdown) room.findViewById(R.id.chronometer)).isRunning());
        assertEquals(null, shadowOf(room).getNextStartedActivity());
        // Advancing the main looper's clock by 12 s brings the remaining time to about 58 s, under
        // the one-minute mark, and the room starts the battle screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Intent next = shadowOf(room).getNextStartedActivity();
        assertEquals(BattleMicActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7002", ((BattleInfo) next.getSerializableExtra("battle_info")).getB_id());
        // "time" is the server clock (whole seconds) minus the device clock: here the same clock, so a few seconds at most
        long time = next.getLongExtra("time", -99999);
        // The lower bound allows for the server dropping milliseconds and for the delay before the
        // start; the upper bound allows small clock jitter.
        assertTrue("time " + time, time > -5000 && time < 1000);
        assertTrue(room.isFinishing());
    }

    @Test
    public void aRefusedSubscriptionIsNotKept() throws Exception {
        signIn("1001");
        // a battle the server no longer has: the subscribe call is answered with an error code
        JsonObject battle = battleJson(server.url(), "7003", prefs.getWxAccessToken());
        // Only the client's copy changes: the server knows no battle 7999, while start_time stays
        // as it was.
        battle.addProperty("b_id", "7999");
        BattlePrepareActivity room = launch(BattlePrepareActivity.class, prepareIntent(app, battle));
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_subscribe).getVisibility());

        tap(room, R.id.iv_subscribe);
        waitUntil("an answer to the subscription", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("订阅失败", ShadowToast.getTextOfLatestToast());
        // The preference key joins b_id, start_time and uid; it is false, so the failed call did
        // not mark the battle as subscribed.
        assertFalse(prefs.getBoolean("7999" + battle.get("start_time").getAsLong() + "1001"));
        // nothing is kept: a second tap asks the server again
        ShadowToast.reset();
        tap(room, R.id.iv_subscribe);
        waitForToast("订阅失败");
    }
}
