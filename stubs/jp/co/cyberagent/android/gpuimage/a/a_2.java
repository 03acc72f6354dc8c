// Stand-in for the GPUImage fork's camera/video input filter (obfuscated name a.a_2 as the app uses it): turns the
// external OES frame into a texture; here it draws nothing. a(matrix) texture transform, a(texture) draw to the
// frame buffer (returns the texture unchanged), b(w, h) make frame buffers, j() drop them.
package jp.co.cyberagent.android.gpuimage.a;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.b_2;

public class a_2 extends b_2 {
    private float[] transformMatrix;
    private int frameWidth = -1;
    private int frameHeight = -1;

    public a_2(Context context) {
    }

    public void a(float[] matrix) {
        transformMatrix = matrix;
    }

    public int a(int textureId) {
        return textureId;
    }

    public void b(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public void j() {
        frameWidth = -1;
        frameHeight = -1;
    }
}
