// Stand-in for the GPUImage fork's TextureRotationUtil (obfuscated name util.b_2 as the app uses it): a = the texture
// coordinates without rotation; a(rotation, flipH, flipV) = those coordinates rotated and flipped.
package jp.co.cyberagent.android.gpuimage.util;

import jp.co.cyberagent.android.gpuimage.g;

public class b_2 {
    public static final float[] a = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public static float[] a(g rotation, boolean flipHorizontal, boolean flipVertical) {
        int turns = rotation == null ? 0 : rotation.ordinal();
        float[] coords = a.clone();
        for (int t = 0; t < turns; t++) {
            float[] next = new float[8];
            for (int i = 0; i < 8; i += 2) {
                // a quarter turn of (x, y) about the centre of the unit square
                next[i] = 1.0f - coords[i + 1];
                next[i + 1] = coords[i];
            }
            coords = next;
        }
        for (int i = 0; i < 8; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
