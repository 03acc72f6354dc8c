// Stand-in for the GPUImage fork's OpenGlUtils (obfuscated name util.a_2 as the app uses it): a() would make an
// external OES texture; there is no GL here, so it returns -1 (no texture).
package jp.co.cyberagent.android.gpuimage.util;

public class a_2 {
    public static int a() {
        return -1;
    }
}
