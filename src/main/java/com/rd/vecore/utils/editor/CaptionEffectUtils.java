/*
 * Converts a subtitle description into engine subtitle effect objects, with timelines in
 * milliseconds and show rectangles in video pixels. The static createEffectObject builds a single
 * unanimated object for a given size. createEffectObjects uses the size stored by setVideoSize,
 * which stays 0 by 0 until set. For animated captions it splits the timeline into consecutive
 * pieces: an entry piece, a steady middle piece and an exit piece. Each piece starts where the
 * last kept piece ends. The zoom, move, expand and fade types differ in the rectangles and fades
 * each piece gets.
 */
package com.rd.vecore.utils.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.models.SubtitleObject;
import com.rd.vecore.models.caption.CaptionAnimation;
import com.rd.vecore.models.caption.CaptionAnimation.CaptionAnimationType;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;

public class CaptionEffectUtils {
    private final String tag = "captionEffectUtils";
    /**
     * Pixel size used to scale normalized rectangles and to place push points; 0 by 0 until
     * setVideoSize is called.
     */
    private VirtualVideo.Size videoSize = new VirtualVideo.Size(0, 0);


    public CaptionEffectUtils() {

    }

    /**
     * One object covers the subtitle's whole timeline with the subtitle's own fades. The start and
     * end rectangles are the same, so nothing moves.
     */
    public static SubtitleEffectsObject createEffectObject(SubtitleObject bodyItem, VirtualVideo.Size size) {
        SubtitleEffectsObject mSubtitleEffectsObject = new SubtitleEffectsObject(bodyItem.getPath(), bodyItem.getWidth(),
                bodyItem.getHeight());
        mSubtitleEffectsObject.setSmartFadeInOut(true);
        RectF rectF = null;
        // The show rectangle is normalized 0 to 1, so multiplying by the size gives pixels; for
        // example, left 0.25 on a 1280-wide video becomes 320. When the rectangle is null, null is
        // passed on.
        if (bodyItem.getShowRectF() != null) {
            rectF = new RectF(bodyItem.getShowRectF());
            rectF.left = rectF.left * size.width;
            rectF.right = rectF.right * size.width;
            rectF.top = rectF.top * size.height;
            rectF.bottom = rectF.bottom * size.height;
        }
        mSubtitleEffectsObject.setTimelineRange(toMillis(bodyItem.getTimelineStart()),
                toMillis(bodyItem.getTimelineEnd()));
        mSubtitleEffectsObject.setFadeInOut(toMillis(bodyItem.getFadeInTime()), toMillis(bodyItem.getFadeOutTime()));
        mSubtitleEffectsObject.setShowRectangle(rectF, rectF, size.width, size.height);
        return mSubtitleEffectsObject;
    }

    public void setVideoSize(VirtualVideo.Size size) {
        // Copies the width and height values into the held size rather than keeping the argument
        // object.
        videoSize.set(size.width, size.height);
    }

    /**
     * Returns a rectangle of the same size centred on origin, where origin is a fraction of the
     * video size. For example, origin (0.5, 0.5) on 1000 by 500 with a 200 by 100 rectangle gives
     * (400, 200, 600, 300). A null origin returns a copy of rect.
     */
    private RectF rectAtPoint(RectF rect, PointF origin) {
        RectF to;
        if (origin == null) {
            to = new RectF(rect);
        } else {
            float width = rect.width();
            float height = rect.height();
            float x = videoSize.width * origin.x;
            float y = videoSize.height * origin.y;
            float halfWidth = width / 2;
            float halfHeight = height / 2;
            to = new RectF(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
        }
        return to;
    }

    /**
     * Converts seconds to milliseconds, truncating toward zero: 1.2345 becomes 1234.
     */
    private static int toMillis(float time) {
        return (int) (1000 * time);
    }

    /**
     * Scales about the rectangle's centre; a negative scale returns an unchanged copy. After
     * scaling, any side shorter than 1.6 pixels is widened to 1.6 from the left or top edge. A
     * zoom of 0 therefore still yields a small non-empty rectangle instead of a point.
     */
    private RectF scaleRect(RectF from, float scale) {
        RectF to;
        if (scale >= 0) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale, from.centerX(), from.centerY());
            to = new RectF();
            matrix.mapRect(to, from);
            float width = to.width();
            float height = to.height();
            float minSize = 1.6f;
            if (width < minSize || height < minSize) {
                to.set(to.left, to.top, to.left + Math.max(minSize, width), to.top + Math.max(minSize, height));
            }

        } else {
            to = new RectF(from);
        }
        return to;
    }

    /**
     * Returns the pieces in timeline order. A piece whose length is zero or negative is recycled
     * instead of added, so the no-animation and fade paths can return an empty list.
     */
    public ArrayList<SubtitleEffectsObject> createEffectObjects(SubtitleObject mSubtitleObject) {
        ArrayList<SubtitleEffectsObject> array = new ArrayList<>();
        SubtitleEffectsObject mSubtitleEffectsObject = new SubtitleEffectsObject(mSubtitleObject.getPath(), mSubtitleObject.getWidth(),
                mSubtitleObject.getHeight());

        mSubtitleEffectsObject.setSmartFadeInOut(true);
        RectF rectF = null;
        // Same normalized-to-pixel scaling as createEffectObject, but using the stored video size.
        if (mSubtitleObject.getShowRectF() != null) {
            rectF = new RectF(mSubtitleObject.getShowRectF());
            rectF.left = rectF.left * videoSize.width;
            rectF.right = rectF.right * videoSize.width;
            rectF.top = rectF.top * videoSize.height;
            rectF.bottom = rectF.bottom * videoSize.height;
        }
        CaptionAnimation mCaptionAnimation = mSubtitleObject.getCaptionAnimation();
        if (mCaptionAnimation != null) {
            float fadeIn, fadeOut;
            // With fade enabled, the subtitle's fade times feed the entry and exit pieces.
            // Otherwise both are zero, so those pieces get no fade.
            if (mCaptionAnimation.isFade()) {
                fadeIn = mSubtitleObject.getFadeInTime();
                fadeOut = mSubtitleObject.getFadeOutTime();
                mSubtitleEffectsObject.setFadeInOut(toMillis(fadeIn),
                        toMillis(fadeOut));
            } else {
                mSubtitleEffectsObject.setFadeInOut(toMillis(0), toMillis(0));
                fadeIn = fadeOut = 0;
            }

            mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);

            // Caption length in seconds, used below to shrink the in and out durations when they
            // don't fit.
            float duration = mSubtitleObject.getTimelineEnd()
                    - mSubtitleObject.getTimelineStart();

            CaptionAnimationType captionAnimationType = mCaptionAnimation
                    .getAnimationType();
            if (captionAnimationType == CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM) {
                float zoomIn = mCaptionAnimation.getZoomIn();
                float zoomOut = mCaptionAnimation.getZoomOut();
                float zoomInt = mCaptionAnimation.getInDuration();
                float zoomOutt = mCaptionAnimation.getOutDuration();
                // The check reserves 2 seconds on top of the in and out durations. When the total
                // reaches the caption length, both durations are scaled by duration / total. For
                // example, a 3 s caption with 1 s in and 1 s out gives a total of 4, so each
                // becomes 0.75 s and the middle gets 1.5 s.
                float tmp = 1 + 1;
                float total = zoomInt + zoomOutt + tmp;
                if (total >= duration) {
                    zoomInt = zoomInt * duration / total;
                    zoomOutt = zoomOutt * duration / total;
                }
                // The entry piece goes from the rectangle scaled by zoomIn to the normal rectangle
                // over zoomInt seconds. Its fade-in is capped at that length.
                RectF showRectF = scaleRect(rectF, zoomIn);
                mSubtitleEffectsObject.setShowRectangle(showRectF, rectF,
                        videoSize.width, videoSize.height);
                int timelineEnd = toMillis(mSubtitleObject.getTimelineStart() + zoomInt);
                mSubtitleEffectsObject.setTimelineRange(toMillis(mSubtitleObject.getTimelineStart()), timelineEnd);
                mSubtitleEffectsObject.setFadeInOut(toMillis(Math.min(fadeIn, zoomInt)), 0);
                // A zero-length entry piece, as when the in duration is 0, is recycled and not
                // kept.
                if (mSubtitleEffectsObject.getTimelineTo() - mSubtitleEffectsObject.getTimelineFrom() > 0) {
                    array.add(mSubtitleEffectsObject);
                } else {
                    mSubtitleEffectsObject.recycle();
                }


                // The middle piece starts where the kept entry piece ends, or at the caption start
                // if none was kept, so no gap opens.
                int timelineStart = array.size() >= 1 ? array.get(array.size() - 1).getTimelineTo() : toMillis(mSubtitleObject.getTimelineStart());


                mSubtitleEffectsObject = new SubtitleEffectsObject(mSubtitleObject.getPath(),
                        mSubtitleObject.getWidth(), mSubtitleObject.getHeight());
                mSubtitleEffectsObject.setSmartFadeInOut(true);
                mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                // The middle piece holds the normal rectangle with no fade until zoomOutt seconds
                // before the caption end.
                mSubtitleEffectsObject.setTimelineRange(timelineStart, toMillis(mSubtitleObject.getTimelineEnd() - zoomOutt));
                mSubtitleEffectsObject.setFadeInOut(0, 0);
                mSubtitleEffectsObject.setShowRectangle(rectF, rectF, videoSize.width, videoSize.height);
                array.add(mSubtitleEffectsObject);

                //超出
                int tmpStart = array.size() >= 1 ? array.get(array.size() - 1).getTimelineTo() : toMillis(mSubtitleObject.getTimelineStart());
                int timeEnd = toMillis(mSubtitleObject.getTimelineEnd());
                if(tmpStart < timeEnd) {
                    mSubtitleEffectsObject = new SubtitleEffectsObject(mSubtitleObject.getPath(), mSubtitleObject.getWidth(),
                            mSubtitleObject.getHeight());
                    mSubtitleEffectsObject.setSmartFadeInOut(true);
                    mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                    mSubtitleEffectsObject.setTimelineRange(tmpStart, timeEnd);
                    int tmpTo = mSubtitleEffectsObject.getTimelineTo() - mSubtitleEffectsObject.getTimelineFrom();
                    mSubtitleEffectsObject.setFadeInOut(0, Math.min(tmpTo, toMillis(fadeOut)));
                    mSubtitleEffectsObject.setShowRectangle(rectF, scaleRect(rectF, zoomOut), videoSize.width, videoSize.height);

                    array.add(mSubtitleEffectsObject);
                }
            } else if (captionAnimationType == CaptionAnimationType.MO_ANIMATION_TYPE_MOVE) {
                PointF startPoint = mCaptionAnimation.getPushStartPointF();
                PointF endPoint = mCaptionAnimation.getPushEndPointF();
                // A missing start or end point defaults to the rectangle's own centre as a
                // fraction of the video size, so that side of the push does not move.
                if (startPoint == null) {
                    startPoint = new PointF(rectF.centerX() / videoSize.width, rectF.centerY() / videoSize.height);
                }

                if (endPoint == null) {
                    endPoint = new PointF(rectF.centerX() / videoSize.width, rectF.centerY() / videoSize.height);
                }
                float pushinT = mCaptionAnimation.getInDuration();
                float pushoutT = mCaptionAnimation.getOutDuration();
                float tmp = 1 + 1;
                float total = pushinT + pushoutT + tmp;
                if (total >= duration) {
                    pushinT = pushinT * duration / total;
                    pushoutT = pushoutT * duration / total;
                }

                // The entry piece slides from the rectangle centred on startPoint to its normal
                // position over pushinT seconds.
                mSubtitleEffectsObject.setShowRectangle(rectAtPoint(rectF, startPoint), rectF, videoSize.width, videoSize.height);
                int timelineEnd = toMillis(pushinT + mSubtitleObject.getTimelineStart());
                mSubtitleEffectsObject.setTimelineRange(toMillis(mSubtitleObject.getTimelineStart()), timelineEnd);
                int tmpTo = mSubtitleEffectsObject.getTimelineTo() - mSubtitleEffectsObject.getTimelineFrom();
                // The fade-in is capped at the piece length; for example, a 300 ms piece with a
                // 0.5 s fade-in gets 300.
                mSubtitleEffectsObject.setFadeInOut(Math.min(tmpTo, toMillis(fadeIn)), 0);
                if (tmpTo > 0) {
                    array.add(mSubtitleEffectsObject);
                } else {
                    mSubtitleEffectsObject.recycle();
                }

                mSubtitleEffectsObject = new SubtitleEffectsObject(mSubtitleObject.getPath(), mSubtitleObject.getWidth(),
                        mSubtitleObject.getHeight());
                mSubtitleEffectsObject.setSmartFadeInOut(true);
                // Same chaining as the zoom case: the middle piece starts at the last kept piece's
                // end.
                int tmpStart = array.size() >= 1 ? array.get(array.size() - 1).getTimelineTo() : toMillis(mSubtitleObject.getTimelineStart());
                mSubtitleEffectsObject.setTimelineRange(tmpStart, toMillis(mSubtitleObject.getTimelineEnd() - pushoutT));
                mSubtitleEffectsObject.setFadeInOut(0, 0);
                mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                mSubtitleEffectsObject.setShowRectangle(rectF, rectF, videoSize.width, videoSize.height);
                array.add(mSubtitleEffectsObject);

                //超出部分
                tmpStart = array.size() >= 1 ? array.get(array.size() - 1).getTimelineTo() : toMillis(mSubtitleObject.getTimelineStart());
                int timeEnd = toMillis(mSubtitleObject.getTimelineEnd());
                if(tmpStart < timeEnd){
                    mSubtitleEffectsObject = new SubtitleEffectsObject(mSubtitleObject.getPath(), mSubtitleObject.getWidth(),
                            mSubtitleObject.getHeight());
                    mSubtitleEffectsObject.setSmartFadeInOut(true);
                    mSubtitleEffectsObject.setTimelineRange(tmpStart, timeEnd);
                    tmpTo = mSubtitleEffectsObject.getTimelineTo() - mSubtitleEffectsObject.getTimelineFrom();
                    mSubtitleEffectsObject.setFadeInOut(0,  Math.min(tmpTo, toMillis(fadeOut)));
                    mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                    // The exit piece slides from the normal position to the rectangle centred on
                    // endPoint.
                    mSubtitleEffectsObject.setShowRectangle(rectF, rectAtPoint(rectF, endPoint), videoSize.width, videoSize.height);

                    array.add(mSubtitleEffectsObject);
                }
            } else if (captionAnimationType == CaptionAnimationType.MO_ANIMATION_TYPE_EXPAND) {

                // Expand has only an entry phase: the out duration is 0 and the middle piece runs
                // to the caption end. Here the shrink check uses strict greater-than, so a total
                // exactly equal to the duration is left as is.
                float pushinT = mCaptionAnimation.getInDuration();
                float pushoutT = 0;
                float tmp = 1 + 1;
                float total = pushinT + pushoutT + tmp;
                if (total > duration) {
                    pushinT = pushinT * duration / total;
                    pushoutT = pushoutT * duration / total;
                }

                // Only the entry piece uses the expand type, with an unchanged rectangle; fade-in
                // is capped at its length as in the other types.
                mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_EXPAND);
                mSubtitleEffectsObject.setShowRectangle(rectF, rectF, videoSize.width, videoSize.height);
                int timelineEnd = toMillis(pushinT + mSubtitleObject.getTimelineStart());
                mSubtitleEffectsObject.setTimelineRange(toMillis(mSubtitleObject.getTimelineStart()), timelineEnd);
                int tmpTo = mSubtitleEffectsObject.getTimelineTo() - mSubtitleEffectsObject.getTimelineFrom();
                mSubtitleEffectsObject.setFadeInOut(Math.min(tmpTo, toMillis(fadeIn)), 0);
                if (tmpTo > 0) {
                    array.add(mSubtitleEffectsObject);
                } else {
                    mSubtitleEffectsObject.recycle();
                }

                mSubtitleEffectsObject = new SubtitleEffectsObject(mSubtitleObject.getPath(), mSubtitleObject.getWidth(),
                        mSubtitleObject.getHeight());
                mSubtitleEffectsObject.setSmartFadeInOut(true);
                int tmpStart = array.size() >= 1 ? array.get(array.size() - 1).getTimelineTo() : toMillis(mSubtitleObject.getTimelineStart());
                mSubtitleEffectsObject.setTimelineRange(tmpStart, toMillis(mSubtitleObject.getTimelineEnd() - pushoutT));
                mSubtitleEffectsObject.setFadeInOut(0, 0);
                mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                mSubtitleEffectsObject.setShowRectangle(rectF, rectF, videoSize.width, videoSize.height);
                array.add(mSubtitleEffectsObject);

                //超出部分
                tmpStart = array.size() >= 1 ? array.get(array.size() - 1).getTimelineTo() : toMillis(mSubtitleObject.getTimelineStart());
                int timeEnd = toMillis(mSubtitleObject.getTimelineEnd());
                if(pushoutT > 0 && tmpStart < timeEnd){
                    mSubtitleEffectsObject = new SubtitleEffectsObject(mSubtitleObject.getPath(), mSubtitleObject.getWidth(),
                            mSubtitleObject.getHeight());
                    mSubtitleEffectsObject.setSmartFadeInOut(true);
                    mSubtitleEffectsObject.setTimelineRange(tmpStart, timeEnd);
                    tmpTo = mSubtitleEffectsObject.getTimelineTo() - mSubtitleEffectsObject.getTimelineFrom();
                    mSubtitleEffectsObject.setFadeInOut(0,  Math.min(tmpTo, toMillis(fadeOut)));
                    mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_EXPAND);
                    mSubtitleEffectsObject.setShowRectangle(rectF, rectF, videoSize.width, videoSize.height);
                    array.add(mSubtitleEffectsObject);
                }
            } else if (captionAnimationType == CaptionAnimationType.MO_ANIMATION_TYPE_FADE) {
                // Fade type makes a single piece spanning the whole caption. It uses the
                // animation's own fade values, shrunk by the same 2-second rule. For example, a 4
                // s caption with fades of 2 and 1 s gives a total of 5, so the fades become 1.6
                // and 0.8 s.
                mSubtitleEffectsObject.setTimelineRange(toMillis(mSubtitleObject.getTimelineStart()),
                        toMillis(mSubtitleObject.getTimelineEnd()));
                float fadeIn1 = mCaptionAnimation.getFadeIn();
                float fadeOut1 = mCaptionAnimation.getFadeOut();
                float tmp = 1 + 1;
                float total = fadeIn1 + fadeOut1 + tmp;
                if (total > duration) {
                    fadeIn1 = fadeIn1 * duration / total;
                    fadeOut1 = fadeOut1 * duration / total;
                }
                mSubtitleEffectsObject.setFadeInOut(toMillis(fadeIn1),
                        toMillis(fadeOut1));
                mSubtitleEffectsObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                mSubtitleEffectsObject.setShowRectangle(rectF, rectF, videoSize.width, videoSize.height);
                if (mSubtitleEffectsObject.getTimelineTo() - mSubtitleEffectsObject.getTimelineFrom() > 0) {
                    array.add(mSubtitleEffectsObject);
                } else {
                    mSubtitleEffectsObject.recycle();
                }
            }
        } else {
            // No animation makes one piece across the whole timeline with the subtitle's own
            // fades, kept only if its length is positive.
            mSubtitleEffectsObject.setTimelineRange(toMillis(mSubtitleObject.getTimelineStart()),
                    toMillis(mSubtitleObject.getTimelineEnd()));
            mSubtitleEffectsObject.setFadeInOut(toMillis(mSubtitleObject.getFadeInTime()),
                    toMillis(mSubtitleObject.getFadeOutTime()));
            mSubtitleEffectsObject.setShowRectangle(rectF, rectF, videoSize.width, videoSize.height);
            if (mSubtitleEffectsObject.getTimelineTo() - mSubtitleEffectsObject.getTimelineFrom() > 0) {
                array.add(mSubtitleEffectsObject);
            } else {
                mSubtitleEffectsObject.recycle();
            }
        }

        return array;
    }
}
