// Stand-in for the GPUImage fork's GPUImageFilter (obfuscated name b_2 as the app uses it): a GL filter, not rebuilt.
// It keeps its sizes and draws nothing. a() init, d() destroy, i() program id (0: none), a(w, h) output size,
// a(texture, cube, coords) draw (returns the texture unchanged).
package jp.co.cyberagent.android.gpuimage;

import java.nio.FloatBuffer;

public class b_2 {
    protected int outputWidth;
    protected int outputHeight;
    protected boolean initialized;

    public void a() {
        initialized = true;
    }

    public void d() {
        initialized = false;
    }

    public int i() {
        return 0;
    }

    public void a(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        return textureId;
    }
}
