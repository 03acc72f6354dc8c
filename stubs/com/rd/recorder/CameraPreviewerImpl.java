// Stand-in for the RD SDK camera previewer: there is no camera here.
package com.rd.recorder;

import com.rd.recorder.api.ICameraPreviewer;

public class CameraPreviewerImpl implements ICameraPreviewer {
}
