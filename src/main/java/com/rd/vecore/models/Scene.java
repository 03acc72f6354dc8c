/*
 * Groups one or more MediaObject clips into a scene with an optional transition. It reports the
 * scene's duration and display aspect ratio according to the arrangement mode. In linear mode
 * clips play one after another and the ratio comes from the clips themselves. In combination mode
 * they overlap and a stored ratio is used instead. Filter calls are forwarded to every clip, and
 * the scene can be sent through a Parcel together with its clips and transition.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AspectSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景。一个场景代表视频中的一段显示
 */
public class Scene implements Parcelable, VisualFilterInterface, AspectSource {
    private List<MediaObject> medias;
    private Transition transition;
    /**
     * Width/height ratio used only in combination mode; the default of 1 is square.
     */
    private float disAspectRatio = 1;
    private PermutationMode permutationMode = PermutationMode.LINEAR_MODE;

    /**
     * 场景构造函数
     */
    public Scene() {
    }

    /**
     * Reads fields in the order writeToParcel writes them. disAspectRatio is not parceled, so a
     * restored scene reports 1 in combination mode until it is set again.
     */
    protected Scene(Parcel in) {
        medias = in.createTypedArrayList(MediaObject.CREATOR);
        transition = in.readParcelable(Transition.class.getClassLoader());
        int tmpPermutationMode = in.readInt();
        this.permutationMode = tmpPermutationMode == -1 ? null : PermutationMode.values()[tmpPermutationMode];
    }

    /**
     * 增加一路素材
     *
     * @param mediaPath 素材路径
     * @return 媒体素材对象{@link MediaObject}
     * @throws InvalidArgumentException {InvalidArgumentException}非法参数
     */
    public MediaObject addMedia(String mediaPath) throws InvalidArgumentException {
        // Probes the file first, so an invalid path throws before the list is created or changed.
        MediaObject mediaObject = new MediaObject(mediaPath);
        if (medias == null) {
            medias = new ArrayList<MediaObject>();
        }
        medias.add(mediaObject);
        return mediaObject;
    }

    /**
     * 增加一路素材
     *
     * @param medias 媒体素材对象{@link MediaObject}
     */
    public void addMedia(MediaObject medias) {
        if (this.medias == null) {
            this.medias = new ArrayList<>();
        }
        this.medias.add(medias);
    }

    /**
     * disAspectRatio 宽/高
     *
     * @param disAspectRatio [0.1-2.0]
     */
    public void setDisAspectRatio(float disAspectRatio) {
        // Clamped to 0.1..2.0, so 3 stores 2.0 and 0.05 stores 0.1. Setting a ratio also switches
        // the scene to combination mode.
        this.disAspectRatio = Math.max(0.1f, Math.min(disAspectRatio, 2.0f));
        permutationMode = PermutationMode.COMBINATION_MODE;
    }

    /**
     * 对场景内全部素材设置滤镜
     *
     * @param filterList 滤镜参数集合
     * @throws InvalidArgumentException {InvalidArgumentException}非法参数
     */
    @Override
    public void changeFilterList(List<VisualFilterConfig> filterList) throws InvalidArgumentException {
        if (medias != null) {
            int nSize = medias.size();
            for (int i = 0; i < nSize; i++) {
                // Each clip copies the list into its own storage, so clips do not share one list;
                // with no clips added nothing happens.
                medias.get(i).changeFilterList(filterList);
            }
        }
    }

    /**
     * 对场景内全部素材设置滤镜
     *
     * @param type 滤镜类型 {VisualFilterConfig}
     * @param ps   滤镜参数
     * @throws InvalidArgumentException {InvalidArgumentException}非法参数
     */
    @Override
    public void changeFilter(int type, float... ps) throws InvalidArgumentException {
        for (int i = 0; medias != null && i < medias.size(); i++) {
            medias.get(i).changeFilter(type, ps);
        }
    }

    @Override
    public void changeFilter(VisualFilterConfig filterConfig) throws InvalidArgumentException {
        for (int i = 0; medias != null && i < medias.size(); i++) {
            medias.get(i).changeFilter(filterConfig);
        }
    }

    /**
     * 得到我的素材
     *
     * @return 媒体对象集合 {@link MediaObject}
     */
    public List<MediaObject> getAllMedia() {
        return medias;
    }

    /**
     * 得到场景切换方式对象
     *
     * @param type          转场类型 {@link TransitionType}
     * @param grayAlphaFile 黑白图路径 {@link Transition#setGrayAlphaPath(String)}
     * @return 转场对象{@link Transition}
     */
    public Transition setTransition(TransitionType type, String grayAlphaFile) {
        // Reuses the existing Transition when there is one, so a caller holding the earlier
        // reference sees the new type and path.
        if (transition == null)
            transition = new Transition(type, grayAlphaFile);
        else {
            transition.setType(type);
            transition.setGrayAlphaPath(grayAlphaFile);
        }
        return transition;
    }

    /**
     * 设置显示切换类型
     */
    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    /**
     * 得到场景切换方式对象
     *
     * @return 转场对象{@link Transition}
     */
    public Transition getTransition() {
        return transition;
    }


    /**
     * 获取播放时长
     *
     * @return 播放时长
     */
    public float getDuration() {
        // A scene with no added media returns zero. In
        // combination mode clips overlap, so the longest one counts. In linear mode clips play one
        // after another, so durations add up. For example, clips of 3 s and 5 s give 5 s or 8 s.
        float duration = 0;
        if (medias == null) {
            return duration;
        }
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            for (MediaObject mediaObject : medias) {
                duration = Math.max(duration, mediaObject.getDuration());
            }
            return duration;
        }
        for (MediaObject mediaObject : medias) {
            // A negative clip duration, from a trim end before the start, adds nothing; clips of 4
            // and -2 seconds total 4.
            duration += Math.max(0, mediaObject.getDuration());
        }
        return duration;
    }


    /**
     * 设置视频队列排列模式,默认顺序排列
     */
    public void setPermutationMode(PermutationMode permutationMode) {
        this.permutationMode = permutationMode;
    }


    /**
     * 返回视频队列排列模式,顺序排列还是组合排列
     *
     * @return {@link PermutationMode}
     */
    public PermutationMode getPermutationMode() {
        return permutationMode;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.medias);
        dest.writeParcelable(this.transition, flags);
        // Ordinal with -1 for null; reordering PermutationMode constants changes how written
        // scenes are read back.
        dest.writeInt(this.permutationMode == null ? -1 : this.permutationMode.ordinal());
    }

    public boolean isMultiMediaObjects() {
        // True only with two or more clips; an empty or missing list gives false.
        return medias != null && medias.size() > 1;
    }


    public static final Creator<Scene> CREATOR = new Creator<Scene>() {
        @Override
        public Scene createFromParcel(Parcel source) {
            return new Scene(source);
        }

        @Override
        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };

    /**
     * 场景构造函数
     *
     * @param sceneVideo 素材路径
     * @throws InvalidArgumentException {InvalidArgumentException}非法参数
     */
    public Scene(String sceneVideo) throws InvalidArgumentException {
        // Probes the path and adds it as the first clip; an invalid file throws
        // InvalidArgumentException.
        addMedia(sceneVideo);
    }


    @Override
    public float getDisAspectRatio(float defaultRatio) {
        float aspectRatio = defaultRatio;
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            // Combination mode ignores the clips and uses the stored ratio.
            aspectRatio = disAspectRatio;
        } else {
            if (medias != null) {
                if (medias.size() == 1) {
                    // A single clip supplies its own ratio, falling back to the caller's default.
                    // With several clips, the editor computes it from a copy of the clip list, and
                    // an empty list keeps the default.
                    aspectRatio = medias.get(0).getDisAspectRatio(aspectRatio);
                } else if (medias.size() > 1) {
                    aspectRatio = EnhanceVideoEditor.getMediaObjectOutSize(new ArrayList<>(medias), null, aspectRatio, 640, false, false);
                }
            }
        }
        return aspectRatio;

    }


}
