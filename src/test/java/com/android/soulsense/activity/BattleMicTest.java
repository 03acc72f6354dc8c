package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.custom.VoteDialog;
import com.android.soulsense.fragment.BattleListTest;
import com.android.soulsense.fragment.DiscoverTestSupport;
import com.android.soulsense.util.AppPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The live battle on three devices: player 1 (1001) and player 2 (1002) each in a JVM of their own ({@link Device}), the
 * viewer (1003) in this one. Each goes Home -> Discover -> Battle -> the live battle's row -> waiting room -> battle
 * screen, and the screens play all three rounds with each other through the IM relay of the backend stand-in. The
 * viewer votes once a round (player 1, player 2, player 1), sends a gift and fires the big gun; every screen announces
 * player 1 as the winner and shows the final dialog; the server holds the viewer's three votes.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleMicTest extends ImTestSupport {

    private static final int[] PICKS = {R.id.iv_vote_main, R.id.iv_vote_sub, R.id.iv_vote_main};

    /** A player's device, started by the test below in a JVM of its own (battle.uid, battle.host, battle.token). */
    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void play() throws Exception {
            String uid = System.getProperty("battle.uid");
            AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
            prefs.setHost(System.getProperty("battle.host"));
            signIn(prefs, System.getProperty("battle.token"), uid);
            BattleMicTest.play(null);
        }
    }

    private Process device(String uid) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xmx2g",
                "-Drobolectric.usePreinstrumentedJars=false", "-Dbattle.uid=" + uid, "-Dbattle.host=" + server.url(),
                "-Dbattle.token=" + server.tokenFor(uid),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "org.junit.runner.JUnitCore", Device.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/battle-" + uid + ".log")).start();
    }

    private static void ended(Process device, String uid) throws Exception {
        if (!device.waitFor(10, TimeUnit.MINUTES) || device.exitValue() != 0) {
            fail("device " + uid + " failed:\n" + log(uid));
        }
    }

    private static String log(String uid) throws Exception {
        return new String(Files.readAllBytes(new File("target/battle-" + uid + ".log").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void playersAndViewerPlayAllRoundsToTheWinner() throws Exception {
        Process player1 = device("1001");
        Process player2 = device("1002");
        try {
            signIn("1003");
            String sender = play(PICKS);
            ended(player1, "1001");
            ended(player2, "1002");
            // the players' screens name the gift's sender as the viewer's own screen does
            for (String uid : new String[]{"1001", "1002"}) {
                assertTrue(log(uid), log(uid).contains("gift from " + sender + "\n"));
            }
            // the server holds one vote a round from the viewer
            assertEquals("1001,1002,1001", votesOf("1003"));
        } finally {
            player1.destroy();
            player2.destroy();
        }
    }

    /** The viewer's vote of each round, as the room's vote api tells them. */
    private String votesOf(String uid) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int round = 1; round <= 3; round++) {
            Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "api/battles/7002/vote?round=" + round)
                    .header("Authorization", "Bearer " + server.tokenFor(uid)).build()).execute();
            JsonArray l = new JsonParser().parse(r.body().string()).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("vote_list");
            for (JsonElement e : l) {
                JsonObject v = e.getAsJsonObject();
                if (v.get("vote").getAsInt() == 1) s.append(s.length() > 0 ? "," : "").append(v.get("user_id").getAsString());
            }
        }
        return s.toString();
    }

    /**
     * Opens the live battle from the Discover tab and plays it until the final dialog. With picks (the viewer's votes)
     * it also sends a gift and returns the sender's name its own screen shows; else it prints the sender's name of the
     * first gift the screen shows.
     */
    static String play(int[] picks) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = BattleListTest.openBattleList(home);
        BattleListTest.battleRow(list, "积分赛 直播").performClick();
        BattleMicActivity room = next(next(home, BattlePrepareActivity.class), BattleMicActivity.class);

        final VoteDialog[] vote = new VoteDialog[1];
        final int[] voted = {0};
        final Dialog[] result = new Dialog[1];
        final String[] gift = new String[1];
        runUntil("the final dialog", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof VoteDialog) vote[0] = (VoteDialog) d;
                if (d.isShowing() && d.findViewById(R.id.iv_know) != null) result[0] = d;
            }
            if (picks != null && vote[0] != null && vote[0].isShowing() && voted[0] < picks.length
                    && vote[0].findViewById(R.id.iv_vote_main).getVisibility() == View.VISIBLE
                    && vote[0].findViewById(R.id.iv_vote_sub).getVisibility() == View.VISIBLE) {
                vote[0].findViewById(picks[voted[0]++]).performClick();
            }
            if (picks != null && voted[0] == 1 && gift[0] == null) {
                room.findViewById(R.id.iv_gift).performClick();
                PopupWindow gifts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                RecyclerView giftList = gifts.getContentView().findViewById(R.id.rv_card);
                giftList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
                giftList.layout(0, 0, 480, giftList.getMeasuredHeight());
                giftList.getChildAt(0).findViewById(R.id.fl_content).performClick();
                gifts.dismiss();
                // twenty shots of the gun fire the big gun
                for (int i = 0; i < 20; i++) room.findViewById(R.id.iv_gun).performClick();
            }
            TextView bar = DiscoverTestSupport.textIn(room.findViewById(R.id.gift_layout), "送出");
            if (gift[0] == null && bar != null) {
                // the gift's name already says 送出了, the bar adds no second 送出
                String said = bar.getText().toString();
                assertEquals(said, said.indexOf("送出"), said.lastIndexOf("送出"));
                gift[0] = said.split("\n")[0];
            }
            // the last round's tally may come back after the final dialog (both messages can come in one poll)
            return result[0] != null && allRoundsCounted(room);
        });
        assertEquals(picks == null ? 0 : 3, voted[0]);
        assertEquals("小明", ((TextView) result[0].findViewById(R.id.tv_name)).getText().toString());
        assertTrue(result[0].findViewById(R.id.tv_name).isShown());
        assertEquals(View.VISIBLE, result[0].findViewById(R.id.ll_over).getVisibility());
        assertEquals(room.getString(R.string.aggregate_score, 2, 1), ((TextView) room.findViewById(R.id.tv_aggregate_score)).getText().toString());
        if (picks != null) {
            // the big gun's popup has come and gone, and the gun takes shots again
            PopupWindow gun = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(gun.getContentView().findViewById(R.id.container) != null && !gun.isShowing());
            assertTrue(room.findViewById(R.id.iv_gun).isClickable());
        }
        System.out.println("gift from " + gift[0]);
        return gift[0];
    }

    /** Whether the screen's aggregate score counts all three rounds (the two sides' wins add up to three). */
    private static boolean allRoundsCounted(Activity room) {
        CharSequence score = ((TextView) room.findViewById(R.id.tv_aggregate_score)).getText();
        for (int wins = 0; wins <= 3; wins++) {
            if (room.getString(R.string.aggregate_score, wins, 3 - wins).contentEquals(score)) return true;
        }
        return false;
    }

    /** The screen that the activity starts, once it has started it. */
    private static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        final Intent[] next = new Intent[1];
        runUntil("a started " + type.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * Lets the device run until the condition holds: its clock (the screens' timers) 250 ms a turn, the relay and the
     * server on theirs.
     */
    private static void runUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 600000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }
}
