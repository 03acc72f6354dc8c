/*
 * Static helpers grouped by theme: null-safe emptiness checks, removing duplicate letters, cutting
 * text with an ellipsis, mm:ss durations, md5 file names, a Wi-Fi hardware address lookup,
 * notification settings, package-installed checks, a score-image lookup, and comma- or
 * underscore-joined message builders. Many public methods are aliases that only forward to one
 * implementation, so changing that implementation changes every alias. The message builders clear
 * and reuse a caller-supplied StringBuilder, so the caller owns it and must not share it across
 * threads.
 */
package com.android.soulsense.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.android.soulsense.R;
import com.android.soulsense.modle.LetterInfo;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Description:常用工具: 集合判空, 文本截断, 时长格式, 文件名, 应用安装检查, 通知设置, 对战消息
 */
public class ListUtil {

    // 比分图: [一号选手胜场][二号选手胜场]
    private static final int[][] SCORE_IMAGES = {
            {R.mipmap.ic_score_0_0, R.mipmap.ic_score_0_1, R.mipmap.ic_score_0_2},
            {R.mipmap.ic_score_1_0, R.mipmap.ic_score_1_1, R.mipmap.ic_score_1_2},
            {R.mipmap.ic_score_2_0, R.mipmap.ic_score_2_1, R.mipmap.ic_score_2_2}
    };

    /*------------------------ 集合 ------------------------*/

    public static boolean isNotEmpty(Collection<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isListNotEmpty(List<?> list) {
        return isNotEmpty(list);
    }

    /**
     * 按用户id去重, 保留先出现的一条(列表已按时间排序)
     */
    public static void removeDuplicates(List<LetterInfo> letters) {
        if (letters == null) {
            return;
        }
        Set<String> seen = new HashSet<>();
        Iterator<LetterInfo> iterator = letters.iterator();
        while (iterator.hasNext()) {
            LetterInfo info = iterator.next();
            // HashSet.add returns false for an id already seen, so later entries with that id are
            // removed in place through the iterator, which avoids ConcurrentModificationException.
            // For example, ids [a, b, a] become [a, b], and a null id counts as one value.
            if (!seen.add(info.getUserId())) {
                iterator.remove();
            }
        }
    }

    /*------------------------ 文本 ------------------------*/

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * 超过max个字符时截取前max个并加"…"
     */
    public static String truncate(int max, String text) {
        if (text == null) {
            return "";
        }
        // Length counts UTF-16 chars, so max 3 on "abcdef" gives "abc…". A negative max makes
        // substring throw.
        if (text.length() > max) {
            return text.substring(0, max) + "…";
        }
        return text;
    }

    public static String limitLength(int max, String text) {
        return truncate(max, text);
    }

    public static String ellipsize(int max, String text) {
        return truncate(max, text);
    }

    /*------------------------ 时长 ------------------------*/

    /**
     * 秒数格式化为 mm:ss
     */
    public static String formatDuration(int seconds) {
        // Negative input is clamped to 0 so no minus sign appears. Minutes are not wrapped into
        // hours, so 3725 gives "62:05".
        if (seconds < 0) {
            seconds = 0;
        }
        // Locale.CHINA pins the number format so the output doesn't depend on the device locale.
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        return formatDuration(seconds);
    }

    public static String formatTime(int seconds) {
        return formatDuration(seconds);
    }

    /*------------------------ 文件名 ------------------------*/

    /**
     * 地址的md5, 用作本地缓存文件名
     */
    public static String hashKey(String url) {
        return Md5Hasher.md5Hex(url);
    }

    /**
     * Every alias below returns the same md5 hex, so any of them yields the same cache file name
     * for a given URL.
     */
    public static String hashString(String url) {
        return hashKey(url);
    }

    public static String toFileName(String url) {
        return hashKey(url);
    }

    public static String toHashName(String url) {
        return hashKey(url);
    }

    public static String fileName(String url) {
        return hashKey(url);
    }

    public static boolean fileExists(Context context, String path) {
        // The context is unused; a null path gives false.
        return path != null && new File(path).exists();
    }

    /*------------------------ 设备与应用 ------------------------*/

    public static String getMacAddress(Context context) {
        // Uses the application context for the Wi-Fi service. A missing manager, connection info
        // or address yields an empty string.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getMacAddress() == null) {
            return "";
        }
        return info.getMacAddress();
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 打开本应用的通知设置页
     */
    public static void openNotificationSettings(Activity activity) {
        Intent intent = new Intent();
        // From Android O the app's own notification page is opened through EXTRA_APP_PACKAGE.
        // Older versions fall back to the app details page, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        // It is started from an activity, so no NEW_TASK flag is needed.
        activity.startActivity(intent);
    }

    public static void gotoNotificationSettings(Activity activity) {
        openNotificationSettings(activity);
    }

    public static boolean isQqInstalled(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    public static boolean isWeiboInstalled(Context context) {
        return isInstalled(context, "com.sina.weibo");
    }

    public static boolean isWeixinInstalled(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isTaobaoInstalled(Context context) {
        return isInstalled(context, "com.taobao.taobao");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is the
            // only path that returns false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /*------------------------ 对战 ------------------------*/

    /**
     * 比分(一号胜场, 二号胜场)对应的比分图
     */
    public static int getScoreImage(int firstWins, int secondWins) {
        // Each win count is clamped to 0..2 before indexing, so out-of-range scores never throw.
        // For example, (3, -1) picks row 2, column 0.
        return SCORE_IMAGES[Math.min(Math.max(firstWins, 0), 2)][Math.min(Math.max(secondWins, 0), 2)];
    }

    /**
     * This alias and the ones below return the same image id as getScoreImage.
     */
    public static int getScoreRes(int firstWins, int secondWins) {
        return getScoreImage(firstWins, secondWins);
    }

    public static int getScoreResource(int firstWins, int secondWins) {
        return getScoreImage(firstWins, secondWins);
    }

    public static int voteIcon(int firstWins, int secondWins) {
        return getScoreImage(firstWins, secondWins);
    }

    public static int getWinState(int firstWins, int secondWins) {
        return getScoreImage(firstWins, secondWins);
    }

    /**
     * 对战状态消息 "轮数,事件", 例如 "2,开始"
     */
    public static String buildMessage(StringBuilder builder, int round, String event) {
        // setLength(0) wipes whatever the shared builder held, so round 2 with "开始" gives "2,开始"
        // regardless of earlier use.
        builder.setLength(0);
        builder.append(round).append(",").append(event);
        return builder.toString();
    }

    public static String buildEvent(StringBuilder builder, int round, String event) {
        return buildMessage(builder, round, event);
    }

    public static String buildStatusMessage(StringBuilder builder, int round, String event) {
        return buildMessage(builder, round, event);
    }

    public static String buildRoundMessage(StringBuilder builder, int round, String event) {
        return buildMessage(builder, round, event);
    }

    /**
     * 投票进度消息 "轮数,百分比"
     */
    public static String buildVoteMessage(StringBuilder builder, int round, int percent) {
        builder.setLength(0);
        // The same comma form with a number, e.g. round 3 at 40 percent gives "3,40".
        builder.append(round).append(",").append(percent);
        return builder.toString();
    }

    /**
     * 本轮投票标记: 轮数_用户_对战_时间
     */
    public static String buildSign(StringBuilder builder, int round, String userId, String battleId, long time) {
        builder.setLength(0);
        // For example, round 1, user "u7", battle "b9" and time 1000 give "1_u7_b9_1000".
        builder.append(round).append("_").append(userId).append("_").append(battleId).append("_").append(time);
        return builder.toString();
    }

    public static String buildVoteKey(StringBuilder builder, int round, String userId, String battleId, long time) {
        return buildSign(builder, round, userId, battleId, time);
    }

    public static String buildVoteSign(StringBuilder builder, int round, String userId, String battleId, long time) {
        return buildSign(builder, round, userId, battleId, time);
    }
}
