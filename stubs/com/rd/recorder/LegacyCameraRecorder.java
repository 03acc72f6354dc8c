// Stand-in for the RD SDK legacy camera recorder: no camera here, it delivers no frames.
package com.rd.recorder;

import android.content.Context;

public class LegacyCameraRecorder extends CameraRecorder {

    public LegacyCameraRecorder(Context context) {
        super(context);
    }
}
