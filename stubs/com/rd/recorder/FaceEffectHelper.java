// Stand-in for the RD SDK face-effect helper: keeps the effect path; nothing is applied (no
// camera frames here).
package com.rd.recorder;

public class FaceEffectHelper {
    private static String effectPath;

    public static void setEffectPath(String path) {
        effectPath = path;
    }

    public static void release() {
        effectPath = null;
    }
}
