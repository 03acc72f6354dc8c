// Stand-in for the RD SDK Trailer: an end picture shown for a time (seconds) with a fade.
package com.rd.vecore.models;

public class Trailer {
    private String path;
    private float trailerDuration;
    private float fadeDuration;

    public String getPath() {
        return path;
    }

    public float getTrailerDuration() {
        return trailerDuration;
    }

    public float getFadeDuration() {
        return fadeDuration;
    }
}
