/*
 * Tests the home tab's feed pager against the local backend. The static helpers here are also
 * imported by CardRowActionsTest: posting through the HTTP API, finding a page fragment under the
 * rb_sanctum tab, reading and finding rows by their tv_desc text, and simulating a pull-down
 * gesture. waitForRow scrolls the list while it polls, so rows that are off screen are eventually
 * reached. The tests cover refresh and paging on the All page and the request that opens the
 * detail. They also check the Following and Video pages for user 1002 and the empty Following page
 * for user 1001.
 */
package com.android.soulsense.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.AccountTestSupport;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.custom.recycler.SSLoadingFooter;
import com.android.soulsense.modle.CardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Home feed pager: All / Following / Video pages, refresh, load more up to "no more", tap a card -> detail. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest extends AccountTestSupport {

    /** Posts as the given user through the API (as the post screens would). */
    public static void post(String url, String token, String content) throws Exception {
        // Sends the post straight to the backend with the given user's bearer token, as a form
        // with the fixed tag 说唱 and type 0, rather than through the app's screens.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url + "v2/api/add/post")
                .header("Authorization", "Bearer " + token)
                .post(new FormBody.Builder().add("content", content).add("tag", "说唱").add("type", "0").build()).build()).execute();
        // Any status other than 200 fails the test here. The response is closed afterwards to
        // release its connection.
        assertEquals(200, response.code());
        response.close();
    }

    /** The page of the home pager that is of the given type. */
    public static <T extends Fragment> T page(HomeActivity home, Class<T> type) {
        // The home pager's pages are child fragments of the fragment tagged with the rb_sanctum
        // id. The search therefore runs over that fragment's child fragment manager and returns
        // the first fragment of the requested type.
        Fragment sanctum = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_sanctum));
        for (Fragment f : sanctum.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The texts of the card rows the list shows (tv_desc). */
    public static List<String> shownCards(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView desc = list.getChildAt(i).findViewById(R.id.tv_desc);
            // A child is left out if it has no tv_desc view or if its tv_desc is not visible, so
            // the result holds only visible card texts in child order.
            if (desc != null && desc.getVisibility() == View.VISIBLE) {
                texts.add(desc.getText().toString());
            }
        }
        return texts;
    }

    /** The row of the list whose text contains the given text. */
    public static View row(RecyclerView list, String text) {
        // Unlike shownCards, this ignores visibility and matches on a substring, returning the
        // first matching child. It only sees rows that are currently laid out as children.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView desc = list.getChildAt(i).findViewById(R.id.tv_desc);
            if (desc != null && desc.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + shownCards(list));
    }

    /** A finger pulls the list down by 600 pixels and lets go. */
    public static void pullDown(RecyclerView list) {
        // Every event shares the down time t. The moves step y from 150 to 700 by 50 with event
        // time t+y, so the finger travels from y=100 to 700, which is 600 pixels, before ACTION_UP
        // at t+800.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 700; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        idle();
    }

    public static void waitForRow(final RecyclerView list, final String text) throws Exception {
        waitUntil("row " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String s : shownCards(list)) {
                    if (s.contains(text)) {
                        return true;
                    }
                }
                // not on screen (yet): look further down, or from the top again
                int before = list.computeVerticalScrollOffset();
                list.scrollBy(0, 150);
                if (list.computeVerticalScrollOffset() == before) {
                    list.scrollBy(0, -100000);
                }
                return false;
            }
        });
    }

    @Test
    public void allPageRefreshesLoadsMoreAndOpensACard() throws Exception {
        // User 1002 posts ten items before the app starts, so the first page is filled with these
        // and the seed posts are only reached by loading more.
        String token = server.tokenFor("1002");
        for (int i = 1; i <= 10; i++) {
            post(server.url(), token, "新动态" + i);
        }
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        AllCardFragment all = page(home, AllCardFragment.class);
        final RecyclerView list = all.getView().findViewById(R.id.rv_card);
        waitForRow(list, "新动态10");
        // The home pager must be on item 1 when it opens.
        assertEquals(1, ((android.support.v4.view.ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());

        // pulling the list down at its top refreshes it: the new post shows
        post(server.url(), token, "新动态11");
        // A pull only refreshes when the list is at its top, so the list is first scrolled up by
        // far more than its length.
        list.scrollBy(0, -100000);
        pullDown(list);
        waitForRow(list, "新动态11");

        // scrolling to the end loads the next page (the seed posts), then the footer says there is no more
        waitUntil("the last page and the no-more footer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scrolls past the end, which lets the next page load. The check passes
                // once the seed post is shown, the last child is an SSLoadingFooter, and exactly
                // one 没有更多了 view in it is shown.
                list.scrollBy(0, 100000);
                View last = list.getChildAt(list.getChildCount() - 1);
                ArrayList<View> noMore = new ArrayList<>();
                last.findViewsWithText(noMore, "没有更多了", View.FIND_VIEWS_WITH_TEXT);
                return shownCards(list).contains("#今日说唱#  第一条动态，大家好") && last instanceof SSLoadingFooter
                        && noMore.size() == 1 && noMore.get(0).isShown();
            }
        });

        // tapping a card opens its detail with the card (request 202)
        row(list, "第一条动态，大家好").performClick();
        ShadowActivity.IntentForResult detail = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CardDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The card click must start the detail with request code 202, and card_info in card_bundle
        // must be the tapped post, msg_id 3001.
        assertEquals(202, detail.requestCode);
        assertEquals("3001", ((CardInfo) detail.intent.getBundleExtra("card_bundle").getSerializable("card_info")).getMsg_id());
    }

    /** Taps the pager title with the given text. */
    public static void tapTitle(View root, String title) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Titles are matched by text within magic_indicator. Exactly one match is required, and
        // the title is the failure message if there are none or several.
        root.findViewById(R.id.magic_indicator).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(title, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    @Test
    public void followingAndVideoPagesShowTheirOwnPosts() throws Exception {
        signIn("1002"); // 小红 follows 小明 (1001)
        HomeActivity home = launch(HomeActivity.class);
        View sanctum = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_sanctum)).getView();

        tapTitle(sanctum, "我的关注");
        RecyclerView following = page(home, MyConcernFragment.class).getView().findViewById(R.id.rv_card);
        waitForRow(following, "第一条动态，大家好");
        // User 1002's Following page must show exactly these two posts, in this order.
        assertEquals(Arrays.asList("#今日说唱#  一段短视频", "#今日说唱#  第一条动态，大家好"), shownCards(following));

        tapTitle(sanctum, "玩味视频");
        RecyclerView video = page(home, PlayFulVideoFragment.class).getView().findViewById(R.id.rv_card);
        waitForRow(video, "一段短视频");
        assertEquals(Arrays.asList("#今日说唱#  一段短视频"), shownCards(video));
        // After the Video page loads, the ugc video red flag must be set in prefs.
        assertTrue(prefs.isUgcVideoRed());
    }

    @Test
    public void followingNobodyShowsTheEmptyPage() throws Exception {
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        tapTitle(home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_sanctum)).getView(), "我的关注");
        final View concern = page(home, MyConcernFragment.class).getView();
        // With nobody followed, rl_empty becomes visible once the page's request is answered, so
        // the test polls for it.
        waitUntil("empty page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return concern.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE;
            }
        });
    }
}
