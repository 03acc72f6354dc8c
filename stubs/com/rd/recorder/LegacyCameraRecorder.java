// Stand-in for the RD SDK legacy camera recorder: delivers no frames.
package com.rd.recorder;

public class LegacyCameraRecorder extends CameraRecorder {
}
