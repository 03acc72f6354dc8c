// Stand-in for the RD SDK camera previewer: no camera here.
package com.rd.recorder;

public class CameraPreviewerImpl implements com.rd.recorder.api.ICameraPreviewer {
}
