/*
 * Drives the settings screen under Robolectric against the test server. Each test signs in user
 * 1001 and opens SetupActivity with that user's record from the server state as the "user_info"
 * extra. One test fills the image cache, checks its size label and clearing, then the about,
 * account and push-settings entries. Another lets HomeActivity's version check flag an update,
 * then follows the download through DownloadService to the install intent. The third checks the
 * message shown when no update is flagged.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.modle.UserInfo;
import com.android.soulsense.service.DownloadService;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Settings (SetupActivity "user_info"): clear cache, about us / WeChat account, push settings entry, version update download. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends AccountTestSupport {

    /**
     * Builds the extra from the first entry of the server's "users" array, parsed with Gson into
     * UserInfo, so the screen shows whatever that seeded user holds.
     */
    private SetupActivity openSetup() {
        UserInfo me = new Gson().fromJson(server.state().getAsJsonArray("users").get(0), UserInfo.class);
        return launch(SetupActivity.class, new Intent(app, SetupActivity.class).putExtra("user_info", me));
    }

    @Test
    public void clearCacheAndOpenTheOtherSettings() throws Exception {
        signIn("1001");
        // The cache must hold a file before SetupActivity starts, because the size label is
        // checked right after launch.
        File cache = new File(app.getCacheDir(), "image_catch");
        cache.mkdirs();
        // 1536 zero bytes; 1536 / 1024 = 1.5, which the label shows as "1.50KB".
        Files.write(new File(cache, "img.0").toPath(), new byte[1536]);
        SetupActivity setup = openSetup();
        assertEquals("1.50KB", text(setup, R.id.tv_cache));
        tap(setup, R.id.ll_cache);
        assertTrue(text(setup, R.id.tv_cache).endsWith("bytes")); // the cache journal stays
        // Clearing deletes the image file itself, even though the label still reports a byte
        // count.
        assertFalse(new File(cache, "img.0").exists());

        tap(setup, R.id.tv_about_us);
        // Both entries start an activity carrying the "about_us" flag: true for about us here.
        assertTrue(shadowOf(setup).getNextStartedActivity().getBooleanExtra("about_us", false));
        tap(setup, R.id.tv_wechat_number);
        // The account entry must carry false; reading it with default true means a missing extra
        // fails the check.
        assertFalse(shadowOf(setup).getNextStartedActivity().getBooleanExtra("about_us", true));

        // the push-settings dot goes once the page was opened
        assertEquals(View.VISIBLE, setup.findViewById(R.id.iv_remind).getVisibility());
        tap(setup, R.id.tv_push_remind);
        // The dot and the stored flag are checked only after the push settings page has been
        // created, since opening that page is what marks it as seen.
        follow(shadowOf(setup).getNextStartedActivity(), PushRemindActivity.class);
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.iv_remind).getVisibility());
        assertTrue(prefs.isPushRemind());
    }

    @Test
    public void versionUpdateDownloadsTheApk() throws Exception {
        // Robolectric keeps public directories apart from external storage; a device has them under it
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        signIn("1001");
        // Storage permissions are granted up front so the download can be written without a
        // runtime prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Clears the update flag first, so the wait below proves that HomeActivity's version check
        // set it.
        prefs.setVersionUpdate(false);
        launch(HomeActivity.class);
        waitUntil("version check", () -> prefs.isVersionUpdate());
        // The check also stores the download address, served here by the test server.
        assertEquals(server.url() + "files/app/soulsense.apk", prefs.getVersionUpdateUrl());

        final SetupActivity setup = openSetup();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.iv_version_remind).getVisibility());
        tap(setup, R.id.tv_version_update);
        // not on WiFi: the app asks first
        Dialog ask = ShadowDialog.getLatestDialog();
        // Clicking tv_cancle is what leads to the service start checked next.
        ask.findViewById(R.id.tv_cancle).performClick();
        idle();
        // Robolectric only records the service start without running it; the intent is kept so the
        // service can be run by hand below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        assertEquals("视频下载中 0%", text(setup, R.id.tv_pro));

        // Runs DownloadService's intent handling on the test thread with the recorded intent; the
        // progress label updates later, hence the wait.
        Robolectric.buildIntentService(DownloadService.class, start).create().handleIntent();
        waitUntil("progress 100%", () -> "视频下载中 100%".equals(text(setup, R.id.tv_pro)));
        // The service writes to the "file_path" extra that SetupActivity supplied, so matching its
        // bytes with the server file proves a complete download.
        File apk = new File(start.getStringExtra("file_path"));
        assertArrayEquals(server.file("app/soulsense.apk"), Files.readAllBytes(apk.toPath()));
        // Once done, the install is handed to the system as a VIEW intent with the package-archive
        // MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void noUpdateSaysItIsTheLatest() throws Exception {
        signIn("1001");
        // With the flag off, tapping update must show a toast instead of the ask dialog or a
        // download.
        prefs.setVersionUpdate(false);
        SetupActivity setup = openSetup();
        tap(setup, R.id.tv_version_update);
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("当前已是最新版本"));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
