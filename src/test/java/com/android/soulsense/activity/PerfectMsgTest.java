/*
 * Registers a new number through LoginActivity and SetPwdActivity, then fills in the profile
 * screen that registration opens. It picks a sex and a birthday and checks what the test server
 * stored. The user id saved at registration is used afterwards to find the right record in the
 * server's state.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.android.soulsense.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Complete profile: after a registration (no sex, no birthday) PerfectMsgActivity asks for both. */
@RunWith(RobolectricTestRunner.class)
public class PerfectMsgTest extends AccountTestSupport {

    @Test
    public void aNewUserFillsInSexAndBirthday() throws Exception {
        final String phone = "13900000011";
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.et_phone, phone);
        tap(login, R.id.iv_next);
        SetPwdActivity setPwd = follow(waitForStarted(login), SetPwdActivity.class);
        // The send time in preferences is set once the code request has gone through, so the SMS
        // code can be read from the server only after this.
        waitUntil("the code's send time", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getVerfyExpires() > 0;
            }
        });
        type(setPwd, R.id.et_verify, server.lastSmsCode(phone));
        type(setPwd, R.id.et_pwd, "secret99");
        tap(setPwd, R.id.iv_next);
        Intent next = waitForStarted(setPwd);
        // Registration starts two activities. The one returned by waitForStarted is the profile
        // screen, and the next one queued is HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(setPwd).getNextStartedActivity().getComponent().getClassName());
        final String uid = prefs.getUserId();

        final PerfectMsgActivity perfect = follow(next, PerfectMsgActivity.class);
        // the profile is loaded first (api/userinfo)
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
        tap(perfect, R.id.rl_boy);
        tap(perfect, R.id.rl_select_date);
        DialogFragment picker = (DialogFragment) perfect.getSupportFragmentManager().findFragmentByTag("DatePickerDialogFragment");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePicker months count from 0, so month 4 is May, and the server later stores
        // "2000-5-3" with no zero padding.
        dialog.updateDate(2000, 4, 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(perfect, R.id.rl_finish);
        waitForToast(app.getString(R.string.update_user_success));
        waitUntil("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return perfect.isFinishing();
            }
        });
        // If no row matches the id, user stays null and the assertions below fail with a
        // NullPointerException. If several match, the last one wins.
        JsonObject user = null;
        for (JsonElement e : server.state().getAsJsonArray("users")) {
            if (uid.equals(e.getAsJsonObject().get("user_id").getAsString())) {
                user = e.getAsJsonObject();
            }
        }
        // The boy option is stored as sex 1.
        assertEquals(1, user.get("sex").getAsInt());
        assertEquals("2000-5-3", user.get("birthday").getAsString());
    }
}
