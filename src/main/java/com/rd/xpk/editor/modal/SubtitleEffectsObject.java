/*
 * Image object for subtitle effects, sized to the render target, with frame repeat indices stored
 * as external properties 5 and 6 and smart fade as flag 0x100. Its clip rectangle setter writes
 * start and end rectangles to native slots 16 and 17, and it copies the start into the end when an
 * animated object has no end.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 字幕特效
 */
public class SubtitleEffectsObject extends ImageObject {
    /**
     * Uses the protected no-argument constructor, so the render size, layout mode and repeat
     * defaults are not applied before the parcel is read.
     */
    public static final Parcelable.Creator<SubtitleEffectsObject> CREATOR = new Parcelable.Creator<SubtitleEffectsObject>() {
        @Override
        public SubtitleEffectsObject createFromParcel(Parcel in) {

            SubtitleEffectsObject image = new SubtitleEffectsObject();
            image.readFromParcel(in);

            return image;
        }

        @Override
        public SubtitleEffectsObject[] newArray(int size) {
            return new SubtitleEffectsObject[size];
        }
    };

    /**
     * 字幕对象初始化
     *
     * @param renderWidth  渲染目标宽度
     * @param renderHeight 渲染目标高度
     */
    public SubtitleEffectsObject(int renderWidth, int renderHeight) {
        super();
        setWidth(renderWidth);
        setHeight(renderHeight);
        // Layout mode 0 and repeat indices of -1 are the defaults for a new subtitle.
        setLayoutMode(0);
        setRepeatStartIndex(-1);
        setRepeatEndIndex(-1);
    }

    protected SubtitleEffectsObject() {
        super();
    }

    public SubtitleEffectsObject(final SubtitleEffectsObject v) {
        super(v);
    }

    /**
     * 字幕对象初始化
     *
     * @param path         字幕路径
     * @param renderWidth  渲染目标宽度
     * @param renderHeight 渲染目标高度
     */
    public SubtitleEffectsObject(String path, int renderWidth, int renderHeight) {
        this(renderWidth, renderHeight);
        setMediaFilePath(path);
    }

    public boolean addMediaFilePath(long time, String path) {
        // Passes -1 as the index with the given time and path, and returns the result of
        // setMediaSourcePath.
        return setMediaSourcePath(-1, time, path);
    }

    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        return 5;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }

    /**
     * 设置裁剪矩形
     *
     * @param start 开始位置的矩形
     * @param end   结束位置矩形
     */
    @Override
    public void setClipRectangle(Rect start, Rect end) {
        native_setData(16, start != null ? rectToLong(start) : 0);
        if (getAnimationType().ordinal() > AnimationType.MO_ANIMATION_TYPE_STATIC.ordinal() && start != null && !start.isEmpty()) {
            if (end == null || end.isEmpty()) {
                end = new Rect(start);
            }
        }
        native_setData(17, end != null ? rectToLong(end) : 0);
    }

    /**
     * 设置重复结束的帧索引
     *
     * @param index 帧索引
     */
    public void setRepeatEndIndex(int index) {
        setExternalProperty(6, index);
    }

    /**
     * 设置重复开始的帧索引
     *
     * @param index 帧索引
     */
    public void setRepeatStartIndex(int index) {
        setExternalProperty(5, index);
    }


    /**
     * 设置字幕智能淡入淡出
     *
     * @param enable 是否启用智能淡入淡出
     */
    public void setSmartFadeInOut(boolean enable) {
        if (enable) {
            // Flag bit 0x100 holds the smart fade setting.
            appendFlag(0x100);
        } else {
            removeFlag(0x100);
        }
    }

    @Override
    public boolean setTimelineRange(int timeStart, int timeEnd) {
        return super.setTimelineRange(timeStart, timeEnd);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }
}
