// Stand-in for the LAME wrapper of AndroidMp3Recorder (com.czt.mp3recorder.util.LameUtil): MP3 encoding through the
// pure-Java LAME port de.sciss:jump3r (LameEncoder) instead of the native libmp3lame. Signed 16-bit PCM in.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;

public class LameUtil {
    private static LameEncoder encoder;

    /** quality is LAME's 0 (best) .. 9 (fastest), the same scale as jump3r's QUALITY_* values. */
    public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        if (encoder != null) {
            encoder.close();
        }
        javax.sound.sampled.AudioFormat source = new javax.sound.sampled.AudioFormat(inSamplerate, 16, inChannel, true, false);
        int mode = inChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO;
        encoder = new LameEncoder(source, outBitrate, mode, quality, false);
    }

    /** Encodes samples (interleaved when stereo); returns the MP3 bytes produced so far (may be empty). */
    public static synchronized byte[] encode(short[] buffer, int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            pcm[2 * i] = (byte) buffer[i];
            pcm[2 * i + 1] = (byte) (buffer[i] >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        int chunk = encoder.getPCMBufferSize();
        for (int off = 0; off < pcm.length; off += chunk) {
            int n = encoder.encodeBuffer(pcm, off, Math.min(chunk, pcm.length - off), mp3);
            if (n > 0) {
                out.write(mp3, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** Ends the stream: returns the last MP3 bytes. */
    public static synchronized byte[] flush() {
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        int n = encoder.encodeFinish(mp3);
        byte[] last = new byte[Math.max(n, 0)];
        System.arraycopy(mp3, 0, last, 0, last.length);
        return last;
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
