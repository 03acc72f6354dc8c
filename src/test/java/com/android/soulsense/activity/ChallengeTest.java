/*
 * Drives ChallengeActivity under Robolectric as a signed-in user against the test server. Each
 * test builds the same topic intent (topic_id 1, a pitch name), launches the page, and waits for
 * the header or list rows that load asynchronously before asserting. Text, row, tap and pull
 * helpers are imported from CardDetailTest, HomePageTest and HomeFeedTest, and signIn, launch,
 * waitUntil, tap and idle are inherited. The tests cover three flows: the header, then the New
 * tab, then the Hot tab and the card-detail intent its row starts; a pull-to-refresh that must not
 * duplicate rows; and a WeChat share whose outcome is read from the SDK's log.
 */
package com.android.soulsense.activity;

import static com.android.soulsense.activity.CardDetailTest.text;
import static com.android.soulsense.activity.HomePageTest.findText;
import static com.android.soulsense.fragment.HomeFeedTest.pullDown;
import static com.android.soulsense.fragment.HomeFeedTest.row;
import static com.android.soulsense.fragment.HomeFeedTest.shownCards;
import static com.android.soulsense.fragment.HomeFeedTest.tapTitle;
import static com.android.soulsense.fragment.HomeFeedTest.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.fragment.HotCampaignFragment;
import com.android.soulsense.fragment.NewCampaignFragment;
import com.android.soulsense.modle.CardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/** Topic page: header from the server, New and Hot tabs listing the topic's posts, tap -> card detail. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest extends AccountTestSupport {

    /**
     * Returns the rv_card list of the first attached fragment of the given type. The fragment's
     * view must already exist, because a fragment without a view returns null from getView() and
     * the lookup would then throw.
     */
    private RecyclerView list(ChallengeActivity page, Class<? extends Fragment> type) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(R.id.rv_card);
            }
        }
        // A missing tab fails the test with the fragment's class name rather than returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void topicPageListsItsPosts() throws Exception {
        signIn("1002");
        // as the topic link of a card's text starts it
        Intent intent = new Intent(app, ChallengeActivity.class).putExtra("topic_id", Integer.valueOf(1)).putExtra("pitch_name", "#今日说唱#");
        final ChallengeActivity page = launch(ChallengeActivity.class, intent);
        // The title comes straight from the intent extra, so it can be checked at once. The
        // description is loaded from the server and needs the wait below.
        assertEquals("#今日说唱#", text(page, R.id.tv_pitch_name));
        waitUntil("topic header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "用一段说唱记录今天".equals(text(page, R.id.tv_pitch_desc));
            }
        });
        // The count of 2 matches the two posts the New list is expected to show below.
        assertEquals("2", text(page, R.id.tv_pitch_num));

        // the New tab opens first: the topic's posts, newest first
        assertEquals(1, ((ViewPager) page.findViewById(R.id.view_pager)).getCurrentItem());
        RecyclerView newest = list(page, NewCampaignFragment.class);
        waitForRow(newest, "第一条动态，大家好");
        // shownCards gives the rows' texts in list order, so row 0 must be the short-video post,
        // which places the greeting post waited for above below it.
        assertEquals(2, shownCards(newest).size());
        assertTrue(shownCards(newest).get(0).contains("一段短视频"));

        // The Hot tab is selected by its title exactly as the tab strip shows it, including the
        // two spaces.
        tapTitle(page.getWindow().getDecorView(), "最  热");
        RecyclerView hot = list(page, HotCampaignFragment.class);
        waitForRow(hot, "第一条动态，大家好");
        // Clicking the row only records the started intent. It carries the CardInfo serialized as
        // "card_info" inside the "card_bundle" bundle, and msg_id 3001 identifies the greeting
        // post.
        row(hot, "第一条动态，大家好").performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(CardDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("3001", ((CardInfo) detail.getBundleExtra("card_bundle").getSerializable("card_info")).getMsg_id());
    }

    @Test
    public void pullingTheNewTabShowsItsPostsOnce() throws Exception {
        signIn("1002");
        Intent intent = new Intent(app, ChallengeActivity.class).putExtra("topic_id", Integer.valueOf(1)).putExtra("pitch_name", "#今日说唱#");
        final ChallengeActivity page = launch(ChallengeActivity.class, intent);
        final RecyclerView newest = list(page, NewCampaignFragment.class);
        // The pull starts only after the first load has put its rows on screen.
        waitForRow(newest, "第一条动态，大家好");

        // pulling the list down at its top reloads the topic's posts in place of the shown ones
        newest.scrollBy(0, -100000);
        pullDown(newest);
        // The refresh is treated as over once no view on the page shows the "refreshing" string.
        waitUntil("the refresh to end", () -> findText(page, page.getString(R.string.ss_refresh_refreshing)) == null);
        // scroll through the list, noting each row's card
        final Map<Integer, String> shown = new TreeMap<>();
        waitUntil("the end of the list", () -> {
            for (int i = 0; i < newest.getChildCount(); i++) {
                TextView desc = newest.getChildAt(i).findViewById(R.id.tv_desc);
                if (desc != null && desc.isShown()) shown.put(newest.getChildAdapterPosition(newest.getChildAt(i)), desc.getText().toString());
            }
            // Each pass scrolls 150 px and stops once the offset no longer moves. For example, if
            // the offset is already at its maximum of 300, scrollBy leaves it at 300 and the wait
            // ends.
            int before = newest.computeVerticalScrollOffset();
            newest.scrollBy(0, 150);
            return newest.computeVerticalScrollOffset() == before;
        });
        // Exactly two distinct positions show that the refresh replaced the two posts instead of
        // appending a second copy. If the assertion fails, its message lists the captured texts.
        assertEquals(shown.values().toString(), 2, shown.size());
    }

    @Test
    public void aTopicIsSharedToWeChatAsAWebPage() throws Exception {
        signIn("1002");
        Intent intent = new Intent(app, ChallengeActivity.class).putExtra("topic_id", Integer.valueOf(1)).putExtra("pitch_name", "#今日说唱#");
        final ChallengeActivity page = launch(ChallengeActivity.class, intent);
        // Sharing starts only after the topic's details have arrived from the server.
        waitUntil("topic header", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "用一段说唱记录今天".equals(text(page, R.id.tv_pitch_desc));
            }
        });
        // a topic without a mini program goes out as a web page; the SDK refuses it only because WeChat is not installed
        tap(page, R.id.iv_share);
        // The share sheet is a popup window, and its WeChat entry is clicked directly on the
        // popup's content view.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.fl_weixin).performClick();
        // Lets the pending work run so that the SDK call and its log line happen before the logs
        // are read.
        idle();
        List<String> wechat = new ArrayList<>();
        // Only the WeChat SDK's own tag is read. The refusal line there shows that a request was
        // built and handed to the SDK.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10")) {
            wechat.add(item.msg);
        }
        assertTrue(wechat.toString(), wechat.contains("sendReq failed for wechat app signature check failed"));
    }
}
