/*
 * Opens the picture viewer the same way the feed does, with one picture served by the test server.
 * It checks the download button against the storage permission. open() builds the one-picture list
 * and starts the viewer from HomeActivity, and answerPermissions() plays the system's reply to the
 * permission request. When permission is granted, the file is written to the public pictures
 * folder and the toast names its path. When it is denied, a dialog explains why storage is needed.
 */
package com.android.soulsense.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;

import com.android.soulsense.R;
import com.android.soulsense.modle.PictureData;
import com.android.soulsense.util.ActivityLauncher;
import com.android.soulsense.util.ListUtil;
import com.android.soulsense.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Picture viewer (as the feed opens it through ActivityLauncher.startPictureActivity): download the picture into storage. */
@RunWith(RobolectricTestRunner.class)
public class PictureDownloadTest extends AccountTestSupport {

    /**
     * Signs in as 1001 and starts the viewer at index 0 with both url and originalUrl set to the
     * seed file. It returns the created PictureActivity.
     */
    private PictureActivity open() {
        signIn("1001");
        HomeActivity home = launch(HomeActivity.class);
        PictureData picture = new PictureData();
        picture.url = server.url() + "files/seed/a.png";
        picture.originalUrl = picture.url;
        ArrayList<PictureData> pictures = new ArrayList<>();
        pictures.add(picture);
        ActivityLauncher.startPictureActivity(home, pictures, 0, null);
        return follow(shadowOf(home).getNextStartedActivity(), PictureActivity.class);
    }

    private void answerPermissions(PictureActivity screen, int result) {
        // The same result is filled in for every permission the screen asked for. On a grant, the
        // permissions are also granted in the shadow app, so later permission checks agree with
        // the reply.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(asked);
        }
        screen.onRequestPermissionsResult(1, asked, results);
        idle();
    }

    @Test
    public void downloadSavesThePictureIntoStorage() throws Exception {
        PictureActivity screen = open();
        tap(screen, R.id.iv_download);
        answerPermissions(screen, PackageManager.PERMISSION_GRANTED);
        String url = server.url() + "files/seed/a.png";
        // The file name is ListUtil.hashKey of the URL plus ".jpg", even though the source is a
        // PNG.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ListUtil.hashKey(url) + ".jpg");
        waitForToast("已保存到 " + saved.getPath());
        // The saved bytes must equal the served file byte for byte.
        assertArrayEquals(server.file("seed/a.png"), Files.readAllBytes(saved.toPath()));

        // a second download finds the file and says at once where it is
        org.robolectric.shadows.ShadowToast.reset();
        tap(screen, R.id.iv_download);
        assertEquals("已保存到 " + saved.getPath(), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStorageShowsThePermissionDialog() throws Exception {
        PictureActivity screen = open();
        tap(screen, R.id.iv_download);
        // One request covers all of StoragePaths.storagePermissions.
        assertEquals(StoragePaths.storagePermissions.length, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(screen, PackageManager.PERMISSION_DENIED);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.request_storge_permission),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
