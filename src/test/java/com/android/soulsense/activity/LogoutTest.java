/*
 * Walks the logout path from the Mine tab through SetupActivity and checks its effects on the
 * app's stored session, the IM login, the backend's token and the next start of the home screen.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.android.soulsense.R;
import com.android.soulsense.fragment.MineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Logout: Mine tab -> settings -> logout ends the session (server and app) and shows the logged-out screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AccountTestSupport {

    @Test
    public void logoutEndsTheSession() throws Exception {
        signIn("1001");
        // The token is saved before logout so the server can later be asked whether it still takes
        // it.
        final String token = prefs.getWxAccessToken();
        final HomeActivity home = launch(HomeActivity.class);
        tap(home, R.id.rb_mine);
        final Fragment mine = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_mine));
        assertTrue(mine instanceof MineFragment);
        // the settings icon opens SetupActivity once the profile (api/userinfo) is loaded
        final Intent[] setup = new Intent[1];
        // The click is retried on every poll, since an early click before the profile arrives
        // starts nothing.
        waitUntil("SetupActivity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                mine.getView().findViewById(R.id.iv_setup).performClick();
                setup[0] = shadowOf(home).getNextStartedActivity();
                return setup[0] != null;
            }
        });
        SetupActivity setupActivity = follow(setup[0], SetupActivity.class);

        tap(setupActivity, R.id.tv_logout);
        Intent next = waitForStarted(setupActivity);
        assertEquals(WXLoginActivity.class.getName(), next.getComponent().getClassName());
        // Logout clears the stored token, its expiry and the user id, and leaves the IM login user
        // empty.
        assertEquals("", prefs.getWxAccessToken());
        assertEquals(0, prefs.getWxExpiresIn());
        assertEquals("", prefs.getUserId());
        assertTrue(home.isFinishing());
        assertEquals("", com.tencent.imsdk.TIMManager.getInstance().getLoginUser());

        // the server no longer takes the old token
        Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "api/userinfo")
                .header("Authorization", "Bearer " + token).build()).execute();
        assertEquals(401, response.code());
        response.close();

        // and the next start shows the logged-out screen again
        HomeActivity again = launch(HomeActivity.class);
        // With no session the home screen finishes at once and starts WXLoginActivity.
        assertTrue(again.isFinishing());
        follow(waitForStarted(again), WXLoginActivity.class);
    }
}
