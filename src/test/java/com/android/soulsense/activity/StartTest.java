/*
 * Follows the app's launcher entry through three session states: none, an expired token and a
 * signed-in user. Without a valid session HomeActivity finishes itself and starts WXLoginActivity.
 * With one it stays open and shows the tab bar with the first tab's fragment. A result code passed
 * to onActivityResult then switches the checked tab.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.android.soulsense.R;
import com.android.soulsense.fragment.SanctumFragment;
import com.android.soulsense.fragment.YoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start: the launcher is HomeActivity; without a session it hands over to the logged-out screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AccountTestSupport {

    @Test
    public void freshInstallOpensTheLoggedOutScreenAndASessionShowsTheTabs() throws Exception {
        // Reads the launcher intent from the manifest, so the test fails if another activity
        // becomes the entry point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());

        HomeActivity home = launch(HomeActivity.class, launcher);
        assertTrue(home.isFinishing());
        follow(shadowOf(home).getNextStartedActivity(), WXLoginActivity.class);

        // an expired session counts as none
        prefs.setWxAccessToken("old");
        // Expiry is stored in seconds; ten seconds before now makes the token already expired even
        // though it is not empty.
        prefs.setWxExpiresIn(System.currentTimeMillis() / 1000 - 10);
        home = launch(HomeActivity.class, launcher);
        assertTrue(home.isFinishing());

        signIn("1001");
        home = launch(HomeActivity.class, launcher);
        assertFalse(home.isFinishing());
        RadioGroup tabs = home.findViewById(R.id.rg_home_tab);
        assertEquals(4, tabs.getChildCount());
        assertEquals(R.id.rb_sanctum, tabs.getCheckedRadioButtonId());
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fl_home_content);
        assertTrue(shown instanceof SanctumFragment);
        // A non-null view shows the fragment went through onCreateView, not merely that it was
        // added.
        assertNotNull(shown.getView());

        // a result code of a card list switches tabs (217: the IM home)
        home.onActivityResult(207, 217, null);
        // idle lets any work posted by the result handler run before the tab is checked.
        idle();
        assertEquals(R.id.rb_fetishism, tabs.getCheckedRadioButtonId());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_fetishism)) instanceof YoFragment);
    }
}
