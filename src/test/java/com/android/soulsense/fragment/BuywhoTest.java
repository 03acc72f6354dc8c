/*
 * Opens the discover screen from HomeActivity, switches to the Buywho page and follows its flow:
 * the photo list fills from the backend, the bottom bar appears, and its button copies a code and
 * starts WebActivity. That started WebActivity is then opened to check its WebView. Mixed content
 * is never allowed, the "adrapp" bridge yields the token only while the last started page is on
 * the server's address, and a fullscreen call off the main thread turns the screen to landscape.
 */
package com.android.soulsense.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.soulsense.R;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** Discover tab, Buywho page: the photos of the backend's buy entry; the bar copies the wallet's code and opens the page. */
@RunWith(RobolectricTestRunner.class)
public class BuywhoTest extends DiscoverTestSupport {

    @Test
    public void buywhoPageShowsThePhotos() throws Exception {
        // A one-element array so openDiscover can hand back the HomeActivity it launched; home[0]
        // later supplies the started intent.
        HomeActivity[] home = new HomeActivity[1];
        EnlightenmentFragment discover = openDiscover(home);
        textIn(discover.getView().findViewById(R.id.magic_indicator), "Buywho").performClick();
        idle();
        final View view = page(discover, BuywhoFragment.class).getView();
        final RecyclerView photos = view.findViewById(R.id.rv_cross);
        waitUntil("the photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Forces a layout on each poll so rows that have arrived get views before they are
                // counted.
                layout(photos);
                return count(photos, R.id.iv_bg) > 0;
            }
        });
        // The backend's buy entry carries exactly one photo.
        assertEquals(1, count(photos, R.id.iv_bg));

        // the wallet answer shows the bar; its button copies the code and opens the buy entry's page
        waitUntil("the bottom bar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.findViewById(R.id.rl_bottom).getVisibility() == View.VISIBLE;
            }
        });
        view.findViewById(R.id.tv_open).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy happens in the click itself, before the started activity is read.
        assertEquals("￥SEED001￥", clipboard.getText().toString());
        Intent web = shadowOf(home[0]).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The url travels as a Serializable extra, so it is read with getSerializableExtra.
        assertEquals(server.url() + "share/article/9001", web.getSerializableExtra("url"));

        // the page's bridge hands the sign-in token to its own site only, and http parts of https pages are not loaded
        WebActivity screen = follow(web, WebActivity.class);
        FrameLayout content = screen.findViewById(R.id.fl_content);
        // The WebView is the last child added to fl_content.
        WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        Object bridge = shadowOf(page).getJavascriptInterface("adrapp");
        // Reflection reaches the bridge methods whatever their access.
        Method getToken = bridge.getClass().getDeclaredMethod("getToken");
        getToken.setAccessible(true);
        // The bridge decides from the url of the last started page. After the server's page it
        // returns the stored access token; after a foreign page it returns null.
        shadowOf(page).getWebViewClient().onPageStarted(page, server.url() + "share/article/9001", null);
        assertEquals(prefs.getWxAccessToken(), getToken.invoke(bridge));
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://elsewhere.example/page", null);
        assertNull(getToken.invoke(bridge));

        // the page's fullscreen call comes on the JavaScript thread; the screen turns to landscape
        final Object fullscreen = shadowOf(page).getJavascriptInterface("onClick");
        final Method toggle = fullscreen.getClass().getDeclaredMethod("fullscreen");
        toggle.setAccessible(true);
        final Throwable[] failed = new Throwable[1];
        // A plain thread reproduces the JavaScript thread. Errors are caught into the array
        // because an exception on another thread would not fail the test.
        Thread js = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    toggle.invoke(fullscreen);
                } catch (Throwable e) {
                    failed[0] = e;
                }
            }
        });
        js.start();
        js.join();
        // After join, idling runs whatever the call posted to the main thread, so the orientation
        // has been applied before the assert.
        idle();
        assertNull(failed[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
    }
}
