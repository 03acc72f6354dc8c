/*
 * Each method builds an explicit intent for a picker, camera or grid screen and starts it with
 * startActivityForResult, so the result returns to the caller's onActivityResult under the given
 * requestCode.
 */
package com.android.soulsense.util;

import android.app.Activity;
import android.content.Intent;

import com.android.soulsense.activity.MultiSquaredActivity;
import com.android.soulsense.activity.PhotoTempActivity;
import com.android.soulsense.custom.mediapicker.PickerActivity;

/**
 * 带返回结果的页面跳转: 相册选择, 拍照, 多格拍摄
 */
public class ActivityLauncher2 {

    /**
     * 打开图片选择页
     *
     * @param maxCount    最多可选张数
     * @param selectMode  100单选 101多选
     * @param requestCode 请求码
     * @param position    选择位置
     * @param from        来源
     */
    public static void launchPicker(Activity activity, int maxCount, int selectMode, int requestCode, int position, int from) {
        Intent intent = new Intent(activity, PickerActivity.class);
        // These keys must match what PickerActivity reads; a misspelled key silently gives the
        // receiver its default.
        intent.putExtra("max_select_count", maxCount);
        intent.putExtra("select_mode", selectMode);
        intent.putExtra("position", position);
        intent.putExtra("from", from);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens MultiSquaredActivity with no extras; its result arrives under requestCode.
     */
    public static void launchMultiSquared(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiSquaredActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 拍照, 结果在 "images"
     */
    public static void launchCamera(Activity activity, boolean isCrop, int requestCode) {
        Intent intent = new Intent(activity, PhotoTempActivity.class);
        // camera_type is 1 here and 2 in launchCameraAtPosition; both always pass isCompress true.
        intent.putExtra("camera_type", 1);
        intent.putExtra("isCrop", isCrop);
        intent.putExtra("isCompress", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 从相册选择, position 为已有图片数, 结果在 "images"
     */
    public static void launchCameraAtPosition(Activity activity, boolean isCrop, int requestCode, int position) {
        Intent intent = new Intent(activity, PhotoTempActivity.class);
        intent.putExtra("camera_type", 2);
        intent.putExtra("isCrop", isCrop);
        intent.putExtra("isCompress", true);
        // Only this variant sends position, so the receiver sees none from launchCamera.
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Checks no permission itself; it only forwards intent and requestCode to
     * startActivityForResult.
     */
    public static void startActivityWithPermission(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
