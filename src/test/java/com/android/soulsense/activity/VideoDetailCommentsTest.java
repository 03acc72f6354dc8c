/*
 * Covers the comment tab of VideoDetailActivity, reached by tapping an article of ctype 2 on the
 * Discover tab's Article page. Each test first rewrites the server seed through reseed. The first
 * adds a video article with one comment by user 1002, replies to it, checks the stored reply and
 * the tab count, then deletes its own comment. The second turns the first seeded article into a
 * video with twelve comments and pulls the last one in through the load-more footer.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.custom.recycler.CoolFooter;
import com.android.soulsense.fragment.ArtCommentFragment;
import com.android.soulsense.fragment.ArticleFragment;
import com.android.soulsense.fragment.DiscoverTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** A video article (ctype 2) opened from the Article list: its comment tab, a reply, deleting the own comment. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailCommentsTest extends DiscoverTestSupport {

    @Test
    public void replyToACommentAndDeleteIt() throws Exception {
        reseed(new SeedEdit() {
            @Override
            public void apply(JsonObject seed) {
                // deepCopy leaves the seeded first article as it was; the copy gets its own id,
                // text, type and timestamp and is appended.
                JsonObject video = seed.getAsJsonArray("articles").get(0).getAsJsonObject().deepCopy();
                video.addProperty("article_id", "9003");
                video.addProperty("content", "现场视频解析");
                video.addProperty("ctype", 2);
                video.addProperty("_ts", 1765000200000L);
                seed.getAsJsonArray("articles").add(video);
                // The one comment belongs to the new article and to user 1002, so signed-in user
                // 1001 sees it as someone else's.
                seed.add("pgc_comments", new JsonParser().parse("[{\"comm_id\":\"6001\",\"msg_id\":\"9003\","
                        + "\"user_id\":\"1002\",\"content\":\"拍得真好\",\"_ts\":1765000300000}]"));
            }
        });
        // openDiscover fills the array with the HomeActivity it launched, so activity starts can
        // be read from it.
        HomeActivity[] home = new HomeActivity[1];
        ArticleFragment articles = page(openDiscover(home), ArticleFragment.class);
        RecyclerView list = articles.getView().findViewById(R.id.rv_card);
        waitForText(list, "现场视频解析").performClick();
        // peek does not remove the for-result entry; the start itself is then taken with
        // getNextStartedActivity.
        assertEquals(202, shadowOf(home[0]).peekNextStartedActivityForResult().requestCode);
        final VideoDetailActivity detail = follow(shadowOf(home[0]).getNextStartedActivity(), VideoDetailActivity.class);
        // The tab title carries the comment count, one for the seeded comment.
        assertNotNull(textIn(detail.findViewById(R.id.magic_indicator), "评论 1"));

        RecyclerView comments = commentList(detail);
        // another user's comment: a tap opens the input as a reply to them
        waitForText(comments, "拍得真好").performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_post).getVisibility());
        type(detail, R.id.et_comment, "谢谢支持");
        tap(detail, R.id.tv_post);
        waitForToast("评论成功");
        // The reply is appended after the seeded comment in the server store, and reply_uid names
        // the user replied to.
        JsonObject mine = pgcComments().get(1).getAsJsonObject();
        assertEquals("1001", mine.get("user_id").getAsString());
        assertEquals("1002", mine.get("reply_uid").getAsString());
        assertNotNull(textIn(detail.findViewById(R.id.magic_indicator), "评论 2"));

        // the own comment (listed after the reload): a tap asks to delete it
        waitForText(comments, "谢谢支持").performClick();
        // For the own comment the dialog offers delete; tv_delete removes it on the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        waitForToast("删除评论成功");
        assertEquals(1, pgcComments().size());
        // The count label refreshes asynchronously, so it is polled until it reads 1 again.
        waitUntil("the count back to 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return textIn(detail.findViewById(R.id.magic_indicator), "评论 1") != null;
            }
        });
    }

    @Test
    public void theFooterLoadsTheNextPageOfComments() throws Exception {
        reseed(new SeedEdit() {
            @Override
            public void apply(JsonObject seed) {
                JsonObject video = seed.getAsJsonArray("articles").get(0).getAsJsonObject().deepCopy();
                // The first article is replaced by a video copy, so its seeded title below opens
                // the video screen.
                video.addProperty("ctype", 2);
                seed.getAsJsonArray("articles").set(0, video);
                JsonArray comments = new JsonArray();
                // Twelve comments with rising ids and timestamps; comment 11 shows on the first
                // page while comment 0 does not.
                for (int i = 0; i < 12; i++) {
                    comments.add(new JsonParser().parse("{\"comm_id\":\"" + (6100 + i) + "\",\"msg_id\":\"9001\","
                            + "\"user_id\":\"1002\",\"content\":\"评论" + i + "号\",\"_ts\":" + (1765000300000L + i) + "}"));
                }
                seed.add("pgc_comments", comments);
            }
        });
        HomeActivity[] home = new HomeActivity[1];
        RecyclerView list = page(openDiscover(home), ArticleFragment.class).getView().findViewById(R.id.rv_card);
        waitForText(list, "从押韵开始学说唱").performClick();
        VideoDetailActivity detail = follow(shadowOf(home[0]).getNextStartedActivity(), VideoDetailActivity.class);
        final RecyclerView comments = commentList(detail);
        waitForText(comments, "评论11号");
        assertEquals(null, textIn(comments, "评论0号"));
        final CoolFooter[] footer = new CoolFooter[1];
        waitUntil("the footer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll scrolls down and lays the list out again, so the footer row is created
                // once the end is reached.
                comments.scrollBy(0, 2000);
                layout(comments);
                for (int i = 0; i < comments.getChildCount(); i++) {
                    if (comments.getChildAt(i) instanceof CoolFooter) {
                        footer[0] = (CoolFooter) comments.getChildAt(i);
                    }
                }
                return footer[0] != null;
            }
        });
        assertTrue(footer[0].hasMore());
        footer[0].performClick();
        waitUntil("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                comments.scrollBy(0, 2000);
                layout(comments);
                return textIn(comments, "评论0号") != null;
            }
        });
        // With the last comment loaded, the footer reports nothing more to fetch.
        assertFalse(footer[0].hasMore());
    }

    private JsonArray pgcComments() {
        return server.state().getAsJsonArray("pgc_comments");
    }

    /**
     * Finds the list through the attached fragments; if no ArtCommentFragment is attached, the
     * AssertionError fails the test with a clear message.
     */
    private static RecyclerView commentList(VideoDetailActivity detail) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof ArtCommentFragment) {
                return f.getView().findViewById(R.id.rv_card);
            }
        }
        throw new AssertionError("no comment tab");
    }
}
