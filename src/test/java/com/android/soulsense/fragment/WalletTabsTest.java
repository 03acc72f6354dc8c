/*
 * Hosts the wallet fragment in the home screen's content frame as user 1001 and waits for its
 * pager to hold three tabs. It then selects the second tab by tapping its title in the indicator,
 * and checks that tab's photo list, its bottom bar, the clipboard copy, the toast and the
 * WebActivity it starts. The tab's CrossFragment is reached through the pager adapter. So the
 * pager must have created it before its views are read. signIn, launch, waitUntil, textIn, count,
 * follow and the app and server fields are inherited from DiscoverTestSupport.
 */
package com.android.soulsense.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.soulsense.R;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Wallet tabs Cross/Tails/Luna (FetishismFragment, which no screen of the app hosts: shown here in the home
 * screen's content frame): a tab's photos, and its bar copies the code and opens the link in WebActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTabsTest extends DiscoverTestSupport {

    @Test
    public void aWalletTabCopiesItsCodeAndOpensItsPage() throws Exception {
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        final FetishismFragment wallets = new FetishismFragment();
        // commitNow attaches the fragment synchronously, so getView() is already non-null on the
        // next line.
        home.getSupportFragmentManager().beginTransaction().add(R.id.fl_home_content, wallets).commitNow();
        final ViewPager pager = wallets.getView().findViewById(R.id.view_pager);
        // The tab list arrives asynchronously, so the adapter may be null or empty at first;
        // waitUntil polls until it reports exactly three pages.
        waitUntil("three wallet tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter() != null && pager.getAdapter().getCount() == 3;
            }
        });
        View indicator = wallets.getView().findViewById(R.id.magic_indicator);
        assertNotNull(textIn(indicator, "Cross"));
        assertNotNull(textIn(indicator, "Luna"));
        textIn(indicator, "Tails").performClick();
        idle();
        // Tails is expected at page index 1 after the tap has been processed by idle().
        assertEquals(1, pager.getCurrentItem());

        CrossFragment tails = (CrossFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(1);
        RecyclerView photos = tails.getView().findViewById(R.id.rv_cross);
        // A layout pass makes the RecyclerView create its item views before count looks for iv_bg
        // in them; this tab should show two photos.
        layout(photos);
        assertEquals(2, count(photos, R.id.iv_bg));
        View bar = tails.getView().findViewById(R.id.rl_bottom);
        assertEquals(View.VISIBLE, bar.getVisibility());

        tails.getView().findViewById(R.id.tv_open).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The code is copied wrapped in full-width yuan signs. The toast then reports that the
        // client app is missing, and the link opens in WebActivity instead.
        assertEquals("￥SEED002￥", clipboard.getText().toString());
        assertEquals("未安装淘宝客户端", ShadowToast.getTextOfLatestToast());
        WebActivity web = follow(shadowOf(home).getNextStartedActivity(), WebActivity.class);
        FrameLayout content = web.findViewById(R.id.fl_content);
        // The WebView is taken as the last child of fl_content, and its last loaded URL must be
        // the server's share path for article 9001.
        WebView page = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(server.url() + "share/article/9001", shadowOf(page).getLastLoadedUrl());
    }
}
