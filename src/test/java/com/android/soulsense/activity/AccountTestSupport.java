package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.soulsense.net.ApiClient;
import com.android.soulsense.net.RxBus;
import com.android.soulsense.util.AppPreferences;
import com.android.soulsense.util.ToastUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import backend.BackendServer;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shared set-up for the account screen tests: the backend stand-in on loopback, the host setting
 * pointing at it, no stored session, and helpers to drive the real screens.
 */
public abstract class AccountTestSupport {
    protected BackendServer server;
    protected Application app;
    protected AppPreferences prefs;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = BackendServer.start(0);
        prefs = AppPreferences.getInstance(app);
        // AppPreferences and ApiClient are process-wide singletons: every value a test relies on is set here.
        prefs.setHost(server.url());
        prefs.setWxAccessToken("");
        prefs.setWxExpiresIn(0);
        prefs.setUserId("");
        prefs.setRoom("");
        prefs.setNicName("");
        prefs.setWxCode("");
        prefs.setVerfyExpires(0);
        resetApiClient();
        ToastUtils.clearCurrentToast();
        ShadowToast.reset();
        // A fresh event bus: screens of earlier tests are never destroyed (some end the process in
        // onDestroy), so their bus subscribers would answer this test's events.
        Field bus = RxBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Drops both Retrofit instances (getRetrofit after a reset also drops the backup one the login screens use). */
    protected static void resetApiClient() {
        ApiClient.resetRetrofit();
        ApiClient.getRetrofit(RuntimeEnvironment.getApplication());
        ApiClient.resetRetrofit();
    }

    @After
    public void stopBackend() {
        resetApiClient();
        server.stop();
    }

    protected void signIn(String uid) {
        signIn(prefs, server.tokenFor(uid), uid);
    }

    /** Stores a session of the user the way the login screens do (token + expiry in seconds). */
    static void signIn(AppPreferences prefs, String token, String uid) {
        prefs.setWxAccessToken(token);
        prefs.setWxExpiresIn(System.currentTimeMillis() / 1000 + 3600);
        prefs.setUserId(uid);
        prefs.setRoom("room" + uid);
        resetApiClient();
    }

    /** A form POST to the backend as another user; returns the body. */
    protected String post(String uid, String path, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url() + path)
                .header("Authorization", "Bearer " + server.tokenFor(uid)).post(form.build()).build()).execute();
        String body = response.body().string();
        response.close();
        assertTrue(body, body.contains("\"code\":\"0\""));
        return body;
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** Starts the activity that the given intent (recorded by Robolectric) names. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Intent intent, Class<T> expected) {
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return launch(expected, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the Rx io thread answer and runs what it posts to the main thread, until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + " (latest toast: " + ShadowToast.getTextOfLatestToast() + ")");
    }

    /** Waits for the next activity that the screen starts. */
    protected Intent waitForStarted(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil("a started activity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    protected void waitForToast(final String text) throws Exception {
        waitUntil("toast \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static void type(Activity activity, int id, String text) {
        EditText input = activity.findViewById(id);
        input.setText(text);
    }

    protected static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }
}
