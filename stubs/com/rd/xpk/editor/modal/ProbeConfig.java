// Stand-in for the RD SDK ProbeConfig: the audio configuration array that was handed to the
// engine (channels, sample rate, bitrate; channels 0 marks it invalid).
package com.rd.xpk.editor.modal;

public class ProbeConfig {
    private static final int CHANNELS = 0;
    private static final int SAMPLE_RATE = 1;
    private static final int BITRATE = 2;

    private final int[] configuration = new int[3];

    public ProbeConfig() {
    }

    public ProbeConfig(int numChannels, int inSamplerate, int bitrate) {
        setAudioEncodingParameters(numChannels, inSamplerate, bitrate);
    }

    public int[] getConfiguration() {
        return configuration;
    }

    public void setAudioEncodingParameters(int numChannels, int inSamplerate, int bitrate) {
        configuration[CHANNELS] = numChannels;
        configuration[SAMPLE_RATE] = inSamplerate;
        configuration[BITRATE] = bitrate;
    }

    public int getNumChannels() {
        return configuration[CHANNELS];
    }

    public int getInSamplerate() {
        return configuration[SAMPLE_RATE];
    }

    public int getBitrate() {
        return configuration[BITRATE];
    }

    public void setInvalidConfig() {
        configuration[CHANNELS] = 0;
    }

    public boolean isValid() {
        return configuration[CHANNELS] > 0 && configuration[SAMPLE_RATE] > 0;
    }
}
