// Stand-in for the RD SDK recorder AudioFilter: the filter type applied to recorded sound.
package com.rd.recorder.api;

public class AudioFilter {
    private final int type;

    public AudioFilter(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
