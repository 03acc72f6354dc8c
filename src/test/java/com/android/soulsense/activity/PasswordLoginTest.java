/*
 * Drives the phone-and-password login screens under Robolectric against the test server and
 * preferences inherited from AccountTestSupport. A number typed on LoginActivity leads to
 * InputPwdActivity. There, a too-short password is refused on the device, and a wrong one makes
 * the field animate without starting anything. The right password opens HomeActivity and stores
 * the user id, token and device report. A second test checks how the phone field formats and trims
 * what is typed.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Password login: a registered number goes to InputPwdActivity, then to the home tabs. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest extends AccountTestSupport {

    @Test
    public void aRegisteredUserLogsInWithThePassword() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_phone, "13800000001");
        tap(login, R.id.iv_next);
        Intent next = waitForStarted(login);
        final InputPwdActivity inputPwd = follow(next, InputPwdActivity.class);
        // The extra carries bare digits, even though the field itself shows the number with spaces
        // (see the second test).
        assertEquals("13800000001", next.getStringExtra("phone"));

        // too short: the app's own message, nothing sent
        type(inputPwd, R.id.et_pwd, "123");
        tap(inputPwd, R.id.iv_next);
        assertEquals(app.getString(R.string.pwd_error), ShadowToast.getTextOfLatestToast());

        // wrong password: the server answers 1002 and the field shakes, no session
        final int shakes = shadowOf((android.view.View) inputPwd.findViewById(R.id.et_pwd)).getAnimations().size();
        type(inputPwd, R.id.et_pwd, "654321");
        tap(inputPwd, R.id.iv_next);
        waitUntil("the shake of the password field", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf((android.view.View) inputPwd.findViewById(R.id.et_pwd)).getAnimations().size() > shakes;
            }
        });
        // Nothing was started and the token is still the empty string, so the refused password
        // left no session behind.
        assertNull(shadowOf(inputPwd).getNextStartedActivity());
        assertEquals("", prefs.getWxAccessToken());

        type(inputPwd, R.id.et_pwd, "123456");
        tap(inputPwd, R.id.iv_next);
        Intent home = waitForStarted(inputPwd);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The password screen sets result code 204 as it hands over to HomeActivity.
        assertEquals(204, shadowOf(inputPwd).getResultCode());
        assertEquals("1001", prefs.getUserId());
        assertNotNull(prefs.getWxAccessToken());
        // the device report carries the token of the push registration made at app start
        waitUntil("the device report", () -> server.state().getAsJsonArray("devices").size() > 0);
        assertFalse(server.state().getAsJsonArray("devices").get(0).getAsJsonObject().get("token").getAsString().isEmpty());
        follow(home, HomeActivity.class);
    }

    @Test
    public void aTrailingSpaceAfterTheNumberIsDropped() {
        LoginActivity login = launch(LoginActivity.class);
        android.widget.EditText phone = login.findViewById(R.id.et_phone);
        type(login, R.id.et_phone, "12345");
        // Five digits are grouped 3 then the rest, so "12345" shows as "123 45".
        assertEquals("123 45", phone.getText().toString());
        // a space typed at the end is not kept, and the screen stays up
        phone.getText().append(" ");
        idle();
        assertEquals("123 45", phone.getText().toString());
        // After the trailing space is removed, the cursor sits at 6, the end of "123 45".
        assertEquals(6, phone.getSelectionStart());
        assertFalse(login.isFinishing());
    }
}
