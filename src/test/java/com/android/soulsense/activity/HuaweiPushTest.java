package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.android.soulsense.R;
import com.android.soulsense.custom.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Huawei push tapped in the notification bar while the app is not running: the home screen starts and opens the push's link. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiPushTest extends AccountTestSupport {

    @Test
    public void pushStartsTheHomeScreenWhenTheAppIsNotRunning() throws Exception {
        signIn("1001");
        // the notification opens the address HuaweiTransitActivity builds, with the push as "message"
        Intent notification = new Intent(Intent.ACTION_VIEW, Uri.parse("sscommunity://com.android.soulsense/notify_detail?"))
                .putExtra("message", "sscommunity://h5?url=" + Uri.encode(server.url() + "article/9001"));
        assertEquals(HuaweiTransitActivity.class.getName(), app.getPackageManager().resolveActivity(notification, 0).activityInfo.name);
        HuaweiTransitActivity transit = launch(HuaweiTransitActivity.class, notification);
        assertTrue(transit.isFinishing());

        HomeActivity home = follow(shadowOf(transit).getNextStartedActivity(), HomeActivity.class);
        // a pushed link opens as a plain web page
        X5WebActivity web = follow(shadowOf(home).getNextStartedActivity(), X5WebActivity.class);
        assertEquals(server.url() + "article/9001", ((X5WebView) web.findViewById(R.id.web_filechooser)).getUrl());
    }
}
