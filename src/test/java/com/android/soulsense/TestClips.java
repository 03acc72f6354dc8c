package com.android.soulsense;

import static org.junit.Assert.assertEquals;

import java.io.File;

/** Video clips for the tests, made by Debian's ffmpeg from its test pattern. */
public final class TestClips {
    private TestClips() {
    }

    /** Writes a clip of the test pattern to the file; testsrc gives its options, e.g. "duration=2:size=160x120:rate=15". */
    public static File make(File clip, String testsrc) throws Exception {
        assertEquals(0, new ProcessBuilder("/usr/bin/ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "testsrc=" + testsrc, "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
        return clip;
    }
}
