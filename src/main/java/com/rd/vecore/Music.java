/*
 * Holds the settings of one background audio track (source path, trim range, timeline placement,
 * mix level, speed, fades and filter) and parcels them. The constructor reads the file length once
 * through EnhanceVideoEditor.getMediaInfo. The setters store values locally. Mix factor, fades and
 * filter are also pushed to the AudioObject, if one was attached with setAudioObject. getDuration
 * takes the track length from the trim range and falls back to the file length.
 */
package com.rd.vecore;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.models.MusicFilterType;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;

/**
 * 背景音效
 */

public class Music implements Parcelable {

    private String musicPath;

    /**
     * Optional engine-side object; while it is null, setters change only the fields here.
     */
    private AudioObject audioObject;

    //裁剪区间( 单位:秒，裁剪后该音乐总长度)
    private float trimStart = 0;
    private float trimEnd = 0;

    private float timelineStart = 0;
    private float timelineEnd = 0;

    private int mixFactor = 100;
    private float speed = 0;
    private float fadeIn = 0;
    private float fadeOut = 0;

    // 文件时长
    private float intrinsicDuration = 0;



    /**
     * setMusicFilter never stores null, but a parcel holding -1 restores this field as null.
     */
    private MusicFilterType musicFilter = MusicFilterType.MUSIC_FILTER_NORMAL;

    Music(String audioPath) {
        // The getMediaInfo result is divided by 1000 to give seconds, the unit of the trim fields;
        // 8000 becomes 8.0.
        this.intrinsicDuration = (float)EnhanceVideoEditor.getMediaInfo(audioPath,null,null) / 1000;
        this.musicPath = audioPath;



    }

    protected Music(Parcel in) {
        // Reads must follow exactly the order and types used by writeToParcel, or every later
        // field receives the wrong data.
        musicPath = in.readString();
        trimStart = in.readFloat();
        trimEnd = in.readFloat();
        timelineStart = in.readFloat();
        timelineEnd = in.readFloat();
        mixFactor = in.readInt();
        speed = in.readFloat();
        fadeIn = in.readFloat();
        fadeOut = in.readFloat();
        intrinsicDuration = in.readFloat();
        int tmpMusicFilter = in.readInt();
        // -1 marks a null filter; any other int is an index into MusicFilterType.values().
        this.musicFilter = tmpMusicFilter == -1 ? null : MusicFilterType.values()[tmpMusicFilter];
        audioObject = in.readParcelable(AudioObject.class.getClassLoader());
    }

    /**
     * 对应的音频Object
     *
     * @param audioObject 音频Object
     */
    void setAudioObject(AudioObject audioObject) {
        this.audioObject = audioObject;
    }

    /**
     * 获取淡入效果 时间（秒）
     */
    float getFadeIn() {
        return fadeIn;
    }

    /**
     * 获取淡出效果 时间（秒）
     */
    float getFadeOut() {
        return fadeOut;
    }

    public MusicFilterType getMusicFilter() {
        return musicFilter;
    }


    /**
     * 设置音乐特效
     */
    public Music setMusicFilter(MusicFilterType musicFilter) {
        // Null falls back to MUSIC_FILTER_NORMAL. The engine receives the enum ordinal, so
        // reordering the enum changes the code that is sent.
        this.musicFilter = null == musicFilter ? MusicFilterType.MUSIC_FILTER_NORMAL : musicFilter;
        if (audioObject != null)
            audioObject.setAudioFilterType(this.musicFilter.ordinal());
        return this;
    }

    /**
     * 设置时间裁剪区域
     *
     * @param start 裁剪起点
     * @param end   裁剪终点
     */
    public void setTimeRange(float start, float end) {
        // Only stores the range and does not forward it to audioObject; getDuration uses it only
        // when start < end and end > 0.
        this.trimStart = start;
        this.trimEnd = end;
    }

    /**
     * 获取截取起点
     *
     * @return 截取起点
     */
    public float getTrimStart() {
        return trimStart;
    }

    /**
     * 获取截取终点
     *
     * @return 截取终点
     */
    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * 设置音乐混合因子
     *
     * @param mixFactor 0~100 0:无音乐
     */
    public void setMixFactor(int mixFactor) {
        // Also kept locally so the value is parcelled and survives while no audioObject is
        // attached.
        this.mixFactor = mixFactor;
        if (audioObject != null)
            audioObject.setMixFactor(mixFactor);
    }

    /**
     * 获取混合因子
     */
    public int getMixFactor() {
        // When an object is attached, its value wins over the local field.
        return audioObject != null ? audioObject.getMixFactor() : mixFactor;
    }

    /**
     * 设置时间点范围
     *
     * @param start 起点
     * @param end   终点
     */
    public void setTimelineRange(float start, float end) {
        this.timelineStart = start;
        this.timelineEnd = end;
    }

    /**
     * 获取终点。
     */
    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * 获取起点位置
     *
     * @return 起点位置
     */
    public float getTimelineStart() {
        return timelineStart;
    }

    /**
     * 获取音乐路径
     *
     * @return 音乐路径
     */
    public String getMusicPath() {
        return musicPath;
    }

    /**
     * 设置音频变速
     *
     * @param speed 变速因子
     */
    public void setSpeed(float speed) {
        // Stored only; unlike the mix factor, it is not forwarded to audioObject.
        this.speed = speed;
    }

    /**
     * 获取音频变速因子
     *
     * @return 变速因子
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * 设置淡入淡出时间(=0 不淡入淡出)
     *
     * @param in          淡入时间
     * @param out         淡出时间
     */
    public void setFadeInOut(float in, float out) {
        this.fadeIn = in;
        this.fadeOut = out;
        // Seconds become whole milliseconds by truncation, so 1.5 s becomes 1500 and 0.0004 s
        // becomes 0.
        if (audioObject != null)
            audioObject.setFadeInOut((int) (in * 1000), (int) (out * 1000));
    }

    /**
     * 获取music时间
     *
     * @return 裁剪后的时长，未裁剪时为固有时长
     */
    public float getDuration() {
        float ret = intrinsicDuration;
        // The trim counts only as a non-empty forward range: a trim of 2–7 gives 5, while 0–0 or
        // 7–2 keeps the intrinsic duration.
        if (trimStart < trimEnd && trimEnd > 0) {
            ret = trimEnd - trimStart;
        }
        return ret;

    }

    /**
     * 获取music固有时间
     *
     * @return duration
     */
    public float getIntrinsicDuration() {
        return intrinsicDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(musicPath);
        dest.writeFloat(trimStart);
        dest.writeFloat(trimEnd);
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeInt(mixFactor);
        dest.writeFloat(speed);
        dest.writeFloat(fadeIn);
        dest.writeFloat(fadeOut);
        dest.writeFloat(intrinsicDuration);
        // Writes -1 for a null filter so the Parcel constructor can restore null.
        dest.writeInt(musicFilter == null ? -1 : musicFilter.ordinal());
        dest.writeParcelable(audioObject, flags);
    }

    public static final Creator<Music> CREATOR = new Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };
}
