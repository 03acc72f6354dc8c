/*
 * Tests the comment composer that user 1002 opens from a post's detail screen. openComposer waits
 * for the post to load, taps the comment button, and follows the started-for-result intent into
 * CommentActivity. storedComments counts server-side comments by exact content, which lets the
 * tests check that a trimmed text was stored once or not at all. One test covers the first-time
 * guide and a successful post; the other covers blank and word-list refusals.
 */
package com.android.soulsense.activity;

import static com.android.soulsense.activity.CardDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.android.soulsense.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

/** Comment on a post: from the card detail's comment button, through the guide, to the stored comment. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest extends AccountTestSupport {

    private CommentActivity openComposer(final CardDetailActivity detail) throws Exception {
        // The comment button is tapped only after the post's author name has loaded.
        waitUntil("the post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "小明".equals(text(detail, R.id.tv_name));
            }
        });
        tap(detail, R.id.tv_comment);
        ShadowActivity.IntentForResult next = shadowOf(detail).getNextStartedActivityForResult();
        // The composer must be started for a result under CardDetailActivity.REQUEST_COMMENT_NOTE.
        assertEquals(CardDetailActivity.REQUEST_COMMENT_NOTE, next.requestCode);
        return follow(next.intent, CommentActivity.class);
    }

    /**
     * The match is exact, so "押韵很棒" counts only comments stored with the surrounding spaces
     * trimmed. A result of 2 would mean a duplicate.
     */
    private int storedComments(String content) {
        int n = 0;
        JsonArray comments = server.state().getAsJsonArray("comments");
        for (JsonElement c : comments) {
            if (content.equals(c.getAsJsonObject().get("content").getAsString())) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void addACommentRaisesTheCount() throws Exception {
        signIn("1002");
        final CardDetailActivity detail = launch(CardDetailActivity.class,
                new Intent(app, CardDetailActivity.class).putExtra("id", "3001"));
        CommentActivity composer = openComposer(detail);

        // first time: the guide overlay, tapped away
        assertEquals(View.VISIBLE, composer.findViewById(R.id.fl_post_guide).getVisibility());
        tap(composer, R.id.fl_post_guide);
        assertEquals(View.GONE, composer.findViewById(R.id.fl_post_guide).getVisibility());
        // Dismissing the overlay records in prefs that the guide has been shown.
        assertTrue(prefs.isCommentGuideShow());

        // The padded input checks trimming, since storedComments below looks for the text without
        // the spaces.
        type(composer, R.id.et_content, "  押韵很棒  ");
        tap(composer, R.id.bt_post);
        // (its toast "评论成功" can be overwritten at once: the lists of earlier tests' screens still listen on the bus)
        final CommentActivity sent = composer;
        // The test waits on isFinishing rather than on the toast, because the toast may be
        // replaced.
        waitUntil("the composer closes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent.isFinishing();
            }
        });
        assertEquals(1, storedComments("押韵很棒"));
        // The detail screen shows the raised count without being reopened.
        assertEquals("2", text(detail, R.id.tv_comment));
    }

    @Test
    public void emptyAndSensitiveCommentsAreRefused() throws Exception {
        signIn("1002");
        CommentActivity composer = openComposer(launch(CardDetailActivity.class,
                new Intent(app, CardDetailActivity.class).putExtra("id", "3001")));

        // Input made only of spaces counts as empty and is refused with a toast.
        type(composer, R.id.et_content, "   ");
        tap(composer, R.id.bt_post);
        waitForToast("请输入评论内容");

        // the server's word list answers 501: the app's "sensitive" message, nothing stored, page stays
        type(composer, R.id.et_content, "fuck this");
        tap(composer, R.id.bt_post);
        waitForToast("内容包含敏感词");
        // After the refusal the composer stays open and nothing is stored.
        assertFalse(composer.isFinishing());
        assertEquals(0, storedComments("fuck this"));
    }
}
