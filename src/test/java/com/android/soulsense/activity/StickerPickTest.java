/*
 * Tests the sticker picker: StickerActivity's add button starts StickerPhotoActivity for a result,
 * which loads sticker lists from the test server into pager pages of grids. stickerCells lays out
 * the current page's grid so its item views exist. The tests poll it for the expected count,
 * choose or unchoose a cell and press post; only a chosen sticker finishes the screen with result
 * 200 and its URL. A stopped server must produce the list-failure toast.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Sticker picker: StickerActivity "add" -> StickerPhotoActivity tabs of backend sticker atoms -> result 200 "path". */
@RunWith(RobolectricTestRunner.class)
public class StickerPickTest extends AccountTestSupport {

    /** Item views (those holding a sticker image) of the grid on the pager's current page. */
    static List<View> stickerCells(StickerPhotoActivity activity) {
        ViewPager pager = activity.findViewById(R.id.vp_sticker);
        // FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, so the
        // current page's fragment is found by that tag.
        Fragment page = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vp_sticker + ":" + pager.getCurrentItem());
        List<View> cells = new ArrayList<>();
        // Returns an empty list while the page or its view does not exist yet, so a polling caller
        // just tries again.
        if (page == null || page.getView() == null) return cells;
        RecyclerView grid = page.getView().findViewById(R.id.rv_card);
        // Robolectric does not lay views out on its own; measuring at 1080 wide and up to 1920
        // tall, then laying out, makes the RecyclerView create its item children.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 1080, 1920);
        for (int j = 0; j < grid.getChildCount(); j++) {
            // Only children holding iv_img count, so rows without a sticker image are skipped.
            if (grid.getChildAt(j).findViewById(R.id.iv_img) != null) cells.add(grid.getChildAt(j));
        }
        return cells;
    }

    StickerPhotoActivity openFromEditor() throws Exception {
        StickerActivity editor = launch(StickerActivity.class,
                new Intent(app, StickerActivity.class).putExtra("path", "/sdcard/DCIM/a.jpg"));
        tap(editor, R.id.tv_sticker_add);
        // The picker is started for a result, so it is read from the for-result queue.
        Intent next = shadowOf(editor).getNextStartedActivityForResult().intent;
        return follow(next, StickerPhotoActivity.class);
    }

    @Test
    public void picksAStickerOfTheFirstTab() throws Exception {
        signIn("1001");
        final StickerPhotoActivity picker = openFromEditor();
        waitUntil("the catalog 1 stickers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stickerCells(picker).size() == 2;
            }
        });
        // nothing chosen yet: "add" keeps the screen open
        tap(picker, R.id.tv_post);
        assertFalse(picker.isFinishing());

        // The second of the first tab's two cells; its URL is what the result must carry.
        stickerCells(picker).get(1).performClick();
        tap(picker, R.id.tv_post);
        assertTrue(picker.isFinishing());
        assertEquals(200, shadowOf(picker).getResultCode());
        assertEquals(server.url() + "files/seed/a.png", shadowOf(picker).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void tappingTheChosenStickerAgainUnselectsIt() throws Exception {
        signIn("1001");
        final StickerPhotoActivity picker = openFromEditor();
        tap(picker, R.id.iv_tab2);
        waitUntil("the catalog 2 sticker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stickerCells(picker).size() == 1;
            }
        });
        stickerCells(picker).get(0).performClick();
        // The second click on the same cell undoes the first, so post has nothing to return.
        stickerCells(picker).get(0).performClick();
        tap(picker, R.id.tv_post);
        assertFalse(picker.isFinishing());
    }

    @Test
    public void showsTheListErrorWhenTheBackendIsDown() throws Exception {
        signIn("1001");
        // Stopping the server before the picker opens makes its list request fail.
        server.stop();
        openFromEditor();
        waitUntil("the error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "获取列表失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
