// Stand-in for the RD SDK camera recorder engine: no camera here, it delivers no frames.
package com.rd.recorder;

public class CameraRecorder {
}
