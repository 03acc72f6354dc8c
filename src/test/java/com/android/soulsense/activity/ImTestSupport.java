package com.android.soulsense.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.soulsense.im.event.AppStateSubject;
import com.android.soulsense.modle.ImUserInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;

import org.junit.After;
import org.junit.Before;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Chat and Yo inbox tests: the IM stand-in reset to this test's backend; the test plays the peer over the relay. */
public abstract class ImTestSupport extends AccountTestSupport {

    @Before
    public void resetIm() {
        // the IM stand-in and the app's IM subjects are process-wide: drop the previous test's session and screens.
        // AppPreferences is a singleton too (the host lands in the first test's Application): the relay host is set here.
        TIMManager.getInstance().logout(null);
        TIMManager.setRelayHost(server.url());
        TIMManager.getInstance().init(app, new TIMSdkConfig(0));
        AppStateSubject.getInstance().reset();
    }

    @After
    public void endIm() {
        TIMManager.getInstance().logout(null);
        TIMManager.setRelayHost(null);
    }

    protected void waitForImLogin(final String uid) throws Exception {
        waitUntil("IM login of " + uid, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uid.equals(TIMManager.getInstance().getLoginUser());
            }
        });
    }

    /** What the app sends: the content element, then the sender's ImUserInfo JSON as a Custom element. */
    protected void peerSend(String from, String to, JsonObject content) throws Exception {
        JsonObject user = server.state().getAsJsonArray("users").get(0).getAsJsonObject();
        for (JsonElement u : server.state().getAsJsonArray("users")) {
            if (from.equals(u.getAsJsonObject().get("user_id").getAsString())) user = u.getAsJsonObject();
        }
        ImUserInfo info = new ImUserInfo();
        info.setConversitionType(1);
        info.setUserId(from);
        info.setNickName(user.get("nickname").getAsString());
        info.setHeadPic("");
        JsonObject custom = new JsonObject();
        custom.addProperty("type", "Custom");
        custom.addProperty("data", Base64.getEncoder().encodeToString(new Gson().toJson(info).getBytes(StandardCharsets.UTF_8)));
        JsonArray elems = new JsonArray();
        elems.add(content);
        elems.add(custom);
        relay(from, to, elems);
    }

    /** Sends a message of the given elements through the relay, as the peer's own client. */
    protected void relay(String from, String to, JsonArray elems) throws Exception {
        JsonObject msg = new JsonObject();
        msg.addProperty("id", "peer-" + System.nanoTime());
        msg.addProperty("from", from);
        msg.addProperty("to", to);
        msg.addProperty("conv", "C2C");
        msg.add("elems", elems);
        Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "im/send")
                .header("X-IM-User", from).header("X-IM-Sig", server.userSig(from))
                .post(RequestBody.create(MediaType.parse("application/json"), msg.toString())).build()).execute();
        JsonObject answer = new JsonParser().parse(r.body().string()).getAsJsonObject();
        if (answer.get("code").getAsInt() != 0) throw new AssertionError("peer send refused: " + answer);
    }

    protected static JsonObject text(String text) {
        JsonObject e = new JsonObject();
        e.addProperty("type", "Text");
        e.addProperty("text", text);
        return e;
    }

    /** The last relayed message from one user to another whose first element starts with content ("" any), or null. */
    protected JsonObject lastMessage(String from, String to, String content) {
        JsonObject last = null;
        for (JsonElement e : server.imMessages()) {
            JsonObject m = e.getAsJsonObject();
            if (from.equals(m.get("from").getAsString()) && to.equals(m.get("to").getAsString())
                    && elemText(m, 0).startsWith(content)) last = m;
        }
        return last;
    }

    protected static String elemText(JsonObject message, int i) {
        JsonObject e = message.getAsJsonArray("elems").get(i).getAsJsonObject();
        return e.has("text") ? e.get("text").getAsString() : !e.has("data") ? e.get("type").getAsString()
                : new String(Base64.getDecoder().decode(e.get("data").getAsString()), StandardCharsets.UTF_8);
    }

    /** Lets a frame pass (layout of lists) and tells whether a shown TextView under root has the text. */
    protected static boolean shows(View root, String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return find(root, text) != null;
    }

    protected static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected void waitForText(final View root, final String text) throws Exception {
        waitUntil("\"" + text + "\" on screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(root, text);
            }
        });
    }
}
