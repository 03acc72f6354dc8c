package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Huawei push tapped in the notification bar while the app is not running: the home screen starts on the push's page. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiPushTest extends AccountTestSupport {

    @Test
    public void pushStartsTheHomeScreenWhenTheAppIsNotRunning() throws Exception {
        signIn("1001");
        // the notification opens the address HuaweiTransitActivity builds, with the push as "message"
        Intent notification = new Intent(Intent.ACTION_VIEW, Uri.parse("sscommunity://com.android.soulsense/notify_detail?"))
                .putExtra("message", "sscommunity://pgc?type=article");
        assertEquals(HuaweiTransitActivity.class.getName(), app.getPackageManager().resolveActivity(notification, 0).activityInfo.name);
        HuaweiTransitActivity transit = launch(HuaweiTransitActivity.class, notification);
        assertTrue(transit.isFinishing());

        HomeActivity home = follow(shadowOf(transit).getNextStartedActivity(), HomeActivity.class);
        assertTrue(((RadioButton) home.findViewById(R.id.rb_enlightenment)).isChecked());
    }
}
