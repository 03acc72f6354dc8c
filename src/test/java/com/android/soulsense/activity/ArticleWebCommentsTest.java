/*
 * Drives the app from the Discover tab's Article list into one article shown in X5WebActivity,
 * then checks its comment panel. Each test taps and types through the activity and compares what
 * the screen shows with the pgc_comments array in the server's state. openArticle opens the
 * article and waits until its comment list has loaded and is empty, so every test that uses it
 * starts with no comments. The last test seeds a comment over the api first, so it opens the
 * article itself.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;
import com.android.soulsense.custom.X5WebView;
import com.android.soulsense.fragment.ArticleFragment;
import com.android.soulsense.fragment.DiscoverTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** An article opened from the Article list in the X5 web page: the page, its comment panel, add and delete a comment. */
@RunWith(RobolectricTestRunner.class)
public class ArticleWebCommentsTest extends DiscoverTestSupport {

    /**
     * Returns only after the empty-list view is visible, which means the comment request has
     * finished; taps made before that could race the first load.
     */
    private X5WebActivity openArticle() throws Exception {
        // A one-element array works as an out parameter: openDiscover fills home[0], and the
        // started-activity intent is later read from that activity's shadow.
        HomeActivity[] home = new HomeActivity[1];
        ArticleFragment articles = page(openDiscover(home), ArticleFragment.class);
        RecyclerView list = articles.getView().findViewById(R.id.rv_card);
        // findContainingViewHolder climbs from the matched title view to its row, so the click
        // goes to the row's itemView, where the list's click handling sits.
        list.findContainingViewHolder(waitForText(list, "从押韵开始学说唱")).itemView.performClick();
        final X5WebActivity web = follow(shadowOf(home[0]).getNextStartedActivity(), X5WebActivity.class);
        waitUntil("the empty comment list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return web.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE;
            }
        });
        return web;
    }

    /**
     * Read anew on each call from the server's live state, so every assertion sees the effect of
     * the latest post or delete.
     */
    private JsonArray comments() {
        return server.state().getAsJsonArray("pgc_comments");
    }

    @Test
    public void commentOnAnArticleAndDeleteIt() throws Exception {
        final X5WebActivity web = openArticle();
        X5WebView page = web.findViewById(R.id.web_filechooser);
        // The page address is the server url plus article/9001, so 9001 is the article id, the
        // same one used as msg_id when seeding a comment below.
        assertEquals(server.url() + "article/9001", page.getUrl());

        tap(web, R.id.tv_comment_show);
        assertEquals(View.VISIBLE, web.findViewById(R.id.ll_post).getVisibility());
        type(web, R.id.et_comment, "押韵很重要");
        tap(web, R.id.tv_post);
        waitForToast("评论成功");
        assertEquals(1, comments().size());
        assertEquals("1001", comments().get(0).getAsJsonObject().get("user_id").getAsString());
        // The comment counter in the bar follows the server: one stored comment, so it shows 1.
        assertEquals("1", ((android.widget.TextView) web.findViewById(R.id.tv_comment)).getText().toString());

        // the own comment in the list: a tap asks to delete it
        RecyclerView list = web.findViewById(R.id.rv_content);
        waitForText(list, "押韵很重要").performClick();
        // A tap on one's own comment opens a dialog, and its delete button is reached through the
        // latest shown dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        waitForToast("删除评论成功");
        assertEquals(0, comments().size());
        assertEquals("0", ((android.widget.TextView) web.findViewById(R.id.tv_comment)).getText().toString());
    }

    @Test
    public void emptyAndSensitiveCommentsAreNotPosted() throws Exception {
        X5WebActivity web = openArticle();
        tap(web, R.id.tv_comment_show);
        // Posting with an empty input gives a toast and sends nothing, so the count checked below
        // stays at zero.
        tap(web, R.id.tv_post);
        waitForToast("请输入评论内容");
        type(web, R.id.et_comment, "你是傻逼");
        tap(web, R.id.tv_post);
        waitForToast("内容包含敏感词");
        assertEquals(0, comments().size());
        // After two refused posts the post button still takes taps, so neither refusal leaves it
        // disabled.
        assertTrue(web.findViewById(R.id.tv_post).isClickable());
    }

    @Test
    public void aPlainCommentAfterAReplyIsNoReply() throws Exception {
        // Seeded before the page opens, so user 1002's comment is already in the list; openArticle
        // is not used because its wait for the empty list would never end.
        post("1002", "v2/api/pgc/comment/add", "msg_id", "9001", "content", "押韵要自然");
        HomeActivity[] home = new HomeActivity[1];
        RecyclerView articles = page(openDiscover(home), ArticleFragment.class).getView().findViewById(R.id.rv_card);
        articles.findContainingViewHolder(waitForText(articles, "从押韵开始学说唱")).itemView.performClick();
        X5WebActivity web = follow(shadowOf(home[0]).getNextStartedActivity(), X5WebActivity.class);

        // a tap on 1002's comment answers it
        waitForText((RecyclerView) web.findViewById(R.id.rv_content), "押韵要自然").performClick();
        type(web, R.id.et_comment, "同意");
        tap(web, R.id.tv_post);
        waitForToast("评论成功");
        // Index 1 because index 0 is the seeded comment; reply_uid names the author of the comment
        // that was tapped.
        assertEquals("1002", comments().get(1).getAsJsonObject().get("reply_uid").getAsString());

        // then a plain comment from the comment bar answers nobody
        tap(web, R.id.tv_comment_show);
        type(web, R.id.et_comment, "学到了");
        tap(web, R.id.tv_post);
        // Waits on the server's count rather than on a toast: a third entry is proof that the
        // plain comment was stored.
        waitUntil("the second comment", () -> comments().size() == 3);
        JsonObject plain = comments().get(2).getAsJsonObject();
        assertEquals("学到了", plain.get("content").getAsString());
        // The whole stored object is the failure message, so an unexpected reply_uid shows up
        // along with its value.
        assertFalse(plain.toString(), plain.has("reply_uid"));
    }
}
