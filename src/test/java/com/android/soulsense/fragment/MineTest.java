/*
 * Tests the profile tab for user 1001. openMine signs in, launches HomeActivity, selects rb_mine
 * and stores the tab's root view in mine, which the text helper and both tests read. The first
 * test covers scroll-to-top on a repeated tap, the post and fan counts, the empty follow list, and
 * following a fan back, checked in both the UI and the server state. The second adds a comment and
 * a feel from user 1002 before launch, then checks the unread badge count and that the badge hides
 * once the messages screen returns.
 */
package com.android.soulsense.fragment;

import static com.android.soulsense.activity.HomePageTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.AccountTestSupport;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.NewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** My profile (HomeActivity tab rb_mine): header, my posts, follows/fans with follow-back, unread badge and messages. */
@RunWith(RobolectricTestRunner.class)
public class MineTest extends AccountTestSupport {

    private HomeActivity home;
    private View mine;

    private void openMine() throws Exception {
        signIn("1001");
        home = launch(HomeActivity.class);
        tap(home, R.id.rb_mine);
        mine = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_mine)).getView();
        // The profile counts as ready only when tv_name reads 小明 and the post text is found
        // somewhere under the tab's view.
        waitUntil("profile", () -> "小明".equals(text(R.id.tv_name)) && findText(mine, "一段短视频") != null);
    }

    @Test
    public void myPageShowsPostsAndFollowsBackAFan() throws Exception {
        openMine();
        // a tap on the shown tab takes the page back to its top
        ScrollView page = mine.findViewById(R.id.ssv);
        // The scroll view is laid out 200 pixels tall so it can scroll. Scrolling to 100 must
        // stick, and the repeated tab tap must reset it to 0 with no idle in between.
        DiscoverTabTest.layoutShort(page);
        page.scrollTo(0, 100);
        assertEquals(100, page.getScrollY());
        tap(home, R.id.rb_mine);
        assertEquals(0, page.getScrollY());
        // For this user in the seed, tv_theme must read 2 and tv_fans 1.
        assertEquals("2", text(R.id.tv_theme));
        assertEquals("1", text(R.id.tv_fans));
        mine.findViewById(R.id.ll_follow).performClick();
        idle();
        // 1001 follows nobody, so the follow list shows its empty text right after idle, without
        // any polling.
        assertEquals("还没有关注任何人", text(R.id.tv_empty));

        mine.findViewById(R.id.ll_fans).performClick();
        waitUntil("fan row", () -> findText(mine.findViewById(R.id.rv_fan), "小红") != null);
        // The follow-back button is found by its text. After the click, the same view must read
        // 已关注 and tv_follow must rise to 1.
        final View button = findText(mine.findViewById(R.id.rv_fan), "+ 关注");
        assertNotNull(button);
        button.performClick();
        waitUntil("followed back", () -> "已关注".equals(((TextView) button).getText().toString()) && "1".equals(text(R.id.tv_follow)));
        // The server state must now contain a follow record from 1001 to 1002. It is matched as a
        // raw JSON substring, so the field order in the state matters.
        assertTrue(server.state().toString().contains("{\"user_id\":\"1001\",\"flw_uid\":\"1002\""));
    }

    @Test
    public void unreadBadgeClearsAfterReadingMessages() throws Exception {
        // a comment and a like on my post, from the other user, before the app starts
        post("1002", "v2/api/add/comment", "post_id", "3001", "content", "节奏很棒");
        post("1002", "v2/api/add/feel", "post_id", "3001", "type", "1");
        openMine();
        waitUntil("badge", () -> mine.findViewById(R.id.iv_point_singer).getVisibility() == View.VISIBLE);
        // The badge counts both unread items, the comment and the feel, so it reads 2.
        assertEquals("2", text(R.id.iv_point_singer));

        mine.findViewById(R.id.ll_message).performClick();
        ShadowActivity.IntentForResult news = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(NewsActivity.class.getName(), news.intent.getComponent().getClassName());
        // Returning result code 200 from the news screen must hide the badge and show iv_notice in
        // its place.
        shadowOf(home).receiveResult(news.intent, 200, null);
        idle();
        assertEquals(View.GONE, mine.findViewById(R.id.iv_point_singer).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_notice).getVisibility());
    }

    /**
     * Reads a text view under mine, so openMine must have run first or mine is null.
     */
    private String text(int id) {
        return ((TextView) mine.findViewById(id)).getText().toString();
    }
}
