// Stand-in for the RD SDK recorder AudioConfig: channels, sample rate and bitrate of a recording.
package com.rd.recorder.config;

public class AudioConfig {
    private int numChannels = 1;
    private int inSamplerate = 44100;
    private int bitrate = 64000;

    public void setAudioEncodingParameters(int numChannels, int inSamplerate, int bitrate) {
        this.numChannels = numChannels;
        this.inSamplerate = inSamplerate;
        this.bitrate = bitrate;
    }

    public int getNumChannels() {
        return numChannels;
    }

    public int getInSamplerate() {
        return inSamplerate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
