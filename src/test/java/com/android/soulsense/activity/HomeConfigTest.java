/*
 * Checks that two settings of the config the home screen loads take effect: the All feed's banner
 * opens the configured web page, and the Discover tab gains a Music page. On each poll the banner
 * check lays the list out by hand so that its rows get created, then clicks the banner once it
 * exists.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.fragment.AllCardFragment;
import com.android.soulsense.fragment.HomeFeedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The app config (api/config, seed "config.info") that the home screen loads reaches the screens that read it. */
@RunWith(RobolectricTestRunner.class)
public class HomeConfigTest extends AccountTestSupport {

    @Test
    public void theFeedBannerAndTheMusicPageComeFromTheConfig() throws Exception {
        signIn("1001");
        final HomeActivity home = launch(HomeActivity.class);
        final RecyclerView list = HomeFeedTest.page(home, AllCardFragment.class).getView().findViewById(R.id.rv_card);
        final String page = server.url() + "article/9001";
        final Intent[] next = new Intent[1];
        // the All page's banner opens the web page of the config's link (sscommunity://h5?url=...)
        waitUntil("the banner opening the config's page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Measuring and laying out at 1080x1920 lets the RecyclerView create its rows, so
                // the banner view can be found.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, 1080, 1920);
                View banner = list.findViewById(R.id.iv_banner);
                if (banner != null) {
                    banner.performClick();
                    // Each click's started intent replaces the one before. The poll ends only when
                    // the intent carries the config's page URL, here server.url() +
                    // "article/9001".
                    next[0] = shadowOf(home).getNextStartedActivity();
                }
                return next[0] != null && page.equals(next[0].getStringExtra("url"));
            }
        });
        assertEquals(X5WebActivity.class.getName(), next[0].getComponent().getClassName());
        // The web screen is started with "from" set to 4.
        assertEquals(4, next[0].getSerializableExtra("from"));

        // music_show: the Discover tab has the Music page
        tap(home, R.id.rb_enlightenment);
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view under the home content must hold "Music" once the Discover tab is
        // selected.
        home.findViewById(R.id.fl_home_content).findViewsWithText(found, "Music", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
