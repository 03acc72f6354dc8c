// Stand-in for AndroidMp3Recorder's PCMFormat (com.czt.mp3recorder, obfuscated name b_2 as the app uses it):
// a() = bytes per frame, b() = android.media.AudioFormat encoding.
package com.czt.mp3recorder;

import android.media.AudioFormat;

public enum b_2 {
    PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
    PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

    private final int bytesPerFrame;
    private final int audioFormat;

    b_2(int bytesPerFrame, int audioFormat) {
        this.bytesPerFrame = bytesPerFrame;
        this.audioFormat = audioFormat;
    }

    public int a() {
        return bytesPerFrame;
    }

    public int b() {
        return audioFormat;
    }
}
