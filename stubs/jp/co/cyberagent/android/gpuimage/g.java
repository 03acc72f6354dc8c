// Stand-in for the GPUImage fork's Rotation (obfuscated name g as the app uses it): a(degrees) = fromInt.
package jp.co.cyberagent.android.gpuimage;

public enum g {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    public static g a(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                return NORMAL;
        }
    }
}
