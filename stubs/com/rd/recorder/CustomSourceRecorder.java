// Stand-in for the RD SDK custom-source recorder: the encoder is native, so recording is refused.
package com.rd.recorder;

import android.content.Context;

import com.rd.recorder.api.IRecorderSourceCustom;

public class CustomSourceRecorder implements IRecorderSourceCustom {
    private final Context context;

    public CustomSourceRecorder(Context context) {
        this.context = context;
    }

    public void startRecord(int type, String path, String audioPath, double speed) throws RecorderStateException {
        throw new RecorderStateException(-1, "Encoder not available");
    }

    public boolean stopRecord() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public void release() {
    }
}
