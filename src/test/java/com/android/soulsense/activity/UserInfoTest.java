/*
 * Opens the profile editor the way a user does, from the avatar on the Mine tab of HomeActivity.
 * The tests then save a new nickname and sex, refuse a blank nickname, and replace the avatar.
 * Each checks the result in the test server's "users" and "files" state rather than in the app.
 * The home field keeps the HomeActivity that openEditor launched, so the Mine tab can be checked
 * after the editor closes.
 */
package com.android.soulsense.activity;

import static com.android.soulsense.activity.HomePageTest.findText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.soulsense.R;
import com.android.soulsense.custom.takephoto.model.TakePhotoImage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Edit my profile (UserInfoActivity from the Mine tab's avatar): nickname, sex, avatar upload through Qiniu to the backend. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest extends AccountTestSupport {

    private HomeActivity home;

    private UserInfoActivity openEditor() throws Exception {
        signIn("1001");
        home = launch(HomeActivity.class);
        tap(home, R.id.rb_mine);
        // A one-element array lets the lambda pass the started intent out, because captured locals
        // must be effectively final.
        final Intent[] next = new Intent[1];
        waitUntil("UserInfoActivity", () -> {
            // The click is repeated on each poll because the Mine fragment may not have the user
            // loaded yet; only an intent with a user_info extra counts.
            home.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.rb_mine)).getView().findViewById(R.id.iv_head).performClick();
            next[0] = shadowOf(home).getNextStartedActivity();
            return next[0] != null && next[0].getSerializableExtra("user_info") != null;
        });
        return follow(next[0], UserInfoActivity.class);
    }

    @Test
    public void editNicknameAndSex() throws Exception {
        UserInfoActivity editor = openEditor();
        assertEquals("小明", ((TextView) editor.findViewById(R.id.et_nickname)).getText().toString());
        type(editor, R.id.et_nickname, "小明同学");
        tap(editor, R.id.tv_sex);
        Dialog sex = ShadowDialog.getLatestDialog();
        // In the sex dialog, select_photo is the row that picks female, as the label check shows.
        sex.findViewById(R.id.select_photo).performClick();
        assertEquals(editor.getString(R.string.female), ((TextView) editor.findViewById(R.id.tv_sex)).getText().toString());
        tap(editor, R.id.iv_save);
        waitForToast("资料修改成功");
        assertTrue(editor.isFinishing());
        JsonObject me = user("1001");
        assertEquals("小明同学", me.get("nickname").getAsString());
        // The server stores the chosen female value as 2.
        assertEquals(2, me.get("sex").getAsInt());
        // the Mine tab shows the new name at once
        waitUntil("new name on Mine", () -> findText(home, "小明同学") != null);
    }

    @Test
    public void emptyNicknameIsRefused() throws Exception {
        UserInfoActivity editor = openEditor();
        // Spaces alone count as empty, so the nickname is trimmed before the check.
        type(editor, R.id.et_nickname, "   ");
        tap(editor, R.id.iv_save);
        waitForToast("昵称不能为空");
        assertEquals("小明", user("1001").get("nickname").getAsString());
    }

    @Test
    public void avatarFromAlbumIsUploadedAndSaved() throws Exception {
        // Camera and storage permissions are granted so the chooser works without a runtime
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        UserInfoActivity editor = openEditor();
        tap(editor, R.id.iv_head);
        Dialog choose = ShadowDialog.getLatestDialog();
        assertEquals("拍照", ((TextView) choose.findViewById(R.id.tv_camera)).getText().toString());
        choose.findViewById(R.id.select_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(PhotoTempActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(2, pick.intent.getIntExtra("camera_type", 0)); // 2 = album (PhotoTempActivity)

        final byte[] png = server.file("seed/a.png");
        File image = File.createTempFile("avatar", ".png");
        Files.write(image.toPath(), png);
        // Fakes the picker's answer: a TakePhotoImage list under "images" pointing at a copy of
        // the seed PNG.
        Intent result = new Intent().putExtra("images",
                new ArrayList<>(Collections.singletonList(new TakePhotoImage(image.getPath()))));
        // -1 is Activity.RESULT_OK.
        shadowOf(editor).receiveResult(pick.intent, -1, result);
        // The upload runs in the background; polling the server's file list shows when the key has
        // been stored.
        waitUntil("upload stored", () -> server.state().get("files").toString().contains("avatar/1001_"));
        String key = null;
        // Of the keys starting with avatar/1001_, the last match is kept.
        for (JsonElement f : server.state().getAsJsonArray("files")) {
            if (f.getAsString().startsWith("avatar/1001_")) {
                key = f.getAsString();
            }
        }
        assertTrue(key, key.endsWith(".png"));
        assertArrayEquals(png, server.file(key));

        // A pause plus idle lets the finished upload reach the editor before saving, so the save
        // sends the new address.
        Thread.sleep(300);
        idle();
        tap(editor, R.id.iv_save);
        waitForToast("资料修改成功");
        // The saved avatar_large is the server's files URL followed by the uploaded key.
        assertEquals(server.url() + "files/" + key, user("1001").get("avatar_large").getAsString());
    }

    /**
     * Returns null when no user has that id.
     */
    private JsonObject user(String uid) {
        for (JsonElement u : server.state().getAsJsonArray("users")) {
            if (uid.equals(u.getAsJsonObject().get("user_id").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }
}
