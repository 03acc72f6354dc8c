/*
 * Covers user search from the home screen's search icon. Typed text is sent with the keyboard's
 * search action through search(), and tapRow() clicks the list row that holds a given view. The
 * tests check that a result opens the user's page with the "uid" extra, that blank input gets a
 * toast, that an unknown name shows the empty layout, and that tapping a stored history tag fills
 * the field and runs the search.
 */
package com.android.soulsense.activity;

import static com.android.soulsense.activity.HomePageTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Search users: from the first home tab, type a name and search, or tap a history tag; a row opens the user's page. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AccountTestSupport {

    @Test
    public void searchFindsAUserAndOpensTheirPage() throws Exception {
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        home.findViewById(R.id.iv_search).performClick();
        final SearchActivity search = follow(shadowOf(home).getNextStartedActivity(), SearchActivity.class);

        search(search, "小红");
        waitUntil("result row", () -> findText(search.findViewById(R.id.rv_user), "小红") != null);
        Intent page = tapRow(search, findText(search.findViewById(R.id.rv_user), "小红"));
        // The found user's page is opened with uid 1002.
        assertEquals("1002", page.getStringExtra("uid"));
        follow(page, HomePageActivity.class);
    }

    @Test
    public void emptyAndUnknownSearches() throws Exception {
        signIn("1001");
        final SearchActivity search = launch(SearchActivity.class);
        // Input made only of spaces is treated as empty and gets a toast, not a search.
        search(search, "  ");
        waitForToast("请输入搜索内容");
        search(search, "无此人");
        waitUntil("empty layout", () -> search.findViewById(R.id.rl_empty).getVisibility() == View.VISIBLE);
        // The empty-state message quotes the text that was searched for.
        assertNotNull(findText(search, "没有找到与“无此人”相关的用户"));
    }

    @Test
    public void historyTagSearches() throws Exception {
        signIn("1001");
        // History is stored before launch, so the tag area is built from it when the screen opens.
        prefs.setSearchUserList(Collections.singletonList("小明"));
        final SearchActivity search = launch(SearchActivity.class);
        findText(search.findViewById(R.id.fl_tab), "小明").performClick();
        assertEquals("小明", ((EditText) search.findViewById(R.id.et_search)).getText().toString());
        waitUntil("result row", () -> findText(search.findViewById(R.id.rv_user), "小明") != null);
        // Once a search has run, the history tags are hidden.
        assertEquals(View.GONE, search.findViewById(R.id.fl_tab).getVisibility());
    }

    /**
     * Sets the text and fires IME_ACTION_SEARCH directly, as the keyboard would, then idles so the
     * request can go out.
     */
    private static void search(SearchActivity search, String text) {
        EditText input = search.findViewById(R.id.et_search);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Taps the list row that holds the view and returns the activity it starts. */
    static Intent tapRow(android.app.Activity activity, View inRow) {
        View row = inRow;
        // Walks up from the given view to the direct child of the RecyclerView, which is the row
        // that has the click listener. A view outside any RecyclerView would end in a failed cast
        // or a null parent.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
