/*
 * Tests HomePageActivity for another user, for oneself, and for an unknown id, waiting on views
 * that fill in from the server and then checking the server's follow state. On another user's page
 * ll_message toggles following, while on one's own page it opens NewsActivity. The static text and
 * findText helpers are shared with other tests; findText walks the view tree depth-first and skips
 * any view that is not VISIBLE, together with its children.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.soulsense.R;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user's page (HomePageActivity "uid"): header, posts/follows/fans tabs, follow and unfollow. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest extends AccountTestSupport {

    @Test
    public void followAndUnfollowFromAUsersPage() throws Exception {
        signIn("1001");
        final HomePageActivity page = launch(HomePageActivity.class, new Intent(app, HomePageActivity.class).putExtra("uid", "1002"));
        // The header counts as ready only once both the name and the post text "今天的街拍" are shown.
        waitUntil("header", () -> "小红".equals(text(page, R.id.tv_name)) && findText(page, "今天的街拍") != null);
        // 小红 follows 小明 already: the button offers to follow back
        assertEquals("关注了我", text(page, R.id.tv_my_msg));
        assertEquals("1", text(page, R.id.tv_theme));

        tap(page, R.id.ll_message);
        waitUntil("mutual", () -> "互相关注".equals(text(page, R.id.tv_my_msg)) && "1".equals(text(page, R.id.tv_fans)));
        // Following stores a record from 1001 to 1002, found as a substring of the server state's
        // JSON.
        assertTrue(server.state().toString().contains("{\"user_id\":\"1001\",\"flw_uid\":\"1002\""));
        tap(page, R.id.ll_fans);
        // On the fans tab, 小明 now appears as a fan.
        waitUntil("fan row", () -> findText(page.findViewById(R.id.rv_fan), "小明") != null);

        // Tapping the same button again unfollows.
        tap(page, R.id.ll_message);
        // the fans tab empties once the lists are reloaded
        waitUntil("unfollowed", () -> "关注了我".equals(text(page, R.id.tv_my_msg)) && "0".equals(text(page, R.id.tv_fans))
                && page.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        // No follow record from 1001 may remain on the server.
        for (JsonElement f : server.state().getAsJsonArray("follows")) {
            assertFalse("1001".equals(f.getAsJsonObject().get("user_id").getAsString()));
        }
    }

    @Test
    public void ownPageOpensSettingsAndMessages() throws Exception {
        signIn("1001");
        final HomePageActivity page = launch(HomePageActivity.class, new Intent(app, HomePageActivity.class).putExtra("uid", "1001"));
        waitUntil("header", () -> "小明".equals(text(page, R.id.tv_name)));
        // On one's own page the Yo button is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.iv_mine_yo_him).getVisibility());
        assertEquals("小明", prefs.getNicName());
        tap(page, R.id.ll_follow);
        // The follows tab shows its empty view at once, with no wait.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_empty).getVisibility());
        tap(page, R.id.ll_message);
        follow(waitForStarted(page), NewsActivity.class);
        tap(page, R.id.iv_setup);
        follow(waitForStarted(page), SetupActivity.class);
    }

    @Test
    public void unknownUserShowsTheError() throws Exception {
        signIn("1001");
        launch(HomePageActivity.class, new Intent(app, HomePageActivity.class).putExtra("uid", "9999"));
        // An unknown uid fails the user lookup, and the page reports it with a toast.
        waitForToast("获取用户信息失败");
    }

    public static String text(android.app.Activity activity, int id) {
        // The view must be a TextView; a missing id or a different view type ends the test with an
        // exception.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static View findText(android.app.Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The first shown TextView under root whose text holds the given one. */
    public static View findText(View root, String text) {
        // A view that is INVISIBLE or GONE ends the search in its branch, so its children are
        // never matched even if they are VISIBLE themselves.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is by substring, so "小明" also matches a TextView showing "小明的动态".
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Children are searched in index order and the first hit returns, giving the first
            // match in depth-first order.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
