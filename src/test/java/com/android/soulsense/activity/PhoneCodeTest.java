/*
 * Goes from the login chooser to the phone screen. It checks that a malformed number is refused
 * before any SMS is sent, and that a valid number logs a code on the test server and opens
 * SetPwdActivity with the bare digits as the "phone" extra.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone -> code: LoginActivity posts api/sms/register and moves on to the code screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCodeTest extends AccountTestSupport {

    @Test
    public void aNewNumberGetsACodeAndAnInvalidNumberIsRefused() throws Exception {
        WXLoginActivity chooser = launch(WXLoginActivity.class);
        tap(chooser, R.id.iv_phone);
        LoginActivity login = follow(shadowOf(chooser).getNextStartedActivity(), LoginActivity.class);

        type(login, R.id.et_phone, "12345678901");
        tap(login, R.id.iv_next);
        // The app's own check rejects this number, so no screen starts and the server's SMS log
        // stays empty.
        assertEquals(app.getString(R.string.phone_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(server.smsLog.isEmpty());

        type(login, R.id.et_phone, "13900000009");
        // Eleven digits are shown in groups of 3, 4 and 4.
        assertEquals("139 0000 0009", ((android.widget.EditText) login.findViewById(R.id.et_phone)).getText().toString());
        tap(login, R.id.iv_next);
        Intent next = waitForStarted(login);
        assertEquals(SetPwdActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13900000009", next.getStringExtra("phone"));
        assertNotNull(server.lastSmsCode("13900000009"));
        // Each log entry starts with "SMS to " followed by the number and the message text.
        assertTrue(server.smsLog.get(0).startsWith("SMS to 13900000009: "));
    }
}
