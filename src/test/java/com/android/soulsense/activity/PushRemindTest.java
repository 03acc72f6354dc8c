/*
 * Checks that PushRemindActivity reads the four reminder switches from the server and writes each
 * tap back. The test first changes the follow setting directly on the server with the signed-in
 * token. It then opens the screen, taps two switches, and reads both the preferences and the
 * server's push/get answer to confirm the change was stored in both places.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.soulsense.R;
import com.android.soulsense.custom.SlideButton;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Push settings (PushRemindActivity from settings): the four switches show the server's state and a tap stores it there. */
@RunWith(RobolectricTestRunner.class)
public class PushRemindTest extends AccountTestSupport {

    @Test
    public void switchesFollowAndSetTheServerState() throws Exception {
        signIn("1001");
        // follow reminders were turned off elsewhere (e.g. another phone)
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "v2/api/push/set")
                .header("Authorization", "Bearer " + prefs.getWxAccessToken())
                .post(new FormBody.Builder().add("follow", "0").build()).build()).execute().close();
        final PushRemindActivity page = launch(PushRemindActivity.class);
        // The wait holds until both the preference and the switch show follow as off.
        waitUntil("server state", () -> !prefs.isFollowRemind() && !((SlideButton) page.findViewById(R.id.sb_follow)).isOpen());
        assertTrue(((SlideButton) page.findViewById(R.id.sb_comments)).isOpen());

        // The comments switch starts open, so this tap turns it off.
        tap(page, R.id.sb_comments);
        waitUntil("comment off stored", () -> !prefs.isCommentRemind());
        assertEquals(0, push().get("comment").getAsInt());
        tap(page, R.id.sb_follow);
        waitUntil("follow on stored", () -> prefs.isFollowRemind());
        assertEquals(1, push().get("follow").getAsInt());
        // Turning follow on does not bring back the comments switch.
        assertFalse(((SlideButton) page.findViewById(R.id.sb_comments)).isOpen());
    }

    /**
     * Posts an empty form to push/get with the signed-in token and returns the "data" object. Its
     * fields hold 1 for on and 0 for off.
     */
    private JsonObject push() throws Exception {
        String body = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "v2/api/push/get")
                .header("Authorization", "Bearer " + prefs.getWxAccessToken())
                .post(new FormBody.Builder().build()).build()).execute().body().string();
        return new com.google.gson.JsonParser().parse(body).getAsJsonObject().getAsJsonObject("data");
    }
}
