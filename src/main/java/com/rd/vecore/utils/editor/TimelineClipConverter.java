/*
 * Converts the editor's MediaObject clip descriptions into ImageObject and VideoObject layers for
 * the playback engine. Each layer is appended to a caller-owned layers list, and unmuted video
 * with audio is also appended to an audio list. applyLayout and applyAnimationLayout copy
 * geometry, crop, rotation, trim, flip, timeline placement, filters and mask onto a new layer; the
 * add methods build the layer, call one of them, then override layout and timeline by
 * PermutationMode. Each add method returns the running position, advanced in LINEAR_MODE by clip
 * length minus transition, so callers chain calls by passing the result back as the next start.
 * The animated variants split a clip into one layer per pair of consecutive keyframes.
 */
package com.rd.vecore.utils.editor;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.PermutationMode;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.QuadCorners;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;

import java.util.List;

/**
 * Holds only static helpers and no fields, so each call works purely on its arguments and on the
 * objects it mutates.
 */
public class TimelineClipConverter {
    /**
     * Single conversion point from float clip times to the int values the layer setters take; it
     * delegates to ImageObjectLayout.toMillis, unlike the places in this class that multiply by
     * 1000 inline.
     */
    private static int toTime(float f) {
        return ImageObjectLayout.toMillis(f);
    }

    /**
     * Copies a non-keyframed clip's geometry and playback settings onto outImageObject and binds
     * that object back to src. Geometry comes either from a normalized show rectangle scaled by vs
     * or from four corner points; the resulting box chooses the layout mode and, when src has no
     * crop region, the fit-based crop of the source frame. It must run before the callers'
     * mode-specific overrides, since it sets the layout mode and timeline range that they then
     * replace.
     */
    public static void applyLayout(Context context, ImageObject
            outImageObject, MediaObject src, VirtualVideo.Size vs) {
        // Records whether a usable display box was found; the layout mode and the fit-based crop
        // are applied only when it is true.
        boolean layoutOk = false;
        RectF rectShow = null;
        Rect clipSrc = null;
        QuadCorners qd = null;

        // Rectangle path: the show rect is normalized and multiplied by the output size, e.g.
        // (0.25, 0, 0.75, 0.5) on 1280x720 becomes (320, 0, 960, 360); when vs is null the rect
        // stays normalized.
        if (src.isShowByRectF()) {
            RectF rf = src.getShowRectF();
            // Expanding fit with no rect falls back to the whole frame, so that mode always yields
            // a display box; other fit modes with an empty rect leave layoutOk false.
            if (src.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING
                    && (rf == null || rf.isEmpty())) {
                rf = new RectF(0, 0, 1, 1);
            }
            if (rf != null && !rf.isEmpty()) {
                layoutOk = true;
                // The copy keeps the scaling below from changing the RectF held by src.
                rectShow = new RectF(rf);
                if (vs != null) {
                    rectShow.left *= vs.width;
                    rectShow.right *= vs.width;
                    rectShow.top *= vs.height;
                    rectShow.bottom *= vs.height;
                }
            }
        } else {
            // Quad path: each corner is scaled to output pixels. scalePoint returns null when vs
            // or a corner is null, and the bounding box below reads the points, so vs and all four
            // corners must be present here.
            PointF ptLT = scalePoint(src.getLt(), vs);
            PointF ptRT = scalePoint(src.getRt(), vs);
            PointF ptLB = scalePoint(src.getLb(), vs);
            PointF ptRB = scalePoint(src.getRb(), vs);
            qd = new QuadCorners(ptLT, ptRT, ptLB, ptRB);

            // The axis-aligned bounding box of the four corners becomes rectShow; it feeds the
            // aspect-ratio crop, while the quad itself is what gets displayed.
            float x1 = Math.min(Math.min(ptLT.x, ptRT.x), Math.min(ptLB.x, ptRB.x));
            float x2 = Math.max(Math.max(ptLT.x, ptRT.x), Math.max(ptLB.x, ptRB.x));

            float y1 = Math.min(Math.min(ptLT.y, ptRT.y), Math.min(ptLB.y, ptRB.y));
            float y2 = Math.max(Math.max(ptLT.y, ptRT.y), Math.max(ptLB.y, ptRB.y));

            rectShow = new RectF(x1, y1, x2, y2);
            layoutOk = true;
        }

        if (layoutOk) {
            // Fit mode maps to the engine's layout code: KEEP_ASPECTRATIO gives 1,
            // IGNORE_ASPECTRATIO gives 0, and any other mode, the expanding one, gives 2.
            if (src.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                outImageObject
                        .setLayoutMode(1);
            } else if (src.getAspectRatioFitMode() == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
                // 如果指定了显示区域, 并且高宽比不同, 忽略宽高比
                outImageObject.setLayoutMode(0);
            } else {
                // 如果指定了显示区域, 并且高宽比不同, 需要裁剪输入
                outImageObject.setLayoutMode(2);
            }
        }

        // 处理剪裁
        RectF clipRegion = src.getClipRectF();
        // An explicit crop region takes precedence over the fit-based crop below and also replaces
        // the layout mode just chosen.
        if (clipRegion != null && !clipRegion.isEmpty()) {
            // 有指定裁切区
            if (!layoutOk) {
                // 没有指定构图方式, 系统决定, 改成填充模式, 并且裁切
                outImageObject.setLayoutMode(1);
            } else {
                outImageObject
                        .setLayoutMode(0);
            }

            // src
            clipSrc = new Rect();
            // The crop origin is truncated to int; width and height go through
            // MiscUtils.alignValue with 2 before being added to it, so right and bottom follow
            // from the aligned size rather than the raw edges.
            clipSrc.left = (int) clipRegion.left;
            clipSrc.top = (int) clipRegion.top;
            clipSrc.right = clipSrc.left + MiscUtils.alignValue((int) clipRegion.width(),
                    2);
            clipSrc.bottom = clipSrc.top + MiscUtils.alignValue((int) clipRegion.height(),
                    2);
        } else if (layoutOk) {
            // 没有指定裁剪, 根据构图方式处理剪裁区 该裁剪到剪裁掉，该拉伸黑边
            if (src.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                // Expanding fit: getClipSrcRect fills clipSrc from the source size and the display
                // box's width/height ratio, e.g. a 640x360 box gives about 1.78.
                clipSrc = new Rect();
                com.rd.xpk.editor.modal.MediaObject.getClipSrcRect(
                        src.getWidthInternal(),
                        src.getHeightInternal(),
                        rectShow.width() / rectShow.height(), clipSrc);
            } else if (src.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                // 填充的时候会出现黑边 是否需要裁剪显示区域，避免出现黑边
                RectF rectDraw = new RectF();
                // Keep-aspect fit: computeAspectFit fills rectDraw within a box of the show size
                // using the source width/height ratio, e.g. a 1920x1080 source gives about 1.78;
                // the float cast keeps the ratio from being integer-divided down to 1.
                ImageObjectLayout.computeAspectFit(
                        rectShow.width(),
                        rectShow.height(),
                        src.getWidthInternal()
                                / ((float) src.getHeightInternal()), rectDraw);
                // rectDraw is relative to the show box, so adding the box origin moves the fitted
                // area into output coordinates; the whole source frame is then used as the crop.
                rectShow = new RectF(rectShow.left + rectDraw.left, rectShow.top
                        + rectDraw.top, rectShow.left + rectDraw.right,
                        rectShow.top + rectDraw.bottom);
                clipSrc = new Rect(0, 0, src.getWidthInternal(),
                        src.getHeightInternal());
            }
        }

        // Rectangle clips get the possibly fitted box for both arguments; quad clips get the
        // corner quad, and the adjusted rectShow is not passed on for them.
        if (src.isShowByRectF()) {
            outImageObject.setShowRectangle(rectShow, rectShow);
        } else {
            outImageObject.setShowQuad2(qd);
        }
        // clipSrc can still be null here: when no crop region and no display box exist, or when
        // the fit mode is IGNORE_ASPECTRATIO.
        outImageObject.setClipRectangle(clipSrc, clipSrc);
        outImageObject.setAngle(src.getAngleInternal());

        // Intrinsic duration and trim points are float values multiplied by 1000 and truncated,
        // e.g. a trim from 1.5 to 4.25 becomes 1500 to 4250; a non-positive intrinsic duration
        // leaves the value set at construction.
        if (src.getIntrinsicDuration() > 0) {
            outImageObject.setIntrinsicDuration((int) (src
                    .getIntrinsicDuration() * 1000));
        }
        outImageObject.setTimeRange(((int) (src.getTrimStart() * 1000)),
                ((int) (src.getTrimEnd() * 1000)));

        // 水平镜像和垂直镜像

        if (src.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            // Engine flip codes: horizontal is 1, vertical is 2, anything else is 0.
            outImageObject
                    .setFlipType(1);
        } else if (src.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
            outImageObject.setFlipType(2);
        } else {
            outImageObject.setFlipType(0);
        }

        // A timelineTo of 0 leaves the timeline range as constructed; addImageClip and
        // addVideoClip set the range again afterwards in COMBINATION_MODE and LINEAR_MODE.
        if (src.getTimelineTo() != 0) {
            outImageObject.setTimelineRange(toTime(src.getTimelineFrom()),
                    toTime(src.getTimelineTo()));
        }

        // 滤镜

        List<VisualFilterConfig> filterConfigList = src.getFilterList();
        if (filterConfigList != null) {
            int size = filterConfigList.size();
            // The third argument is true only for the first filter in the list.
            for (int i = 0; i < size; i++) {
                VisualFilterConfig config = filterConfigList.get(i);
                outImageObject.addFilterType(config.getId(), config.build(),
                        i == 0);
            }
        }

        // Called even when the filter list is null, so the filter setup is always closed.
        outImageObject.addFilterTypeFinished();

        // src keeps a reference to this single layer and its list binding is cleared, the reverse
        // of what applyAnimationLayout does.
        src.bindImageObjectInternal(outImageObject);
        src.bindImageObjectListInternal(null);

        // The third argument is 100 minus alpha as a percentage, e.g. alpha 0.75 gives 25 and
        // alpha 1.0 gives 0; the first two are passed as -1.
        outImageObject.setFadeInOutMax(-1,-1
                , (int) (100-(src.getAlpha()*100)) );

        // The mask is applied only when its media file exists, with 1 and 255 as the fixed
        // arguments.
        if (src.getMaskObject() != null
                && MiscUtils.existsFile(context, src.getMaskObject().getMediaPath())) {
            outImageObject.setGrayMediaFilePath(src.getMaskObject().getMediaPath(),
                    1, 255, null);
        }
    }

    /**
     * Builds one still-image layer, runs applyLayout, places it by mode, appends it to layers and
     * returns the next start position. In LINEAR_MODE the result is start plus intrinsic duration
     * minus transitionDuration, e.g. start 0, a 3000-long clip and a 500 transition return 2500,
     * so the next clip overlaps by 500. In any other mode start is returned unchanged.
     */
    public static int addImageClip(Context context,
                                   List<VisualMediaObject> layers,
                                   PermutationMode mode, MediaObject src, int start, int trimDuration,
                                   int transitionDuration, VirtualVideo.Size vs) {
        // 图片
        ImageObject imageObject = new ImageObject(src.getMediaPath(),
                toTime(src.getIntrinsicDuration()), src.getWidthInternal(), src.getHeightInternal());
        // Background filter settings are copied only when the background is visible.
        imageObject.setBackgroundVisiable(src.isBackgroundVisiable());
        if (src.isBackgroundVisiable()) {
            imageObject.setBackgroundFilterType(src.getFilterType(), src.getFilterParam());
        }
        applyLayout(context, imageObject, src, vs);

        // Replaces the layout mode that applyLayout chose with 0 and makes the image static.
        if (mode == PermutationMode.COMBINATION_MODE) { // 叠加在绝对时间轴上
            imageObject.setLayoutMode(0);
            imageObject
                    .setAnimationType(com.rd.xpk.editor.modal.MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);

            // 指定在时间轴的范围
            if ((src.getTimelineFrom() >= 0)
                    && (src.getTimelineTo() > src.getTimelineFrom())) {
                // An explicit range is used only when from is non-negative and to is strictly
                // after from.
                imageObject.setTimelineRange(toTime(src.getTimelineFrom()),
                        toTime(src.getTimelineTo()));
            } else { // 未指定时间轴范围, 按照时长显示
                imageObject.setTimelineRange(0, toTime(src.getDuration()));
            }
        } else if (mode == PermutationMode.LINEAR_MODE) {
            // 需要校正, 一个时间长度和需要截取的时间长度
            if (trimDuration != 0
                    && (imageObject.getIntrinsicDuration() + start > trimDuration)) {
                // Cuts a clip that would run past trimDuration so it ends there, e.g. trimDuration
                // 5000, start 4000 and intrinsic 3000 give 7000 > 5000, so the time range becomes
                // 0 to 1000; a trimDuration of 0 disables the cut.
                imageObject.setTimeRange(0, trimDuration - start);
            }

            if ((src.getTimelineFrom() >= 0)
                    && (src.getTimelineTo() > src.getTimelineFrom())) {
                imageObject.setTimelineRange(toTime(src.getTimelineFrom()),
                        toTime(src.getTimelineTo()));
            } else {
                // With no explicit placement in linear mode the timeline range is set to 0..0.
                imageObject.setTimelineRange(0, 0);
            }

            start += imageObject.getIntrinsicDuration() - transitionDuration;
        }

        layers.add(imageObject);
        return start;
    }

    /**
     * Builds one video layer from src, runs applyLayout, then adds speed, background, mix and
     * decoder settings, places it on the timeline, trims it to trimDuration and registers its
     * audio. Unlike addImageClip, the trim check runs in every mode, uses getDuration and keeps
     * the current time start. The returned position advances only in LINEAR_MODE, by getDuration
     * minus transitionDuration.
     */
    public static int addVideoClip(Context context,
                                   List<VisualMediaObject> layers, List<VideoObject> clipsAudio,
                                   PermutationMode mode, MediaObject src, int start, int trimDuration,
                                   int transitionDuration, VirtualVideo.Size vs) {
        // 视频
        VideoObject videoObject = new VideoObject(src.getMediaPath(),
                (int) (src.getIntrinsicDuration() * 1000), src.getWidthInternal(), src.getHeightInternal(),
                src.isHasAudio());
        applyLayout(context, videoObject, src, vs);
        videoObject.setSpeed(src.getSpeed());
        videoObject.setBackgroundVisiable(src.isBackgroundVisiable());
        if (src.isBackgroundVisiable()) {
            videoObject.setBackgroundFilterType(src.getFilterType(), src.getFilterParam());
        }
        videoObject.setMixFactor(src.getMixFactor());
        videoObject.setSpeed(src.getSpeed());
        videoObject.enableForceSW(src.isForceSWDecoder());
        // Audio type is 2 when src has an independent mix factor, else 0.
        videoObject.setAudioType(src.isIndependentMixFactor() ? 2 : 0);
        if (mode == PermutationMode.COMBINATION_MODE) { // 叠加在绝对时间轴上
            videoObject.setLayoutMode(0);

            // 指定在时间轴的范围
            if ((src.getTimelineFrom() >= 0)
                    && (src.getTimelineTo() > src.getTimelineFrom())) {
                videoObject.setTimelineRange(toTime(src.getTimelineFrom()),
                        toTime(src.getTimelineTo()));
            } else { // 未指定时间轴范围, 按照时长显示
                videoObject.setTimelineRange(0, toTime(src.getDuration()));
            }

        } else {
            // Any mode other than COMBINATION_MODE uses the explicit range when it is valid, else
            // 0..0.
            if ((src.getTimelineFrom() >= 0)
                    && (src.getTimelineTo() > src.getTimelineFrom())) {
                videoObject.setTimelineRange(toTime(src.getTimelineFrom()),
                        toTime(src.getTimelineTo()));
            } else {
                videoObject.setTimelineRange(0, 0);
            }
        }

        // 需要校正, 一个时间长度和需要截取的时间长度
        if (trimDuration != 0
                && (videoObject.getDuration() + start > trimDuration)) {
            // Keeps the time start and moves the end so the clip stops at trimDuration, e.g. time
            // start 2000, trimDuration 10000 and start 8000 give an end of 4000.
            videoObject.setTimeRange(videoObject.getTimeStart(),
                    videoObject.getTimeStart() + trimDuration - start);
        }

        // Only clips that carry audio and are not muted go into clipsAudio; that same object is
        // also added to layers, so both lists share it.
        if (src.isHasAudio()) {
            videoObject.setAudioMute(src.isAudioMute());
            if (!src.isAudioMute()) {
                videoObject.setMixFactor(src.getMixFactor());
                clipsAudio.add(videoObject);
            }
        }

        if (mode == PermutationMode.LINEAR_MODE) {
            start += videoObject.getDuration() - transitionDuration;
        }
        layers.add(videoObject);
        return start;
    }

    /**
     * Splits a keyframed still image into one ImageObject per pair of consecutive keyframes, plus
     * a tail segment from the last keyframe to the intrinsic duration. The keyframe list must be
     * non-empty because its first element is read unconditionally. For keyframes at 0, 1 and 2
     * with an intrinsic duration of 3, it adds segments 0-1, 1-2 and 2-3.
     */
    public static int addAnimatedImageClips(List<VisualMediaObject> layers,
                                            PermutationMode mPermutationMode, MediaObject mo, int nCurPos,
                                            int nDuration, int transitionDuration, VirtualVideo.Size vs) {
        List<AnimationObject> animArray = mo.getAnimationList();
        int nSize = animArray.size();
        AnimationObject old_ani = animArray.get(0);
        boolean is0f = false;
        // A first keyframe at time 0 starts the first segment and the loop skips it; otherwise a
        // keyframe at 0 is created so the first segment still starts at 0.
        if (old_ani.getAtTime() == 0) {
            // 如果出现AnimationObject.setAtTime(0)而且后面还有setAtTime()跳过第一个关键帧
            is0f = true;
        } else {
            old_ani = new AnimationObject(0);
        }

        for (int i = is0f ? 1 : 0; i < nSize; i++) {

            AnimationObject ani = animArray.get(i);

            // A later keyframe at or before 0 stops the loop, so no segments after it are built;
            // the tail below still uses the list's last keyframe time with the last valid keyframe
            // as its start.
            if (ani.getAtTime() <= 0) {
                Log.e("ApplyTimeEffectHandler", "applyTimeEffects2: please check Image AnimationObject.setAtTime(float)！");
                break;
            }
            ImageObject imageObject = new ImageObject(mo.getMediaPath(), (int) (mo.getIntrinsicDuration() * 1000),
                    mo.getWidthInternal(), mo.getHeightInternal());
            // ImageObjectLayout.applyLayout receives the segment's start and end keyframes.
            ImageObjectLayout.applyLayout(imageObject, mo, vs, old_ani, ani);
            imageObject.setBackgroundVisiable(mo.isBackgroundVisiable());
            if (mo.isBackgroundVisiable()) {
                imageObject.setBackgroundFilterType(mo.getFilterType(), mo.getFilterParam());
            }
            // 时间范围与时间轴范围等长
            imageObject.setTimeRange(0, imageObject.getTimelineTo() - imageObject.getTimelineFrom());
            if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
                // 如果是叠加模式
                imageObject.setLayoutMode(0);
                imageObject
                        .setAnimationType(com.rd.xpk.editor.modal.MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                // The segment sits on the absolute timeline between the two keyframe times, and
                // its time range is reset to that span's length.
                imageObject.setTimelineRange(toTime(old_ani.getAtTime()),
                        toTime(ani.getAtTime()));
                imageObject.setTimeRange(0, imageObject.getTimelineTo() - imageObject.getTimelineFrom());
            } else if (mPermutationMode == PermutationMode.LINEAR_MODE) {
                if (nDuration != 0
                        && (imageObject.getIntrinsicDuration() + nCurPos > nDuration)) {
                    imageObject.setTimeRange(0, nDuration - nCurPos);
                }
                // Linear mode advances per segment by intrinsic duration minus transition.
                nCurPos += imageObject.getIntrinsicDuration() - transitionDuration;
            }
            layers.add(imageObject);
            old_ani = ani;
        }

        // The tail covers the gap between the last keyframe and the end; a last keyframe that is
        // negative, or at or beyond the intrinsic duration, adds nothing.
        float lastTime = animArray.get(nSize - 1).getAtTime();
        if (lastTime >= 0 && lastTime < mo.getIntrinsicDuration()) {
            // 补上最后一个关键帧到结束的片段
            AnimationObject ani = new AnimationObject(mo.getIntrinsicDuration());
            ImageObject imageObject = new ImageObject(mo.getMediaPath(), (int) (mo.getIntrinsicDuration() * 1000),
                    mo.getWidthInternal(), mo.getHeightInternal());
            ImageObjectLayout.applyLayout(imageObject, mo, vs, old_ani, ani);
            imageObject.setBackgroundVisiable(mo.isBackgroundVisiable());
            if (mo.isBackgroundVisiable()) {
                imageObject.setBackgroundFilterType(mo.getFilterType(), mo.getFilterParam());
            }
            // Unlike the loop, the tail sets no time range, so in COMBINATION_MODE only its
            // timeline range is set.
            if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
                // 如果是叠加模式
                imageObject.setLayoutMode(0);
                imageObject
                        .setAnimationType(com.rd.xpk.editor.modal.MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                imageObject.setTimelineRange(toTime(old_ani.getAtTime()),
                        toTime(ani.getAtTime()));
            } else if (mPermutationMode == PermutationMode.LINEAR_MODE) {
                if (nDuration != 0
                        && (imageObject.getIntrinsicDuration() + nCurPos > nDuration)) {
                    imageObject.setTimeRange(0, nDuration - nCurPos);
                }
                nCurPos += imageObject.getIntrinsicDuration() - transitionDuration;
            }
            layers.add(imageObject);
        }
        return nCurPos;
    }


    /**
     * Video counterpart of addAnimatedImageClips: one VideoObject per keyframe pair, plus a tail
     * up to getDuration, with each segment's audio registered separately. Segments are sized with
     * getDuration rather than the intrinsic duration, and the trim check and audio registration
     * run in every mode.
     */
    public static int addAnimatedVideoClips(List<VisualMediaObject> layers,
                                            List<VideoObject> clipsAudio, PermutationMode mPermutationMode,
                                            MediaObject mo, int nCurPos, int nDuration, int transitionDuration,
                                            VirtualVideo.Size vs) {
        List<AnimationObject> animArray = mo.getAnimationList();
        int nSize = animArray.size();
        AnimationObject old_ani = animArray.get(0);
        boolean is0f = false;
        if (old_ani.getAtTime() == 0) {
            // 如果出现AnimationObject.setAtTime(0)而且后面还有setAtTime()跳过第一个关键帧
            is0f = true;
        } else {
            old_ani = new AnimationObject(0);
        }

        for (int i = is0f ? 1 : 0; i < nSize; i++) {

            AnimationObject ani = animArray.get(i);
            if (ani.getAtTime() <= 0) {
                Log.e("ApplyTimeEffectHandler", "applyTimeEffects2: please check video AnimationObject.setAtTime(float)！");
                break;
            }
            // Each segment is a separate VideoObject on the same media path, so an unmuted clip
            // adds one entry per segment to clipsAudio.
            VideoObject videoObject = new VideoObject(mo.getMediaPath(),
                    (int) (mo.getDuration() * 1000), mo.getWidthInternal(),
                    mo.getHeightInternal(), mo.isHasAudio());

            ImageObjectLayout.applyLayout(videoObject, mo, vs, old_ani, ani);
            videoObject.setBackgroundVisiable(mo.isBackgroundVisiable());
            if (mo.isBackgroundVisiable()) {
                videoObject.setBackgroundFilterType(mo.getFilterType(), mo.getFilterParam());
            }
            videoObject.setMixFactor(mo.getMixFactor());
            videoObject.setSpeed(mo.getSpeed());
            videoObject.enableForceSW(mo.isForceSWDecoder());
            videoObject.setAudioType(mo.isIndependentMixFactor() ? 2 : 0);
            // Only the layout mode and the timeline range between the keyframes are set here; no
            // animation type is set, unlike the image variant.
            if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
                // 如果是叠加模式
                videoObject.setLayoutMode(0);
                videoObject.setTimelineRange(toTime(old_ani.getAtTime()),
                        toTime(ani.getAtTime()));
            }

            // Same trim rule as addVideoClip, applied per segment against the running nCurPos.
            if (nDuration != 0
                    && (videoObject.getDuration() + nCurPos > nDuration)) {
                videoObject
                        .setTimeRange(videoObject.getTimeStart(), videoObject.getTimeStart() + nDuration - nCurPos);
            }
            layers.add(videoObject);
            if (mo.isHasAudio()) {
                videoObject.setAudioMute(mo.isAudioMute());
                if (!mo.isAudioMute()) {
                    videoObject.setMixFactor(mo.getMixFactor());
                    clipsAudio.add(videoObject);
                }
            }
            if (mPermutationMode == PermutationMode.LINEAR_MODE) {
                nCurPos += videoObject.getDuration() - transitionDuration;
            }
            old_ani = ani;
        }

        float lastTime = animArray.get(nSize - 1).getAtTime();
        // The tail is added only when the last keyframe time is non-negative and below
        // getDuration.
        if (lastTime >= 0 && lastTime < mo.getDuration()) {
            // 补上最后一个关键帧到结束的片段
            AnimationObject ani = new AnimationObject(mo.getDuration());
            VideoObject videoObject = new VideoObject(mo.getMediaPath(),
                    (int) (mo.getDuration() * 1000), mo.getWidthInternal(),
                    mo.getHeightInternal(), mo.isHasAudio());
            ImageObjectLayout.applyLayout(videoObject, mo, vs, old_ani, ani);
            videoObject.setBackgroundVisiable(mo.isBackgroundVisiable());
            if (mo.isBackgroundVisiable()) {
                videoObject.setBackgroundFilterType(mo.getFilterType(), mo.getFilterParam());
            }
            videoObject.setMixFactor(mo.getMixFactor());
            videoObject.setSpeed(mo.getSpeed());
            videoObject.enableForceSW(mo.isForceSWDecoder());
            videoObject.setAudioType(mo.isIndependentMixFactor() ? 2 : 0);
            if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
                // 如果是叠加模式
                videoObject.setLayoutMode(0);
                videoObject.setTimelineRange(toTime(old_ani.getAtTime()),
                        toTime(ani.getAtTime()));
            }

            if (nDuration != 0
                    && (videoObject.getDuration() + nCurPos > nDuration)) {
                videoObject
                        .setTimeRange(videoObject.getTimeStart(), videoObject.getTimeStart() + nDuration - nCurPos);
            }
            layers.add(videoObject);
            if (mo.isHasAudio()) {
                videoObject.setAudioMute(mo.isAudioMute());
                if (!mo.isAudioMute()) {
                    videoObject.setMixFactor(mo.getMixFactor());
                    clipsAudio.add(videoObject);
                }
            }
            if (mPermutationMode == PermutationMode.LINEAR_MODE) {
                nCurPos += videoObject.getDuration() - transitionDuration;
            }
        }
        return nCurPos;
    }

    /**
     * Builds a single image layer whose motion is described by all keyframes as quads through
     * applyAnimationLayout, instead of one layer per segment. Placement and position tracking
     * follow addImageClip, except that COMBINATION_MODE uses the moving animation type.
     */
    public static int addImageClipSimple(List<VisualMediaObject> layers,
                                         PermutationMode mPermutationMode, MediaObject mo, int nCurPos,
                                         int nDuration, int transitionDuration, VirtualVideo.Size vs) {
        ImageObject imageObject = new ImageObject(mo.getMediaPath(),
                toTime(mo.getIntrinsicDuration()), mo.getWidthInternal(), mo.getHeightInternal());
        // applyAnimationLayout sets a timeline range from the keyframes; the placement below
        // overwrites it in COMBINATION_MODE and LINEAR_MODE.
        applyAnimationLayout(imageObject, mo, vs);
        imageObject.setBackgroundVisiable(mo.isBackgroundVisiable());
        if (mo.isBackgroundVisiable()) {
            imageObject.setBackgroundFilterType(mo.getFilterType(), mo.getFilterParam());
        }
        if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
            // 如果是叠加模式
            imageObject.setLayoutMode(0);
            imageObject
                    .setAnimationType(com.rd.xpk.editor.modal.MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
            // 指定在时间轴的范围
            if ((mo.getTimelineFrom() >= 0)
                    && (mo.getTimelineTo() > mo.getTimelineFrom())) {
                imageObject.setTimelineRange(toTime(mo.getTimelineFrom()),
                        toTime(mo.getTimelineTo()));
            } else { // 未指定时间轴范围, 按照时长显示
                imageObject.setTimelineRange(0, toTime(mo.getDuration()));
            }
        } else if (mPermutationMode == PermutationMode.LINEAR_MODE) {
            // Same trim rule as addImageClip, applied before the placement.
            if (nDuration != 0
                    && (imageObject.getIntrinsicDuration() + nCurPos > nDuration)) {
                imageObject.setTimeRange(0, nDuration - nCurPos);
            }
            if ((mo.getTimelineFrom() >= 0)
                    && (mo.getTimelineTo() > mo.getTimelineFrom())) {
                imageObject.setTimelineRange(toTime(mo.getTimelineFrom()),
                        toTime(mo.getTimelineTo()));
            } else {
                imageObject.setTimelineRange(0, 0);
            }
            nCurPos += imageObject.getIntrinsicDuration() - transitionDuration;
        }
        layers.add(imageObject);
        return nCurPos;
    }

    /**
     * Single video layer carrying all keyframes from applyAnimationLayout; here the trim check
     * runs before placement, the reverse of addVideoClip.
     */
    public static int addVideoClipSimple(List<VisualMediaObject> layers,
                                         List<VideoObject> clipsAudio, PermutationMode mPermutationMode,
                                         MediaObject mo, int nCurPos, int nDuration, int transitionDuration,
                                         VirtualVideo.Size vs
    ) {
        // 视频
        VideoObject videoObject = new VideoObject(mo.getMediaPath(),
                (int) (mo.getIntrinsicDuration() * 1000), mo.getWidthInternal(),
                mo.getHeightInternal(), mo.isHasAudio());

        applyAnimationLayout(videoObject, mo, vs);
        videoObject.setSpeed(mo.getSpeed());
        videoObject.setBackgroundVisiable(mo.isBackgroundVisiable());
        if (mo.isBackgroundVisiable()) {
            videoObject.setBackgroundFilterType(mo.getFilterType(), mo.getFilterParam());
        }
        videoObject.setMixFactor(mo.getMixFactor());
        videoObject.setSpeed(mo.getSpeed());
        videoObject.enableForceSW(mo.isForceSWDecoder());
        videoObject.setAudioType(mo.isIndependentMixFactor() ? 2 : 0);
        // Uses getDuration and the time start that applyAnimationLayout set from the keyframes and
        // trim start.
        if (nDuration != 0
                && (videoObject.getDuration() + nCurPos > nDuration)) {
            videoObject
                    .setTimeRange(videoObject.getTimeStart(), videoObject.getTimeStart() + nDuration - nCurPos);
        }

        if (mPermutationMode == PermutationMode.COMBINATION_MODE) {
            // 如果是叠加模式
            videoObject.setLayoutMode(0);
            // 指定在时间轴的范围
            if ((mo.getTimelineFrom() >= 0)
                    && (mo.getTimelineTo() > mo.getTimelineFrom())) {
                videoObject.setTimelineRange(toTime(mo.getTimelineFrom()),
                        toTime(mo.getTimelineTo()));
            } else { // 未指定时间轴范围, 按照时长显示
                videoObject.setTimelineRange(0, toTime(mo.getDuration()));
            }
        } else {
            // Non-COMBINATION modes overwrite the keyframe-derived timeline range with the
            // explicit one, or with 0..0.
            if ((mo.getTimelineFrom() >= 0)
                    && (mo.getTimelineTo() > mo.getTimelineFrom())) {
                videoObject.setTimelineRange(toTime(mo.getTimelineFrom()),
                        toTime(mo.getTimelineTo()));
            } else {
                videoObject.setTimelineRange(0, 0);
            }
        }

        layers.add(videoObject);
        if (mo.isHasAudio()) {
            videoObject.setAudioMute(mo.isAudioMute());
            if (!mo.isAudioMute()) {
                videoObject.setMixFactor(mo.getMixFactor());
                clipsAudio.add(videoObject);
            }
        }
        if (mPermutationMode == PermutationMode.LINEAR_MODE) {
            nCurPos += videoObject.getDuration() - transitionDuration;
        }
        return nCurPos;
    }

    /**
     * Writes every keyframe's corner quad, time and transparency onto outImageObject and derives
     * the crop from the first keyframe's bounding box. Time and timeline ranges come from the
     * first and last keyframe times. Requires a non-empty animation list and a non-null vs, since
     * the corners are scaled and then read.
     */
    private static void applyAnimationLayout(ImageObject outImageObject, MediaObject src, VirtualVideo.Size vs) {

        List<AnimationObject> animArray = src.getAnimationList();

        // AnimationObject 获取第一帧
        AnimationObject ani = animArray.get(0);
        Rect clipSrc = null;
        {
            PointF ptLT = scalePoint(ani.getLt(), vs);
            PointF ptRT = scalePoint(ani.getRt(), vs);
            PointF ptLB = scalePoint(ani.getLb(), vs);
            PointF ptRB = scalePoint(ani.getRb(), vs);
            QuadCorners qd = new QuadCorners(ptLT, ptRT, ptLB, ptRB);
            // Transparency is 100 minus alpha as a percentage, e.g. alpha 0.4 gives 60.
            int totalAlpha = (int) (100 - (ani.getAlpha() * 100));
            outImageObject.addShowQuad2AndTime(qd, toTime(ani.getAtTime()),
                    totalAlpha);

            float x1 = Math.min(Math.min(ptLT.x, ptRT.x), Math.min(ptLB.x,
                    ptRB.x));
            float x2 = Math.max(Math.max(ptLT.x, ptRT.x), Math.max(ptLB.x,
                    ptRB.x));

            float y1 = Math.min(Math.min(ptLT.y, ptRT.y), Math.min(ptLB.y,
                    ptRB.y));
            float y2 = Math.max(Math.max(ptLT.y, ptRT.y), Math.max(ptLB.y,
                    ptRB.y));

            // Only the first keyframe's bounding box drives the fit-based crop; later keyframes
            // move the quad without changing the crop.
            RectF rectShow = new RectF(x1, y1, x2, y2);

            // 处理剪裁
            if (src.getClipRectF() != null && !src.getClipRectF().isEmpty()) {
                // An explicit crop region wins; its origin is truncated and its size passed
                // through alignValue, as in applyLayout.
                clipSrc = new Rect();
                clipSrc.left = (int) src.getClipRectF().left;
                clipSrc.top = (int) src.getClipRectF().top;
                clipSrc.right = clipSrc.left + MiscUtils.alignValue((int) src.getClipRectF().width(),
                        2);
                clipSrc.bottom = clipSrc.top
                        + MiscUtils.alignValue((int) src.getClipRectF().height(), 2);
            } else if (src.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                // 根据构图方式处理剪裁 该裁剪到剪裁掉，该拉伸黑边
                clipSrc = new Rect();
                // Expanding fit derives the crop from the source size and the first box's
                // width/height ratio.
                com.rd.xpk.editor.modal.MediaObject.getClipSrcRect(
                        src.getWidthInternal(),
                        src.getHeightInternal(),
                        rectShow.width() / rectShow.height(), clipSrc);
            } else if (src.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                RectF rectDraw = new RectF();
                ImageObjectLayout.computeAspectFit(
                        rectShow.width(),
                        rectShow.height(),
                        src.getWidthInternal()
                                / ((float) src.getHeightInternal()), rectDraw);
                // Keep-aspect fit uses the whole source frame as the crop.
                clipSrc = new Rect(0, 0, src.getWidthInternal(),
                        src.getHeightInternal());
            }
        }

        // Keyframes after the first are added only if their time is below src.getDuration(); later
        // ones are logged and dropped, while the first is always added.
        for (int i = 1, size = animArray.size(); i < size; i++) {
            ani = animArray.get(i);
            int totalAlpha;
            PointF ptLT = scalePoint(ani.getLt(), vs);
            PointF ptRT = scalePoint(ani.getRt(), vs);
            PointF ptLB = scalePoint(ani.getLb(), vs);
            PointF ptRB = scalePoint(ani.getRb(), vs);
            QuadCorners qd = new QuadCorners(ptLT, ptRT, ptLB, ptRB);
            totalAlpha = (int) (100 - (ani.getAlpha() * 100));
            if (ani.getAtTime() < src.getDuration()) {
                outImageObject.addShowQuad2AndTime(qd,
                        toTime(ani.getAtTime()), totalAlpha);
            } else {
                Log.e("ApplyTimeEffectHandler", "buildMediaByAnimPointF: time error：" +
                        " atTime:" + ani.getAtTime() +
                        ">> mo:" + src.getIntrinsicDuration() +
                        ">>" + src.getDuration());
            }
        }

        outImageObject.setClipRectangle(clipSrc, clipSrc);
        // 旋转
        outImageObject.setAngle(src.getAngleInternal());
        // Layout mode 0 and the move animation are set for every layer built here.
        outImageObject.setLayoutMode(0);
        outImageObject.setAnimationType(com.rd.xpk.editor.modal.MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
        if (src.getIntrinsicDuration() > 0) {
            outImageObject.setIntrinsicDuration((int) (src
                    .getIntrinsicDuration() * 1000));
        }
        // 首尾关键帧时间按速度换算
        float t1 = animArray.get(0).getAtTime();
        // First and last keyframe times are scaled by speed and offset by trimStart, e.g.
        // keyframes 0.5 and 2.0 at speed 2 with trimStart 1 give a time range from toTime(2) to
        // toTime(5).
        float t2 = animArray.get(animArray.size() - 1).getAtTime();
        t1 = t1*src.getSpeed();
        t2 = t2*src.getSpeed();
        outImageObject.setTimeRange(toTime(src.getTrimStart()+t1),
                toTime(src.getTrimStart()+t2));

        // 水平镜像和垂直镜像
        if (src.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            outImageObject
                    .setFlipType(1);
        } else if (src.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
            outImageObject.setFlipType(2);
        } else {
            outImageObject.setFlipType(0);
        }

        // Places the layer at timelineFrom plus the speed-scaled keyframe times, e.g. timelineFrom
        // 3 with scaled times 1 and 4 gives toTime(4) to toTime(7).
        if (src.getTimelineTo() != 0) {
            outImageObject.setTimelineRange(toTime(t1 + src.getTimelineFrom()),
                    toTime(t2 + src.getTimelineFrom()));
        } else {
            outImageObject.setTimelineRange(toTime(t1 + src.getTimelineFrom()),
                    toTime(t2 + src.getTimelineFrom()));
        }

        // 滤镜
        List<VisualFilterConfig> filterConfigList = src.getFilterList();
        // The loop condition also covers a null filter list; the first filter gets true as the
        // third argument.
        for (int i = 0; filterConfigList != null && i < filterConfigList.size(); i++) {
            outImageObject.addFilterType(filterConfigList.get(i).getId(), filterConfigList.get(i).build(),
                    i == 0);
        }

        // Adds this layer to src's list binding and clears the single binding, the reverse of
        // applyLayout.
        src.addbindImageObjectInternal(outImageObject);
        src.bindImageObjectInternal(null);

        // The first fade argument is the timeline length just set above, so the range must be set
        // before this call; the second is 0.
        outImageObject.setFadeInOut(outImageObject.getTimelineTo() - outImageObject.getTimelineFrom()
                , 0);

        // The existence check passes a null Context.
        if (src.getMaskObject() != null
                && MiscUtils.existsFile(null, src.getMaskObject().getMediaPath())) {
            outImageObject.setGrayMediaFilePath(src.getMaskObject().getMediaPath(),
                    1, 255, null);
        }
    }

    /**
     * Converts a normalized point to output pixels by multiplying x by width and y by height, e.g.
     * (0.5, 0.25) on 1280x720 gives (640, 180); returns null when either argument is null, and a
     * new PointF otherwise.
     */
    public static PointF scalePoint(PointF pt, VirtualVideo.Size vs) {
        if (pt == null) {
            return null;
        }
        if (vs == null) {
            return null;
        }
        return new PointF(pt.x * vs.width, pt.y * vs.height);
    }

}
