/*
 * Static helpers for asset URIs, rectangle hash keys, media durations and video thumbnails. The
 * last two are built on VirtualVideo.getMediaInfo.
 */
package com.android.soulsense.mixvideo.mix;

import android.graphics.RectF;
import android.text.TextUtils;

import com.android.soulsense.mixvideo.util.MixPathUtil;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.VideoConfig;

import java.util.ArrayList;

public class ModeUtils {

    private static ArrayList<ModeInfo> modes = new ArrayList<>();

    private static String TAG = "ModeUtils";

    public static String toAssetUri(final String name) {
        return "asset:///" + name;
    }

    /**
     * Hashes the string left_top_right_bottom; for example, RectF(0,0,1,1) gives the hash of
     * "0.0_0.0_1.0_1.0". A null rect throws.
     */
    public static int hashRect(RectF rect) {
        StringBuilder sb = new StringBuilder();
        sb.append(rect.left).append("_")
                .append(rect.top).append("_")
                .append(rect.right).append("_")
                .append(rect.bottom);
        return sb.toString().hashCode();
    }

    public static String createVideoThumbnail(final String srcVideo) {
        VideoConfig config = new VideoConfig();
        float duration = VirtualVideo.getMediaInfo(srcVideo, config);
        if (duration > 0) {
            int width;
            int height;
            // Frames whose longer side exceeds 960 are scaled so that side is 960, keeping the
            // aspect ratio: 1920x1080 gives 960x540, and 1080x1920 gives 540x960.
            final int limit = 960;
            if (Math.max(config.getVideoWidth(), config.getVideoHeight()) > limit) {
                float scale = config.getVideoWidth() / (float) (config.getVideoHeight());
                if (scale > 1f) {
                    width = limit;
                    height = (int) (width / scale);
                } else {
                    height = limit;
                    width = (int) (height * scale);
                }
            } else {
                width = config.getVideoWidth();
                height = config.getVideoHeight();
            }
            String path = MixPathUtil.createFilePath("video_thumb", "png");
            // The snapshot is taken at time 0.01; a failed snapshot or a non-positive duration
            // returns null.
            if (VirtualVideo.getSnapShot(srcVideo, path, 0.01f, width, height)) {
                return path;
            }
        }
        return null;
    }

    public static float getMediaDuration(String filePath) {
        // An empty or null path gives 0 without probing.
        return !TextUtils.isEmpty(filePath) ? VirtualVideo.getMediaInfo(filePath, null) : 0;
    }
}
