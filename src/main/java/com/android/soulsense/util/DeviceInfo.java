/*
 * Static lookups of the app version, a channel string from the manifest meta-data, and the phone's
 * build fields. Each failure path returns an empty string rather than throwing.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * 获取应用版本, 渠道和机型信息
 */

public class DeviceInfo {

    /**
     * 应用版本名, 取不到时返回空字符串
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /**
     * 渠道名, 取自清单的 UMENG_CHANNEL
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data, and the value may be a
            // non-string, hence the toString.
            if (info.metaData != null) {
                Object channel = info.metaData.get("UMENG_CHANNEL");
                if (channel != null) {
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 由机型信息算出的设备标识
     */
    public static String getUuid() {
        // Concatenates six build fields and hashes them with nameUUIDFromBytes, an MD5 name-based
        // UUID, so the value is the same on every call and on any device whose fields match;
        // getBytes uses the default charset.
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }
}
