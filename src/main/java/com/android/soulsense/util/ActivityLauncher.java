/*
 * Static helpers that build Intents for the app's screens and hand them to the platform, so call
 * sites pass a target class and key/value pairs instead of assembling extras themselves. Most
 * methods create a fresh Intent, attach extras under the given keys or under fixed keys such as
 * "card_info" and "from_type", and fire it with startActivity, startActivityForResult or
 * sendBroadcast. The InNewTask variants set FLAG_ACTIVITY_NEW_TASK so a non-Activity context can
 * call them, while every ForResult variant casts the context to Activity. The class keeps no state
 * of its own; startPlaybackWithWifiCheck is the one path that reads and writes a flag on
 * SSApplication before launching.
 */
package com.android.soulsense.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;
import com.android.soulsense.activity.ChatActivity;
import com.android.soulsense.activity.PictureActivity;
import com.android.soulsense.activity.WebActivity;
import com.android.soulsense.custom.DeleteDialog;
import com.android.soulsense.modle.ArticleInfo;
import com.android.soulsense.modle.CardInfo;
import com.android.soulsense.modle.PictureData;
import com.android.soulsense.receiver.OpenNotifyReceiver;

import java.io.Serializable;
import java.util.ArrayList;

public class ActivityLauncher {
    /**
     * The context should be an Activity: starting an activity from a non-Activity context without
     * FLAG_ACTIVITY_NEW_TASK fails, and that flag is what the InNewTask variants below add.
     */
    public static void startActivity(Context context, Class<?> clazz) {
        context.startActivity(new Intent(context, clazz));
    }

    /**
     * Starts nothing despite its name. It packs two strings and an int under the given keys and
     * sets them as the RESULT_OK result of the calling Activity. The caller still has to finish
     * that Activity before the result reaches the one that launched it. A non-Activity context
     * makes the cast throw ClassCastException.
     */
    public static void startActivityWithResult(Context context, String key1, String data1, String key2, String data2, String key3, int result) {
        Intent intent = new Intent();
        intent.putExtra(key1, data1);
        intent.putExtra(key2, data2);
        // key3 carries an int, so the receiving side must read it with getIntExtra rather than as
        // a String.
        intent.putExtra(key3, result);
        ((Activity) context).setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Arms a one-shot wake-up alarm that broadcasts to OpenNotifyReceiver one minute after the
     * call.
     */
    public static void scheduleOpenNotify(Activity activity) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.android.soulsense.intent.action.OPEN_NOTIFY");
        // The explicit class routes the broadcast straight to OpenNotifyReceiver, whatever other
        // receivers are registered for the action string.
        intent.setClass(activity, OpenNotifyReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent left by an earlier
        // call before a new one is made, so a repeated call replaces the pending alarm instead of
        // adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC_WAKEUP wakes the device at 1000 * 60 = 60,000 ms past the current wall-clock time;
        // from API 19 on, set() is inexact and the system may deliver the alarm later.
        alarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000 * 60, pendingIntent);
    }

    /**
     * Fills the caller's own Intent in place, so extras the caller already added travel along.
     * setFlags replaces any flags already on it with FLAG_ACTIVITY_NEW_TASK alone, which lets a
     * service, receiver or application context call this.
     */
    public static void startActivityWithIntent(Context context, Intent intent, Class<?> clazz) {
        intent.setClass(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens ChatActivity with the peer's id, nickname, avatar URL, VIP level and shield value
     * under "identify", "nickName", "head_url", "vip" and "shield". The last two are ints, and
     * ChatActivity has to read exactly these keys.
     */
    public static void startChatActivity(Context context, String id, String name, String portrait, int vipLevel, int shield) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", id);
        intent.putExtra("nickName", name);
        intent.putExtra("head_url", portrait);
        intent.putExtra("vip", vipLevel);
        intent.putExtra("shield", shield);
        context.startActivity(intent);
    }

    /**
     * Same extras as startChatActivity plus FLAG_ACTIVITY_NEW_TASK for non-Activity callers; a key
     * changed in one of the two methods must be changed in the other.
     */
    public static void startChatActivityInNewTask(Context context, String id, String name, String portrait, int vipLevel, int shield) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", id);
        intent.putExtra("nickName", name);
        intent.putExtra("head_url", portrait);
        intent.putExtra("vip", vipLevel);
        intent.putExtra("shield", shield);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A null value is still stored under key, so the receiver finds the key present with a null
     * value.
     */
    public static void startActivityWithSerializable(Context context, Class<?> clazz, String key, @Nullable Serializable serializable) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key, serializable);
        context.startActivity(intent);
    }

    /**
     * Launches the playback screen at once when the application flag read by getInForeground is
     * set or Wi-Fi is connected. Otherwise it first shows a DeleteDialog built from the not_wifi,
     * no_play and continue_play strings.
     */
    public static void startPlaybackWithWifiCheck(Context context, Class<?> clazz, CardInfo cardInfo, int fromType) {
        final SSApplication application = (SSApplication) context.getApplicationContext();
        if (application.getInForeground() || DeviceUtils.isWifiConnected(context)) {
            startActivityWithCardInfo(context, clazz, cardInfo, fromType);
            return;
        }

        // The anonymous listener captures the parameters, so the launch happens later, with the
        // same context, class and card, when the dialog reports its cancel event.
        new DeleteDialog(context, new DeleteDialog.CancelListener() {
            @Override
            public void onCancel() {
                // Setting the flag before launching means later calls skip the dialog and start
                // directly while the flag stays set, even if the device is still off Wi-Fi.
                application.setInForeground(true);
                startActivityWithCardInfo(context, clazz, cardInfo, fromType);
            }
        }).setTexts(R.string.not_wifi, R.string.no_play, R.string.continue_play);
    }

    /**
     * Shared by both the direct and the confirmed path of startPlaybackWithWifiCheck. The target
     * reads the card under "card_info" and the int origin code under "from_type".
     */
    public static void startActivityWithCardInfo(Context context, Class<?> clazz, CardInfo cardInfo, int fromType) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("card_info", cardInfo);
        intent.putExtra("from_type", fromType);
        context.startActivity(intent);
    }

    /**
     * NEW_TASK variant of startActivityWithSerializable, for callers that do not hold an Activity.
     */
    public static void startActivityInNewTaskWithSerializable(Context context, Class<?> clazz, String key, @Nullable Serializable serializable) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key, serializable);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Both values are written even when null; if key1 equals key2, the second value overwrites the
     * first.
     */
    public static void startActivityWithSerializables(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                      String key2, @Nullable Serializable serializable2) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        context.startActivity(intent);
    }

    public static void startActivityInNewTaskWithSerializables(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                               String key2, @Nullable Serializable serializable2) {
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        context.startActivity(intent);
    }

    /**
     * Three-pair form of the method above; with equal keys, only the last value written survives.
     */
    public static void startActivityWithThreeSerializables(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                           String key2, @Nullable Serializable serializable2, String key3, @Nullable Serializable serializable3) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        intent.putExtra(key3, serializable3);
        context.startActivity(intent);
    }

    /**
     * Here the flag is set before the extras. The order makes no difference, because the Intent is
     * only read when startActivity runs.
     */
    public static void startActivityInNewTaskWithThreeSerializables(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                                    String key2, @Nullable Serializable serializable2, String key3, @Nullable Serializable serializable3) {
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        intent.putExtra(key3, serializable3);
        context.startActivity(intent);
    }

    /**
     * Opens the system app-management screen by naming its package and class directly rather than
     * resolving an action, so it depends on that exact component existing on the device.
     */
    public static void openManageApplications(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
        context.startActivity(intent);
    }

    /**
     * Sends a broadcast instead of starting a screen. Each receiver registered for the action
     * "notify_article" gets the article under "article_info", after this method has returned.
     */
    public static void broadcastArticle(Context context, ArticleInfo articleInfo) {
        Intent intent = new Intent();
        intent.setAction("notify_article");
        intent.putExtra("article_info", articleInfo);
        context.sendBroadcast(intent);
    }

    /**
     * Opens PictureActivity on the image at position within pictures. The list travels as
     * parcelables under "data" and the index under "index".
     */
    public static void startPictureActivity(Context context, ArrayList<PictureData> pictures, int position, @Nullable CardInfo cardInfo) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putParcelableArrayListExtra("data", pictures);
        intent.putExtra("index", position);
        // The card is optional: when it is null the "card_info" extra is left out entirely, so
        // PictureActivity has to cope with it missing.
        if (cardInfo != null)
            intent.putExtra("card_info", cardInfo);
        context.startActivity(intent);
        // overridePendingTransition(0, 0) turns the window animation off. It exists only on
        // Activity, hence the check; other contexts open with the default animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens a picture list screen seeded with two string lists and passes the tapped ImageView's
     * on-screen rectangle, so the target can animate from where the image sits. Unlike
     * startPictureActivity, it casts context to Activity without a check and writes "card_info"
     * even when it is null.
     */
    public static void startPictureListActivity(Context context, Class<?> clazz, String key1, ArrayList<String> data1, String key2,
                                                ArrayList<String> data2, ImageView v, int position, @Nullable CardInfo cardInfo, int cardPosition) {
        Intent intent = new Intent(context, clazz);
        intent.putStringArrayListExtra(key1, data1);
        intent.putStringArrayListExtra(key2, data2);
        int[] location = new int[2];
        // getLocationOnScreen fills location with the view's left and top in screen pixels. The
        // view must already be laid out, or the position and the width and height below come back
        // as 0.
        v.getLocationOnScreen(location);
        intent.putExtra("left", location[0]);
        intent.putExtra("top", location[1]);
        intent.putExtra("height", v.getHeight());
        intent.putExtra("width", v.getWidth());
        intent.putExtra("position", position);
        // position indexes the image within the lists, and card_position places the card in its
        // own list; both are stored as ints.
        intent.putExtra("card_position", cardPosition);
        intent.putExtra("card_info", cardInfo);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * Video counterpart of startPictureListActivity: the path, playback progress and duration
     * travel with the source view's rectangle. The request code is fixed at 999, so the caller's
     * onActivityResult must match on 999.
     */
    public static void startVideoActivityForResult(Context context, Class<?> clazz, String path, View v, int progress, long duration) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("path", path);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        intent.putExtra("progress", progress);
        intent.putExtra("left", location[0]);
        intent.putExtra("top", location[1]);
        intent.putExtra("height", v.getHeight());
        intent.putExtra("width", v.getWidth());
        // duration is a long, so the target must read "video_duration" with getLongExtra, while
        // "progress" is an int.
        intent.putExtra("video_duration", duration);
        ((Activity) context).startActivityForResult(intent, 999);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    /**
     * Nests the whole Bundle as one extra under key; the target fetches it with
     * getBundleExtra(key) instead of reading its entries at the top level.
     */
    public static void startActivityWithBundle(Context context, Class<?> clazz, String key, Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key, bundle);
        context.startActivity(intent);
    }

    /**
     * Launches the installed app whose package is named below when ListUtil reports it present.
     * Otherwise it shows a toast and falls back to WebActivity with the url. The url is used only
     * in the fallback; the installed-app branch opens that app's launch screen.
     */
    public static void openTaobaoOrWebPage(Context context, String url) {
        if (ListUtil.isTaobaoInstalled(context)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.taobao.taobao");
            context.startActivity(intent);
        } else {
            ToastUtils.showToast(context, "未安装淘宝客户端");
            // The url travels as a Serializable String under the "url" key.
            startActivityWithSerializable(context, WebActivity.class, "url", url);
        }
    }

    /**
     * Same nesting as startActivityWithBundle, but the result returns to the calling Activity's
     * onActivityResult with requestCode, so context must be an Activity.
     */
    public static void startActivityWithBundleForResult(Context context, Class<?> clazz, String key, Bundle bundle, int requestCode) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key, bundle);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * NEW_TASK form of startActivityWithBundle for non-Activity callers.
     */
    public static void startActivityInNewTaskWithBundle(Context context, Class<?> clazz, String key, Bundle bundle) {
        Intent intent = new Intent(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(key, bundle);
        context.startActivity(intent);
    }

    /**
     * Starts clazz with no extras; the result returns to the Activity passed as context under
     * requestCode.
     */
    public static void startActivityForResult(Context context, Class<?> clazz, int requestCode) {
        Intent intent = new Intent(context, clazz);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public static void startActivityWithSerializableForResult(Context context, Class<?> clazz, String key1,
                                                              @Nullable Serializable serializable1, int requestCode) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key1, serializable1);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public static void startActivityWithTwoSerializablesForResult(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                                  String key2, @Nullable Serializable serializable2, int requestCode) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public static void startActivityWithThreeSerializablesForResult(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                                    String key2, @Nullable Serializable serializable2, String key3, @Nullable Serializable serializable3, int requestCode) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        intent.putExtra(key3, serializable3);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Five pairs in one Intent; as in the other multi-value helpers, a repeated key keeps only its
     * last value.
     */
    public static void startActivityWithFiveSerializablesForResult(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                                   String key2, @Nullable Serializable serializable2, String key3, @Nullable Serializable serializable3,
                                                                   String key4, @Nullable Serializable serializable4, String key5, @Nullable Serializable serializable5, int requestCode) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        intent.putExtra(key3, serializable3);
        intent.putExtra(key4, serializable4);
        intent.putExtra(key5, serializable5);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    public static void startActivityWithSixSerializablesForResult(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                                  String key2, @Nullable Serializable serializable2, String key3, @Nullable Serializable serializable3,
                                                                  String key4, @Nullable Serializable serializable4, String key5, @Nullable Serializable serializable5,
                                                                  String key6, @Nullable Serializable serializable6, int requestCode) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        intent.putExtra(key3, serializable3);
        intent.putExtra(key4, serializable4);
        intent.putExtra(key5, serializable5);
        intent.putExtra(key6, serializable6);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Five-pair form plus an int "from_type", the same key that startActivityWithCardInfo writes,
     * so a target reads the origin code the same way whichever launcher opened it.
     */
    public static void startActivityWithFiveSerializablesAndFromTypeForResult(Context context, Class<?> clazz, String key1, @Nullable Serializable serializable1,
                                                                              String key2, @Nullable Serializable serializable2, String key3, @Nullable Serializable serializable3,
                                                                              String key4, @Nullable Serializable serializable4, String key5, @Nullable Serializable serializable5,
                                                                              int fromType, int requestCode) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra(key1, serializable1);
        intent.putExtra(key2, serializable2);
        intent.putExtra(key3, serializable3);
        intent.putExtra(key4, serializable4);
        intent.putExtra(key5, serializable5);
        intent.putExtra("from_type", fromType);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
