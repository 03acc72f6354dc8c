// Stand-in for the RD SDK recorder AudioFilter.
package com.rd.recorder.api;

public class AudioFilter {
}
