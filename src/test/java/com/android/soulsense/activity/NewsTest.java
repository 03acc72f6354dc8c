/*
 * Checks NewsActivity against the test backend. Some tests first call the backend as user 1002 to
 * create follows, a feel and comments on post 3001, then sign in as 1001 and wait for the rows to
 * show. The tests cover opening a post from a message row, the back result, the notice tab's
 * unread dot and flag, a deleted comment's row, and paging past the first page of messages.
 */
package com.android.soulsense.activity;

import static com.android.soulsense.activity.HomePageTest.findText;
import static com.android.soulsense.activity.SearchTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.fragment.MessageFragment;
import com.android.soulsense.modle.CardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** Messages and notices (NewsActivity): what others did to my posts, made by the backend, and system notices. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AccountTestSupport {

    @Test
    public void othersActionsShowAsMessages() throws Exception {
        // All four calls are made by 1002 before 1001 signs in, so the messages exist before
        // NewsActivity first loads.
        post("1002", "v2/api/follow/d", "flw_uid", "1001");
        post("1002", "v2/api/follow/a", "flw_uid", "1001");
        post("1002", "v2/api/add/feel", "post_id", "3001", "type", "1");
        post("1002", "v2/api/add/comment", "post_id", "3001", "content", "节奏很棒");
        signIn("1001");
        final NewsActivity news = launch(NewsActivity.class);
        // One row each for the comment, the feel and the follow.
        waitUntil("messages", () -> findText(news, "节奏很棒") != null && findText(news, "觉得你很酷") != null
                && findText(news, "开始关注你了") != null);
        // Loading the messages stores a positive message time stamp in prefs.
        assertTrue(prefs.getMsgTimeStamp() > 0);

        // a message about a post opens that post
        Intent detail = tapRow(news, findText(news, "节奏很棒"));
        // tapRow returns the intent the row starts: CardDetailActivity for the post the comment
        // was on.
        assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
        Bundle bundle = detail.getBundleExtra("card_bundle");
        // The card passed along carries msg_id 3001, the post that was commented on.
        assertEquals("3001", ((CardInfo) bundle.getSerializable("card_info")).getMsg_id());

        // back returns 200 to the caller
        news.findViewById(R.id.iv_back).performClick();
        // Back finishes NewsActivity with result 200.
        assertEquals(200, org.robolectric.Shadows.shadowOf(news).getResultCode());
    }

    @Test
    public void noticeTabShowsSystemNoticesAndClearsTheDot() throws Exception {
        signIn("1001");
        // the home screen asks for the unread counts; the seed's notice is unread
        HomeActivity home = launch(HomeActivity.class);
        // The flag turns true once the home screen has fetched the unread counts.
        waitUntil("the notice flag", () -> prefs.isSysRemind());
        tap(home, R.id.rb_mine);
        home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_mine)).getView().findViewById(R.id.ll_message).performClick();
        final NewsActivity news = follow(org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult().intent, NewsActivity.class);
        View noticeTab = findText(news, "通  知");
        // the red dot on the notice tab
        assertEquals(View.VISIBLE, ((ViewGroup) noticeTab.getParent()).getChildAt(1).getVisibility());
        // Opening the notice tab moves the pager to page 1 and loads the notices; after that the
        // flag is cleared, the dot hidden and the notice time stamp set.
        noticeTab.performClick();
        assertEquals(1, ((ViewPager) news.findViewById(R.id.view_pager)).getCurrentItem());
        waitUntil("notice", () -> findText(news, "欢迎来到SoulSense") != null);
        assertFalse(prefs.isSysRemind());
        assertEquals(View.GONE, ((ViewGroup) noticeTab.getParent()).getChildAt(1).getVisibility());
        assertTrue(prefs.getNotifTimeStamp() > 0);
    }

    @Test
    public void deletedCommentIsShownAsDeleted() throws Exception {
        String comment = post("1002", "v2/api/add/comment", "post_id", "3001", "content", "马上删");
        // Keeps only the digits of comm_id from the raw answer, e.g. …"comm_id":"42"… gives 42; if
        // the pattern does not match, replaceAll leaves the whole answer.
        String id = comment.replaceAll(".*\"comm_id\":\"(\\d+)\".*", "$1");
        post("1002", "v2/api/delete/comment", "comm_id", id);
        signIn("1001");
        final NewsActivity news = launch(NewsActivity.class);
        waitUntil("deleted comment row", () -> findText(news, "该评论已被删除") != null);
        // The deleted comment's row still shows the commenter's name.
        assertNotNull(findText(news, "小红"));
    }

    @Test
    public void scrollingToTheEndLoadsOlderMessagesOnce() throws Exception {
        // 11 comments: one more than the backend's page of 10
        for (int i = 1; i <= 11; i++) {
            post("1002", "v2/api/add/comment", "post_id", "3001", "content", "c" + i);
        }
        signIn("1001");
        final NewsActivity news = launch(NewsActivity.class);
        RecyclerView found = null;
        // Scans every fragment; the list comes from the last MessageFragment found.
        for (Fragment f : news.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) found = f.getView().findViewById(R.id.rv_card);
        }
        final RecyclerView list = found;
        waitUntil("messages", () -> findText(news, "c11") != null);
        // scroll down row by row, noting each row's message, until the list stops growing
        final Map<Integer, String> shown = new TreeMap<>();
        // Each poll records every visible row's text, then scrolls 150 px; the wait ends when the
        // offset stops changing and the end label shows.
        waitUntil("the end of the messages", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView msg = list.getChildAt(i).findViewById(R.id.tv_msg);
                // Keyed by adapter position, so a row seen in several polls is stored once, while
                // one comment at two positions is kept twice.
                if (msg != null) shown.put(list.getChildAdapterPosition(list.getChildAt(i)), msg.getText().toString());
            }
            int before = list.computeVerticalScrollOffset();
            list.scrollBy(0, 150);
            return list.computeVerticalScrollOffset() == before && findText(list, "没有更多了") != null;
        });
        for (int i = 1; i <= 11; i++) {
            // Each of c1 to c11 must sit at exactly one position: 11 comments over a page of 10
            // need one more load, and a duplicated load would show a comment twice.
            assertEquals(shown.values().toString(), 1, Collections.frequency(shown.values(), "c" + i));
        }
    }
}
