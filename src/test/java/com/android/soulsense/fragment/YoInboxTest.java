/*
 * Checks the Yo inbox tab of HomeActivity. Conversations are seeded by other users sending
 * messages through the relay before user 1001 signs in. The tab is then opened and its
 * RecyclerView rows are read through their name, message and unread-count views. The tests cover
 * newest-first order and unread badges, clearing unread on open, a deletion that survives a
 * refresh, and ignoring messages that lack the sender element. They also cover dropping the
 * notifier observer on destroy, a single refresh for an empty inbox, and the random Yo. Refresh
 * counting relies on the fragment logging a line starting with "list.size" under the tag
 * YoFragment.
 */
package com.android.soulsense.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.ChatActivity;
import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.activity.ImTestSupport;
import com.android.soulsense.im.event.ConversationNotifier;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The Yo inbox: HomeActivity's rb_fetishism tab (YoFragment) over the IM relay of the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class YoInboxTest extends ImTestSupport {
    /**
     * Set by openInbox; any test that calls rows() must open the inbox first.
     */
    private HomeActivity home;
    private View inbox;

    /** Opens the Yo tab as 1001; the tab logs in to IM with the usersig and lists the conversations. */
    private void openInbox(final int rows) throws Exception {
        // Signing in before the launch lets the tab log in to IM as 1001.
        signIn("1001");
        home = launch(HomeActivity.class);
        tap(home, R.id.rb_fetishism);
        // The tab's fragment is tagged with its tab id as a string.
        inbox = home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_fetishism)).getView();
        waitUntil(rows + " conversations", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait message is built once with the expected count; each poll compares the
                // current row count with it.
                return rows().size() == rows;
            }
        });
    }

    /** The conversation rows on screen, top down. */
    private List<View> rows() {
        // Every call lets 20 ms of main-looper time pass, so polling loops that call rows() also
        // move the app forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = inbox.findViewById(R.id.rv_card);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children holding tv_name count as conversation rows; any other list child is
            // skipped.
            if (list.getChildAt(i).findViewById(R.id.tv_name) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView v = row.findViewById(id);
        // A hidden view reads as "", so a hidden unread badge compares equal to "".
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    @Test
    public void listsConversationsNewestFirstAndClearsUnreadWhenRead() throws Exception {
        peerSend("1002", "1001", text("第一条"));
        // The relay stamps whole seconds; without the pause both conversations could share a
        // second and their order would be undecided.
        Thread.sleep(1100); // the relay stamps seconds: the next conversation is newer
        peerSend("1003", "1001", text("A"));
        peerSend("1003", "1001", text("B"));
        openInbox(2);

        List<View> rows = rows();
        // The 1003 conversation is newer and tops the list with last message B and 2 unread. The
        // 1002 row has 1, so the tab badge sums to 3.
        assertEquals("阿杰", text(rows.get(0), R.id.tv_name));
        assertEquals("B", text(rows.get(0), R.id.tv_msg));
        assertEquals("2", text(rows.get(0), R.id.tv_num));
        assertEquals("小红", text(rows.get(1), R.id.tv_name));
        assertEquals("1", text(rows.get(1), R.id.tv_num));
        assertEquals("3", ((TextView) home.findViewById(R.id.tv_yo_badge)).getText().toString());

        // opening a conversation marks it read and opens the chat with that user
        rows.get(0).findViewById(R.id.rl_container).performClick();
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1003", chat.getStringExtra("identify"));
        assertEquals("阿杰", chat.getStringExtra("nickName"));
        assertEquals("", text(rows().get(0), R.id.tv_num));
        // Reading the top conversation clears its 2 unread, so the badge drops from 3 to 1.
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_yo_badge)).getText().toString());

        // a new message of the peer moves its conversation to the top (a second later than "B")
        Thread.sleep(1100);
        // The new message is a second newer than B, so 1002's conversation must move to the top.
        peerSend("1002", "1001", text("第二条"));
        waitUntil("小红 on top", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "第二条".equals(text(rows().get(0), R.id.tv_msg));
            }
        });
        assertEquals("小红", text(rows().get(0), R.id.tv_name));
    }

    @Test
    public void deletedConversationStaysGone() throws Exception {
        peerSend("1002", "1001", text("第一条"));
        peerSend("1003", "1001", text("A"));
        openInbox(2);

        View row = rows().get(0);
        String name = text(row, R.id.tv_name);
        // Deletes whichever conversation is on top and keeps its name to check it does not return.
        row.findViewById(R.id.bt_del).performClick();
        assertEquals(1, rows().size());
        assertTrue(!name.equals(text(rows().get(0), R.id.tv_name)));
        // the relay keeps the messages, but the inbox rebuilt from the IM store no longer lists it
        Thread.sleep(1200);
        ((YoFragment) home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_fetishism))).onResume();
        // onResume rebuilds the list from the IM store, and the deleted conversation must still be
        // absent.
        waitUntil("one conversation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows().size() == 1;
            }
        });
        assertTrue(!name.equals(text(rows().get(0), R.id.tv_name)));
    }

    @Test
    public void aConversationEndingWithMyMessageIsTheOneDeleted() throws Exception {
        // my last message went to a user whose profile can't be loaded, so the row keeps my own name
        peerSend("1001", "1099", text("在吗"));
        // A message 1001 sent still forms a conversation row, which the delete must remove and
        // leave the empty view showing.
        openInbox(1);
        rows().get(0).findViewById(R.id.bt_del).performClick();
        assertEquals(0, rows().size());
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.v_empty).getVisibility());
    }

    @Test
    public void aMessageWithoutTheSenderElementIsNoRow() throws Exception {
        peerSend("1002", "1001", text("第一条"));
        openInbox(1);
        JsonArray only = new JsonArray();
        only.add(text("只有文字"));
        // Sent through relay directly rather than peerSend, so the message has no Custom sender
        // element and must not add a row.
        relay("1003", "1001", only);
        inboxRefreshesAfter(1500);
        assertEquals(1, rows().size());
        assertEquals("第一条", text(rows().get(0), R.id.tv_msg));
    }

    @Test
    public void aClosedInboxStopsListening() throws Exception {
        signIn("1001");
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        tap(screen.get(), R.id.rb_fetishism);
        // Counted while the tab is open; destroying the activity must remove exactly one observer.
        int listening = ConversationNotifier.getInstance().countObservers();
        screen.pause().stop().destroy();
        assertEquals(listening - 1, ConversationNotifier.getInstance().countObservers());
    }

    @Test
    public void anEmptyInboxLogsInOnce() throws Exception {
        openInbox(0);
        waitForImLogin("1001");
        // The count after 0.5 s must equal the count after a further 1 s, so an empty inbox must
        // not keep refreshing.
        int refreshes = inboxRefreshesAfter(500);
        assertEquals(refreshes, inboxRefreshesAfter(1000));
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.v_empty).getVisibility());
    }

    /** How often the inbox has asked the IM store for its conversations (each refresh logs the count), after ms of running. */
    private int inboxRefreshesAfter(long ms) throws Exception {
        // Keeps the app running in real time through rows() before the log is read.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            rows();
        }
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YoFragment")) {
            // Each refresh logs a line starting with "list.size", so counting those lines counts
            // the refreshes.
            if (item.msg.startsWith("list.size")) n++;
        }
        return n;
    }

    @Test
    public void randomYoGreetsAUser() throws Exception {
        peerSend("1002", "1001", text("第一条"));
        openInbox(1);

        tap(home, R.id.iv_yo);
        // the Yo goes out after the loading layer has shown for the Yo interval (3 s)
        waitUntil("loading layer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return inbox.findViewById(R.id.fl_yo_load).getVisibility() == View.VISIBLE;
            }
        });
        // Advances the main looper by 3 s of its own time at once rather than waiting in real
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(inbox.findViewById(R.id.fl_yo_load).getVisibility() != View.VISIBLE);
        waitUntil("a Yo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return yoSent() != null;
            }
        });
        JsonObject yo = yoSent();
        assertEquals("Face", yo.getAsJsonArray("elems").get(0).getAsJsonObject().get("type").getAsString());
        final String to = yo.get("to").getAsString();
        // A random Yo must not go to the sender itself.
        assertTrue(!"1001".equals(to));
        waitUntil("Yo row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(inbox, "Yo!");
            }
        });
    }

    private JsonObject yoSent() {
        // Returns the first Yo found from 1001 to any of these ids, matched by a first element
        // reading that starts with PrivateLetter_Yo_.
        for (String to : new String[]{"1000", "1002", "1003"}) {
            JsonObject m = lastMessage("1001", to, "PrivateLetter_Yo_");
            if (m != null) return m;
        }
        return null;
    }
}
