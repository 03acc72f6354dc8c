/*
 * Exercises ChatActivity against the IM relay of the test server. openChat starts the chat the way
 * other screens do and waits for its IM login; each test then sends or receives messages and
 * checks both the screen and what the server recorded. Block relations are set up over the app's
 * HTTP API, using OkHttp with a bearer token for the other user. The blocked tests assert that a
 * send fails with the matching tip and that nothing reaches the server. Several tests wait for
 * late asynchronous tips so that no reply from one test arrives during the next.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.android.soulsense.R;
import com.android.soulsense.custom.mediapicker.PickerActivity;
import com.android.soulsense.custom.mediapicker.entity.Media;
import com.android.soulsense.util.ActivityLauncher;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Private chat: ChatActivity as ActivityLauncher.startChatActivity opens it, over the IM relay of the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ImTestSupport {

    /** Opens the chat with the peer as the profile/inbox screens do, and waits for the IM login it does with the usersig. */
    private ChatActivity openChat(String peer, String nick) throws Exception {
        // A plain Activity serves as the caller so that its shadow records the intent
        // startChatActivity builds, which is then followed into the chat screen.
        android.app.Activity caller = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ActivityLauncher.startChatActivity(caller, peer, nick, "", 0, 0);
        ChatActivity chat = follow(shadowOf(caller).getNextStartedActivity(), ChatActivity.class);
        // The login checked for is the one made with the signed-in user's id from prefs.
        waitForImLogin(prefs.getUserId());
        return chat;
    }

    /**
     * Polls until the server holds a message from one user to the other with the given content. It
     * then looks the message up once more to return it, because the Callable can only report a
     * boolean.
     */
    private JsonObject waitForMessage(final String from, final String to, final String content) throws Exception {
        waitUntil("message " + content, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lastMessage(from, to, content) != null;
            }
        });
        return lastMessage(from, to, content);
    }

    @Test
    public void logsInAndSendsTextAndYo() throws Exception {
        signIn("1001");
        // the session starts on the home screen, which stores my nickname
        launch(HomeActivity.class);
        // The nickname stored by the home screen is what the sent message's custom element must
        // carry below.
        waitUntil("my nickname", () -> "小明".equals(prefs.getNicName()));
        ChatActivity chat = openChat("1002", "小红");

        type(chat, R.id.et_input, "你好");
        tap(chat, R.id.tv_send);
        JsonObject sent = waitForMessage("1001", "1002", "你好");
        // Element 1 of a sent text is a Custom element holding the sender's id and nickname as
        // JSON, checked here by substring.
        assertEquals("Custom", sent.getAsJsonArray("elems").get(1).getAsJsonObject().get("type").getAsString());
        assertTrue(elemText(sent, 1).contains("\"userId\":\"1001\""));
        assertTrue(elemText(sent, 1).contains("\"nickName\":\"小明\""));
        // A successful send clears the input.
        assertEquals("", ((EditText) chat.findViewById(R.id.et_input)).getText().toString());
        waitForText(chat.getWindow().getDecorView(), "你好");

        tap(chat, R.id.iv_chat_yo);
        // The Yo is found by its content "PrivateLetter_Yo_" and goes out as a Face element at
        // index 0.
        JsonObject yo = waitForMessage("1001", "1002", "PrivateLetter_Yo_");
        assertEquals("Face", yo.getAsJsonArray("elems").get(0).getAsJsonObject().get("type").getAsString());
        // a second Yo within the interval (3 s) is held back
        tap(chat, R.id.iv_chat_yo);
        // The refusal shows only as a toast; the count below confirms that no second Yo reached
        // the server.
        waitForToast(chat.getString(R.string.send_too_frequent));
        // 你好, the report tip the first text brings (shown to the peer), the Yo
        assertEquals(3, server.imMessages().size());
    }

    @Test
    public void showsTheMessageOfThePeer() throws Exception {
        signIn("1001");
        ChatActivity chat = openChat("1002", "小红");

        // Once the peer's text shows, the C2C conversation with 1002 must have no unread messages
        // left, because the open chat has marked it read.
        peerSend("1002", "1001", text("在吗"));
        waitForText(chat.getWindow().getDecorView(), "在吗");
        assertEquals(0, new com.tencent.imsdk.ext.message.TIMConversationExt(com.tencent.imsdk.TIMManager.getInstance()
                .getConversation(com.tencent.imsdk.TIMConversationType.C2C, "1002")).getUnreadMessageNum());
    }

    @Test
    public void sendsThePickedImage() throws Exception {
        signIn("1001");
        ChatActivity chat = openChat("1002", "小红");

        tap(chat, R.id.iv_album);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(PickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker must be asked for select mode 100.
        assertEquals(100, pick.getIntExtra("select_mode", 0));

        // An 8x8 PNG written to the cache dir gives a real file whose bytes can be compared after
        // upload.
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ArrayList<Media> picked = new ArrayList<>();
        picked.add(new Media(photo.getPath(), "photo.png", 0, 1, photo.length(), 1, "", 0, "8", "8"));
        // The second entry points at a file that was never written, with size 0, to reach the
        // file-not-exist path.
        picked.add(new Media(new File(app.getCacheDir(), "gone.png").getPath(), "gone.png", 0, 1, 0, 2, "", 0, "8", "8"));
        // The result is delivered under request code 19901026, with the picked list under
        // "select_result", in the shape the picker returns.
        shadowOf(chat).receiveResult(pick, 19901026, new Intent().putParcelableArrayListExtra("select_result", picked));
        // the missing file is refused, the other one is uploaded and sent
        waitForToast(chat.getString(R.string.chat_file_not_exist));
        waitUntil("image message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lastMessage("1001", "1002", "") != null;
            }
        });
        JsonObject image = lastMessage("1001", "1002", "").getAsJsonArray("elems").get(0).getAsJsonObject();
        assertEquals("Image", image.get("type").getAsString());
        // Fetches the upload from the server's im/file path by the image element's uuid; its bytes
        // must equal the PNG's exactly.
        Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "im/file/" + image.get("uuid").getAsString()).build()).execute();
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(photo.toPath()), r.body().bytes()));
    }

    @Test
    public void sendToAPeerWhoBlockedMeShowsTheTip() throws Exception {
        // the peer blocks 1001 with the app's black API
        Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "v2/api/im/black")
                .header("Authorization", "Bearer " + server.tokenFor("1002"))
                .post(new FormBody.Builder().add("user_id", "1001").build()).build()).execute();
        assertTrue(r.body().string().contains("\"state\":1"));
        // The block exists before 1001 signs in, so the chat opens onto an existing block.
        signIn("1001");
        ChatActivity chat = openChat("1002", "小红");

        type(chat, R.id.et_input, "hi");
        tap(chat, R.id.tv_send);
        // The blocked send shows the peer-block tip, nothing is stored on the server, and the
        // message's failed mark becomes visible.
        waitForText(chat.getWindow().getDecorView(), chat.getString(R.string.eachother_black_me));
        assertNull(lastMessage("1001", "1002", ""));
        View failed = chat.findViewById(R.id.iv_send_failed);
        assertEquals(View.VISIBLE, failed.getVisibility());
    }

    @Test
    public void blockingThePeerFromTheMenuRefusesMySends() throws Exception {
        signIn("1001");
        ChatActivity chat = openChat("1002", "小红");

        tap(chat, R.id.iv_share);
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        waitForText(menu, chat.getString(R.string.defriend));
        View item = find(menu, chat.getString(R.string.defriend));
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        // Polls isblack with 1002's token until the answer contains "state":2, the reply this test
        // expects once 1001 has blocked 1002 from the menu.
        waitUntil("the black on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "v2/api/im/isblack")
                        .header("Authorization", "Bearer " + server.tokenFor("1002"))
                        .post(new FormBody.Builder().add("user_id", "1001").build()).build()).execute();
                return r.body().string().contains("\"state\":2");
            }
        });

        type(chat, R.id.et_input, "hi");
        tap(chat, R.id.tv_send);
        // Blocking the peer oneself gives the me_black_eachother tip rather than the peer-block
        // tip.
        waitForText(chat.getWindow().getDecorView(), chat.getString(R.string.me_black_eachother));
        assertNull(lastMessage("1001", "1002", ""));
        // the menu now offers to lift the black
        tap(chat, R.id.iv_share);
        waitForText(shadowOf(app).getLatestPopupWindow().getContentView(), chat.getString(R.string.cancel_blackout));
    }

    @Test
    public void resendingTheSecondFailedMessageResendsThatOne() throws Exception {
        // Sets the same block as the previous test's OkHttp call: 1002 blocks 1001.
        post("1002", "v2/api/im/black", "user_id", "1001");
        signIn("1001");
        ChatActivity chat = openChat("1002", "小红");
        final View screen = chat.getWindow().getDecorView();
        final RecyclerView list = chat.findViewById(R.id.rv_card);
        // Both sends fail against the block and are on screen before the resend loop starts.
        for (String s : new String[]{"a", "b"}) {
            type(chat, R.id.et_input, s);
            tap(chat, R.id.tv_send);
            waitForText(screen, s);
        }
        // 重新发送 on a failed message sends it again: its row moves to the bottom
        for (String s : new String[]{"a", "b"}) {
            // A one-slot array carries the found view out of the lambda, which can only capture
            // effectively final locals.
            final View[] failed = new View[1];
            waitUntil("the failed mark of " + s, () -> {
                View row = find(screen, s);
                while (row.getParent() != list) row = (View) row.getParent();
                return (failed[0] = row.findViewById(R.id.iv_send_failed)).isShown();
            });
            failed[0].performClick();
            // Clicking tv_cancle in the dialog that opens is what triggers the resend in this
            // flow.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
            idle();
        }
        // each failure, the resends' too, sends a tip that is refused as well; once the fourth shows,
        // no answer of this test is left to reach the next test's backend
        final String tip = chat.getString(R.string.eachother_black_me);
        // Counts list children that contain the tip, one for each of the two sends and two
        // resends.
        waitUntil("four tips", () -> {
            int tips = 0;
            for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), tip) != null) tips++;
            return tips == 4;
        });
        // Rows are read top to bottom. The order "a", "b" means a's resend moved it to the bottom
        // first, and b's later resend then moved b below it.
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (String s : new String[]{"a", "b"}) if (find(list.getChildAt(i), s) != null) mine.add(s);
        }
        assertEquals(Arrays.asList("a", "b"), mine);
    }
}
