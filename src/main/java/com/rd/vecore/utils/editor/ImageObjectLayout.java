/*
 * Transfers one media clip and a start and an end animation keyframe onto an engine ImageObject.
 * It sets the target and crop rectangles, the layout mode, the source and timeline ranges in
 * milliseconds, flip, filters, rotation, the alpha fade and an optional mask. `scaleRect` converts
 * normalized rectangles to workspace pixels, and `computeAspectFit` centres the media inside the
 * crop when the aspect ratio is kept. Both keyframes are read directly later on, so both must be
 * non-null.
 */
package com.rd.vecore.utils.editor;

import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.utils.MiscUtils;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject.AnimationType;
import com.rd.xpk.editor.modal.MediaObject.Interpolation;

import java.util.List;

public class ImageObjectLayout {

    public static void applyLayout(ImageObject o, MediaObject mo, VirtualVideo.Size engineWorkSpace, AnimationObject anistart, AnimationObject aniend) {
        RectF crop;
        boolean kb = false;
        RectF showRectF;
        // The end keyframe's rect wins over the media's show rect; `kb` records that either one
        // was non-empty.
        if (aniend != null && aniend.getRectPosition() != null && !aniend.getRectPosition().isEmpty()) {
            showRectF = aniend.getRectPosition();
        } else {
            showRectF = mo.getShowRectF();
        }
        if (showRectF != null && !showRectF.isEmpty()) {
            crop = scaleRect(showRectF, engineWorkSpace);
            kb = true;
        } else {
            crop = null;
        }
        // The fit mode maps to layout modes: keep aspect gives 1, ignore aspect gives 0, and any
        // other mode gives 2.
        if (kb)
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO)
                o.setLayoutMode(1);
            else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.IGNORE_ASPECTRATIO)
                o.setLayoutMode(0);
            else
                o.setLayoutMode(2);
        Rect clipSrc = null;
        // An explicit clip rect takes priority. Its left and top are truncated, and its width and
        // height are aligned to 2.
        if (mo.getClipRectF() != null && !mo.getClipRectF().isEmpty()) {
            if (!kb)
                o.setLayoutMode(1);
            clipSrc = new Rect();
            clipSrc.left = (int) mo.getClipRectF().left;
            clipSrc.top = (int) mo.getClipRectF().top;
            clipSrc.right = clipSrc.left + MiscUtils.alignValue((int) mo.getClipRectF().width(), 2);
            clipSrc.bottom = clipSrc.top + MiscUtils.alignValue((int) mo.getClipRectF().height(), 2);
        } else if (kb) {
            // Expanding mode asks the engine for a source clip that matches the crop's aspect
            // ratio.
            if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                clipSrc = new Rect();
                com.rd.xpk.editor.modal.MediaObject.getClipSrcRect(mo.getWidthInternal(), mo.getHeightInternal(), crop.width() / crop.height(), clipSrc);
            } else if (mo.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                RectF rc = new RectF();
                computeAspectFit(crop.width(), crop.height(), mo.getWidthInternal() / (0.f + mo.getHeightInternal()), rc);
                crop = new RectF(crop.left + rc.left, crop.top + rc.top, crop.left + rc.right, crop.top + rc.bottom);
                clipSrc = new Rect(0, 0, mo.getWidthInternal(), mo.getHeightInternal());
            }
        }
        RectF f = null;
        // The start keyframe's rect is used if present; if it scales to null, the media's show
        // rect is used instead.
        if (anistart.getRectPosition() != null) {
            f = scaleRect(anistart.getRectPosition(), engineWorkSpace);
        }
        if (f == null) {
            f = scaleRect(mo.getShowRectF(), engineWorkSpace);
        }
        if (f != null) {
            o.setShowRectangle(f, crop);
        } else {
            RectF f1 = null;
            if (mo.getShowRectF() != null && mo.getShowRectF().isEmpty()) {
                f1 = scaleRect(mo.getShowRectF(), engineWorkSpace);
            }
            if (f1 != null && !f1.isEmpty()) {
                o.setShowRectangle(f1, crop);
            } else {
                // Falls back to the crop for both arguments, which may be null.
                o.setShowRectangle(crop, crop);
            }
        }
        o.setClipRectangle(clipSrc, clipSrc);
        o.setAngle(mo.getAngleInternal());
        o.setLayoutMode(0);
        if (aniend.getAnimationInterpolation() != null) {
            o.setAnimationType(AnimationType.MO_ANIMATION_TYPE_MOVE, Interpolation.valueOf(aniend.getAnimationInterpolation().ordinal()));
        } else {
            o.setAnimationType(AnimationType.MO_ANIMATION_TYPE_MOVE);
        }

        if (mo.getIntrinsicDuration() > 0) {
            o.setIntrinsicDuration((int) (mo.getIntrinsicDuration() * 1000));
        }
        // Keyframe times are multiplied by speed and offset by the trim start to address the
        // source. With a trim start of 2, a speed of 2 and an `atTime` of 1.5, the source time is
        // 5 s, or 5000 ms. The timeline range instead uses unscaled times plus `timelineFrom`.
        float from = anistart.getAtTime() * mo.getSpeed();
        float vdto = aniend.getAtTime() * mo.getSpeed();
        o.setTimeRange(toMillis(mo.getTrimStart() + from), toMillis(mo.getTrimStart() + vdto));
        if (mo.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            o.setFlipType(1);
        } else if (mo.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
            o.setFlipType(2);
        } else {
            o.setFlipType(0);
        }
        if (mo.getTimelineTo() != 0) {
            o.setTimelineRange(toMillis(anistart.getAtTime() + mo.getTimelineFrom()), toMillis(aniend.getAtTime() + mo.getTimelineFrom()));
        } else {
            o.setTimelineRange(toMillis(anistart.getAtTime() + mo.getTimelineFrom()), toMillis(aniend.getAtTime() + mo.getTimelineFrom()));
        }
        List<VisualFilterConfig> fliterTypesList = mo.getFilterList();
        // A null list adds no filters; only the first filter gets true as the last argument, and
        // the finish call runs regardless.
        for (int j = 0; fliterTypesList != null && j < fliterTypesList.size(); j++) {
            o.addFilterType(fliterTypesList.get(j).getId(), fliterTypesList.get(j).build(), j == 0);
        }
        o.addFilterTypeFinished();
        // The anchor-point overload is used only when the end keyframe supplies one.
        if (aniend.getAnchorPoint() == null) {
            o.setShowAngle(anistart.getRotate(), aniend.getRotate());
        } else {
            o.setShowAngle(anistart.getRotate(), aniend.getRotate(), aniend.getAnchorPoint());
        }

        mo.addbindImageObjectInternal(o);
        mo.bindImageObjectInternal(null);
        // Opacity is converted to 100 minus the percentage, so an alpha of 0.25 gives 75 and an
        // alpha of 1 gives 0.
        int startAlpha = (int) (100 - anistart.getAlpha() * 100);
        int endAlpha = (int) (100 - aniend.getAlpha() * 100);
        o.setFadeInOutMax(startAlpha, endAlpha, endAlpha);
        // The fade spans the whole timeline range already set on `o`.
        o.setFadeInOut(o.getTimelineTo() - o.getTimelineFrom(), 0);
        // The mask is applied only when MiscUtils reports that its file exists.
        if (mo.getMaskObject() != null && MiscUtils
                .existsFile(null, mo.getMaskObject().getMediaPath())) {
            o.setGrayMediaFilePath(mo.getMaskObject().getMediaPath(), 1, 255, null);
        }
    }

    /**
     * The cast truncates toward zero, so 1.9999 s gives 1999.
     */
    public static int toMillis(float second) {
        return (int) (second * 1000);
    }

    /**
     * Writes a centred rect with the media's aspect ratio into `rectF`. For 1000×500 with an
     * aspect of 1.0, the rounded width is 500, giving a left of 250, a right of 750 and full
     * height. A narrower area keeps the full width and truncates the height.
     */
    static void computeAspectFit(float width, float height, float mediaAspectRatio, RectF rectF) {
        int rcw = Math.round(height * mediaAspectRatio);
        if (width >= rcw) {
            rectF.left = (width - rcw) / 2.f;
            rectF.right = rectF.left + rcw;
            rectF.top = 0;
            rectF.bottom = height;
        } else {
            int rch = (int) (width / mediaAspectRatio);
            rectF.left = 0;
            rectF.right = width;
            rectF.top = (height - rch) / 2.f;
            rectF.bottom = rectF.top + rch;
        }
    }

    /**
     * Returns null for a null or empty rect. Otherwise it returns a copy scaled by the workspace
     * size when one is given. Each side is widened to at least 1.6 from its left or top edge; for
     * example, a width of 0.96 px becomes 1.6.
     */
    private static RectF scaleRect(RectF r, VirtualVideo.Size ws) {
        RectF f = null;
        if (r != null && !r.isEmpty()) {
            f = new RectF(r);
            if (ws != null) {
                f.left *= ws.width;
                f.right *= ws.width;
                f.top *= ws.height;
                f.bottom *= ws.height;
            }
            float w = f.width();
            float h = f.height();
            if (w < 1.6f || h < 1.6f) {
                f.set(f.left, f.top, f.left + Math.max(1.6f, w), f.top + Math.max(1.6f, h));
            }
        }
        return f;
    }
}
