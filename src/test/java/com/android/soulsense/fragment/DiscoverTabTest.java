package com.android.soulsense.fragment;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discover tab (rb_enlightenment): a tap on the tab while it is shown takes the shown page back to its top. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest extends DiscoverTestSupport {

    @Test
    public void repeatTapOnTheTabScrollsThePageToTheTop() throws Exception {
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        // the config turns the Music page on: the pager has not built it when the tab is tapped again
        waitUntil("the config", () -> prefs.isMusicShow());
        tap(home, R.id.rb_enlightenment);
        EnlightenmentFragment discover = (EnlightenmentFragment) home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_enlightenment));
        final RecyclerView list = page(discover, ArticleFragment.class).getView().findViewById(R.id.rv_card);
        waitForText(list, "从押韵开始学说唱");
        layoutShort(list);
        list.scrollBy(0, 150);
        assertTrue(bannerTop(list) < 0);

        tap(home, R.id.rb_enlightenment);
        waitUntil("the top of the list", () -> {
            layoutShort(list);
            return bannerTop(list) >= 0;
        });
    }

    /** The top of the list's first row (the banner), or below zero when it is scrolled away. */
    private static int bannerTop(RecyclerView list) {
        View banner = list.findViewById(R.id.iv_banner);
        return banner == null ? -1 : list.findContainingItemView(banner).getTop();
    }

    /** Lays the list out in a window shorter than its rows, so that it scrolls. */
    static void layoutShort(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 200);
        idle();
    }
}
