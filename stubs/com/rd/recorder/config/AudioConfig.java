// Stand-in for the RD SDK recorder AudioConfig: audio encoder settings.
package com.rd.recorder.config;

public class AudioConfig {
}
