// Stand-in for the RD SDK native Recorder API: the video encryption calls are native and not
// available here, so they return -1.
package com.rd.recorder;

public class Recorder {

    public static int apiRDVideoEncypt(String path) {
        return -1;
    }

    public static int apiIsRDEncyptVideo(String path) {
        return -1;
    }
}
