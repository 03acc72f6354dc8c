/*
 * Holds the editable settings of one image or video clip: source path, trim range, timeline range,
 * speed, rotation, flip, display and crop rectangles, alpha, audio, blur background, filters,
 * animations and mask. The public constructor probes the file through EnhanceVideoEditor to read
 * its id, duration, type, rotation and size, then releases the probe. Render-side ImageObject
 * instances are attached with the bind methods. Filter and mix-factor changes are pushed to
 * whatever is bound at that moment, while other setters only store values. The state can be copied
 * with clone or sent through a Parcel.
 */
package com.rd.vecore.models;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.rd.vecore.RdVECore;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AspectSource;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.VideoObject;

import java.util.ArrayList;
import java.util.List;

public class MediaObject implements Parcelable, VisualFilterInterface, AspectSource {
    private String mediaPath;
    private float trimStart;
    private float trimEnd;
    private boolean hasAudio;
    /**
     * Blend level forwarded to bound VideoObject instances; the documented range is 0 to 100, but
     * the setter stores any value.
     */
    private int mixFactor = 50;
    /**
     * Playback rate; getDuration divides the trimmed length by it, so a speed of 2 halves the
     * reported duration.
     */
    private float speed = 1;
    /**
     * User rotation in degrees, set through setAngle. intrinsicAngle below is the rotation read
     * from the file, and the two are added only in getAngleInternal.
     */
    private int angle = 0;
    private int intrinsicAngle = 0;
    private MediaType mediaType;
    private FlipType flipType = FlipType.FLIP_TYPE_NONE;
    private int intrinsicWidth, intrinsicHeight;
    /**
     * Display rectangle, used while showByRectF is true. It starts empty, which makes
     * getDisAspectRatio fall through to the crop rectangle.
     */
    private RectF showRectF = new RectF();
    private RectF clipRectF = new RectF();
    private AspectRatioFitMode aspectRatioFitMode;
    private boolean audioMute = false;
    /**
     * Placement on the global timeline in seconds, separate from trimStart and trimEnd, which are
     * measured inside the source.
     */
    private float timelineFrom, timelineTo;
    private float alpha = 1f;
    private Object tag;
    private List<VisualFilterConfig> filterList;
    private List<AnimationObject> animationList;

    private MaskObject maskObject;
    private int id = 0;
    private float intrinsicDuration = 0;
    /**
     * Corner points for four-point placement, used instead of showRectF when showByRectF is false;
     * they are stored as given, not copied.
     */
    private PointF lt;
    private PointF rt;
    private PointF lb;
    private PointF rb;
    /**
     * Chooses between showRectF and the four corner points. setShowRectF sets it true and
     * setShowPointFs sets it false, so the last call wins.
     */
    private boolean showByRectF = true;
    private boolean backgroundVisible = true;
    /**
     * Background blur filter type and strength. The initial type is one of the two values
     * setBackgroundFilterType accepts.
     */
    private int filterType = 65537;
    private float filterParam = 0f;

    /**
     * Render objects that receive filter and mix-factor updates; neither is copied by clone or
     * written to a Parcel.
     */
    private ImageObject boundImageObject;
    private List<ImageObject> boundImageObjects;
    private final String className = "MediaObject";
    private boolean forceSWDecoder;

    /**
     * Used only by clone, which fills the fields afterwards; it probes no file and cannot throw.
     */
    private MediaObject() {
        alpha = 1f;
        timelineFrom = timelineTo = 0f;
    }

    public boolean isbShowByRectF() {
        return showByRectF;
    }

    /**
     * 四点坐标定位图层
     * <p>
     * 顺序  左上(0,0)-右上(1,0)-左下(0,1)-右下(1,1)  四个点
     */
    public MediaObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        this.lt = lt;
        this.rt = rt;
        this.lb = lb;
        this.rb = rb;
        this.showByRectF = false;
        return this;
    }

    public PointF getLt() {
        return lt;
    }

    public PointF getRt() {
        return rt;
    }

    public PointF getLb() {
        return lb;
    }

    public PointF getRb() {
        return rb;
    }

    /**
     * 媒体素材对象
     *
     * @param mediaPath 素材路径
     * @throws InvalidArgumentException {@link InvalidArgumentException} 非法参数
     */
    public MediaObject(Context context, String mediaPath) throws InvalidArgumentException {
        // Probes the file. A null result, or a type that is neither video nor image, ends in
        // InvalidArgumentException, and the finally block recycles the probe on every path out.
        com.rd.xpk.editor.modal.MediaObject mediaObject = EnhanceVideoEditor.createMediaObject(context, mediaPath);
        try {
            if (mediaObject != null) {
                id = mediaObject.getId();
                // The probe reports milliseconds and dividing by 1000 gives seconds, so 4500
                // becomes 4.5; the trim range starts as the whole clip.
                intrinsicDuration = mediaObject.getIntrinsicDuration() / 1000f;
                trimStart = 0;
                trimEnd = intrinsicDuration;
                if (mediaObject instanceof VideoObject) {
                    mediaType = MediaType.MEDIA_VIDEO_TYPE;
                    hasAudio = ((VideoObject) mediaObject).isHasAudio();
                } else if (mediaObject instanceof ImageObject) {
                    mediaType = MediaType.MEDIA_IMAGE_TYPE;
                } else {
                    throw new InvalidArgumentException(mediaPath + " is not image or video");
                }
                // Angle and size are read through the ImageObject type for videos as well as
                // images.
                intrinsicAngle = ((ImageObject) mediaObject).getAngle();
                intrinsicWidth = ((ImageObject) mediaObject).getIntrinsicWidth();
                intrinsicHeight = ((ImageObject) mediaObject).getIntrinsicHeight();
            } else
                throw new InvalidArgumentException(mediaPath + " is not image or video");
        } finally {
            if (mediaObject != null)
                mediaObject.recycle();
        }
        // Assigned only after the probe succeeds; a failed probe throws before the path is stored.
        this.mediaPath = mediaPath;
    }


    /**
     * 媒体素材对象
     *
     * @param mediaPath 素材的绝对路径
     * @throws InvalidArgumentException {@link InvalidArgumentException} 非法参数
     */
    public MediaObject(String mediaPath) throws InvalidArgumentException {
        // Passes a null Context to the probe.
        this(null, mediaPath);
    }

    /**
     * 是否按照RectF区域渲染画面
     * <p>
     * true 按照RectF规定区域来渲染(可超出画面)
     */
    public boolean isShowByRectF() {
        return showByRectF;
    }

    /**
     * 获取显示透明度
     *
     * @return 透明度
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * 设置透明度
     *
     * @param alpha 新透明度
     */
    public MediaObject setAlpha(float alpha) {
        // Clamped to 0..1, so 1.5 stores 1 and -0.2 stores 0.
        this.alpha = Math.min(1, Math.max(0f, alpha));
        return this;
    }

    /**
     * 获取背景模糊是否可见
     *
     * @return 是否可见
     */
    public boolean isBackgroundVisiable() {
        return backgroundVisible;
    }

    /**
     * 获取背景显示的滤镜类型
     *
     * @return 滤镜类型
     */
    public int getFilterType() {
        return filterType;
    }

    /**
     * 获取滤镜透明度
     *
     * @return 透明度
     */
    public float getFilterParam() {
        return filterParam;
    }

    /**
     * 设置背景模糊是否可见
     *
     * @param visiable 是否可见
     * @return MediaObject
     */
    public MediaObject setBackgroundVisiable(boolean visiable) {
        backgroundVisible = visiable;
        return this;

    }

    /**
     * 设置背景显示的滤镜类型
     *
     * @param type  滤镜类型
     * @param param 滤镜透明度 [0,1]
     */
    public MediaObject setBackgroundFilterType(int type, float param) {
        // Only these two types are accepted. Any other value is logged and leaves both type and
        // strength unchanged, and the strength is clamped to 0..1, so 1.3 stores 1.
        if (type == 65537 || type == 4097) {
            filterType = type;
            filterParam = Math.min(1, Math.max(param, 0));
        } else
            Log.e(className, "setBackgroundFilterType:  param is error : " + type + ">>" + param);
        return this;

    }

    /**
     * 获取动画列表
     *
     * @return 动画列表
     */
    public List<AnimationObject> getAnimationList() {
        return animationList;
    }

    /**
     * 设置动画列表
     *
     * @param list 动画列表
     * @return MediaObject
     */
    public MediaObject setAnimationList(List<AnimationObject> list) {
        // Copies the caller's entries into this object's own list, so later changes to the passed
        // list do not reach it. Null leaves an empty list, and the AnimationObject elements
        // themselves are shared.
        if (animationList == null)
            animationList = new ArrayList<>();
        else
            animationList.clear();
        if (list != null)
            animationList.addAll(list);
        return this;
    }

    /**
     * 得到滤镜参数集合
     */
    public List<VisualFilterConfig> getFilterList() {
        return filterList;
    }

    /**
     * 设置渲染的媒体对象
     */
    public void bindImageObjectInternal(ImageObject object) {
        this.boundImageObject = object;
    }

    public void bindImageObjectListInternal(List<ImageObject> imageObjects) {
        this.boundImageObjects = imageObjects;
    }

    public void addbindImageObjectInternal(ImageObject imageObject) {
        if (boundImageObjects == null)
            boundImageObjects = new ArrayList<>();
        boundImageObjects.add(imageObject);
    }


    @Override
    public void changeFilterList(List<VisualFilterConfig> list) throws InvalidArgumentException {
        // Replaces the stored filters with a copy of the given list, where null gives an empty
        // list, then pushes them to the bound render objects. With nothing bound the list is only
        // stored.
        if (filterList == null)
            filterList = new ArrayList<>();
        else
            filterList.clear();
        for (int i = 0; list != null && i < list.size(); i++) {
            filterList.add(list.get(i));
        }
        applyFilters();
    }

    /**
     * 使用滤镜类型 {@link VisualFilterConfig}
     */
    @Override
    public void changeFilter(int id, float... param) throws InvalidArgumentException {
        // Drops any earlier filters and keeps this single one, built from the id and parameters,
        // then applies it.
        if (filterList == null)
            filterList = new ArrayList<>();
        else
            filterList.clear();
        filterList.add(new VisualFilterConfig(id, param));
        applyFilters();
    }

    @Override
    public void changeFilter(VisualFilterConfig config) throws InvalidArgumentException {
        if (filterList == null)
            filterList = new ArrayList<>();
        else
            filterList.clear();
        filterList.add(config);
        applyFilters();
    }


    /**
     * Sends each filter in order to the single bound object and to every non-null object in the
     * bound list, passing true only for the first entry, then closes each batch with
     * addFilterTypeFinished. An empty filter list still sends that closing call. Objects bound
     * afterwards get no filters until the next change. It needs filterList to exist, which each
     * caller ensures first.
     */
    private void applyFilters() {
        if (boundImageObject != null) {
            for (int i = 0; i < filterList.size(); i++) {
                boundImageObject.addFilterType(filterList.get(i).getId(), filterList.get(i).build(), i == 0);
            }
            boundImageObject.addFilterTypeFinished();
        }
        if (boundImageObjects != null) {
            for (ImageObject imageObject : boundImageObjects
                    )
                if (imageObject != null) {
                    for (int i = 0; i < filterList.size(); i++) {
                        imageObject.addFilterType(filterList.get(i).getId(), filterList.get(i).build(), i == 0);
                    }
                    imageObject.addFilterTypeFinished();
                }
        }
    }


    /**
     * 得到显示的唯一ID
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * 得到媒体类型
     *
     * @return {@link MediaType}
     */
    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * 获取媒体时长(裁剪后)
     *
     * @return 媒体时长
     */
    public float getDuration() {
        // Trimmed length in source seconds; a zero length falls back to the full intrinsic
        // duration. Example: trim 2 to 8 at speed 2 gives (8 - 2) / 2 = 3 seconds.
        float duration = (trimEnd - trimStart);
        if (duration == 0)
            duration = getIntrinsicDuration();
        return duration / speed;
    }

    /**
     * 设置图片时长
     *
     * @param intrinsicDuration 时长 (单位:秒)
     */
    public MediaObject setIntrinsicDuration(float intrinsicDuration) {
        this.intrinsicDuration = intrinsicDuration;
        // For images the trim follows the new duration, so an image set to 5 seconds plays 0 to 5;
        // video trims are left as they were.
        if (mediaType == MediaType.MEDIA_IMAGE_TYPE) {
            trimStart = 0;
            trimEnd = this.intrinsicDuration;
        }
        return this;
    }


    /**
     * 得到媒体的固有时长
     */
    public float getIntrinsicDuration() {
        return intrinsicDuration;
    }

    /**
     * 得到显示区域
     *
     * @return 显示区域
     */
    public RectF getShowRectF() {
        return showRectF;
    }


    /**
     * 设置显示区域位置和宽高
     *
     * @param rectF 显示区域矩形
     */
    public MediaObject setShowRectF(RectF rectF) {
        // Stores a copy, so later edits to the caller's rectangle have no effect, and switches
        // placement back to rectangle mode.
        this.showRectF = new RectF(rectF);
        showByRectF = true;
        return this;
    }

    /**
     * 得到媒体裁剪区域
     *
     * @return 矩形区域{@link RectF}
     */
    public RectF getClipRectF() {
        return clipRectF;
    }

    /**
     * 设置裁剪区域
     *
     * @param rectF 矩形区域{@link RectF}
     */
    public MediaObject setClipRectF(RectF rectF) {
        this.clipRectF = new RectF(rectF);
        return this;
    }


    /**
     * 获取角度（相对于原始角度顺时针）
     *
     * @return 图片或者视频的角度(0，90,180，270)
     */
    public int getAngle() {
        return angle;
    }

    public int getAngleInternal() {
        // Not normalized: a user angle of 270 on a file with intrinsic rotation 90 gives 360.
        return angle + intrinsicAngle;
    }

    /**
     * 设置旋转角度，正值顺时针旋转。负值逆时针旋转
     *
     * @param angle 旋转角度。建议值:0，90,180,270
     */
    public MediaObject setAngle(int angle) {
        // Adding 360 before the modulo maps negatives into range, so -90 becomes 270 and 450
        // becomes 90. Inputs below -360 still come out negative, so -450 gives -90.
        this.angle = (angle + 360) % 360;
        return this;
    }

    /**
     * 获取图片或者视频翻转类型
     *
     * @return 翻转类型
     */
    public FlipType getFlipType() {
        return flipType;
    }

    /**
     * 设置翻转方向
     *
     * @param flipType 翻转类型
     */
    public MediaObject setFlipType(FlipType flipType) {
        this.flipType = flipType;
        return this;
    }

    /**
     * 获取媒体素材填充方式
     *
     * @return AspectRatioFitMode {@link AspectRatioFitMode}
     */
    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    /**
     * 设置媒体素材填充方式
     *
     * @param aspectRatioFitMode 媒体显示方式{@link AspectRatioFitMode}
     */
    public void setAspectRatioFitMode(AspectRatioFitMode aspectRatioFitMode) {
        this.aspectRatioFitMode = aspectRatioFitMode;
    }

    /**
     * 获取显示混合度。只对视频素材有效。
     *
     * @return [0~100], 0表示完全显示图片，100表示完全显示视频。
     */
    public int getMixFactor() {
        return mixFactor;
    }

    /**
     * 设置是否静音
     *
     * @param audioMute 是否静音
     * @return MediaObject
     */
    public MediaObject setAudioMute(boolean audioMute) {
        this.audioMute = audioMute;
        return this;
    }

    /**
     * 是否静音
     *
     * @return true:静音 ,false:正常
     */
    public boolean isAudioMute() {
        return audioMute;
    }


    /**
     * 获取素材宽度,根据旋转角度自动计算
     *
     * @return 宽度
     */
    public int getWidth() {
        // Swaps width and height when the file's own rotation is 90 or 270, so a 1920x1080 source
        // with intrinsic angle 90 reports width 1080. The user angle from setAngle is not
        // included.
        if (intrinsicAngle % 180 == 0)
            return intrinsicWidth;
        return intrinsicHeight;
    }

    /**
     * 获取素材高度,根据旋转角度自动计算
     *
     * @return 高度
     */
    public int getHeight() {
        if (intrinsicAngle % 180 == 0)
            return intrinsicHeight;
        return intrinsicWidth;
    }

    public int getWidthInternal() {
        return intrinsicWidth;
    }

    public int getHeightInternal() {
        return intrinsicHeight;
    }


    /**
     * 设置显示混合度。只对视频素材有效。
     *
     * @param mixFactor [0~100], 0表示完全显示图片，100表示完全显示视频。
     */
    public MediaObject setMixFactor(int mixFactor) {
        this.mixFactor = mixFactor;
        // Forwards the value only to bound objects that are VideoObject instances; bound images
        // are skipped.
        if (boundImageObject != null && boundImageObject instanceof VideoObject)
            ((VideoObject) boundImageObject).setMixFactor(mixFactor);
        if (boundImageObjects != null && boundImageObjects.size() > 0) {
            for (int i = 0; i < boundImageObjects.size(); i++) {
                ImageObject imageObject = boundImageObjects.get(i);
                if (imageObject != null && imageObject instanceof VideoObject)
                    ((VideoObject) imageObject).setMixFactor(mixFactor);
            }
        }
        return this;
    }

    /**
     * 得到媒体素材的本地路径
     *
     * @return 媒体素材的本地路径
     */
    public String getMediaPath() {
        return mediaPath;
    }

    /**
     * 得到裁剪开始时间 ，注意这是相对素材的时间，不是时间轴的时间(单位:秒)
     *
     * @return 裁剪开始时间
     */
    public float getTrimStart() {
        return trimStart;
    }

    /**
     * 得到裁剪结束时间，注意这是相对素材的时间，不是时间轴的时间(单位:秒)
     *
     * @return 裁剪结束时间
     */
    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * 调整裁剪范围[trimStart, trimEnd)
     *
     * @param trimStart 裁剪开始时间(单位:秒)
     * @param trimEnd   裁剪结束时间(单位:秒)
     * @return MediaObject
     */
    public MediaObject setTimeRange(float trimStart, float trimEnd) {
        // Both ends are capped at the intrinsic duration but not checked against each other or
        // against zero. With a 10 second clip, (3, 12) stores 3 to 10.
        this.trimStart = Math.min(getIntrinsicDuration(), trimStart);
        this.trimEnd = Math.min(getIntrinsicDuration(), trimEnd);
        return this;
    }

    /**
     * 调整素材视频在全局时间轴的显示开始时间,结束时间(单位:秒)
     *
     * @param timelineFrom 全局时间轴显示开始时间 (单位:秒)
     * @param timelineTo   全局时间轴显示结束时间 (单位:秒)
     * @return MediaObject
     */
    public MediaObject setTimelineRange(float timelineFrom, float timelineTo) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        return this;
    }

    /**
     * 获取素材视频在全局时间轴的显示开始时间(单位:秒)
     */
    public float getTimelineFrom() {
        return timelineFrom;
    }

    /**
     * 获取素材视频在全局时间轴的显示结束时间(单位:秒)
     */
    public float getTimelineTo() {
        return timelineTo;
    }

    /**
     * 获取播放速度
     *
     * @return 播放速度
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * 调整播放速度
     *
     * @param speed 播放速度
     */
    public MediaObject setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    /**
     * 是否有音频(只对视频有效)
     *
     * @return 是否有音频
     */
    public boolean isHasAudio() {
        return hasAudio;
    }

    /**
     * 设置是否有音频
     *
     * @param hasAudio 是否有音频
     * @return MediaObject
     */
    public MediaObject setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
        return this;
    }

    /**
     * 设置蒙板
     *
     * @return MediaObject
     */
    public MediaObject setMaskObject(MaskObject maskObject) {
        this.maskObject = maskObject;
        return this;
    }

    /**
     * 获取蒙版
     *
     * @return MaskObject {@link MaskObject}
     */
    public MaskObject getMaskObject() {
        return maskObject;
    }

    /**
     * 设置附加对象
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * 获取附加数据
     */
    public Object getTag() {
        return tag;
    }

    /**
     * 是否强制使用软解码
     */
    public boolean isForceSWDecoder() {
        // The global RdVECore switch overrides this object's own setting.
        if (RdVECore.mForceSWDecoder)
            return true;
        return forceSWDecoder;
    }

    /**
     * 强制使用软解码
     */
    public MediaObject setForceSWDecoder(boolean forceSWDecoder) {
        this.forceSWDecoder = forceSWDecoder;
        return this;
    }

    /**
     * 返回副本
     */
    @Override
    public MediaObject clone() {
        // Builds the copy without probing the file, so it keeps the same id and path. Rectangles
        // and the mask are duplicated, the animation list is copied but shares its elements, and
        // bound render objects are not carried over.
        MediaObject mediaObject = new MediaObject();
        mediaObject.setClipRectF(clipRectF != null ? new RectF(clipRectF) : null);
        mediaObject.setSpeed(speed);
        mediaObject.setAspectRatioFitMode(aspectRatioFitMode);
        mediaObject.setShowRectF(showRectF != null ? new RectF(showRectF) : null);
        mediaObject.setMixFactor(mixFactor);
        mediaObject.setAngle(angle);
        //获取真实角度
        mediaObject.intrinsicAngle = this.intrinsicAngle;
        mediaObject.setFlipType(flipType);
        mediaObject.setHasAudio(hasAudio);
        // Must come before setTimeRange, whose cap reads the intrinsic duration already set on the
        // copy. In the other order both trim ends would be capped at 0.
        mediaObject.setIntrinsicDuration(intrinsicDuration);
        mediaObject.setTimeRange(trimStart, trimEnd);
        mediaObject.setAudioMute(audioMute);
        mediaObject.intrinsicHeight = this.intrinsicHeight;
        mediaObject.intrinsicWidth = this.intrinsicWidth;
        mediaObject.mediaPath = mediaPath;
        mediaObject.mediaType = mediaType;
        mediaObject.id = id;
        mediaObject.alpha = alpha;
        mediaObject.setTag(tag);
        mediaObject.forceSWDecoder = forceSWDecoder;
        mediaObject.setTimelineRange(timelineFrom, timelineTo);
        mediaObject.setAnimationList(animationList);
        mediaObject.setMaskObject(maskObject != null ? maskObject.clone() : null);
        //滤镜列表
        try {
            // Copies the filter list; the copy has nothing bound, so applyFilters only stores it.
            // The declared exception is caught and ignored.
            mediaObject.changeFilterList(getFilterList());
        } catch (InvalidArgumentException e) {
        }
        // setShowPointFs clears showByRectF after setShowRectF set it, and the next line restores
        // the source's flag, so that line must stay after both calls.
        mediaObject.setShowPointFs(lt, rt, lb, rb);
        mediaObject.showByRectF = this.showByRectF;
        //模糊背景
        mediaObject.backgroundVisible = backgroundVisible;
        // Goes through the setter, so the type is checked again and the strength re-clamped.
        mediaObject.setBackgroundFilterType(filterType, filterParam);
        return mediaObject;
    }

    public static void getClipSrcRect(int width, int height, float aspectRatio, Rect outRect) {
        // Delegates to the editor's static helper, which writes its result into outRect.
        com.rd.xpk.editor.modal.MediaObject.getClipSrcRect(width, height, aspectRatio, outRect);
    }


    @Override
    public float getDisAspectRatio(float defaultAspectRatio) {
        float aspectRatio = defaultAspectRatio;
        // The display rectangle wins unless it is empty or exactly 1 by 1. Otherwise the crop
        // rectangle is tried, then the size; with none set, the default is returned. Example: a
        // show rect from (0,0) to (0.5,1) gives 0.5.
        if (!showRectF.isEmpty() && (showRectF.width() != showRectF.height() || showRectF.width() != 1)) {
            aspectRatio = showRectF.width() / showRectF.height();
        } else if (!clipRectF.isEmpty()) {
            aspectRatio = clipRectF.width() / clipRectF.height();
        } else if (getWidth() != 0 && getHeight() != 0) {
            // getWidth and getHeight already account for the file's rotation, and a user angle of
            // 90 or 270 swaps them again. A 1920x1080 source at angle 90 gives 1080/1920 = 0.5625.
            if ((getAngle() % 180 != 0))
                aspectRatio = ((float) getHeight()) / getWidth();
            else
                aspectRatio = ((float) getWidth()) / getHeight();
        }
        return aspectRatio;
    }

    /**
     * 是否独立混合度。
     *
     * @return true 独立设置混合度，不采用全局设置
     */
    public boolean isIndependentMixFactor() {
        return independentMixFactor;
    }

    /**
     * 设置独立混合度。
     *
     * @param independentMixFactor true 独立设置混合度，不采用全局设置
     */
    public MediaObject setIndependentMixFactor(boolean independentMixFactor) {
        this.independentMixFactor = independentMixFactor;
        return this;
    }

    /**
     * Not copied by clone and not written to a Parcel.
     */
    private boolean independentMixFactor;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these values back in exactly this order and with the same
        // types, so any field added, removed or moved must change both methods together.
        dest.writeString(this.mediaPath);
        dest.writeFloat(this.trimStart);
        dest.writeFloat(this.trimEnd);
        dest.writeByte(this.hasAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mixFactor);
        dest.writeFloat(this.speed);
        // Enums travel as ordinals with -1 for null, so reordering the constants of
        // AspectRatioFitMode, FlipType or MediaType changes how already written parcels are read.
        dest.writeInt(this.aspectRatioFitMode == null ? -1 : this.aspectRatioFitMode.ordinal());
        dest.writeInt(this.angle);
        dest.writeInt(this.intrinsicAngle);
        dest.writeInt(this.flipType == null ? -1 : this.flipType.ordinal());
        dest.writeParcelable(this.showRectF, flags);
        dest.writeParcelable(this.clipRectF, flags);
        dest.writeInt(this.intrinsicWidth);
        dest.writeInt(this.intrinsicHeight);
        dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeByte(this.audioMute ? (byte) 1 : (byte) 0);
        dest.writeInt(this.id);
        dest.writeFloat(this.intrinsicDuration);
        dest.writeFloat(this.timelineFrom);
        dest.writeFloat(this.timelineTo);
        dest.writeFloat(this.alpha);
        // A null list is written as a marker that createTypedArrayList reads back as null.
        dest.writeTypedList(getFilterList());
        dest.writeTypedList(this.animationList);

        // A tag that is not Parcelable is dropped and comes back as null.
        if (tag == null || !(tag instanceof Parcelable)) {
            dest.writeParcelable(null, flags);
        } else {
            dest.writeParcelable((Parcelable) tag, flags);
        }
        dest.writeParcelable(this.maskObject, flags);
        dest.writeParcelable(this.lt, flags);
        dest.writeParcelable(this.rt, flags);
        dest.writeParcelable(this.lb, flags);
        dest.writeParcelable(this.rb, flags);
        dest.writeByte(this.showByRectF ? (byte) 1 : (byte) 0);
        dest.writeByte(this.backgroundVisible ? (byte) 1 : (byte) 0);
        dest.writeInt(this.filterType);
        dest.writeFloat(this.filterParam);
    }

    /**
     * Restores fields in the order writeToParcel wrote them; forceSWDecoder, independentMixFactor
     * and the bound objects keep their defaults.
     */
    protected MediaObject(Parcel in) {
        this.mediaPath = in.readString();
        this.trimStart = in.readFloat();
        this.trimEnd = in.readFloat();
        this.hasAudio = in.readByte() != 0;
        this.mixFactor = in.readInt();
        this.speed = in.readFloat();
        int tmpAspectRatioFitMode = in.readInt();
        this.aspectRatioFitMode = tmpAspectRatioFitMode == -1 ? null : AspectRatioFitMode.values()[tmpAspectRatioFitMode];
        this.angle = in.readInt();
        this.intrinsicAngle = in.readInt();
        int tmpFlipType = in.readInt();
        this.flipType = tmpFlipType == -1 ? null : FlipType.values()[tmpFlipType];
        this.showRectF = in.readParcelable(RectF.class.getClassLoader());
        this.clipRectF = in.readParcelable(RectF.class.getClassLoader());
        this.intrinsicWidth = in.readInt();
        this.intrinsicHeight = in.readInt();
        int tmpMediaType = in.readInt();
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        this.audioMute = in.readByte() != 0;
        this.id = in.readInt();
        this.intrinsicDuration = in.readFloat();
        this.timelineFrom = in.readFloat();
        this.timelineTo = in.readFloat();
        this.alpha = in.readFloat();
        this.filterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
        this.animationList = in.createTypedArrayList(AnimationObject.CREATOR);
        // The tag is resolved with this class's class loader.
        this.tag = in.readParcelable(getClass().getClassLoader());
        this.maskObject = in.readParcelable(MaskObject.class.getClassLoader());
        this.lt = in.readParcelable(PointF.class.getClassLoader());
        this.rt = in.readParcelable(PointF.class.getClassLoader());
        this.lb = in.readParcelable(PointF.class.getClassLoader());
        this.rb = in.readParcelable(PointF.class.getClassLoader());
        this.showByRectF = in.readByte() != 0;
        this.backgroundVisible = in.readByte() != 0;
        this.filterType = in.readInt();
        this.filterParam = in.readFloat();
    }

    /**
     * Lets Parcel readers rebuild instances through the protected constructor.
     */
    public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel source) {
            return new MediaObject(source);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };
}
