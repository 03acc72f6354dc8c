/*
 * Checks the social login chooser under Robolectric, where none of the three clients is installed:
 * each tap must show its own not-installed message as the latest toast, nothing may be started,
 * and the stored access token must stay empty.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Social login with none of WeChat, QQ or Weibo installed: the app says so and stays logged out. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginTest extends AccountTestSupport {

    @Test
    public void notInstalledClientsAreReported() throws Exception {
        WXLoginActivity chooser = launch(WXLoginActivity.class);
        tap(chooser, R.id.iv_weixin);
        assertEquals(app.getString(R.string.weixin_uninstall), ShadowToast.getTextOfLatestToast());
        tap(chooser, R.id.iv_qq);
        assertEquals(app.getString(R.string.qq_empty), ShadowToast.getTextOfLatestToast());
        tap(chooser, R.id.iv_weibo);
        assertEquals(app.getString(R.string.weibo_empty), ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity returns null only if none of the three taps started anything.
        assertNull(shadowOf(chooser).getNextStartedActivity());
        assertEquals("", prefs.getWxAccessToken());
    }
}
