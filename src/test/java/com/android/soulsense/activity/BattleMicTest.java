package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;

import com.android.soulsense.R;
import com.android.soulsense.custom.VoteDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The live battle room as a viewer: entered from the waiting room, it logs in to IM and joins the battle's group,
 * gets the battle state (status api), votes once a round, sends gifts and shows the players' events.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleMicTest extends ImTestSupport {

    private String call(String method, String path, String uid, FormBody form) throws Exception {
        Request.Builder b = new Request.Builder().url(server.url() + path).header("Authorization", "Bearer " + server.tokenFor(uid));
        Response r = new OkHttpClient().newCall("POST".equals(method) ? b.post(form).build() : b.build()).execute();
        String body = r.body().string();
        r.close();
        return body;
    }

    /** Round 1 votes of each rapper, as the room's vote api tells them. */
    private String votes() throws Exception {
        JsonArray l = new JsonParser().parse(call("GET", "api/battles/7002/vote?round=1&percent=1", "1001", null))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("vote_list");
        return l.get(0).getAsJsonObject().get("vote") + ":" + l.get(1).getAsJsonObject().get("vote");
    }

    /** A battle message of a player's screen to the battle's IM group (BattleMessenger's JSON in a Custom element). */
    private void playerSends(String uid, int type, String content) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("content", content);
        JsonObject elem = new JsonObject();
        elem.addProperty("type", "Custom");
        elem.addProperty("data", Base64.getEncoder().encodeToString(data.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray elems = new JsonArray();
        elems.add(elem);
        JsonObject msg = new JsonObject();
        msg.addProperty("id", "player-" + System.nanoTime());
        msg.addProperty("from", uid);
        msg.addProperty("to", "7002");
        msg.addProperty("conv", "Group");
        msg.add("elems", elems);
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "im/send").header("X-IM-User", uid)
                .header("X-IM-Sig", server.userSig(uid))
                .post(RequestBody.create(MediaType.parse("application/json"), msg.toString())).build()).execute().close();
    }

    private BattleMicActivity enterRoom() throws Exception {
        BattlePrepareActivity prepare = launch(BattlePrepareActivity.class,
                BattlePrepareTest.prepareIntent(app, BattlePrepareTest.battleJson(server.url(), "7002", prefs.getWxAccessToken())));
        Intent mic = waitForStarted(prepare);
        return follow(mic, BattleMicActivity.class);
    }

    private VoteDialog waitForVoteDialog() throws Exception {
        waitUntil("vote dialog", () -> ShadowDialog.getLatestDialog() instanceof VoteDialog && ShadowDialog.getLatestDialog().isShowing());
        return (VoteDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void viewerVotesOnceARoundSendsGiftsAndFollowsTheShow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // the second player (1002) has just ended round 1, as the players' screens report it
        call("POST", "api/battles/7002/status", "1002", new FormBody.Builder().add("type", "game").add("rapper_id", "1002")
                .add("status", "1").add("round", "1").add("is_finish", "1").build());
        signIn("1003");
        final BattleMicActivity room = enterRoom();
        waitForImLogin("1003");

        // the status says "vote now": the viewer votes for the first player
        VoteDialog vote = waitForVoteDialog();
        vote.findViewById(R.id.iv_vote_main).performClick();
        waitUntil("vote stored", () -> "1:0".equals(votes()));

        // a gift goes to the battle's group
        tap(room, R.id.iv_gift);
        PopupWindow gifts = shadowOf(app).getLatestPopupWindow();
        RecyclerView giftList = gifts.getContentView().findViewById(R.id.rv_card);
        giftList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        giftList.layout(0, 0, 480, giftList.getMeasuredHeight());
        giftList.getChildAt(0).findViewById(R.id.fl_content).performClick();
        waitUntil("gift in the group", () -> {
            for (JsonElement e : server.imMessages()) {
                JsonObject m = e.getAsJsonObject();
                if ("Group".equals(m.get("conv").getAsString()) && "7002".equals(m.get("to").getAsString())
                        && "1003".equals(m.get("from").getAsString()) && elemText(m, 0).contains("\"content\":\"101\"")
                        && elemText(m, 0).contains("\"type\":9")) return true;
            }
            return false;
        });

        // the first player starts the next round: the room narrates it
        playerSends("1001", 8, "2,开始");
        final RecyclerView chat = room.findViewById(R.id.rv_msg);
        waitUntil("narration", () -> {
            chat.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
            chat.layout(0, 0, 480, chat.getMeasuredHeight());
            return find(chat, room.getString(R.string.narrate_7)) != null;
        });
        gifts.dismiss();

        // back in the room in the same round, the vote of this round is kept: no second vote
        room.finish();
        idle();
        BattleMicActivity room2 = enterRoom();
        VoteDialog again = waitForVoteDialog();
        assertTrue(again != vote);
        // it opens showing the side chosen before (the first player's), and a tap on the other side sends nothing
        assertEquals(View.GONE, again.findViewById(R.id.iv_vote_sub).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_sub_name_finish).getVisibility());
        again.findViewById(R.id.iv_vote_sub).performClick();
        Thread.sleep(300);
        idle();
        assertEquals("1:0", votes());
        room2.finish();
    }
}
