/*
 * Takes the forgotten-password path from InputPwdActivity to SetPwdActivity in reset mode. It
 * enters the logged SMS code and a new password, then opens the password screen again to check the
 * new password logs in.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Reset: "forgot password" sends a code; the new password logs the user in and works next time. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest extends AccountTestSupport {

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        // The same intent, carrying the phone extra, is used for both password screens.
        Intent intent = new Intent(app, InputPwdActivity.class).putExtra("phone", "13800000002");
        InputPwdActivity inputPwd = launch(InputPwdActivity.class, intent);
        tap(inputPwd, R.id.tv_foget_pwd);
        Intent next = shadowOf(inputPwd).getNextStartedActivity();
        // set_pwd_type 2 puts SetPwdActivity in reset mode. 0 is the default if the extra is
        // absent.
        assertEquals(2, next.getIntExtra("set_pwd_type", 0));
        SetPwdActivity setPwd = follow(next, SetPwdActivity.class);
        waitUntil("the code's send time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getVerfyExpires() > 0;
            }
        });
        String code = server.lastSmsCode("13800000002");
        assertNotNull(code);

        type(setPwd, R.id.et_verify, code);
        type(setPwd, R.id.et_pwd, "newpass88");
        tap(setPwd, R.id.iv_next);
        Intent home = waitForStarted(setPwd);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // On the test server, number 13800000002 belongs to user 1002.
        assertEquals("1002", prefs.getUserId());

        // the new password is the one that works now
        prefs.setWxAccessToken("");
        InputPwdActivity again = launch(InputPwdActivity.class, intent);
        type(again, R.id.et_pwd, "newpass88");
        tap(again, R.id.iv_next);
        assertEquals(HomeActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
    }
}
