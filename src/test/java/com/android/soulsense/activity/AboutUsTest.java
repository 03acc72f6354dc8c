/*
 * Robolectric tests that drive AboutUsActivity on top of the shared account set-up. The "about_us"
 * extra chooses the title and which copy toast appears. Tapping the WeChat id copies "SoulSense"
 * to the clipboard, and two taps on the content area reveal a version line. Toasts are awaited
 * with waitForToast because they may appear only after the main looper runs.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About us / WeChat account (AboutUsActivity "about_us"): copy the WeChat id, double tap shows channel and version. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsTest extends AccountTestSupport {

    @Test
    public void copyTheWeChatIdAndShowTheVersion() throws Exception {
        AboutUsActivity about = launch(AboutUsActivity.class, new Intent(app, AboutUsActivity.class).putExtra("about_us", true));
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        tap(about, R.id.tv_wx);
        waitForToast("微信号已复制到剪贴板");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SoulSense", clipboard.getText().toString());

        View content = about.findViewById(R.id.ll_contant);
        // Two down/up pairs are dispatched straight to the content view as a double tap, and idle
        // runs what they posted before the check.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            content.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        idle();
        // Only the prefix is checked: the channel "official" is followed by two spaces, then a
        // version that depends on the build.
        assertTrue(((TextView) about.findViewById(R.id.tv_version)).getText().toString().startsWith("official  "));
    }

    @Test
    public void weChatAccountVariant() throws Exception {
        AboutUsActivity about = launch(AboutUsActivity.class, new Intent(app, AboutUsActivity.class).putExtra("about_us", false));
        assertEquals("关注我们", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
        tap(about, R.id.tv_wx);
        waitForToast("公众号已复制到剪贴板");
    }
}
