/*
 * Records 1.5 s from a simulated microphone through VoiceRecorder into a temporary file. Encoding
 * finishes on another thread after stop returns, so the test waits for the file to stop growing.
 * It then checks the size and the first four bytes of the MP3 frame header.
 */
package com.android.soulsense.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsTheMicrophoneToAnMp3File() throws Exception {
        // A microphone that delivers silence at the real rate (44.1 kHz mono), as a device's read blocks.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // sizeInShorts samples at 44100 per second take sizeInShorts*1000/44100 ms,
                    // for example 4410 shorts sleep 100 ms. An interrupt ends the read with 0
                    // samples.
                    Thread.sleep(sizeInShorts * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
        File mp3 = tmp.newFile("voice.mp3");
        VoiceRecorder recorder = new VoiceRecorder(mp3);
        recorder.start();
        Thread.sleep(1500);
        recorder.stop();

        long size = -1;
        long end = System.currentTimeMillis() + 30000;
        // Loops until the length is non-zero and unchanged across a 500 ms pause, or 30 s pass.
        // size starts at -1 so the first pass never counts as stable.
        while ((mp3.length() == 0 || mp3.length() != size) && System.currentTimeMillis() < end) {
            size = mp3.length();
            Thread.sleep(500);
        }
        byte[] b = Files.readAllBytes(mp3.toPath());
        assertTrue("mp3 size " + b.length, b.length > 1000);
        // Frame header: sync, MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono (what prepare() asks of LAME).
        assertEquals(0xFF, b[0] & 0xFF);
        // The masks ignore the fields that may vary: the protection bit in byte 1, padding and
        // private bits in byte 2, and all but the channel mode in byte 3.
        assertEquals(0xFA, b[1] & 0xFE);
        assertEquals(0x90, b[2] & 0xFC);
        assertEquals(0xC0, b[3] & 0xC0);
    }
}
