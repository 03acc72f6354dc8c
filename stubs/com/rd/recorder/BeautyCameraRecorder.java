// Stand-in for the RD SDK beauty camera recorder: delivers no frames.
package com.rd.recorder;

public class BeautyCameraRecorder extends CameraRecorder {
}
