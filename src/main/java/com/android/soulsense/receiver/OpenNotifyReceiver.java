/*
 * On any broadcast, opens OpenNotifyActivity only when ForegroundTracker reports the app in the
 * foreground and ListUtil reports notifications not enabled; otherwise the broadcast is ignored.
 */
package com.android.soulsense.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.soulsense.SSApplication;
import com.android.soulsense.activity.OpenNotifyActivity;
import com.android.soulsense.helpers.ForegroundTracker;
import com.android.soulsense.util.ListUtil;

public class OpenNotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(ForegroundTracker.getInstance().isForeground()
                &&!ListUtil.isNotificationEnabled(SSApplication.getAppContext())) {
            //打开提示授权界面
            Intent openNotifyIntent = new Intent(context, OpenNotifyActivity.class);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            openNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openNotifyIntent);
        }
    }
}
