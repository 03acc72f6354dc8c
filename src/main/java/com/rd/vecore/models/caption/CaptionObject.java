/*
 * Holds one caption's full state (text style, frame artwork, time range, and placement as
 * fractions of a parent view) and turns it into two PNG subtitles that the bound VirtualVideo
 * shows. setVirtualVideo binds the player and records the parent size. editCaptionMode then lays a
 * CaptionEditorView over the player's word layout; while that editor exists, most setters forward
 * to it and getScale reads back from it. quitEditCaptionMode copies the editor's bounds, scale,
 * text and font back into the fields, and with applySub true calls apply, which renders a
 * background image and a text image in two passes and stores them as the two entries of
 * subtitleList. updateCaption pushes those subtitles to the VirtualVideo only after apply has run
 * and while the player is stopped, and the editor, player, video and tag are left out of the
 * parcel, so a restored object must be bound again.
 */
package com.rd.vecore.models.caption;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.editor.CaptionEditorView;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.SubtitleObject;
import com.rd.vecore.utils.file.TempFileUtils;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字幕对像
 */
public class CaptionObject implements Parcelable {
    /**
     * 对齐方式:居左
     */
    public static final int TEXT_ALIGNMENT_LEFT = 0;
    /**
     * 对齐方式:居中
     */
    public static final int TEXT_ALIGNMENT_CENTER = 1;
    /**
     * 对齐方式:居右
     */
    public static final int TEXT_ALIGNMENT_RIGHT = 2;

    /**
     * 最小比例
     */
    public static final float MIN_SCALE = 0.8f;
    /**
     * 最大比例
     */
    public static final float MAX_SCALE = 2.8f;

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in exactly the
     * order writeToParcel writes them.
     */
    public static final Creator<CaptionObject> CREATOR = new Creator<CaptionObject>() {
        @Override
        public CaptionObject createFromParcel(Parcel in) {
            return new CaptionObject(in);
        }

        @Override
        public CaptionObject[] newArray(int size) {
            return new CaptionObject[size];
        }
    };
    private String logTag = "CaptionObject";
    //和实例绑定
    private CaptionEditorView captionEditor = null;
    //--*********需序列化的属性*************----start
    private float timelineStart;
    private float timelineEnd;
    /**
     * Animation for the text subtitle, kept as a copy; setTextAnim also hands it to the last entry
     * of subtitleList.
     */
    private CaptionAnimation textAnim;
    /**
     * Animation for the background subtitle, which is the first entry of subtitleList once apply
     * has run.
     */
    private CaptionAnimation imageAnim;
    /**
     * Its ordinal, or -1 for null, is what the parcel carries.
     */
    private CaptionType captionType = CaptionType.sub;

    //--*********和编辑参数相关的属性*************----start
    /**
     * 父容器的宽高 一般与VirtualVideoView.getWordLayout 一致
     */
    private Point parentSize = new Point(1, 1);
    /**
     * 保存显示字幕区域所占父容器的左上右下的坐标百分比
     */
    private RectF captionDisplayRect = new RectF();
    /**
     * 缩放值
     */
    private float scale = 1f;
    /**
     * 在父容器的显示区域，只能为上下左右位置范围在0-1之间。并且左上角的坐标小于右下角坐标
     */
    private RectF showRect = new RectF(0.3f, 0.3f, 0.6f, 0.7f);
    /**
     * 要显示字幕区域的的坐标值。根据父容器的属性和上面的showRect计算得出
     * 字幕编辑时可能发生变化
     */
    private Rect captionRect = new Rect((int) (showRect.left * 640), (int) (showRect.top * 640), (int) (showRect.right * 640), (int) (showRect.bottom * 640));
    /**
     * 字幕列表，要保证在2个以上才是有效的
     */
    private ArrayList<SubtitleObject> subtitleList = new ArrayList<>();
    /**
     * 文字内容
     */
    private String text;
    /**
     * 文字对齐方式
     */
    private int textAlignment = TEXT_ALIGNMENT_CENTER;
    /**
     * true 显示阴影
     */
    private boolean shadow = false;
    private boolean bold = false;
    private boolean italic = false;
    private int textColor = Color.WHITE;
    /**
     * 文字颜色填充字体透明度，为0-255的数字
     */
    private int textColorAlpha = 255;
    /**
     * 文字描边透明度，为0-255的数字 默认值255
     */
    private int textStrokeAlpha = 255;
    /**
     * 文字描边宽度，默认为2
     */
    private float textStrokeWidth = 2;
    /**
     * 阴影颜色
     */
    private int shadowColor = Color.TRANSPARENT;
    /**
     * Passed to every editor truncated to int, so 14.7 would become 14.
     */
    private float fontSize = 14;
    /**
     * 字效文件路径
     */
    private String fontFilePath;
    /**
     * 文字显示区域的比例，左上右下
     */
    private RectF padding = new RectF(0.01f, 0.01f, 0.99f, 0.99f);
    /**
     * 边框图片每帧数据
     */
    private SparseArray<FrameInfo> frameInfos = new SparseArray<>();
    /**
     * 边框图片显示顺序时间点数据
     */
    private ArrayList<TimeArray> timeArrays = new ArrayList<>();
    /**
     * 总帧数
     */
    private int frameCount;
    /**
     * 是否拉伸
     */
    private boolean stretch = false;
    /**
     * 拉伸时，内容是否要适应其大小
     */
    private boolean adjustable = false;
    /**
     * 字幕中心点，取值为0-1
     */
    private PointF center = new PointF(0.5f, 0.5f);
    /**
     * Pixel insets of the text area inside captionRect, recomputed by updateCaptionRect from
     * padding.
     */
    private Rect paddingRect = new Rect();
    /**
     * Height in pixels of the text area: the ceiling of captionRect's height times padding's
     * height.
     */
    private int paddingHeight;
    /**
     * 拉伸区域的像素边距
     */
    private Rect marginRect = new Rect(1, 1, 2, 2);
    /**
     * Fractions from which updateCaptionRect derives marginRect; right and bottom are measured
     * from the far edge as 1 minus the value.
     */
    private RectF margin = new RectF(0.1f, 0.1f, 0.99f, 0.99f);
    /**
     * Path of the first frame's image, set by setFrameArray and passed to each editor.
     */
    private String framePath = null;
    /**
     * Reset to 0 by setFrameArray and handed to every editor built from this object.
     */
    private int currentFrame = 0;
    /**
     * 字幕的旋转角度
     */
    private float rotation;
    /**
     * Selects where updateCaptionRect takes the center from: false uses the middle of showRect,
     * true the middle of captionDisplayRect. Apply and any move made while editing set it to true.
     */
    private boolean useDisplayRect = false;

    //--*********计算得到*************----start
    /**
     * 字幕中心点在父容器中的像素坐标
     */
    private Point centerPixel = new Point();
    /**
     * 附加数据，recycle时按HashMap释放其中的字效对象
     */
    private Object tag;
    /**
     * Set by setVirtualVideo or copied from another caption; editCaptionMode and apply throw
     * InvalidArgumentException while this or videoView is null.
     */
    private VirtualVideo virtualVideo;
    private VirtualVideoView videoView;
    private float extraFloat1;
    /**
     * Set by apply; until then updateCaption sends nothing to the video.
     */
    private boolean applied =false;

    /**
     * Leaves every field at its default and unbound; setVirtualVideo must run before editing or
     * applying.
     */
    public CaptionObject() {

    }

    /**
     * Any field added to one side must go at the same position on the other, or every later value
     * shifts. The editor, tag, player and video are not in the parcel, so they start null here.
     */
    protected CaptionObject(Parcel in) {
        timelineStart = in.readFloat();
        timelineEnd = in.readFloat();
        textAnim = in.readParcelable(CaptionAnimation.class.getClassLoader());
        imageAnim = in.readParcelable(CaptionAnimation.class.getClassLoader());
        int tmpCaptionType = in.readInt();
        // -1 marks a null type; otherwise the stored ordinal indexes the enum constants.
        this.captionType = tmpCaptionType == -1 ? null : CaptionType.values()[tmpCaptionType];
        parentSize = in.readParcelable(Point.class.getClassLoader());
        captionDisplayRect = in.readParcelable(RectF.class.getClassLoader());
        scale = in.readFloat();
        showRect = in.readParcelable(RectF.class.getClassLoader());
        captionRect = in.readParcelable(Rect.class.getClassLoader());
        subtitleList = in.createTypedArrayList(SubtitleObject.CREATOR);
        text = in.readString();
        textAlignment = in.readInt();
        shadow = in.readByte() != 0;
        bold = in.readByte() != 0;
        italic = in.readByte() != 0;
        textColor = in.readInt();
        textColorAlpha = in.readInt();
        textStrokeAlpha = in.readInt();
        textStrokeWidth = in.readFloat();
        shadowColor = in.readInt();
        fontSize = in.readFloat();
        fontFilePath = in.readString();
        padding = in.readParcelable(RectF.class.getClassLoader());
        frameInfos = in.readSparseArray(FrameInfo.class.getClassLoader());
        // readList fills an existing list, so a new one is created first.
        timeArrays = new ArrayList<>();
        in.readList(timeArrays, TimeArray.class.getClassLoader());
        frameCount = in.readInt();
        stretch = in.readByte() != 0;
        adjustable = in.readByte() != 0;
        center = in.readParcelable(PointF.class.getClassLoader());
        paddingRect = in.readParcelable(Rect.class.getClassLoader());
        paddingHeight = in.readInt();
        marginRect = in.readParcelable(Rect.class.getClassLoader());
        margin = in.readParcelable(RectF.class.getClassLoader());
        framePath = in.readString();
        currentFrame = in.readInt();
        extraFloat1 = in.readFloat();
        rotation = in.readFloat();
        centerPixel = in.readParcelable(Point.class.getClassLoader());
        applied = in.readByte() != 0;
        useDisplayRect = in.readByte() != 0;
    }

    /**
     * 复制一个字幕对象
     *
     * @param caption
     */
    public CaptionObject(CaptionObject caption) {
        // A null source leaves the defaults of a new instance in place.
        if (caption != null) {
            // The player binding is shared, so the copy can apply without setVirtualVideo. The
            // editor is not copied, so the copy starts outside edit mode. applied stays false, so
            // updateCaption on the copy sends nothing until it is applied.
            this.virtualVideo = caption.virtualVideo;
            this.videoView = caption.videoView;

            useDisplayRect = caption.useDisplayRect;
            if (caption.parentSize != null)
                this.parentSize.set(caption.parentSize.x, caption.parentSize.y);
            // Runs while this subtitleList is still empty, so it only stores copies of the
            // animations and touches no subtitle.
            this.setTextAnim(caption.textAnim);
            this.setImageAnim(caption.imageAnim);
            timelineStart = caption.timelineStart;
            timelineEnd = caption.timelineEnd;
            this.captionType = caption.captionType == null ? null : CaptionType.values()[caption.captionType.ordinal()];
            if (caption.subtitleList != null) {
                // Each subtitle is rebuilt by copySubtitle rather than shared; a null entry stays
                // null.
                for (SubtitleObject item : caption.subtitleList) {
                    this.subtitleList.add(copySubtitle(item));
                }
            }
            this.scale = caption.scale;
            if (caption.showRect != null)
                this.showRect.set(caption.showRect);
            if (caption.captionRect != null)
                this.captionRect.set(caption.captionRect);

            this.text = caption.text;
            this.textAlignment = caption.textAlignment;
            this.shadow = caption.shadow;
            this.bold = caption.bold;
            this.italic = caption.italic;
            this.textColor = caption.textColor;
            this.textColorAlpha = caption.textColorAlpha;
            this.textStrokeAlpha = caption.textStrokeAlpha;
            this.textStrokeWidth = caption.textStrokeWidth;
            this.shadowColor = caption.shadowColor;
            this.fontSize = caption.fontSize;
            this.fontFilePath = caption.fontFilePath;
            this.padding = new RectF(caption.padding);
            // Frame entries are re-keyed by position 0..n-1, so the source's own keys are not
            // kept; the FrameInfo objects themselves are the same instances as in the source.
            this.frameInfos = new SparseArray<>();
            if (caption.frameInfos != null) {
                int fsize = caption.frameInfos.size();
                for (int i = 0; i < fsize; i++) {
                    this.frameInfos.append(i, caption.frameInfos.valueAt(i));
                }
            }
            // The list is new, but its TimeArray elements are the same objects as in the source.
            this.timeArrays = new ArrayList<>();
            if (caption.timeArrays != null)
                timeArrays.addAll(caption.timeArrays);
            this.frameCount = caption.frameCount;
            this.stretch = caption.stretch;
            this.adjustable = caption.adjustable;
            if (caption.center != null)
                this.center = new PointF(caption.center.x, caption.center.y);
            if (caption.paddingRect != null)
                this.paddingRect = new Rect(caption.paddingRect);
            this.paddingHeight = caption.paddingHeight;
            if (caption.marginRect != null)
                this.marginRect.set(caption.marginRect);
            if (caption.margin != null)
                margin.set(caption.margin);
            this.framePath = caption.framePath;
            this.currentFrame = caption.currentFrame;
            this.extraFloat1 = caption.extraFloat1;
            this.rotation = caption.rotation;
            if (caption.centerPixel != null)
                centerPixel = new Point(caption.centerPixel);
            if (caption.captionDisplayRect != null)
                captionDisplayRect.set(caption.captionDisplayRect);
            // The tag is shared by reference, so calling recycle on either caption recycles and
            // clears the effects map the other one still holds.
            this.tag = caption.tag;
        }
    }

    /**
     * Makes a separate SubtitleObject by writing src into a pooled Parcel, rewinding and reading
     * it back through the CREATOR. The parcel goes back to the pool in finally even if reading
     * throws.
     */
    private static SubtitleObject copySubtitle(SubtitleObject src) {
        if (src == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            src.writeToParcel(parcel, 0);
            // Without rewinding to 0, reading would start at the end of the written data.
            parcel.setDataPosition(0);
            return SubtitleObject.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public Object getTag() {
        return tag;
    }

    /**
     * recycle later casts a non-null tag to HashMap<Integer, ArrayList<SubtitleEffectsObject>>, so
     * only null or such a map may be stored here.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Binds the {@link VirtualVideo } with the {@link VirtualVideoView}
     * @param virtualVideo Can not be null
     * @param videoView Can not be null
     * @throws InvalidArgumentException
     */
    public void setVirtualVideo(VirtualVideo virtualVideo, VirtualVideoView videoView) throws InvalidArgumentException {
        // Both fields are assigned before the null check, so a failed call still leaves any
        // non-null argument bound.
        this.virtualVideo = virtualVideo;
        this.videoView = videoView;
        if (this.virtualVideo == null || this.videoView == null) {
            throw new InvalidArgumentException("setVirtualVideo 参数不能为null");
        }
        // parentSize follows the word layout's current size; before layout Android reports 0 for
        // both, and pixel centers computed from it then collapse to 0.
        setParentSize(this.videoView.getWordLayout().getWidth(), this.videoView.getWordLayout().getHeight());
    }

    /**
     * Changes only the stored size used to turn center fractions into pixels and editor bounds
     * into fractions; captionRect is not recomputed here.
     */
    public void setParentSize(int width, int height) {
        parentSize.set(width, height);
    }

    public Point getParentSize() {
        return parentSize;
    }

    /**
     * Keeps its own copy, but the subtitle receives the caller's instance. The last entry, the
     * text image, gets it only once apply has filled subtitleList with two entries; before that,
     * only the field changes and apply passes it on.
     */
    public void setTextAnim(CaptionAnimation textAnim) {
        this.textAnim = textAnim != null ? new CaptionAnimation(textAnim) : null;
        int size = subtitleList.size();
        if (size >= 2) {
            subtitleList.get(size - 1).setCaptionAnimation(textAnim);
        }
    }

    /**
     * Same as setTextAnim, but for the first entry, the background image.
     */
    public void setImageAnim(CaptionAnimation imageAnim) {
        this.imageAnim = imageAnim != null ? new CaptionAnimation(imageAnim) : null;
        if (subtitleList.size() >= 2) {
            subtitleList.get(0).setCaptionAnimation(imageAnim);
        }
    }

    public CaptionType getCaptionType() {
        return captionType;
    }

    public void setCaptionType(CaptionType captionType) {
        this.captionType = captionType;
    }

    /**
     * 是否处于编辑状态
     *
     * @return
     */
    public boolean isEditing() {
        // Edit mode lasts from editCaptionMode until quitEditCaptionMode recycles and clears the
        // editor.
        return captionEditor != null;
    }

    /**
     * 打开字幕编辑模式<br/>
     * 如果player 是null或者未设置virtualVideo 会抛出异常
     */
    public void editCaptionMode() throws InvalidArgumentException {
        if (videoView == null || virtualVideo == null) {
            throw new InvalidArgumentException("editCaptionMode   invalid  player. .");
        }
        // Tears down any editor already showing, copying its state back first, so repeated calls
        // never stack two editors. This also runs updateCaption, which may push the current
        // subtitles to the video. The editor field is null afterwards, so the block below always
        // builds a fresh one.
        quitEditCaptionMode(false);
        // Recomputes captionRect, center, and the padding and margin pixels from showRect and the
        // live layout size before they go to the editor.
        updateCaptionRect();
        if (captionEditor == null) {
            // Pixel center from the fractional center, e.g. a 1080x1920 parent and center (0.5,
            // 0.4) give (540, 768).
            centerPixel.set((int) (parentSize.x * center.x), (int) (parentSize.y * center.y));
            // Read before the editor exists, so this is the stored scale.
            float scale = getScale();
            // Points and captionRect are passed as copies, while padding, paddingRect, marginRect,
            // frameInfos and timeArrays are passed as the fields themselves.
            captionEditor = new CaptionEditorView(videoView.getContext(), getRotateCaption(), getText(), getTextColor(), getFontFilePath(), 1.0f,
                    new Point(parentSize)
                    , new Point(centerPixel), (int) getFontSize(), getShadowColor(),
                    framePath, frameCount, padding, stretch, adjustable, frameInfos, timeArrays, captionType
                    , new PointF(center.x, center.y), paddingRect, paddingHeight, marginRect, currentFrame, getAlignment(), new Rect(captionRect), textColorAlpha, textStrokeAlpha, textStrokeWidth,
                    bold, italic, shadow);
            // After construction, frame data, text, alignment, color, scale and center are set
            // again, the same sequence apply uses for its render passes.
            captionEditor.setFrameInfo(frameCount, padding, frameInfos, timeArrays, stretch, adjustable, new PointF(center.x, center.y),
                    paddingRect, paddingHeight, marginRect, currentFrame, captionRect);
            captionEditor.setText(getText());
            captionEditor.setAlignment(getAlignment());
            captionEditor.setTextColor(getTextColor());

            captionEditor.setScale(scale);
            captionEditor.setCenter(new Point(centerPixel));
            // Adding the editor to the word layout is what shows it; the view tag lets code
            // holding the view find this caption.
            videoView.getWordLayout().addView(captionEditor);
            captionEditor.setTag(this);
        }
    }

    /**
     * Returns null outside edit mode.
     */
    public List<PointF> getListPoint() {
        return captionEditor != null ? captionEditor.getListPoint() : null;
    }

    /**
     * Deletion is delegated to the video; without a binding it only logs.
     */
    public void removeCaption() {
        if (virtualVideo != null && videoView != null) {
            virtualVideo.deleteCaption(videoView, this);
        } else {
            Log.e(logTag, "removeCaption: 没有绑定虚拟视频或播放器");
        }
    }

    /**
     * 结束字幕编辑模式
     *
     * @param applySub true 将编辑的样式保存到字幕对象中
     */
    public void quitEditCaptionMode(boolean applySub) {
        // Without an editor only the apply-or-refresh half runs, so calling this while not editing
        // just applies or refreshes.
        if (captionEditor != null) {
            if (videoView != null) {
                if (videoView.getWordLayout() != null) {
                    // The editor's pixel bounds, as fractions of parentSize, become
                    // captionDisplayRect and its middle becomes the new center; e.g. bounds
                    // 270..810 by 640..1280 in a 1080x1920 parent give center (0.5, 0.5).
                    updateDisplayRect();
                    center = new PointF(captionDisplayRect.centerX(), captionDisplayRect.centerY());
                    centerPixel.set((int) (parentSize.x * center.x), (int) (parentSize.y * center.y));
                    // Only scale, shadow color, text and font path are read back from the editor;
                    // other style values keep what their setters last stored.
                    scale = captionEditor.getScale();
                    shadowColor = captionEditor.getShadowColor();
                    text = captionEditor.getText();
                    fontFilePath = captionEditor.getFontFilePath();
                    videoView.getWordLayout().removeView(captionEditor);
                } else {
                    Log.e(logTag, "quitEditCaptionMode: >>wordlayout is null");
                }
            }
            // The editor is recycled and cleared even when the player or layout is missing, so
            // edit mode always ends here.
            captionEditor.recycle();
            captionEditor = null;
        }
        // Exceptions from apply, such as a missing binding, are printed and not rethrown.
        if (applySub) {
            try {
                apply();

                if (videoView != null)
                    videoView.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without applying, only already-generated subtitles are pushed; updateCaption sends
            // nothing if apply never ran.
            if (virtualVideo!=null)
            updateCaption(virtualVideo);

                if (videoView != null)
                    videoView.refresh();

        }
    }

    /**
     * Divides the editor's pixel bounds by parentSize in float, e.g. a left edge of 270 in a
     * 1080-wide parent gives 0.25. Outside edit mode the rect keeps its last value.
     */
    private void updateDisplayRect() {
        float w = parentSize.x + 0.0f;
        float h = parentSize.y + 0.0f;
        if (captionEditor != null) {
            float l = captionEditor.getLeft() / w;
            float t = captionEditor.getTop() / h;
            float r = captionEditor.getRight() / w;
            float b = captionEditor.getBottom() / h;
            captionDisplayRect.set(l, t, r, b);
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored rect.
     */
    public RectF getCaptionDisplayRectF() {
        updateDisplayRect();
        return new RectF(captionDisplayRect);
    }

    /**
     * 获取当前字幕的缩放比例
     *
     * @return
     */
    public float getScale() {
        // While editing, the editor's scale wins and is also stored, so zoom changes made there
        // reach the field.
        if (captionEditor != null) {
            scale = captionEditor.getScale();
        }
        return scale;
    }

    /**
     * 设置缩放比例
     *
     * @param scale 范围在 {@link CaptionObject#MIN_SCALE} 至 {@link CaptionObject#MAX_SCALE}
     */
    public void setScale(float scale) {
        // The value is stored and forwarded as given; nothing here clamps it to
        // MIN_SCALE..MAX_SCALE.
        this.scale = scale;
        if (captionEditor != null) {
            captionEditor.setScale(scale);
        }

    }

    /**
     * 累积缩放
     *
     * @param scale
     */
    public void offSetScale(float scale) {
        // Has no effect outside edit mode; the accumulated value reaches the field the next time
        // getScale or quitEditCaptionMode reads the editor.
        if (scale != 0 && captionEditor != null) {
            captionEditor.offsetScale(scale);
        }
    }

    /**
     * 在不使用此对象时请调用此方法进行资源释放
     */
    public void recycle() {
        // A non-null tag must be a HashMap<Integer, ArrayList<SubtitleEffectsObject>>; any other
        // type makes the cast throw ClassCastException.
        Object viewTag = getTag();
        if (viewTag != null) {
            @SuppressWarnings("unchecked")
            HashMap<Integer, ArrayList<SubtitleEffectsObject>> map = (HashMap<Integer, ArrayList<SubtitleEffectsObject>>) viewTag;
            if (map != null) {
                Set<Map.Entry<Integer, ArrayList<SubtitleEffectsObject>>> set = map.entrySet();
                if (set != null) {
                    for (Map.Entry<Integer, ArrayList<SubtitleEffectsObject>> entry : set) {
                        if (entry != null) {
                            ArrayList<SubtitleEffectsObject> list = entry.getValue();
                            // Each effect object in every list is recycled before the map is
                            // cleared.
                            for (SubtitleEffectsObject cloudSticker : list) {
                                if (cloudSticker != null)
                                    cloudSticker.recycle();
                            }
                        }
                    }
                }
                map.clear();

            }
            setTag(null);
        }
        // The generated subtitles are dropped, but applied stays true and the player binding
        // stays.
        subtitleList.clear();
    }

    /**
     * 将字幕生成图片保存在本地,并添加到主时间轴上
     *
     * @throws InvalidArgumentException
     */
    public void apply() throws InvalidArgumentException {
        // Same as apply(true), which also pushes the result to the video through updateCaption.
        apply(true);
    }

    /**
     * Builds two throwaway editors with identical parameters, saves one in background mode and one
     * in text mode to temporary PNG files, and wraps each file in a SubtitleObject.
     * captionDisplayRect is set from the first pass's bounds before createSubtitle reads it, so
     * both subtitles share the background's show rectangle.
     */
    public void apply(boolean addToTrack) throws InvalidArgumentException {

        if (videoView == null || virtualVideo == null) {
            throw new InvalidArgumentException("apply   invalid  player. .");
        }
        // From now on, updateCaptionRect takes the center from captionDisplayRect rather than
        // showRect.
        useDisplayRect = true;
        //下面这些与字幕的位置大小有关，所以要使用父容器的宽高
        //生成背景图片的参数，其它属性不变
        int w = parentSize.x;
        int h = parentSize.y;
        // Reads the live editor's scale if one is open, so applying while editing keeps the
        // current zoom.
        float scale = getScale();
        // Pixel center from the stored fraction, e.g. 1080x1920 and (0.25, 0.75) give (270, 1440).
        // This local shadows the field, which is why the field is written as this.center.
        Point center = new Point((int) (w * this.center.x), (int) (h * this.center.y));
        CaptionEditorView temEditor = new CaptionEditorView(videoView.getContext(), getRotateCaption(),
                getText(),
                getTextColor(),
                getFontFilePath(), 1.0f, new Point(parentSize), new Point(center),
                (int) getFontSize(),
                getShadowColor(), framePath, frameCount, padding, stretch, adjustable, frameInfos, timeArrays, captionType, new PointF(this.center.x, this.center.y),
                paddingRect, paddingHeight, marginRect, currentFrame, getAlignment(), new Rect(captionRect), textColorAlpha, textStrokeAlpha, textStrokeWidth,
                bold, italic, shadow);
        temEditor.setFrameInfo(frameCount, padding, frameInfos, timeArrays, stretch, adjustable, new PointF(this.center.x, this.center.y),
                paddingRect, paddingHeight, marginRect, currentFrame, captionRect);
        temEditor.setSaveState(CaptionEditorView.SaveState.STATE_SAVE_BG);

        temEditor.setText(getText());
        temEditor.setAlignment(getAlignment());
        temEditor.setTextColor(getTextColor());

        temEditor.setScale(scale);
        temEditor.setCenter(center);

        int captionId = captionId();
        // The file name is built from a prefix and captionId, with separate prefixes for the
        // background and text passes.
        String bgPath = TempFileUtils.getTempFilePath("sub_" + captionId, "png");
        temEditor.save(bgPath);
        // The editor's bounds after save give the rendered background's pixel rect, e.g. 270..810
        // in a 1080-wide parent becomes 0.25..0.75 in captionDisplayRect.
        Rect bgRect = new Rect(temEditor.getLeft(), temEditor.getTop(), temEditor.getRight(), temEditor.getBottom());
        captionDisplayRect.set((float) ((bgRect.left + 0.0) / w), (float) ((bgRect.top + 0.0) / h), (float) ((bgRect.right + 0.0) / w), (float) ((bgRect.bottom + 0.0) / h));
        // Each temporary editor is recycled after its save and is never added to the word layout.
        temEditor.recycle();
        // 生成图片的参数
        temEditor = new CaptionEditorView(videoView.getContext(), getRotateCaption(),
                getText(), getTextColor(),
                getFontFilePath(), 1.0f, new Point(parentSize), new Point(center), (int) getFontSize(),
                getShadowColor(),
                framePath, frameCount, padding, stretch, adjustable, frameInfos, timeArrays, captionType, new PointF(this.center.x,
                this.center.y), paddingRect, paddingHeight, marginRect, currentFrame, getAlignment(),
                new Rect(captionRect), textColorAlpha, textStrokeAlpha, textStrokeWidth, bold, italic, shadow);
        temEditor.setFrameInfo(frameCount, padding, frameInfos, timeArrays, stretch, adjustable, new PointF(this.center.x, this.center.y),
                paddingRect, paddingHeight, marginRect, currentFrame, captionRect);

        // The second pass differs from the first only in saving the text layer.
        temEditor.setSaveState(CaptionEditorView.SaveState.STATE_SAVE_TEXT);
        temEditor.setText(getText());
        temEditor.setAlignment(getAlignment());
        temEditor.setTextColor(getTextColor());
        temEditor.setScale(scale);
        temEditor.setCenter(center);
        String textPath = TempFileUtils.getTempFilePath("sub_text_" + captionId, "png");
        temEditor.save(textPath);
        Rect textRect = new Rect(temEditor.getLeft(), temEditor.getTop(), temEditor.getRight(), temEditor.getBottom());
        temEditor.recycle();
        // Background first, text second; setTextAnim and setImageAnim rely on this order when they
        // address the last and first entries.
        SubtitleObject bgObject = createSubtitle(bgPath, bgRect, false);
        SubtitleObject textObject = createSubtitle(textPath, textRect, true);
        setSubtitles(bgObject, textObject);
        applied = true;
        // With addToTrack false, the subtitles are built and applied is set, but nothing is sent
        // to the video yet.
        if (addToTrack && virtualVideo != null)
            updateCaption(virtualVideo);
    }



    /**
     * Scales the rendered pixel size from word-layout space to video space with integer division,
     * e.g. a 540x200 rect in a 1080x1920 layout over a 720x1280 video gives 360x133. If the layout
     * is missing or has zero size, w or h is 0 and the division throws ArithmeticException. The
     * position comes from captionDisplayRect, not from the passed rect, and the flag picks the
     * text or image animation.
     */
    private SubtitleObject createSubtitle(String path, Rect bgRect, boolean text) {
        int w = getParentWidth();
        int h = getParentHeight();
        int vw = videoView.getVideoWidth();
        int vh = videoView.getVideoHeight();
        int bw = bgRect.width();
        int bh = bgRect.height();
        int width = bw * vw / w;
        int height = bh * vh / h;

        SubtitleObject bg = new SubtitleObject(path, width, height, w, h);
        bg.setTimelineRange(getTimelineStart(), getTimelineEnd());
        RectF bgRectF = new RectF(captionDisplayRect);
        if (text) {
            bg.setCaptionAnimation(textAnim);
        } else
            bg.setCaptionAnimation(imageAnim);

        bg.setShowRectangle(bgRectF);
        return bg;
    }

    public ArrayList<SubtitleObject> getList() {
        return subtitleList;
    }

    /**
     * The identity used in temp file names and in toString is the object's hashCode.
     */
    private int captionId() {
        return hashCode();
    }

    /**
     * Replaces any previous pair, so applying again never grows the list beyond two.
     */
    private void setSubtitles(SubtitleObject bg, SubtitleObject text) {
        subtitleList.clear();
        subtitleList.add(bg);
        subtitleList.add(text);
    }

    /**
     * Reads the live word layout width, unlike parentSize, which holds the last recorded value;
     * returns 0 when there is no player or layout.
     */
    private int getParentWidth() {
        int w = 0;
        if (videoView != null) {
            View view = videoView.getWordLayout();
            if (view != null)
                w = view.getWidth();
        }
        return w;
    }


    private int getParentHeight() {
        int h = 0;
        if (videoView != null) {
            View view = videoView.getWordLayout();
            if (view != null)
                h = view.getHeight();
        }
        return h;
    }


    public float getTimelineStart() {
        return timelineStart;
    }

    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * Acts only when a bound changes. It pushes the new range onto every existing subtitle, then
     * calls updateCaption with the field, which reaches the video only after apply and while
     * playback is stopped.
     */
    public void setTimelineRange(float start, float end) {
        if (this.timelineStart != start || this.timelineEnd != end) {
            this.timelineStart = start;
            this.timelineEnd = end;
            if (subtitleList != null) {
                int count = subtitleList.size();
                for (int i = 0; i < count; i++) {
                    subtitleList.get(i).setTimelineRange(timelineStart, timelineEnd);
                }
                updateCaption(virtualVideo);
            }
        }
    }

    /**
     * 设置文字<br/>
     * 如果当前字幕处于编辑模式 ，那么将改变字幕编辑View
     *
     * @param text 如果设置null,将被""替换
     */
    public void setText(String text) {
        // null becomes an empty string, and the editor receives the stored value.
        this.text = (text == null) ? "" : text;
        if (captionEditor != null)
            captionEditor.setText(this.text);
    }

    public String getText() {
        return text;
    }

    /**
     * @param alignment {@link #TEXT_ALIGNMENT_LEFT} {@link #TEXT_ALIGNMENT_CENTER} {@link #TEXT_ALIGNMENT_RIGHT}
     */
    public void setTextAlignment(int alignment) {
        // Clamps out-of-range values, e.g. 5 becomes TEXT_ALIGNMENT_RIGHT and -1 becomes
        // TEXT_ALIGNMENT_LEFT.
        textAlignment = Math.max(0, Math.min(2, alignment));
        if (captionEditor != null)
            captionEditor.setAlignment(getAlignment());
    }

    /**
     * Maps left to ALIGN_NORMAL, right to ALIGN_OPPOSITE and anything else to ALIGN_CENTER for the
     * editor's text layout.
     */
    private Layout.Alignment getAlignment() {
        Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
        if (textAlignment == TEXT_ALIGNMENT_LEFT)
            alignment = Layout.Alignment.ALIGN_NORMAL;
        else if (textAlignment == TEXT_ALIGNMENT_RIGHT)
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        return alignment;
    }

    public int getTextAlignment() {
        return textAlignment;
    }

    /**
     * 是否显示阴影
     *
     * @param shadow
     */
    public void setShadow(boolean shadow) {
        // Like the other style setters, the value is stored and, in edit mode, pushed to the
        // editor at once; outside edit mode it takes effect at the next editCaptionMode or apply.
        this.shadow = shadow;
        if (captionEditor != null)
            captionEditor.setShadow(this.shadow);
    }

    public boolean getShadow() {
        return shadow;
    }

    /**
     * 是否加粗显示文字
     *
     * @param bold
     */
    public void setBold(boolean bold) {
        this.bold = bold;
        if (captionEditor != null)
            captionEditor.setBold(this.bold);
    }

    public boolean getBold() {
        return bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        if (captionEditor != null)
            captionEditor.setItalic(this.italic);
    }

    public boolean getItalic() {
        return italic;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (captionEditor != null)
            captionEditor.setTextColor(this.textColor);
    }

    public void setTextColorAlpha(int textColorAlpha) {
        // Expected range is 0-255 per the field's note; no clamping is done here.
        this.textColorAlpha = textColorAlpha;
        if (captionEditor != null)
            captionEditor.setTextColorAlpha(this.textColorAlpha);
    }

    public void setTextStrokeAlpha(int textStrokeAlpha) {
        this.textStrokeAlpha = textStrokeAlpha;
        if (captionEditor != null)
            captionEditor.setTextStrokeAlpha(this.textStrokeAlpha);
    }

    public void setTextStrokeWidth(float textStrokeWidth) {
        this.textStrokeWidth = textStrokeWidth;
        if (captionEditor != null)
            captionEditor.setTextStrokeWidth(this.textStrokeWidth);
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * 获取文字填充颜色透明度
     *
     * @return
     */
    public int getTextColorAlpha() {
        return textColorAlpha;
    }

    /**
     * 获取文字描边颜色透明度
     *
     * @return
     */
    public int getTextStrokeAlpha() {
        return textStrokeAlpha;
    }

    /**
     * 获取文字描边宽度
     *
     * @return
     */
    public float getTextStrokeWidth() {
        return textStrokeWidth;
    }

    /**
     * 设置阴影颜色
     *
     * @param shadowColor
     */
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        if (captionEditor != null)
            captionEditor.setShadowColor(this.shadowColor);
    }

    public int getShadowColor() {
        return shadowColor;
    }

    /**
     * Private and never set except from a parcel or a copy, so fontSize otherwise keeps its
     * default of 14.
     */
    private float getFontSize() {
        return fontSize;
    }

    /**
     * 设置文字字效
     * 如果当前字幕处于编辑模式 ，那么将改变字幕编辑View
     *
     * @param filePath 字效文件路径
     */
    public void setFontByFilePath(String filePath) {
        // In edit mode the editor switches font immediately; quitEditCaptionMode later reads the
        // editor's path back into this field.
        this.fontFilePath = filePath;
        if (captionEditor != null)
            captionEditor.setFontFilePath(this.fontFilePath);
    }

    /**
     * 设置边框信息
     *
     * @param frameCount   图片帧数
     * @param displayRectF 显示区域，当父容器大小为1时，范围在0.0 - 1.0之间，并且left的值小于right的值
     * @param paddingRectF 文字显示区域
     * @param frameInfos   帧信息
     * @param timeArrays   时间点
     * @param stretch      true表示要拉伸
     * @param marginRectF  拉伸的区域
     * @param adjustable   拉伸时，内容是否适应
     * @throws InvalidArgumentException
     */
    public void setFrameArray(int frameCount, RectF displayRectF, RectF paddingRectF, SparseArray<FrameInfo> frameInfos
            , ArrayList<TimeArray> timeArrays, boolean stretch, RectF marginRectF, boolean adjustable) throws InvalidArgumentException {

        // Checks run in order (nulls, then empty rects and collections, then the stretch margin),
        // and any failure throws before a field changes.
        if (displayRectF == null || paddingRectF == null || frameInfos == null || timeArrays == null) {
            throw new InvalidArgumentException("setFrameArray 参数不能为null");
        }

        if (displayRectF.isEmpty() || paddingRectF.isEmpty() || frameInfos.size() == 0
                || timeArrays.size() == 0) {
            throw new InvalidArgumentException("setFrameArray 参数异常");
        }
        if (stretch && (marginRectF == null || marginRectF.isEmpty())) {
            throw new InvalidArgumentException("setFrameArray 拉伸区域异常");
        }
        currentFrame = 0;
        // Copies are stored, so the caller may reuse its rects.
        showRect = new RectF(displayRectF);
        this.frameCount = frameCount;
        padding = new RectF(paddingRectF);
        margin = new RectF(marginRectF);

        if (this.frameInfos == null)
            this.frameInfos = new SparseArray<>();
        else
            this.frameInfos.clear();

        // Entries are re-keyed by position 0..n-1; the FrameInfo objects are shared with the
        // caller.
        if (frameInfos != null) {
            int size = frameInfos.size();
            for (int i = 0; i < size; i++) {
                this.frameInfos.append(i, frameInfos.valueAt(i));
            }
        }
        // The first frame's path becomes framePath; the size check above guarantees at least one
        // entry.
        if (this.frameInfos.size() > 0) {
            framePath = this.frameInfos.valueAt(0).path;
        }
        if (this.timeArrays == null)
            this.timeArrays = new ArrayList<>();
        else
            this.timeArrays.clear();
        if (timeArrays != null) {
            int size = timeArrays.size();
            for (int i = 0; i < size; i++) {
                this.timeArrays.add(timeArrays.get(i));
            }
        }
        this.stretch = stretch;
        this.adjustable = adjustable;
        // The display rect is refreshed from any open editor before updateCaptionRect may read its
        // center; updateCaptionRect then converts showRect and the new padding and margin to
        // pixels.
        updateDisplayRect();
        updateCaptionRect();
        // An open editor receives the new frame data and a center recomputed from parentSize, e.g.
        // (0.5, 0.5) in 1080x1920 gives (540, 960).
        if (captionEditor != null) {
            captionEditor.setFrameInfo(this.frameCount, this.padding, this.frameInfos, this.timeArrays,
                    this.stretch, this.adjustable, new PointF(center.x, center.y), paddingRect, paddingHeight, marginRect, currentFrame, captionRect);
            centerPixel = new Point((int) (parentSize.x * center.x), (int) (parentSize.y * center.y));
            captionEditor.setCenter(new Point(centerPixel));
        }
    }

    /**
     * 设置显示区域
     *
     * @param showRectF 上下左右范围在0-1，且left小于right
     */
    public void setShowRectF(RectF showRectF) {
        // The caller's rect is kept, not copied. captionRect is not recomputed until
        // updateCaptionRect runs from editCaptionMode or setFrameArray.
        this.showRect = showRectF;
    }

    /**
     * 当父容器大小改变时，需要根据showRect 计算对应的captionRect
     */
    private void updateCaptionRect() {
        // Without a player nothing changes. Example: a 1080x1920 layout and the default showRect
        // (0.3, 0.3, 0.6, 0.7) give captionRect (324, 576, 648, 1344), which is 324 wide and 768
        // high.
        if (videoView != null) {
            int w = getParentWidth();
            int h = getParentHeight();
            captionRect = new Rect((int) (showRect.left * w), (int) (showRect.top * h), (int) (w * showRect.right), (int) (h * showRect.bottom));
            if (useDisplayRect)
                center = new PointF(captionDisplayRect.centerX(), captionDisplayRect.centerY());
            else
                center = new PointF(showRect.centerX(), showRect.centerY());
            w = captionRect.width();
            h = captionRect.height();
            // Right and bottom insets are measured from the far edge. With the default padding
            // (0.01, 0.01, 0.99, 0.99) on that 324x768 rect, this gives (3, 7, 3, 7), and
            // paddingHeight is ceil(768 x 0.98) = 753.
            paddingRect = new Rect((int) (w * padding.left), (int) (h * padding.top), (int) (w * (1 - padding.right)), (int) (h * (1 - padding.bottom)));
            paddingHeight = (int) Math.ceil(h * padding.height());
            // Margins round up instead: the default (0.1, 0.1, 0.99, 0.99) on 324x768 gives (33,
            // 77, 4, 8).
            marginRect = new Rect((int) Math.ceil(w * margin.left), (int) Math.ceil(h * margin.top), (int) Math.ceil(w
                    * (1 - margin.right)), (int) Math.ceil(h * (1 - margin.bottom)));
        }
    }


    public String getFontFilePath() {
        return fontFilePath;
    }

    public float getRotateCaption() {
        return rotation;
    }

    /**
     * Stored and forwarded to an open editor; apply passes it to both render passes.
     */
    public void rotateCaption(float rotation) {
        this.rotation = rotation;
        if (captionEditor != null)
            captionEditor.setCaptionRotation(this.rotation);
    }

    /**
     * 设置字幕中在父容器的位置
     *
     * @param center 中心点所在的百分比，值在0-1按之间
     */
    public void setCenter(PointF center) {
        // Null is ignored. The fraction is turned into pixels of the live layout and compared with
        // the stored pixel center, so a move smaller than one pixel is dropped: in a 1080-wide
        // layout, 0.5 and 0.5004 both give x = 540. Only in edit mode does a change set
        // useDisplayRect and move the editor.
        if (center != null) {
            int centX = (int) (center.x * getParentWidth());
            int centY = (int) (center.y * getParentHeight());
            if (!centerPixel.equals(centX, centY)) {
                centerPixel.set(centX, centY);
                this.center.set(center);
                if (captionEditor != null) {
                    useDisplayRect = true;
                    captionEditor.setCenter(new Point(centerPixel));
                }
            }
        }
    }

    /**
     * 累积位置
     *
     * @param offsetW
     * @param offsetH
     */
    public void offSetCenter(float offsetW, float offsetH) {
        // Offsets are fractions of parentSize, e.g. 0.1 in a 1080-wide parent moves the editor 108
        // pixels. Outside edit mode nothing happens, and the stored center only changes when
        // quitEditCaptionMode reads the editor back.
        if (0 != offsetW || 0 != offsetH) {
            if (captionEditor != null) {
                useDisplayRect = true;
                captionEditor.offsetCenter((int) (parentSize.x * offsetW), (int) (parentSize.y * offsetH));
            }
        }
    }

    /**
     * 已生成字幕且未在播放时，更新虚拟视频中的字幕
     *
     * @param virtualVideo
     */
    public void updateCaption(VirtualVideo virtualVideo) {
        // The argument replaces the stored VirtualVideo even when null, which unbinds it; the
        // update is sent only after apply and while the player is stopped.
        this.virtualVideo = virtualVideo;
        if (applied && virtualVideo != null && videoView != null && !videoView.isPlaying()) {
            virtualVideo.updateCaption(videoView, this);
        }
    }


    /**
     * Prints only the time range, text and captionId; style and geometry are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("CaptionObject{");
        builder.append("mStartTimeline=").append(timelineStart);
        builder.append(", mEndTimeline=").append(timelineEnd);
        builder.append(", mText='").append(text).append('\'');
        builder.append(", captionObjectId=").append(captionId());
        builder.append('}');
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is the contract read back by the Parcel constructor; the editor, player,
     * video and tag are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeParcelable(textAnim, flags);
        dest.writeParcelable(imageAnim, flags);
        // A null type is written as -1.
        dest.writeInt(this.captionType == null ? -1 : this.captionType.ordinal());
        dest.writeParcelable(parentSize, flags);
        dest.writeParcelable(captionDisplayRect, flags);
        dest.writeFloat(this.scale);
        dest.writeParcelable(showRect, flags);
        dest.writeParcelable(captionRect, flags);
        // Written with writeTypedList and read back through SubtitleObject.CREATOR.
        dest.writeTypedList(subtitleList);
        dest.writeString(text);
        dest.writeInt(textAlignment);
        dest.writeByte(shadow ? (byte) 1 : (byte) 0);
        dest.writeByte(bold ? (byte) 1 : (byte) 0);
        dest.writeByte(italic ? (byte) 1 : (byte) 0);
        dest.writeInt(textColor);
        dest.writeInt(textColorAlpha);
        dest.writeInt(textStrokeAlpha);
        dest.writeFloat(textStrokeWidth);
        dest.writeInt(shadowColor);
        dest.writeFloat(fontSize);
        dest.writeString(fontFilePath);
        dest.writeParcelable(padding, flags);
        dest.writeSparseArray(frameInfos);
        dest.writeList(timeArrays);
        dest.writeInt(frameCount);
        dest.writeByte(stretch ? (byte) 1 : (byte) 0);
        dest.writeByte(adjustable ? (byte) 1 : (byte) 0);
        dest.writeParcelable(center, flags);
        dest.writeParcelable(paddingRect, flags);
        dest.writeInt(paddingHeight);
        dest.writeParcelable(marginRect, flags);
        dest.writeParcelable(margin, flags);
        dest.writeString(framePath);
        dest.writeInt(currentFrame);
        dest.writeFloat(extraFloat1);
        dest.writeFloat(rotation);
        dest.writeParcelable(centerPixel, flags);
        dest.writeByte(applied ? (byte) 1 : (byte) 0);
        dest.writeByte(useDisplayRect ? (byte) 1 : (byte) 0);
    }

    /**
     * Parcels store these by ordinal, so reordering or inserting constants changes how existing
     * parcels read back.
     */
    public enum CaptionType {
        sub, special
    }
}
