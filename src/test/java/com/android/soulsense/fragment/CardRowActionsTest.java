/*
 * Exercises the action buttons of a home feed card as user 1001 against the backend, whose state
 * the test reads back through server.state(). Each cool or sexy click is checked twice: on the
 * row's count text, which is polled through waitForText because it updates asynchronously, and on
 * the post's counter in the server's posts array. The test then checks the intent the comment
 * button starts and the visibility of the delete button on two cards. Last, it confirms a delete
 * in the dialog and checks that the post is gone from both the server and the list.
 */
package com.android.soulsense.fragment;

import static com.android.soulsense.fragment.HomeFeedTest.page;
import static com.android.soulsense.fragment.HomeFeedTest.row;
import static com.android.soulsense.fragment.HomeFeedTest.shownCards;
import static com.android.soulsense.fragment.HomeFeedTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.activity.AccountTestSupport;
import com.android.soulsense.activity.CardDetailActivity;
import com.android.soulsense.activity.HomeActivity;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Card row actions on the home feed: cool/sexy toggles, comment count and button, deleting one's own post. */
@RunWith(RobolectricTestRunner.class)
public class CardRowActionsTest extends AccountTestSupport {

    /**
     * Scans the server's posts array for the entry whose msg_id equals postId and returns the
     * named field as a string. A null result means there is no such post, and the delete check
     * relies on that.
     */
    private String serverCount(String postId, String field) {
        for (JsonElement p : server.state().getAsJsonArray("posts")) {
            if (postId.equals(p.getAsJsonObject().get("msg_id").getAsString())) {
                return p.getAsJsonObject().get(field).getAsString();
            }
        }
        return null;
    }

    /**
     * Polls until the row whose tv_desc contains card shows text in the view with the given id.
     * The row is looked up again on every poll rather than kept, so a row view that was rebound
     * after the update is still found.
     */
    private void waitForText(final RecyclerView list, final String card, final int id, final String text) throws Exception {
        waitUntil(card + " shows " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(((TextView) row(list, card).findViewById(id)).getText().toString());
            }
        });
    }

    @Test
    public void coolSexyCommentAndDeleteOnACard() throws Exception {
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        final RecyclerView list = page(home, AllCardFragment.class).getView().findViewById(R.id.rv_card);
        waitForRow(list, "第一条动态，大家好");
        // The seed gives this card, post 3001, a comment count of 1 and a cool count of 0 before
        // any click.
        View card = row(list, "第一条动态，大家好");
        assertEquals("1", ((TextView) card.findViewById(R.id.tv_comment)).getText().toString());
        assertEquals("0", ((TextView) card.findViewById(R.id.tv_cool)).getText().toString());

        // cool on, sexy on, cool off: the counts follow and the server keeps the feels
        card.findViewById(R.id.rl_cool).performClick();
        waitForText(list, "第一条动态，大家好", R.id.tv_cool, "1");
        assertEquals("1", serverCount("3001", "comm_cool_cnt"));
        // Each click fetches the row again instead of reusing card, because the row view may have
        // been rebound after the count changed.
        row(list, "第一条动态，大家好").findViewById(R.id.rl_sexy).performClick();
        waitForText(list, "第一条动态，大家好", R.id.tv_sexy, "1");
        assertEquals("1", serverCount("3001", "comm_sexy_cnt"));
        // A second cool click toggles the feel off, so both the row and the server's comm_cool_cnt
        // go from 1 back to 0.
        row(list, "第一条动态，大家好").findViewById(R.id.rl_cool).performClick();
        waitForText(list, "第一条动态，大家好", R.id.tv_cool, "0");
        assertEquals("0", serverCount("3001", "comm_cool_cnt"));

        // the comment button opens the detail on its comment tab (from = 1)
        row(list, "第一条动态，大家好").findViewById(R.id.rl_comment).performClick();
        // The detail is started for a result, so the intent is read from the for-result queue, not
        // from getNextStartedActivity.
        ShadowActivity.IntentForResult detail = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CardDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(1, detail.intent.getBundleExtra("card_bundle").getInt("from"));

        // only one's own card can be deleted; confirming drops it from the list and the server
        assertEquals(View.INVISIBLE, row(list, "今天的街拍").findViewById(R.id.tv_delete).getVisibility());
        View delete = row(list, "第一条动态，大家好").findViewById(R.id.tv_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The row's tv_delete only opens a confirmation dialog. The dialog's own tv_delete
        // confirms, and idle lets the request go out before the server is polled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_delete).performClick();
        idle();
        waitUntil("post deleted on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return serverCount("3001", "msg_id") == null;
            }
        });
        // Shown texts carry the tag prefix and two spaces before the content, so the whole string
        // is compared. The current list is passed as the failure message.
        assertFalse(shownCards(list).toString(), shownCards(list).contains("#今日说唱#  第一条动态，大家好"));
    }
}
