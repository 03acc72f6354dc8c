// Stand-in for the RD SDK recorder VideoConfig: video encoder settings.
package com.rd.recorder.config;

public class VideoConfig {
}
