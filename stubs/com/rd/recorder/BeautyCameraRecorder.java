// Stand-in for the RD SDK beauty camera recorder (GL filters over the camera): no camera here,
// it delivers no frames; the beauty settings are only kept.
package com.rd.recorder;

import android.content.Context;

public class BeautyCameraRecorder extends CameraRecorder {
    private final String maskFile;
    private boolean beautify;

    public BeautyCameraRecorder(Context context, String maskFile) {
        super(context);
        this.maskFile = maskFile;
    }

    public void enableBeautify(boolean enable) {
        this.beautify = enable;
    }

    public void applyLowBeautify() {
    }

    public void setColorEffectParams(int type, int value, double factor) {
    }

    public void updateCameraTarget() {
    }
}
