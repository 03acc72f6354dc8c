/*
 * A static list collects live activities through addActivity and removeActivity; finishAll empties
 * it and the alive checks scan it for a HomeActivity. installApk builds a view intent for a
 * package file, choosing a provider uri or a file uri by SDK level.
 */
package com.android.soulsense.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.android.soulsense.activity.HomeActivity;
import com.android.soulsense.provider.VersionFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 记录存活的Activity, 用于一次全部关闭, 判断应用是否在运行, 以及安装下载的apk
 */
public class ActivityCollector {

    /**
     * An activity added twice appears twice, and removeActivity drops only one copy.
     */
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        // Iterating over a copy keeps any removeActivity made while finishing from changing the
        // list under the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Clears at once instead of waiting for each activity to remove itself.
        activities.clear();
    }

    /**
     * 首页存活即视为应用在运行 (a push's own transit screen does not count)
     */
    public static boolean isAppAlive() {
        return isHomeActivityAlive();
    }

    public static boolean isAppRunning() {
        return isAppAlive();
    }

    public static boolean isHomeActivityAlive() {
        for (Activity activity : activities) {
            if (activity instanceof HomeActivity) {
                return true;
            }
        }
        return false;
    }

    /**
     * 打开(安装)apk文件
     */
    public static void openFile(Context context, File file) {
        installApk(context, file);
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start even when context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N a file uri handed to another app is rejected, so a content uri from the
        // provider is used and read access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = VersionFileProvider.getUriForFile(context, context.getPackageName() + ".versionProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
