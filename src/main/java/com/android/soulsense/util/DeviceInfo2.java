/*
 * Static helpers that read device properties from a Context: screen density and pixel size packed
 * into a small JSON string, and the telephony device identifier.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.json.JSONObject;

/**
 * 获取设备信息的
 */

public class DeviceInfo2 {

    public static String getDisplayInfo(Context mContext){
        JSONObject jsonObject = new JSONObject();
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        try {
            // The keys d, w and h carry density, widthPixels and heightPixels from the current
            // resources' DisplayMetrics.
            jsonObject.put("d",   dm.density);
            jsonObject.put("w", dm.widthPixels);
            jsonObject.put("h", dm.heightPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * 获取设备ID，失败时返回空字符串
     */
    public static String getDeviceId(Context ctx){
        String id = "";
        try{
            // Any exception, for example a missing permission or a null system service, leaves the
            // empty string; a null from getDeviceId is returned as is.
            id = ((TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }catch(Exception e){

        }

        return id;
    }
}
