// Stand-in for the RD SDK RecorderBroadcasts: the recorder's result broadcasts (action
// com.rd.recorder.RECORDER_MESSAGE) and the receiver that turns them into callbacks.
package com.rd.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class RecorderBroadcasts extends BroadcastReceiver {
    public static final String ACTION = "com.rd.recorder.RECORDER_MESSAGE";
    static final String KEY_MESSAGE_TYPE = "recorderMessageType";
    static final String KEY_SOURCE_TYPE = "recorderSourceType";
    static final String KEY_RESULT_TYPE = "recorderResultType";
    static final String KEY_RESULT = "result";
    static final String KEY_RESULT_INFO = "result_info";
    static final String KEY_PATH = "path";

    static final int TYPE_RESULT = 1;
    static final int TYPE_MESSAGE = 2;
    static final int TYPE_RECONNECT = 3;
    static final int TYPE_ERROR = 4;
    static final int TYPE_SCREENSHOT = 5;
    static final int TYPE_SOURCE_RESULT = 6;

    /** resultType 1: the start of a recording; its "result" extra is negative when it failed. */
    static final int RESULT_TYPE_BEGIN = 1;
    static final int RESULT_TYPE_END = 2;

    private static Intent create(int type) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(KEY_MESSAGE_TYPE, type);
        return intent;
    }

    public static Intent createResultIntent(int sourceType, int resultType) {
        Intent intent = create(TYPE_RESULT);
        intent.putExtra(KEY_SOURCE_TYPE, sourceType);
        intent.putExtra(KEY_RESULT_TYPE, resultType);
        return intent;
    }

    public static Intent createMessageIntent(String message) {
        return create(TYPE_MESSAGE).putExtra(KEY_RESULT_INFO, message);
    }

    public static Intent createReconnectIntent(String message) {
        return create(TYPE_RECONNECT).putExtra(KEY_RESULT_INFO, message);
    }

    public static Intent createErrorIntent(String message) {
        return create(TYPE_ERROR).putExtra(KEY_RESULT, -2).putExtra(KEY_RESULT_INFO, message);
    }

    public static Intent createScreenShotIntent(int result, String path) {
        return create(TYPE_SCREENSHOT).putExtra(KEY_RESULT, result).putExtra(KEY_PATH, path);
    }

    public static Intent createSourceResultIntent() {
        Intent intent = create(TYPE_SOURCE_RESULT);
        intent.putExtra(KEY_RESULT_TYPE, RESULT_TYPE_BEGIN);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        int result = intent.getIntExtra(KEY_RESULT, 0);
        String info = intent.getStringExtra(KEY_RESULT_INFO);
        boolean local = RecorderManager.getInstance().localRecord;
        switch (intent.getIntExtra(KEY_MESSAGE_TYPE, 0)) {
            case TYPE_RESULT:
            case TYPE_SOURCE_RESULT:
                if (intent.getIntExtra(KEY_RESULT_TYPE, RESULT_TYPE_BEGIN) == RESULT_TYPE_END) {
                    if (local) {
                        onLocalRecordEnd(context, result, info);
                    } else {
                        onLiveRecordEnd(context, result, info);
                    }
                } else if (result < 0) {
                    if (local) {
                        onLocalRecordFailed(context, result, info);
                    } else {
                        onLiveRecordFailed(context, result, info);
                    }
                } else if (local) {
                    onLocalRecordBegin(context, result, info);
                } else {
                    onLiveRecordBegin(context, result, info);
                }
                break;
            case TYPE_MESSAGE:
                onRecordMessage(context, result, info);
                break;
            case TYPE_RECONNECT:
                onReconnection(result, info);
                break;
            case TYPE_ERROR:
                onError(result, info);
                break;
            case TYPE_SCREENSHOT:
                onScreenShot(context, result, intent.getStringExtra(KEY_PATH));
                break;
            default:
                break;
        }
    }

    public abstract void onScreenShot(Context context, int result, String path);

    public abstract void onRecorderPrepared(Context context);

    public abstract void onRecordMessage(Context context, int result, String info);

    public abstract void onLocalRecordFailed(Context context, int result, String info);

    public abstract void onLocalRecordEnd(Context context, int result, String info);

    public abstract void onLocalRecordBegin(Context context, int result, String info);

    public abstract void onLiveRecordFailed(Context context, int result, String info);

    public abstract void onLiveRecordEnd(Context context, int result, String info);

    public abstract void onLiveRecordBegin(Context context, int result, String info);

    public abstract void onRecordStatus(Context context, int progress, int extra);

    public abstract void onCamera(int result, String info);

    public abstract void onError(int result, String info);

    public abstract void onReconnection(int result, String info);

    public abstract void onRelease();
}
