/*
 * Sets up shared editor state and offers helpers for rendering, sizing and probing media. `init`
 * stores a SharedPreferences handle and initializes FilePaths. After that, the path callback and
 * the path getters forward to FilePaths. `markNow` and `isCachedAfter` share the stored
 * preferences as a timestamp store; before `init` they do nothing and return false.
 * `getMediaDuration` probes a file through EnhanceVideoEditor and writes the probe results back
 * into the given VideoConfig.
 */
package com.rd.vecore.utils.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;

import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ProbeConfig;
import com.rd.xpk.editor.modal.VideoInfo2;
import com.rd.xpk.editor.utils.EditorUtils;

import java.io.File;
import java.io.FileOutputStream;

public class EditorHelper {

    /**
     * Stays null until `init` runs; the timestamp methods check it, so calling them earlier is
     * harmless but ineffective.
     */
    private static SharedPreferences pref;

    /**
     * Hands out path lookups to the engine; each of its four methods forwards directly to a
     * FilePaths method.
     */
    private static EditorUtils.PathCallback callback = new EditorUtils.PathCallback() {

        @Override
        public String getTempPath() {
            return FilePaths.tempDir();
        }

        @Override
        public String getTempFileNameForSdcard(String prefix, String suffix) {
            return FilePaths.tempFileName(prefix, suffix);
        }

        @Override
        public String getFileLogPath() {
            return FilePaths.logPath();
        }

        @Override
        public String getAssetsPath() {
            return FilePaths.assetsPath();
        }
    };

    /**
     * 初始化工作。
     *
     * @param context context
     * @param nethost 文件路径，可为null
     * @throws IllegalAccessException
     */
    public static void init(Context context, String nethost) throws IllegalAccessException {
        // A null `nethost` is passed on to FilePaths as a null File.
        File f = null;
        if (nethost != null)
            f = new File(nethost);
        // Mode 0 is Context.MODE_PRIVATE.
        pref = context.getSharedPreferences("coreData", 0);
        FilePaths.init(context, f);
        // Resets the same two prefixes as `clearSubtitleCache`, so each initialization starts with
        // them reset.
        FilePaths.resetPrefix("sub_");
        FilePaths.resetPrefix("sub_text_");
    }

    public static EditorUtils.PathCallback getCallback() {
        return callback;
    }

    public static String getTempPath() {
        return FilePaths.basePath();
    }

    public static String getMediaDirectory() {
        return new File(FilePaths.basePath(), "mv").getAbsolutePath();
    }

    public static String getFileLogPath2() {
        return FilePaths.fileLogPath();
    }

    /**
     * Returns true only when a timestamp was stored for the key at or after `time`. A missing key
     * reads as 0, so any positive `time` gives false. For example, a stored 5000 with a `time` of
     * 4000 gives true.
     */
    public static boolean isCachedAfter(String key, long time) {
        return !(pref == null) && time <= pref.getLong(key, 0);
    }

    public static void markNow(String key) {
        if (pref != null) {
            // Uses `commit`, so the timestamp is written synchronously before returning.
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putLong(key, System.currentTimeMillis());
                editor.commit();
            }
        }
    }

    public static void clearSubtitleCache() {
        FilePaths.resetPrefix("sub_");
        FilePaths.resetPrefix("sub_text_");
    }

    public static void saveWatermark(View view, String path) {
        // Measuring with 0 specs means UNSPECIFIED, so the view takes its preferred size; the
        // layout then gives `createBitmap` real width and height values to read.
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap waterBMP = createBitmap(view);

        try {
            // The PNG is written only when external storage is mounted. Otherwise the exception
            // thrown here is caught below and only printed, so callers get no failure signal.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                File f = new File(path);
                FileOutputStream os = new FileOutputStream(f);
                try {
                    waterBMP.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                } finally {
                    os.close();
                }
            } else {
                throw new Exception("水印文件创建失败!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        view.destroyDrawingCache();
    }

    /**
     * Draws the view into an ARGB_8888 bitmap sized from its current bounds.
     */
    private static Bitmap createBitmap(View view) {
        int wi = view.getWidth();
        int hi = view.getHeight();
        Bitmap b = Bitmap
                .createBitmap(wi, hi, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        view.layout(0, 0, wi, hi);
        view.draw(c);
        return b;
    }

    /**
     * 按dst宽高比在width×height范围内计算适配区域
     *
     * @param dstwidth  目标宽度
     * @param dstheight 目标高度
     * @param frc       输出区域
     */
    public static void computeFit(int dstwidth, int dstheight, Rect frc, int width, int height) {
        // Produces a rect at the origin with the target aspect ratio inside `width`×`height`. For
        // a 1920×1080 area and a 1080×1920 target, 0.5625 < 1.78, so the height is kept and the
        // right edge becomes 1080×0.5625 = 607. A wider target instead keeps the width and derives
        // the height.
        if (frc == null)
            return;
        float aspect = (float) width / (height + 0.f);
        float dstAspect = dstwidth / (dstheight + 0.f);
        if (dstAspect < aspect) {
            int h = (int) (height * dstAspect);
            frc.set(0, 0, h, height);
        } else {
            int maxHeight = (int) (width / dstAspect);
            frc.set(0, 0, width, maxHeight);
        }
    }

    /**
     * @param dvw      源宽
     * @param dvh      源高
     * @param clipRect 输出尺寸
     * @param maxMaxSide 等比缩小到该值
     */
    public static void clampSize(int dvw, int dvh, Rect clipRect, int maxMaxSide) {
        if (clipRect == null)
            return;
        // The limit is first clamped to the range 176–3840.
        maxMaxSide = Math.max(176, Math.min(3840, maxMaxSide));
        // Scales the longer side down to the limit and keeps the aspect ratio. For example,
        // 4000×3000 with 1920 gives a ratio of 0.48 and a size of 1920×1440 before both sides are
        // aligned to 2. A source within the limit is copied unchanged, without alignment.
        if (dvw > maxMaxSide || dvh > maxMaxSide) {
            float ratio = (float) maxMaxSide / Math.max(dvw, dvh);
            int nh;
            int nw;
            if (dvw >= dvh) {
                nw = maxMaxSide;
                nh = (int) (ratio * dvh);
            } else {
                nw = (int) (ratio * dvw);
                nh = maxMaxSide;
            }
            clipRect.set(0, 0, MiscUtils.alignValue(nw, 2), MiscUtils.alignValue(nh, 2));
        } else {
            clipRect.set(0, 0, dvw, dvh);
        }
    }

    /**
     * Returns the engine's millisecond duration as seconds when it is positive (12500 becomes
     * 12.5). Zero or negative results are returned unchanged.
     */
    public static float getMediaDuration(String videoPath, VideoConfig vci, boolean getAcs) {
        ProbeConfig acs = null;
        VideoInfo2 vis = null;
        String[] desc = new String[1];
        if (vci != null) {
            vis = vci.getVideoConfiguration();
            if (getAcs) {
                acs = vci.getAudioConfiguration();
                if (acs == null) {
                    // When audio is requested but none is configured, a fresh ProbeConfig is
                    // passed so the probe still has somewhere to write audio parameters.
                    acs = new ProbeConfig();
                }
            }
        }

        int duration = EnhanceVideoEditor.getMediaInfo(videoPath, vis, acs, desc, getAcs);
        if (vci != null) {
            vci.setVideoDescription(desc[0]);
        }
        // `acs` can be non-null only when `vci` was non-null, so `vci` is set whenever this branch
        // runs.
        if (getAcs && acs != null) {
            vci.setAudioEncodingParameters(acs.getNumChannels(), acs.getInSamplerate(), acs.getBitrate());
        }

        return duration > 0 ? duration / 1000.f : duration;
    }
}
