package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Register: the SMS code from the server's log and a password land a new user on the home tabs. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AccountTestSupport {

    @Test
    public void aNewUserRegistersWithTheSmsCode() throws Exception {
        final String phone = "13900000010";
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_phone, phone);
        tap(login, R.id.iv_next);
        Intent next = waitForStarted(login);
        final SetPwdActivity setPwd = follow(next, SetPwdActivity.class);
        // the code screen asks for a fresh code on open (api/sms/reset): wait until it is logged
        waitUntil("the code's send time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getVerfyExpires() > 0;
            }
        });
        String code = server.lastSmsCode(phone);
        assertNotNull(code);

        // a wrong code: the app's own message, no account
        type(setPwd, R.id.et_verify, code.equals("000000") ? "111111" : "000000");
        type(setPwd, R.id.et_pwd, "secret99");
        tap(setPwd, R.id.iv_next);
        waitForToast(app.getString(R.string.verify_error));
        assertNull(shadowOf(setPwd).getNextStartedActivity());
        assertEquals("", prefs.getWxAccessToken());

        type(setPwd, R.id.et_verify, code);
        tap(setPwd, R.id.iv_next);
        // the home tabs, with the profile screen on top of them
        Intent perfect = waitForStarted(setPwd);
        assertEquals(PerfectMsgActivity.class.getName(), perfect.getComponent().getClassName());
        Intent home = shadowOf(setPwd).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(204, shadowOf(setPwd).getResultCode());
        assertFalse(prefs.getWxAccessToken().isEmpty());
        assertFalse(prefs.getUserId().isEmpty());

        HomeActivity homeActivity = follow(home, HomeActivity.class);
        assertFalse(homeActivity.isFinishing());
        assertEquals(R.id.rb_sanctum, ((RadioGroup) homeActivity.findViewById(R.id.rg_home_tab)).getCheckedRadioButtonId());
        ShadowToast.reset();
    }
}
