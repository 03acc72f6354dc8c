/*
 * Exercises the feed of a single tag in CardActivity, reached either by tapping a card's tag on
 * the home feed or by launching it with a tag bundle. The first two tests share tapTagOf, which
 * signs in, waits for the named card and returns the for-result start made by the tag tap. They
 * then open that intent with and without a network. The third posts ten cards under a tag straight
 * to the test server over HTTP and checks that scrolling loads the next page.
 */
package com.android.soulsense.activity;

import static com.android.soulsense.activity.CardDetailTest.text;
import static com.android.soulsense.fragment.HomeFeedTest.page;
import static com.android.soulsense.fragment.HomeFeedTest.row;
import static com.android.soulsense.fragment.HomeFeedTest.shownCards;
import static com.android.soulsense.fragment.HomeFeedTest.waitForRow;
import static com.android.soulsense.fragment.DiscoverTestSupport.textIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.fragment.AllCardFragment;
import com.android.soulsense.modle.CardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Tag feed: a card's tag on the home feed opens CardActivity with the cards of that tag. */
@RunWith(RobolectricTestRunner.class)
public class TagFeedTest extends AccountTestSupport {

    /** Signs in as 1001 and taps the tag of the home feed's card; what the tap starts. */
    private ShadowActivity.IntentForResult tapTagOf(String card) throws Exception {
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        RecyclerView feed = page(home, AllCardFragment.class).getView().findViewById(R.id.rv_card);
        waitForRow(feed, card);
        // tv_tab inside the card row is the tag label; its click starts the tag feed for a result.
        row(feed, card).findViewById(R.id.tv_tab).performClick();
        return shadowOf(home).getNextStartedActivityForResult();
    }

    @Test
    public void tagOfACardOpensItsFeed() throws Exception {
        ShadowActivity.IntentForResult next = tapTagOf("今天的街拍");
        assertEquals(207, next.requestCode);
        CardActivity tagFeed = follow(next.intent, CardActivity.class);
        assertEquals("摄影", text(tagFeed, R.id.tv_logo_desc));

        RecyclerView list = tagFeed.findViewById(R.id.rv_card);
        waitForRow(list, "今天的街拍");
        // Only the one card of that tag is listed, shown as its tag in hash marks followed by its
        // text.
        assertEquals(Arrays.asList("#街头摄影#  今天的街拍"), shownCards(list));
        row(list, "今天的街拍").performClick();
        ShadowActivity.IntentForResult detail = shadowOf(tagFeed).getNextStartedActivityForResult();
        assertEquals(CardDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The detail activity gets the card inside a nested bundle under "card_info", so the
        // clicked row's id is read back from there.
        assertEquals("3002", ((CardInfo) detail.intent.getBundleExtra("card_bundle").getSerializable("card_info")).getMsg_id());
    }

    @Test
    public void aTagFeedOpenedOfflineEndsItsRefresh() throws Exception {
        ShadowActivity.IntentForResult next = tapTagOf("今天的街拍");
        // Dropping the active network after the tap but before CardActivity is created makes its
        // first load find no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CardActivity tagFeed = follow(next.intent, CardActivity.class);
        assertEquals(app.getString(R.string.network_not_available), ShadowToast.getTextOfLatestToast());
        RecyclerView list = tagFeed.findViewById(R.id.rv_card);
        // A fixed 720 by 1200 layout makes the list create its refresh header, so its text can be
        // searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1200);
        // the header folds away and goes back to its resting text
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(textIn(list, app.getString(R.string.ss_refresh_refreshing)));
        assertNotNull(textIn(list, app.getString(R.string.ss_refresh_pull)));
    }

    @Test
    public void videoTagFeedLoadsItsNextPage() throws Exception {
        // Ten cards are posted to the tag as user 1002, each response closed after use; together
        // with the seeded card that makes 11, one more than a page.
        String token = server.tokenFor("1002");
        for (int i = 1; i <= 10; i++) {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "v2/api/add/post")
                    .header("Authorization", "Bearer " + token)
                    .post(new FormBody.Builder().add("content", "视频" + i).add("tag", "说唱").add("type", "2")
                            .add("video_uri", "clip" + i + ".mp4").add("url", server.url() + "files/seed/b.png").build()).build()).execute();
            response.close();
        }
        signIn("1001");
        Bundle bundle = new Bundle();
        bundle.putString("tag", "说唱");
        bundle.putInt("from_type", 4);
        // This tag feed is opened directly with the tag and from_type in the card_info_bundle
        // extra instead of through a tap.
        CardActivity tagFeed = launch(CardActivity.class, new Intent(app, CardActivity.class).putExtra("card_info_bundle", bundle));
        final RecyclerView list = tagFeed.findViewById(R.id.rv_card);
        // The last posted card appearing shows that the first page has loaded.
        waitForRow(list, "视频10");
        // scrolling to the end brings the older video (one page is 10 cards), each card once
        waitUntil("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scrolls 300 px further, so the list reaches its end and the footer
                // requests the next page.
                list.scrollBy(0, 300);
                List<String> shown = shownCards(list);
                return shown.contains("#今日说唱#  一段短视频");
            }
        });
        // refresh header + 11 cards + load-more footer
        assertEquals(13, list.getAdapter().getItemCount());
    }
}
