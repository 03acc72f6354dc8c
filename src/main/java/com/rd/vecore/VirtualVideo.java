/*
 * Collects an editing project (ordered scenes, background and MV music, timed effects, subtitles
 * and captions, filters, a watermark and a trailer) and turns it into engine objects for three
 * consumers: a preview view through build(VirtualVideoView), a snapshot editor through
 * buildEditor/getSnapshot, and an export editor through export. Each build first fixes the shared
 * output size with getMediaObjectOutSize. createVisualObjects then makes one MediaObjectGroup per
 * scene, and getTransitions pairs those groups by index; audio, subtitle, MV and animation objects
 * follow in a fixed order. Engine objects created on the way are kept in fields, so the update and
 * delete methods can swap them in a live view and reset() can recycle them. Callers pass times in
 * seconds, and the engine receives milliseconds. One instance cannot both preview and export:
 * build(view) sets playing, and export then throws until reset().
 */
package com.rd.vecore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rd.auth.RdAuth;
import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.exception.InvalidStateException;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.EffectResource;
import com.rd.vecore.models.EffectType;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.PermutationMode;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.SubtitleObject;
import com.rd.vecore.models.Trailer;
import com.rd.vecore.models.Transition;
import com.rd.vecore.models.TransitionType;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.models.VisualFilterInterface;
import com.rd.vecore.models.Watermark;
import com.rd.vecore.models.WatermarkBuilder;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.models.mv.MvInfo;
import com.rd.vecore.utils.Log;
import com.rd.vecore.utils.editor.AnimationDispatcher;
import com.rd.vecore.utils.editor.CaptionEffectUtils;
import com.rd.vecore.utils.editor.EditorHelper;
import com.rd.vecore.utils.editor.EffectDispatcher;
import com.rd.vecore.utils.editor.ImageObjectLayout;
import com.rd.vecore.utils.editor.TimelineClipConverter;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.VideoEditorCore;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoInfo2;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionGray;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 视频接口
 */
public class VirtualVideo implements VisualFilterInterface {
    private static String TAG = "VirtualVideo";
    /*
     * export code
     * */
    /**
     * 成功编码
     */
    public static int RESULT_SUCCESS = 0;
    /**
     * 保存成功->所有的关键帧
     *
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    public static int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;
    /**
     * 保存取消
     */
    @Deprecated
    public static int RESULT_SAVE_CANCEL = -8;
    /**
     * 导出取消
     */
    public static int RESULT_EXPORT_CANCEL = -8;
    /**
     * 获取视频精彩片段
     */
    public static int INFO_WHAT_GET_VIDEO_HIGHTLIGHTS = 201;

    /**
     * Audio 解码失败
     */
    public static int RESULT_CORE_ERROR_DECODE_AUDIO = -267;
    /**
     * 视频 解码失败
     */
    public static int RESULT_CORE_ERROR_DECODE_VIDEO = -266;
    /**
     * 音频编码失败 *
     *
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    public static int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;
    /**
     * 视频编码失败 *
     *
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    public static int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;
    /**
     * 磁盘空间不够
     */
    public static int RESULT_CORE_ERROR_LOW_DISK = -281;
    /**
     * 不能打开音频解码器 *
     *
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    public static int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;
    /**
     * 不能打开音频编码器 *
     *
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    public static int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;
    /**
     * 不能打开视频编码器 *
     *
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    public static int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;
    /**
     * 不能打开视频解码器 *
     *
     * @see #export(Context, String, VideoConfig, ExportListener)
     */
    public static int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;
    /**
     * 未知错误
     */
    public static int RESULT_CORE_ERROR_UNKNOWN = -257;
    /**
     * 导出时没有媒体文件
     */
    public static int RESULT_EDITOR_NO_MEDIA = -9;
    /**
     * 应用验证失败
     */
    public static final int RESULT_APPVERIFY_ERROR = -2002;
    public static final int WHAT_CODE_UNKNOWN = -101;
    /**
     * 核心调用失败
     */
    public static final int WHAT_CORE_API_CALL_FAILED = -7;
    /**
     * 无效参数
     */
    public static final int WHAT_INVALID_PARAM = -4;
    /**
     * 当前动作不可用
     */
    public static final int WHAT_INVALID_OPERATION = -2;
    /**
     * 没有媒体文件
     */
    public static final int WHAT_EDITOR_NO_MEDIA = -9;
    /**
     * 编辑引擎未初始化
     */
    public static final int WHAT_EDITOR_NO_INITIALIZED = -10;

    /**
     * 重复播放
     */
    public static final int INFO_WHAT_RESTART_WHILE_AUTO_REPEAT = 202;
    /**
     * 播放开始之前，加载信息
     */
    public static final int INFO_WHAT_PLAYBACK_PREPARING = 2;

    /**
     * Engine media objects recycled and cleared by reset(); createVisualObjects empties this list
     * at the start of every build.
     */
    private List<MediaObject> mediaObjects = new ArrayList<MediaObject>();
    /**
     * One MediaObjectGroup per converted scene, in scene order, rebuilt by each
     * createVisualObjects call. getTransitions joins entry i to entry i+1, so this list must be
     * filled before transitions are created.
     */
    private List<VisualMediaObject> visualObjects = new ArrayList<VisualMediaObject>();
    /**
     * Output length limit in milliseconds, set by setExportDuration; 0 means no limit.
     * createVisualObjects stops taking scenes once the running timeline reaches it. For example,
     * 2500 keeps adding scenes until 2.5 s of timeline is filled.
     */
    private int exportDuration = 0;
    /**
     * Looked up through RdVECore.getMvInfo by addMediaObjects at each build; reset() sets it back
     * to 0.
     */
    private int mvId = 0;
    /**
     * Passed to both MV object queries in addMediaObjects so that the MV's own audio can be left
     * out of the built project.
     */
    private boolean removeMvMusic = false;

    public void removeMVMusic(boolean value) {
        removeMvMusic = value;
    }

    public void setMV(int id) {
        mvId = id;
    }

    public int getCurrentMVId() {
        return mvId;
    }

    /**
     * Returns this unchanged, so it can sit inside a call chain without effect.
     */
    public VirtualVideo setConfiguration() {
        return this;
    }

    /**
     * Mutable output size built on the engine's OutputSize. The shared size field is an instance
     * that getMediaObjectOutSize overwrites with the computed output dimensions.
     */
    public static class Size extends EnhanceVideoEditor.OutputSize {
        public Size(int width, int height) {
            super(width, height);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public void set(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * 获取宽高最大值
         *
         * @return 最大值
         */
        public int max() {
            // The longer edge. getMediaObjectOutSize treats a positive value as the requested long
            // edge of the output, so seeding only one dimension (e.g. 1080x0) is enough.
            return Math.max(width, height);
        }

        @Override
        public String toString() {
            return super.toString() + " w:" + width + ",h:" + height;
        }
    }

    /**
     * 把背景音乐加入到视频中
     *
     * @param path          音频文件路径
     * @param start         音频的开始截取时间 单位s
     * @param end           音频的结束截取时间 单位s
     * @param musicMixLevel 音量
     * @return Music
     * @throws InvalidArgumentException <p>参数无效
     */
    public Music addMusic(String path, float start, float end, int musicMixLevel) throws InvalidArgumentException {
        // Trims the source to start..end seconds and leaves the timeline at 0..0, which
        // addMusic(Music, boolean) accepts as a valid range. Speed is 1.0, the filter is normal
        // and the track is not counted as MV music.
        return buildMusic(path, start, end, 0, 0, musicMixLevel, 1.0F, MusicFilterType.MUSIC_FILTER_NORMAL, false);
    }

    /**
     * Takes the whole source (trim 0..0) and places it at timelineStart..timelineEnd seconds with
     * the given speed; isMv picks which audio list receives it.
     */
    public Music addMusic(String path, float timelineStart, float timelineEnd, int musicMixLevel, float musicSpeed, boolean isMv)
            throws InvalidArgumentException {
        return buildMusic(path, 0, 0, timelineStart, timelineEnd, musicMixLevel, musicSpeed, MusicFilterType.MUSIC_FILTER_NORMAL,
                isMv);
    }


    /**
     * Full form: trim range and timeline range in seconds, mix level, speed and MV flag, all
     * forwarded unchanged to buildMusic.
     */
    public Music addMusic(String path, float start, float end, float timelineStart, float timelineEnd,
                          int musicMixLevel, float musicSpeed, boolean isMv) throws InvalidArgumentException {
        return buildMusic(path, start, end, timelineStart, timelineEnd, musicMixLevel, musicSpeed,
                MusicFilterType.MUSIC_FILTER_NORMAL, isMv);
    }

    /**
     * Trimmed music mixed at channelFactor, fading in and out (seconds). Music holds no per-channel
     * gain, so the gains are not applied.
     */
    public Music addMusic(String path, float start, float end, float leftGain, float rightGain,
                          int channelFactor, float fadeIn, float fadeOut) throws InvalidArgumentException {
        Music music = addMusic(path, start, end, channelFactor);
        music.setFadeInOut(fadeIn, fadeOut);
        return music;
    }

    /**
     * As above with one fade for both ends. Music holds no gain or loop setting, so leftGain,
     * rightGain and looping are not applied.
     */
    public Music addMusic(String path, float start, float end, float leftGain, float rightGain,
                          int channelFactor, boolean looping, float fade) throws InvalidArgumentException {
        return addMusic(path, start, end, leftGain, rightGain, channelFactor, fade, fade);
    }

    /**
     * Copies every setting onto a new Music and registers it through addMusic(Music, boolean),
     * which converts seconds to milliseconds. The Music is returned even when its timeline was
     * rejected there and nothing was added.
     */
    private Music buildMusic(String path, float start, float end, float timelineStart, float timelineEnd,
                             int musicMixLevel, float musicSpeed, MusicFilterType type, boolean isMv)
            throws InvalidArgumentException {
        Music music = createMusic(path);
        music.setTimeRange(start, end);
        music.setTimelineRange(timelineStart, timelineEnd);
        music.setMixFactor(musicMixLevel);
        music.setSpeed(musicSpeed);
        music.setMusicFilter(type);
        addMusic(music, isMv);
        return music;
    }

    /**
     * Registers the track as ordinary background music, not MV music.
     */
    public VirtualVideo addMusic(Music vmusic) throws InvalidArgumentException {
        return addMusic(vmusic, false);
    }

    /**
     * Engine audio for ordinary music. setMusicMixFactor changes only this list. clearMusic and
     * reset() recycle these objects, so they must not be reused after either call.
     */
    final private List<AudioObject> musicAudios = new ArrayList<AudioObject>();
    /**
     * Engine audio for MV music. setMusicFilter and setOriginalMixFactor reach this list, and
     * every build adds it to the engine before musicAudios.
     */
    final private List<AudioObject> mvMusicAudios = new ArrayList<AudioObject>();

    /**
     * 把背景音乐加入到视频中
     *
     * @param vmusic Music
     * @param isMv   是否为MV配乐
     */
    public VirtualVideo addMusic(Music vmusic, boolean isMv) throws InvalidArgumentException {
        // The engine decides the media kind from the file. Anything other than an AudioObject,
        // including a null result, is rejected with InvalidArgumentException.
        MediaObject mediaObject = EnhanceVideoEditor.createMediaObject(null, vmusic.getMusicPath(), true);

        if (mediaObject == null || !(mediaObject instanceof AudioObject))
            throw new InvalidArgumentException("Add invalid music..");

        AudioObject audioObject = (AudioObject) mediaObject;

        audioObject.setTimeRange(toMillis(vmusic.getTrimStart()), toMillis(vmusic.getTrimEnd()));

        audioObject.setTimelineRange(toMillis(vmusic.getTimelineStart()),
                toMillis(vmusic.getTimelineEnd()));
        // A timeline is accepted when from < to, or when both ends are 0. For example, 0..0 and
        // 2000..5000 are accepted, while 5000..5000 and 3000..2000 are only logged: nothing is
        // added to any list and the Music stays unbound.
        if (audioObject.getTimelineFrom() < audioObject.getTimelineTo()
                || (audioObject.getTimelineTo() == audioObject.getTimelineFrom() && audioObject.getTimelineFrom() == 0)) {
            audioObject.setMixFactor(vmusic.getMixFactor());
            audioObject.setSpeed(vmusic.getSpeed());
            audioObject.setFadeInOut(toMillis(vmusic.getFadeIn()),
                    toMillis(vmusic.getFadeOut()));
            audioObject.setAudioFilterType(vmusic.getMusicFilter().ordinal());
            // Binding lets clearMusic and reset() detach the Music from the AudioObject before
            // that object is recycled.
            vmusic.setAudioObject(audioObject);
            if (isMv) {
                mvMusicAudios.add(audioObject);
            } else
                musicAudios.add(audioObject);
            // musics holds every accepted Music whatever its list, and
            // setMusicFilter(MusicFilterType) walks it.
            musics.add(vmusic);
        } else {
            Log.e(TAG, "addMusic invalid timeline: " + audioObject.getTimelineFrom() + ","
                    + audioObject.getTimelineTo());
        }

        return this;
    }

    /**
     * @param item 段落
     * @return VirtualVideo
     */
    public synchronized VirtualVideo addScene(Scene item) {
        // Clears any ImageObject bindings left on the scene's media, so the next build starts from
        // the media settings and not from engine objects tied to an earlier build.
        scenes.add(item);
        List<com.rd.vecore.models.MediaObject> list = item.getAllMedia();
        for (int i = 0; list != null && i < list.size(); i++) {
            com.rd.vecore.models.MediaObject mediaObject = list.get(i);
            mediaObject.bindImageObjectInternal(null);
            mediaObject.bindImageObjectListInternal(null);
        }
        return this;
    }

    /**
     * 设置单个字幕效果。
     *
     * @param item 效果对象
     * @return VirtualVideo
     */
    public VirtualVideo addSubtitle(SubtitleObject item) {
        // Stored only; it becomes a SubtitleEffectsObject at the next build, or right away through
        // updateSubtitleObject.
        subtitles.add(item);
        return this;
    }

    /**
     * 设置字幕效果
     *
     * @param item 效果对象
     * @return VirtualVideo
     */
    public VirtualVideo addCaption(CaptionObject item) {
        // Stored only; its subtitles become engine objects at the next build or through
        // updateCaption.
        captions.add(item);
        return this;
    }

    /**
     * 当前项目的时长，单位：秒
     * NOTE ：段落之间的转场时长不计入
     *
     * @return 当前所有视频文件的时长
     */
    public float getDuration() {
        // Adds each scene's duration and subtracts the outgoing transition when it overlaps.
        // Example: scenes of 3 s, 4 s and 2 s, the first with a 1 s overlap transition and the
        // second with a blink-white one, give (3-1) + 4 + 2 = 8 s. The last scene never loses
        // time.
        float total = 0;
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = scenes.get(i);
            float translen = 0;
            if (i < scenes.size() - 1) {

                Transition trans = scene.getTransition();
                Scene next = scenes.get(i + 1);
                // Same rule as in createVisualObjects. Both neighbours must last at least 0.5 s,
                // and blink, null and absent transitions never shorten the timeline. Keep the two
                // copies in step, or the computed duration and the built clips will disagree.
                if (scene.getDuration() >= 0.5 && next.getDuration() >= 0.5
                        && (trans != null
                        && trans.getType() != TransitionType.TRANSITION_BLINK_WHITE
                        && trans.getType() != TransitionType.TRANSITION_BLINK_BLACK
                        && trans.getType() != TransitionType.TRANSITION_NULL)) {
                    translen = trans.getDuration();
                }
            }
            total += (scene.getDuration() - translen);
        }
        return total;
    }

    /**
     * 创建段落
     *
     * @return Scene
     */
    public static Scene createScene() {
        return new Scene();
    }

    /**
     * 创建音频文件
     *
     * @param path 音频文件路径
     * @return Music
     */
    public static Music createMusic(String path) {
        return new Music(path);
    }

    /**
     * Noise-reduction level 0..3, set through setAudioNsLevel and applied to the export editor and
     * the preview view only when they are built.
     */
    private int audioNsLevel;

    /**
     * Set true by build(VirtualVideoView) and cleared only by reset(); export refuses to run while
     * it is true.
     */
    private boolean playing;

    /**
     * Engine video objects that the clip converters fill during createVisualObjects. The mix and
     * filter setters act on this list, so they only reach clips from the latest build.
     */
    private List<VideoObject> videoObjects = new ArrayList<VideoObject>();

    /* All Music. */
    private List<Music> musics = new ArrayList<Music>();

    /**
     * Groups the same EffectResource instances held in effects by type, so clearEffect can drop
     * one type without scanning the whole list.
     */
    private Map<EffectType, List<EffectResource>> effectsByType = new HashMap<EffectType, List<EffectResource>>();
    /**
     * Effects in the order they were added. That order matters: collectEffectIntervals lets later
     * effects of other types trim earlier ones, and createVisualObjects applies only the first
     * speed-range effect.
     */
    private List<EffectResource> effects = new ArrayList<EffectResource>();
    /**
     * Engine animation effects owned by this object; updateEffects and reset() recycle them.
     */
    private List<AnimationEffects> animationEffects = new ArrayList<AnimationEffects>();

    /**
     * 添加视频效果
     *
     * @param type      效果类型
     * @param timeStart 起始时间
     * @param timeEnd   结束时间
     * @param values    参数
     * @return VirtualVideo
     * @throws InvalidArgumentException 检查参数异常
     */
    public VirtualVideo addEffect(EffectType type, float timeStart, float timeEnd, Object... values) throws InvalidArgumentException {
        // A null type is ignored silently and still returns this. Each resource is put into both
        // effects and effectsByType, so the two stay consistent for clearEffect.
        if (type != null) {
            EffectResource resource = new EffectResource(type, timeStart, timeEnd, values);
            effects.add(resource);
            List<EffectResource> list;
            if (effectsByType.containsKey(type))
                list = effectsByType.get(type);
            else
                list = new ArrayList<EffectResource>();
            list.add(resource);
            effectsByType.put(type, list);
        }
        return this;
    }

    /**
     * Project scenes in timeline order; the index is also used to find each scene's transition
     * partner.
     */
    private List<Scene> scenes = new ArrayList<Scene>();

    private List<SubtitleObject> subtitles = new ArrayList<SubtitleObject>();

    private List<CaptionObject> captions = new ArrayList<CaptionObject>();

    /**
     * 添加水印。
     *
     * @param watermark 水印
     * @return VirtualVideo
     * @see Watermark
     * @deprecated 使用{@link #setWatermark(Watermark)}代替
     */
    @Deprecated
    public VirtualVideo addWatermark(Watermark watermark) {
        setWatermark(watermark);
        return this;
    }

    /**
     * Used at export only when no watermarkBuilder is set.
     */
    private Watermark watermark;

    /**
     * 添加水印。
     *
     * @param watermark 水印
     * @return VirtualVideo
     */
    public VirtualVideo setWatermark(Watermark watermark) {
        this.watermark = watermark;
        return this;
    }

    /**
     * Takes precedence over watermark at export: its view is saved to its path and used as an
     * image watermark.
     */
    private WatermarkBuilder watermarkBuilder;

    /**
     * 添加水印。
     *
     * @param watermarkBuilder 水印
     * @return VirtualVideo
     */
    public VirtualVideo setWatermark(WatermarkBuilder watermarkBuilder) {
        this.watermarkBuilder = watermarkBuilder;
        return this;
    }

    /**
     * Added by export and by build(VirtualVideoView) through addTrailer.
     */
    private Trailer trailer;

    /**
     * <p>追加片尾 </p>
     *
     * @param trailer 参考{@link Trailer}
     * @return VirtualVideo
     */
    public VirtualVideo setTrailer(Trailer trailer) {
        this.trailer = trailer;
        return this;
    }

    /**
     * 清除指定的视频效果。
     *
     * @param type 效果类型
     * @return VirtualVideo
     */
    public VirtualVideo clearEffect(EffectType type) {
        // Removes that type's resources from the flat list by identity, then empties the grouped
        // list and keeps the key. A preview only sees the change after updateEffects.
        if (effectsByType.containsKey(type)) {
            List<EffectResource> list = effectsByType.get(type);
            if (list != null) {
                for (EffectResource resource : list) {
                    effects.remove(resource);
                }
                list.clear();
            }
        }
        return this;
    }

    /**
     * 清除全部视频效果
     *
     * @return VirtualVideo
     */
    public VirtualVideo clearEffects() {
        // Clears only the resource lists. Engine effects already built stay in animationEffects
        // until updateEffects or reset() recycles them.
        effectsByType.clear();
        effects.clear();
        return this;
    }

    /**
     * 清除配乐
     *
     * @return VirtualVideo
     */
    public VirtualVideo clearMusic() {
        // Recycles both audio lists and detaches every Music from its AudioObject, so no model
        // keeps a reference to a recycled object.
        for (AudioObject audioObject : mvMusicAudios) {
            audioObject.recycle();
        }
        mvMusicAudios.clear();
        for (AudioObject audioObject : musicAudios) {
            audioObject.recycle();
        }
        musicAudios.clear();
        for (Music vmusic : musics) {
            vmusic.setAudioObject(null);
        }
        musics.clear();
        return this;
    }

    /**
     * 为视频添加滤镜
     *
     * @param id 滤镜效果ID
     * @return 设置成功返回true，否则返回false
     */
    public boolean changeFilter(int id) {
        // Wraps the id in a one-item list; it returns false only when changeFilterList throws.
        List<VisualFilterConfig> list = new ArrayList<>();
        list.add(new VisualFilterConfig(id));
        boolean load = true;
        try {
            changeFilterList(list);
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            load = false;
        }
        return load;
    }

    /**
     * The filter set applied most recently. Only scenes present at the time of the call receive
     * it.
     */
    private List<VisualFilterConfig> filterConfigs = new ArrayList<>();

    /**
     * 改变一组滤镜效果。
     *
     * @param configs 滤镜配置信息
     * @throws InvalidArgumentException
     */
    @Override
    public void changeFilterList(List<VisualFilterConfig> configs) throws InvalidArgumentException {
        // Copies the entries into filterConfigs. A null or empty argument clears the stored
        // configs but leaves every scene's current filter unchanged.
        if (filterConfigs == null)
            filterConfigs = new ArrayList<>();
        else
            filterConfigs.clear();

        for (int i = 0; configs != null && i < configs.size(); i++) {
            filterConfigs.add(configs.get(i));
        }
        if (configs != null && configs.size() > 0) {
            for (int i = 0; i < scenes.size(); i++) {
                scenes.get(i).changeFilterList(filterConfigs);
            }
        }
    }

    @Override
    public void changeFilter(int id, float... values) throws InvalidArgumentException {
        if (filterConfigs == null)
            filterConfigs = new ArrayList<>();
        else
            filterConfigs.clear();

        filterConfigs.add(new VisualFilterConfig(id, values));

        // Replaces the stored set with this single filter and passes id and values to every
        // current scene.
        for (int i = 0; i < scenes.size(); i++) {
            scenes.get(i).changeFilter(id, values);
        }
    }

    @Override
    public void changeFilter(VisualFilterConfig config) throws InvalidArgumentException {
        if (filterConfigs == null)
            filterConfigs = new ArrayList<>();
        else
            filterConfigs.clear();

        filterConfigs.add(config);
        for (int i = 0; i < scenes.size(); i++) {
            scenes.get(i).changeFilter(config);
        }
    }

    /**
     * Snapshot editor, created lazily by buildEditor and reset on reuse; reset() releases it.
     */
    private EnhanceVideoEditor editor;
    /**
     * Export editor. onSavePost and reset() release it and set it to null, so each export starts
     * with a new one.
     */
    private EnhanceVideoEditor exportEditor;

    /**
     * @param context 生成对象
     * @return VirtualVideo
     * @throws InvalidStateException 无效状态
     * @see #getSnapshot(float, Bitmap)
     * @deprecated
     */
    @Deprecated
    public VirtualVideo build(Context context) throws InvalidStateException {
        // Builds only the snapshot editor, not a playback view.
        return buildEditor(context, false);
    }

    /**
     * Snapshot
     *
     * @param context      {@link Context}
     * @param isSnapshotEx 多文件快照模式；存在组合模式的段落时自动开启
     * @return VirtualVideo
     * @throws InvalidStateException
     */
    private synchronized VirtualVideo buildEditor(Context context, boolean isSnapshotEx) throws InvalidStateException {
        // Checks that the core is initialized, reuses the editor after reset(), and zeroes size so
        // that getMediaObjectOutSize falls back to a 640-pixel long edge. It feeds the editor with
        // the aspectRatio field, turns on multi-file snapshot mode whenever a scene uses
        // combination mode, and prepares the editor with the computed width/height ratio.
        if (!RdVECore.isInitialized()) {
            LogUtil.e("RdVECore  not be initialized.................");
            throw new InvalidStateException("RdVECore  not be initialized.");
        }
        if (editor == null)
            editor = new EnhanceVideoEditor(context);
        else
            editor.reset();
        size.set(0, 0);

        prepareEditor(editor, aspectRatio, false, false);
        if (!isSnapshotEx) {
            for (Scene scene : scenes) {
                //多文件模式
                if (scene.getPermutationMode() == PermutationMode.COMBINATION_MODE) {
                    isSnapshotEx = true;
                    break;
                }
            }
        }
        registerCustomFilters(editor);
        editor.setSnapshotExMode(isSnapshotEx);
        editor.prepare(true, (float) size.getWidth() / size.getHeight());
        return this;
    }

    /**
     * Registers each custom filter path known to RdVECore with the given editor. The mapping from
     * the caller's id to the engine id is only logged, not stored.
     */
    static void registerCustomFilters(VideoEditorCore editor) {
        android.util.SparseArray<String> map = RdVECore.getCustomFilterPaths();
        for (int i = 0; i < map.size(); i++) {
            int id = map.keyAt(i);
            int nativeId = editor.registerCustomFilter(map.valueAt(i));
            Log.d(TAG, "FilterId:" + id + "," + nativeId);
        }
    }

    /**
     * 获取当前时间戳下的帧视图。
     *
     * @param context   上下文
     * @param time      时间戳，时间线起始位置为0，如：获取0.1秒的帧视图，time= 0.1F;
     * @param bmp       用于绘制图像
     * @param isHardKey 快照模式
     * @return 成功返回true
     */
    public synchronized boolean getSnapshot(Context context, float time, Bitmap bmp, boolean isHardKey) {
        // Builds the editor lazily, passing isHardKey as the multi-file snapshot flag. Once an
        // editor exists, isHardKey has no further effect until reset(). The time is truncated to
        // milliseconds, e.g. 0.1 s becomes 100.
        if (editor == null) {
            if (context != null) {
                try {
                    buildEditor(context, isHardKey);
                } catch (InvalidStateException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                Log.w(TAG, "Context is null while snapshot`s not built.");
                return false;
            }
        }
        return editor.getSnapshot((int) (time * 1000), bmp);
    }

    /**
     * @param time 时间戳，时间线起始位置为0，如：获取0.1秒的帧视图，time= 0.1F;
     * @param bmp  用于绘制图像
     * @return 成功返回true
     * @deprecated Please use {@link #getSnapshot(Context, float, Bitmap)}
     */
    @Deprecated
    public boolean getSnapshot(float time, Bitmap bmp) {
        // Passes a null context, so this returns false unless an editor was already built.
        return getSnapshot(null, time, bmp);
    }

    /**
     * @param context 上下文
     * @param time    时间戳，时间线起始位置为0，如：获取0.1秒的帧视图，time= 0.1F;
     * @param bmp     用于绘制图像
     * @return 成功返回true
     */
    public boolean getSnapshot(Context context, float time, Bitmap bmp) {
        return getSnapshot(context, time, bmp, false);
    }

    /**
     * 获取视频快照
     *
     * @param filePath 路径
     * @param secsTime 秒数
     * @param bmp      数据接收者
     * @return true 成功
     */
    public static boolean getSnapShot(String filePath, float secsTime, Bitmap bmp) {
        // Reads a frame straight from a media file without building a project; the seconds are
        // truncated to milliseconds.
        return EnhanceVideoEditor.getSnapshot(filePath, bmp, (int) (1000 * secsTime), false);
    }

    /**
     * 获取快照
     *
     * @param filePath  路径
     * @param secsTime  秒数
     * @param bmp       数据接收者
     * @param isHardKey 快照模式
     * @return true 成功
     */
    public static boolean getSnapShot(String filePath, float secsTime, Bitmap bmp, boolean isHardKey) {
        return EnhanceVideoEditor.getSnapshot(filePath, bmp, (int) (1000 * secsTime), isHardKey);
    }

    /**
     * 提取视频截图并保存到文件
     *
     * @param inputpath  输入地址
     * @param outputpath 输出地址
     * @param secsTime   时间
     * @param width      宽度 小于等于0,使用视频宽度
     * @param height     高度 小于等于0,使用视频高度
     * @return true/false
     */
    public static boolean getSnapShot(String inputpath, String outputpath, float secsTime, int width, int height) {
        // Empty paths fail at once. A non-positive width or height makes both dimensions come from
        // the file's own video size. A negative time becomes 0.1 s, while 0 stays 0.
        if (inputpath == null || inputpath.isEmpty() || outputpath == null || outputpath.isEmpty())
            return false;
        if (width <= 0 || height <= 0) {
            VideoInfo2 vInfo = new VideoInfo2();
            EnhanceVideoEditor.getMediaInfo(inputpath, vInfo, null);
            width = vInfo.getVideoWidth();
            height = vInfo.getVideoHeight();
        }
        if (secsTime < 0)
            secsTime = 0.1F;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (EnhanceVideoEditor.getSnapshot(inputpath, bitmap, (int) (1000 * secsTime), false)) {
            try {
                // getFileExtension returns the extension with its leading dot
                boolean isPng = ".png".equals(getFileExtension(outputpath));
                BitmapUtils.saveBitmapToFile(bitmap, isPng, 80, outputpath);
                return true;
            } catch (IOException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Uses the quick, not the exact, duration calculation.
     */
    public static float getMediaInfo(String filePath, VideoConfig outVideoConfig) {
        return getMediaInfo(filePath, outVideoConfig, false);
    }

    /**
     * 获取视频文件的信息
     *
     * @param filePath                  文件地址
     * @param outVideoConfig            传出参数，接受返回值
     * @param isComputeAccurateDuration 是否精确计算时长
     * @return 时长
     */
    public static float getMediaInfo(String filePath, VideoConfig outVideoConfig, boolean isComputeAccurateDuration) {
        return EditorHelper.getMediaDuration(filePath, outVideoConfig, isComputeAccurateDuration);
    }


    /**
     * 获取输出的尺寸大小
     *
     * @param scens  {@link Scene}
     * @param aspect 宽高比
     * @param output 输出尺寸
     * @return 所有素材的时间
     */
    public static float getMediaObjectOutSize(List<Scene> scens, float aspect, Size output) {
        return getMediaObjectOutSize(scens, aspect, output, false, false);
    }

    /**
     * @param scenes             {@link Scene}
     * @param aspect             宽高比
     * @param output             输出尺寸
     * @param isMaxAspect        是否使用最优化的宽高比的选择策略
     * @param isAutoMinimumValue 是否自动计算
     * @return 总长
     */
    public static float getMediaObjectOutSize(List<Scene> scenes, float aspect, Size output, boolean isMaxAspect, boolean isAutoMinimumValue) {
        // The target long edge is 640 unless output already has a positive side.
        // build(VirtualVideoView), for example, seeds it with the screen width, such as 1080. The
        // engine writes the result into output and receives a copy of the scene list.
        int outsize = 640;
        if (output.max() > 0)
            outsize = output.max();
        return EnhanceVideoEditor.getMediaObjectOutSize(new ArrayList<>(scenes), output, aspect, outsize, isMaxAspect, isAutoMinimumValue);
    }

    /**
     * 保存生成视频
     *
     * @param context        编码上下文
     * @param filePath       文件路径。
     * @param exportConfig   导出配置。
     * @param exportListener 导出监听器。
     * @return VirtualVideo
     */
    public VirtualVideo export(Context context, final String filePath, final VideoConfig exportConfig,
                               final ExportListener exportListener) {
        // Reports an uninitialized core to the listener as WHAT_EDITOR_NO_INITIALIZED. Every later
        // path calls the listener without a null check, so a listener is required from there on. A
        // preview-bound instance throws instead of exporting.
        if (!RdVECore.isInitialized()) {
            LogUtil.e("RdVECore not be initialized.................");
            if (exportListener != null) {
                exportListener.onExportEnd(WHAT_EDITOR_NO_INITIALIZED);
            }
            return this;
        }
        if (playing)
            throw new IllegalArgumentException("Current object using for playback,Please create new one!");

        // onSavePost releases and nulls exportEditor, so every later export creates a new one.
        // Custom filters are registered after the reset below.
        if (null == exportEditor) {
            exportEditor = new EnhanceVideoEditor(context);
        }

        // The authorization check runs before the editor reset, and RdAuth.exportEnable() is
        // checked again during and after saving.
        RdAuth.checkExport();

        // 重置editor
        exportEditor.reset();
        registerCustomFilters(exportEditor);
        // 加载editor数据源，准备保存

        try {
            boolean isAutoMinimumValue = false;
            // Both branches give the same result: when no complete size is given, or the aspect
            // ratio is 0, the config's square-size flag decides whether the engine picks the
            // minimum size itself.
            if (exportConfig.getVideoWidth() <= 0 || exportConfig.getVideoHeight() <= 0)// 未指定大小时，计算大小
            {
                isAutoMinimumValue = exportConfig.isCalcSquareSize();
            } else if (exportConfig.getAspectRatio() == 0) {
                isAutoMinimumValue = exportConfig.isCalcSquareSize();
            }
            // The requested size seeds the shared size, so its longer side becomes the target
            // edge. 1280x720, for example, asks for a 1280 long edge. prepareEditor then
            // overwrites size with the size actually computed, which is written back into the
            // config.
            size.set(exportConfig.getVideoWidth(), exportConfig.getVideoHeight());
            exportEditor.setAudioNsLevel(audioNsLevel);
            // The hardware-encoder flag travels through prepareEditor into the isMaxAspect
            // argument of getMediaObjectOutSize.
            prepareEditor(exportEditor, exportConfig.getAspectRatio(), isAutoMinimumValue, exportConfig.isEnableHWEncoder());
            exportConfig.setVideoSize(size.getWidth(), size.getHeight());
        } catch (InvalidStateException e) {
            e.printStackTrace();
            exportListener.onExportEnd(RESULT_CORE_ERROR_UNKNOWN);
            return this;
        }


        // The builder's view is first saved to its path, then loaded from there like an ordinary
        // image watermark with the builder's show rect.
        if (watermarkBuilder != null) {
            // 根据水印创建param
            EditorHelper.saveWatermark(watermarkBuilder.getView(), watermarkBuilder.getPath());

            Watermark watermark = new Watermark(watermarkBuilder.getPath());
            watermark.setShowRect(watermarkBuilder.getShowRect());
            addWatermarkSource(watermark, exportEditor);
        } else if (null != watermark) {
            // 根据水印创建param
            addWatermarkSource(watermark, exportEditor);
        }

        if (null != trailer)// 追加片尾
        {
            addTrailer(exportEditor);
        }

        VideoInfo2 info = exportConfig.getVideoConfiguration();

        // The negative-result check below runs on the value returned here; progress, cancellation
        // and completion arrive through this callback.
        int result = exportEditor.save(filePath, exportConfig.getVideoDescription(), info,
                exportConfig.getAudioConfiguration(), false, new EnhanceVideoEditor.OnSaveListener() {

                    // Once set, later onSaving calls skip the listener, so cancelSave is requested
                    // at most once per export.
                    private boolean isCancelSave;

                    @Override
                    public void onSaveStart(EnhanceVideoEditor editor) {
                        exportListener.onExportStart();
                    }

                    @Override
                    public void onSaving(EnhanceVideoEditor editor, int totalTime, int progressTime) {
                        if (!isCancelSave) {
                            // A false return from the listener cancels the export, and so does an
                            // export permission that is withdrawn mid-export.
                            if (!exportListener.onExporting(totalTime, progressTime)) {
                                isCancelSave = true;
                                exportEditor.cancelSave();
                            }
                            if (!RdAuth.exportEnable()) {
                                isCancelSave = true;
                                exportEditor.cancelSave();
                            }
                        }
                    }

                    @Override
                    public void onSavePost(EnhanceVideoEditor editor, int err) {
                        // 处理结果
                        if (exportEditor != null) {
                            exportEditor.release();
                            exportEditor = null;
                        }

                        if (RdAuth.exportEnable()) {
                            exportListener.onExportEnd(err);
                        } else {
                            android.util.Log.e(TAG, "onSavePost: " + RdAuth.exportFailedMsg());
                            exportListener.onExportEnd(RESULT_APPVERIFY_ERROR);
                        }
                    }
                });
        // Any negative start code (below RESULT_SUCCESS, which is 0) is passed to the listener
        // directly, e.g. RESULT_EDITOR_NO_MEDIA (-9).
        if (result < RESULT_SUCCESS) {
            exportListener.onExportEnd(result);
        }
        return this;
    }

    /**
     * 保存生成视频
     *
     * @param context        编码上下文
     * @param filePath       文件路径。
     * @param exportConfig   导出配置。
     * @param exportListener 导出监听器。
     * @see #export(Context, String, VideoConfig, ExportListener)
     * @deprecated
     */
    @Deprecated
    public void save(final Context context, final String filePath, final VideoConfig exportConfig,
                     final ExportListener exportListener) {
        export(context, filePath, exportConfig, exportListener);
    }

    /**
     * @deprecated 使用{@link #cancelExport()}
     */
    @Deprecated
    public void cancelSave() {
        cancelExport();
    }

    /**
     * 取消导出。
     *
     * @return VirtualVideo
     */
    public VirtualVideo cancelExport() {
        // Does nothing when no export is running, or after onSavePost has released the editor.
        if (exportEditor != null) {
            exportEditor.cancelSave();
        }
        return this;
    }

    /**
     * Skips a missing or empty path without error. The image's own size comes from the media
     * probe, and the placement is computed against the current output size, so prepareEditor must
     * have set size first.
     */
    private void addWatermarkSource(Watermark watermark, EnhanceVideoEditor exportEditor) {
        if (watermark.getPath() == null || TextUtils.isEmpty(watermark.getPath())
                || (!new File(watermark.getPath()).exists())) {
            return;
        }

        // 根据图片生成SubtitleEffectsObject，添加到Editor中
        VideoInfo2 info = new VideoInfo2();
        EnhanceVideoEditor.getMediaInfo(watermark.getPath(), info, null);

        int width = info.getVideoWidth();
        int height = info.getVideoHeight();

        RectF inputRect = watermark.getShowRect();
        SubtitleEffectsObject watermarkObject = new SubtitleEffectsObject(watermark.getPath(), width, height);
        Rect targetRect = new Rect();
        // Default mode: the rect's right/bottom scale the image size and its left/top place it in
        // the free space. With output 1280x720, a 200x100 image and rect (1, 0, 0.5, 0.5), the
        // image becomes 100x50 at left (1280-100)*1 = 1180, top 0, i.e. (1180, 0, 1280, 50).
        if (watermark.getShowMode() == Watermark.MODE_DEFAULT) {
            int left = 0;
            int top = 0;
            if (inputRect != null) {
                if (inputRect.right > 0) {
                    width = (int) (width * inputRect.right);
                }

                if (inputRect.bottom > 0) {
                    height = (int) (height * inputRect.bottom);
                }

                left = (int) ((size.getWidth() - width) * inputRect.left);
                top = (int) ((size.getHeight() - height) * inputRect.top);

            }
            targetRect.set(left, top, left + width, top + height);
            watermarkObject.setLayoutMode(0);
        } else {
            int left = 0;
            int top = 0;

            int right = width;
            int bottom = height;
            // Custom modes read the rect as fractions of the output. With 1280x720, (0.1, 0.1,
            // 0.3, 0.2) gives (128, 72, 384, 144). Without a rect, the image keeps its native size
            // at the origin.
            if (inputRect != null) {
                left = (int) (size.getWidth() * inputRect.left);
                top = (int) (size.getHeight() * inputRect.top);
                right = (int) (size.getWidth() * inputRect.right);
                bottom = (int) (size.getHeight() * inputRect.bottom);
            }

            targetRect.set(left, top, right, bottom);

            if (watermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_NONE) {
                watermarkObject.setLayoutMode(0);
            } else if (watermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_EXPANDING) {
                watermarkObject.setLayoutMode(2);
            } else {
                watermarkObject.setLayoutMode(1);
            }
        }

        watermarkObject.setShowRectangle(targetRect, targetRect, width, height);

        watermarkObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        int start = (int) (1000 * watermark.getStartTime());
        // The end is never earlier than the project duration. A watermark from 0 to 0 on an 8 s
        // project therefore covers 0..8000 ms.
        int end = (int) (1000 * Math.max(watermark.getEndTime(), getDuration()));
        watermarkObject.setTimelineRange(start, end);

        exportEditor.addDataSource(watermarkObject);
    }

    /**
     * Every trailer time is a negative millisecond offset. With a 0.5 s fade and a 2 s trailer,
     * the first effect starts at -2500 with a 500 ms fade-in, the second at -2000, and the image
     * covers -2000..0 with a 500 ms fade-in. Failures in the two effects are caught, so the image
     * is still added.
     */
    private void addTrailer(VideoEditorCore mEditor) {
        if (null != trailer.getPath()) {
            ImageObject io = (ImageObject) EnhanceVideoEditor.createMediaObject(trailer.getPath());
            if (null != io) {
                try {
                    AnimationEffects effect = new AnimationEffects(65537,
                            -(int) (1000 * (trailer.getFadeDuration() + trailer.getTrailerDuration())), 0);
                    effect.setFadeInOut((int) (trailer.getFadeDuration() * 1000), 0);
                    mEditor.addDataSource(effect);

                    AnimationEffects effectWhite = new AnimationEffects(4097,
                            -(int) (1000 * trailer.getTrailerDuration()), 0);
                    mEditor.addDataSource(effectWhite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SubtitleEffectsObject watermarkObject = new SubtitleEffectsObject(trailer.getPath(), io.getWidth(),
                        io.getHeight());
                watermarkObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
                int start = -(int) (1000 * trailer.getTrailerDuration());
                int end = 0;
                watermarkObject.setTimelineRange(start, end);
                watermarkObject.setSmartFadeInOut(true);
                watermarkObject.setLayoutMode(1);
                watermarkObject.setFadeInOut((int) (trailer.getFadeDuration() * 1000), 0);
                mEditor.addDataSource(watermarkObject);
                // The ImageObject was only needed for the image's width and height and is recycled
                // once the subtitle object has them.
                io.recycle();
            }
        }
    }

    /**
     * Recycles every engine object built here, unbinds models, releases both editors and restores
     * default flags. The watermark, watermark builder, trailer, noise level, export duration and
     * size are not reset.
     */
    public synchronized void reset() {
        aspectRatio = 0f;
        playing = false;
        removeMvMusic = false;
        mvId = 0;
        for (VideoObject videoObject : videoObjects) {
            videoObject.recycle();
        }
        videoObjects.clear();

        for (AudioObject audioObject : mvMusicAudios) {
            audioObject.recycle();
        }
        mvMusicAudios.clear();

        for (AudioObject audioObject : musicAudios) {
            audioObject.recycle();
        }
        musicAudios.clear();

        for (AnimationEffects animationEffects : this.animationEffects) {
            animationEffects.recycle();
        }
        this.animationEffects.clear();

        for (Music vmusic : musics) {
            vmusic.setAudioObject(null);
        }

        musics.clear();
        effects.clear();
        effectsByType.clear();
        for (MediaObject mediaObject : mediaObjects) {
            mediaObject.recycle();
        }
        mediaObjects.clear();
        // Bindings are cleared before scenes.clear(), because once the list is gone its media can
        // no longer be reached from here.
        for (int i = 0; i < scenes.size(); i++) {
            List<com.rd.vecore.models.MediaObject> list = scenes.get(i).getAllMedia();
            for (int j = 0; list != null && j < list.size(); j++) {
                com.rd.vecore.models.MediaObject mediaObject = list.get(j);
                mediaObject.bindImageObjectInternal(null);
                mediaObject.bindImageObjectListInternal(null);
            }
        }
        scenes.clear();

        subtitles.clear();
        for (CaptionObject captionObject : captions) {
            captionObject.setTag(null);
        }
        captions.clear();
        for (SubtitleEffectsObject subtitleEffectsObject : subtitleEffects) {
            subtitleEffectsObject.recycle();
        }
        subtitleEffects.clear();
        if (null != exportEditor) {
            exportEditor.release();
            exportEditor = null;
        }

        if (null != editor) {
            editor.release();
            editor = null;
        }

        filterConfigs.clear();
        enableTitlingAndSpEffectOuter = true;
        System.gc();
    }

    /**
     * When true, MV objects go to the engine before subtitle effects; when false, after them.
     * reset() sets it back to true.
     */
    private boolean enableTitlingAndSpEffectOuter = true;

    public void setEnableTitlingAndSpEffectOuter(boolean enable) {
        this.enableTitlingAndSpEffectOuter = enable;
    }

    private static int toMillis(float sec) {
        return ImageObjectLayout.toMillis(sec);
    }

    /**
     * 获取动画效果（{@link EffectType#TREMBLE} ~ {@link EffectType#SPOTLIGHT}）
     *
     * @return List<AnimationEffects>
     */
    private List<AnimationEffects> getAnimationEffects() {
        // Keeps effects whose type ordinal lies between TREMBLE and SPOTLIGHT inclusive, so it
        // depends on the declaration order of EffectType. Two or more are made non-overlapping
        // first; a single one is used as is. Each survivor expands into engine effects that the
        // caller then owns.
        List<AnimationEffects> result = new ArrayList<AnimationEffects>();
        List<EffectResource> oldValues = new ArrayList<EffectResource>();
        List<EffectResource> values = new ArrayList<EffectResource>();
        for (EffectResource r : effects) {
            if (r.getEffectType().ordinal() >= EffectType.TREMBLE.ordinal()
                    && r.getEffectType().ordinal() <= EffectType.SPOTLIGHT.ordinal()) {
                oldValues.add(r);
            }
        }

        if (!collectEffectIntervals(values, oldValues) && oldValues.size() > 0) {
            // 只有一个效果时直接使用
            values.add(oldValues.get(0));
        }
        for (EffectResource resource : values) {
            List<AnimationEffects> list = AnimationDispatcher.createAnimations(resource);
            if (null != list) {
                result.addAll(list);
            }
        }
        return result;
    }

    /**
     * 获取动画字幕属性
     *
     * @return List<SubtitleEffectsObject>
     */
    private List<SubtitleEffectsObject> getSubtitleEffects() {
        // Relies on size being set, since each effect object is laid out against it. Every
        // subtitle maps to one object; every caption maps to lists keyed by subtitle path. The
        // results are also stored as tags so that delete and update can find them later.
        List<SubtitleEffectsObject> result = new ArrayList<SubtitleEffectsObject>();
        for (int i = 0; i < subtitles.size(); i++) {
            SubtitleObject subtitleObject = (SubtitleObject) subtitles.get(i);
            SubtitleEffectsObject se = CaptionEffectUtils.createEffectObject(subtitleObject, size);
            subtitleObject.setTag(se);
            result.add(se);
        }
        captionEffectUtils.setVideoSize(size);
        for (int i = 0; i < captions.size(); i++) {
            CaptionObject captionObject = captions.get(i);

            Map<String, ArrayList<SubtitleEffectsObject>> list = new HashMap<>();
            for (SubtitleObject item : captionObject.getList()) {
                ArrayList<SubtitleEffectsObject> ens = captionEffectUtils
                        .createEffectObjects(item);
                result.addAll(ens);
                list.put(item.getPath(), ens);
            }
            // removeCaptionEffects reads this tag back as a map of path to effect lists.
            captionObject.setTag(list);
            captions.set(i, captionObject);
        }
        return result;
    }

    private CaptionEffectUtils captionEffectUtils = new CaptionEffectUtils();

    /**
     * 转场转为视频特效
     *
     * @return 转场数据
     */
    private List<com.rd.xpk.editor.modal.Transition> getTransitions() {
        // Scene i's transition joins visual groups i and i+1, and only when both last at least 500
        // ms. The duration is truncated, e.g. 0.75 s becomes 750 ms. Unknown types and a gray
        // transition without an alpha path produce nothing. An exception skips only that scene,
        // while a missing partner ends the loop.
        List<com.rd.xpk.editor.modal.Transition> result = new ArrayList<com.rd.xpk.editor.modal.Transition>();
        for (int i = 0; i < scenes.size(); i++) {
            try {
                if (i >= scenes.size()) {
                    break;
                }
                Scene scene = scenes.get(i);
                Transition transition = scene.getTransition();
                if (null != transition) {
                    if (i >= visualObjects.size())
                        break;
                    VisualMediaObject left = visualObjects.get(i);
                    if (i + 1 >= scenes.size() || i + 1 >= visualObjects.size())
                        break;

                    VisualMediaObject right = visualObjects.get(i + 1);

                    if (left.getDuration() >= 500
                            && right.getDuration() >= 500) {
                        int duration = (int) (transition.getDuration() * 1000);
                        com.rd.xpk.editor.modal.Transition t = null;
                        if (transition.getType() == TransitionType.TRANSITION_OVERLAP) {
                            t = new TransitionOverlap(left,
                                    right, duration);
                        } else if (transition.getType() == TransitionType.TRANSITION_BLINK_BLACK) {
                            t = new TransitionBlinkBlack(left,
                                    right, duration);
                        } else if (transition.getType() == TransitionType.TRANSITION_BLINK_WHITE) {
                            t = new TransitionBlinkWhite(left,
                                    right, duration);
                        } else if (transition.getType() == TransitionType.TRANSITION_TO_DOWN) {
                            t = new TransitionDown(left,
                                    right, duration);
                        } else if (transition.getType() == TransitionType.TRANSITION_TO_UP) {
                            t = new TransitionUp(left,
                                    right, duration);
                        } else if (transition.getType() == TransitionType.TRANSITION_TO_LEFT) {
                            t = new TransitionLeft(left,
                                    right, duration);
                        } else if (transition.getType() == TransitionType.TRANSITION_TO_RIGHT) {
                            t = new TransitionRight(left,
                                    right, duration);
                        } else if (transition.getType() == TransitionType.TRANSITION_GRAY
                                && transition.getGrayAlphaPath() != null) {
                            t = new TransitionGray(left, right,
                                    transition.getGrayAlphaPath(), duration);
                        }

                        if (t != null) {
                            result.add(t);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Output size shared by a whole build: getMediaObjectOutSize writes it, and the clip
     * converters, subtitle layout and watermark placement read it.
     */
    private Size size = new Size(0, 0);

    /**
     * Preview aspect ratio stored by build(VirtualVideoView) and reused by buildEditor; reset()
     * sets it back to 0.
     */
    private float aspectRatio = 0.0f;

    /**
     * 加载到播放视图
     *
     * @param view 播放视图
     * @throws InvalidStateException
     */
    public synchronized void build(VirtualVideoView view) throws InvalidStateException {
        // A null view is ignored, and an uninitialized core is reported to the view. A view
        // holding another VirtualVideo is reset before anything is added. The steps end with
        // seekTo(0) and playing = true, which blocks export on this instance.
        if (view == null)
            return;
        if (!RdVECore.isInitialized()) {
            LogUtil.e("RdVECore  not be initialized.................");
            view.handlePlayerError(WHAT_EDITOR_NO_INITIALIZED, 0);
            return;
        }
        if (view.getVirtualVideo() != this) {
            view.reset();
        }

        // Seeding only the width makes the screen width the target long edge for the preview.
        int out = CoreUtils.getMetrics().widthPixels;
        this.size.set(out, 0);

        aspectRatio = view.getPreviewAspectRatio();

        // Must run before createVisualObjects, because the clip converters place media by size.
        getMediaObjectOutSize(scenes, aspectRatio, size);
        List<VisualMediaObject> objects;
        try {
            objects = createVisualObjects(view.getContext());
        } catch (InvalidArgumentException e1) {
            throw new InvalidStateException(e1);
        }
        // The new effects are appended, and the loop further down adds every entry of
        // this.animationEffects to the view, including any kept from earlier builds.
        List<AnimationEffects> animationEffects = getAnimationEffects();
        if (animationEffects.size() > 0) {
            this.animationEffects.addAll(animationEffects);
        }
        visualObjects.addAll(objects);

        if (null != objects) {
            for (VisualMediaObject mediaObject : objects) {
                view.addSource(mediaObject);
            }
        }
        // Needs visualObjects filled by the line above it; run earlier, it would find no pairs.
        List<com.rd.xpk.editor.modal.Transition> transitions = getTransitions();

        List<SubtitleEffectsObject> array = getSubtitleEffects();

        subtitleEffects.clear();
        subtitleEffects.addAll(array);

        int totalDuration = toMillis(getDuration());
        SubtitleEffectsObject watermark;
        if (enableTitlingAndSpEffectOuter) {
            addMediaObjects(view, null);
            for (int i = 0; i < subtitleEffects.size(); i++) {
                watermark = subtitleEffects.get(i);
                // Only effects with a non-empty range that start no later than the project end go
                // to the view. With an 8000 ms project, a subtitle at 9000..10000 is kept in
                // subtitleEffects but not shown.
                if (watermark.getTimelineFrom() < watermark.getTimelineTo() && watermark.getTimelineFrom() <= totalDuration)
                    view.addSource(watermark);
            }
        } else {
            for (int i = 0; i < subtitleEffects.size(); i++) {
                watermark = subtitleEffects.get(i);
                if (watermark.getTimelineFrom() < watermark.getTimelineTo() && watermark.getTimelineFrom() <= totalDuration)
                    view.addSource(watermark);
            }
            addMediaObjects(view, null);
        }
        for (int i = 0; i < mvMusicAudios.size(); i++) {
            view.addAudioSource(mvMusicAudios.get(i), false);
        }
        for (int i = 0; i < musicAudios.size(); i++) {
            view.addAudioSource(musicAudios.get(i), false);
        }
        for (AnimationEffects item : this.animationEffects) {
            view.addSource(item);
        }
        for (com.rd.xpk.editor.modal.Transition transition : transitions) {
            view.addSource(transition);
        }

        // Uses the long edge computed above, so the preview renders at screen-width scale.
        view.setPreviewParams(size.max(), view.getPreviewAspectRatio(), false);

        if (null != trailer)// 追加片尾
        {
            addTrailer(view.getPlaybackView());
        }
        view.setAudioNsLevel(audioNsLevel);
        view.seekTo(0);
        playing = true;
    }

    /**
     * Exactly one target is used: the view if present, otherwise the editor. Without MV info
     * nothing is added.
     */
    private void addMediaObjects(VirtualVideoView view, EnhanceVideoEditor editor) {
        MvInfo mv = RdVECore.getMvInfo(mvId);
        if (mv != null) {
            List<MediaObject> firstObjects = mv.getMediaObjects(true, removeMvMusic);
            if (firstObjects != null) {
                for (MediaObject e : firstObjects) {
                    if (view != null)
                        view.addSource(e);
                    else if (editor != null)
                        editor.addDataSource(e);
                }
            }
            List<MediaObject> objects = RdVECore.getMediaObjects(mv, removeMvMusic);
            if (objects != null) {
                float time = getDuration();
                for (MediaObject e : objects) {
                    // An MV object with a 0..0 timeline is stretched over the whole project, e.g.
                    // 0..8000 for an 8 s duration, but only when that duration is positive.
                    if (time > 0 && e.getTimelineFrom() == e.getTimelineTo() && e.getTimelineTo() == 0) {
                        e.setTimelineRange(0, (int) (1000 * time));
                    }
                    if (view != null)
                        view.addSource(e);
                    else if (editor != null)
                        editor.addDataSource(e);
                }
            }
        }
    }

    /**
     * Same pipeline as build(VirtualVideoView) but aimed at an editor. Audio is added before
     * subtitles, every subtitle effect is added without the timeline filter, and no trailer is
     * added here.
     */
    private synchronized void prepareEditor(EnhanceVideoEditor editor, float aspectRatio, boolean isAutoMinimumValue, boolean isHwEncoder) throws InvalidStateException {
        getMediaObjectOutSize(scenes, aspectRatio, size, isHwEncoder, isAutoMinimumValue);

        List<VisualMediaObject> objects;
        try {
            objects = createVisualObjects(editor.getContext());
            visualObjects.addAll(objects);
        } catch (InvalidArgumentException e1) {
            throw new InvalidStateException(e1);
        }

        // Effects from an earlier build stay listed for reset() to recycle; the editor gets only
        // the new ones.
        List<AnimationEffects> animationEffects = getAnimationEffects();
        if (animationEffects.size() > 0) {
            this.animationEffects.addAll(animationEffects);
        }

        if (null != objects) {
            for (VisualMediaObject mediaObject : objects) {
                editor.addDataSource(mediaObject);
            }
        }

        List<com.rd.xpk.editor.modal.Transition> transitions = getTransitions();

        for (int i = 0; i < mvMusicAudios.size(); i++) {
            editor.addDataSource(mvMusicAudios.get(i));
        }

        for (int i = 0; i < musicAudios.size(); i++) {
            editor.addDataSource(musicAudios.get(i));
        }
        subtitleEffects.clear();
        subtitleEffects.addAll(getSubtitleEffects());
        SubtitleEffectsObject watermark;
        if (enableTitlingAndSpEffectOuter) {
            addMediaObjects(null, editor);
            for (int i = 0; i < subtitleEffects.size(); i++) {
                watermark = subtitleEffects.get(i);
                editor.addDataSource(watermark);
            }

        } else {
            for (int i = 0; i < subtitleEffects.size(); i++) {
                watermark = subtitleEffects.get(i);
                editor.addDataSource(watermark);
            }
            addMediaObjects(null, editor);
        }
        for (AnimationEffects item : animationEffects) {
            editor.addDataSource(item);
        }

        for (com.rd.xpk.editor.modal.Transition transition : transitions) {
            editor.addDataSource(transition);
        }

    }

    /**
     * Subtitle engine objects currently sent to the view or editor. The delete and update methods
     * remove and add entries here and mirror each change in the view.
     */
    private List<SubtitleEffectsObject> subtitleEffects = new ArrayList<SubtitleEffectsObject>();

    /**
     * 更新配乐
     *
     * @param view 播放器
     */
    public synchronized void updateMusic(VirtualVideoView view) {
        // The null call with true runs before MV audio is re-added, and MV audio before ordinary
        // music, the same order used at build time.
        view.updateAudio(null, true);

        for (int i = 0; i < mvMusicAudios.size(); i++) {
            view.updateAudio(mvMusicAudios.get(i), false);
        }

        for (int i = 0; i < musicAudios.size(); i++) {
            view.updateAudio(musicAudios.get(i), false);
        }
    }

    /**
     * 更新视频效果
     *
     * @param view 播放视图
     */
    public void updateEffects(VirtualVideoView view) {
        // Removes and recycles the previous effects, then derives new ones from the current
        // effects list. Call it after addEffect or clearEffect to see the change in a running
        // preview.
        for (AnimationEffects effect : animationEffects) {
            view.updateSource(effect, null);
            effect.recycle();
        }
        animationEffects.clear();
        List<AnimationEffects> items = getAnimationEffects();
        if (items.size() > 0) {
            animationEffects.addAll(items);
        }
        for (AnimationEffects effect : animationEffects) {
            view.updateSource(null, effect);
        }
    }

    /**
     * remove object
     *
     * @param view    视图
     * @param caption 要删除的字幕
     */
    public void deleteCaption(VirtualVideoView view, CaptionObject caption) {
        // The caption's tagged effects are removed from the view even when the caption was not in
        // the list.
        if (null == caption || null == view)
            return;

        if (captions.contains(caption)) {
            captions.remove(caption);
        }
        removeCaptionEffects(view, caption);
    }

    /**
     * Acts only when the tag holds a single effect object that is still listed. The view is
     * updated only for a non-empty range, the only kind ever shown there.
     */
    private void removeSubtitleEffect(VirtualVideoView view, SubtitleObject item) {
        Object object = item.getTag();
        if (object != null && object instanceof SubtitleEffectsObject) {
            SubtitleEffectsObject se = (SubtitleEffectsObject) object;
            if (subtitleEffects.remove(se)) {
                if (se.getTimelineFrom() < se.getTimelineTo())
                    view.updateSource(se, null, false);
            }
        }
    }

    /**
     * remove  字幕
     *
     * @param view 视图
     * @param item 要删除的字幕
     */
    public void deleteSubtitleObject(VirtualVideoView view, SubtitleObject item) {
        // The effect object is taken out of the list and the view, but the tag on the item is left
        // in place.
        if (null == item || null == view)
            return;

        if (subtitles.contains(item)) {
            subtitles.remove(item);
        }

        removeSubtitleEffect(view, item);
    }

    /**
     * 修改 单个字幕，
     *
     * @param view 视图
     * @param item 要修改的字幕
     */
    public void updateSubtitleObject(VirtualVideoView view, SubtitleObject item) {
        // Adds the item if it is new, drops its previous effect, and lays it out again against the
        // current size. Unlike build, it shows any non-empty range without comparing it to the
        // project end.
        if (null == item || null == view)
            return;

        if (!subtitles.contains(item))
            subtitles.add(item);

        removeSubtitleEffect(view, item);

        SubtitleEffectsObject se = CaptionEffectUtils
                .createEffectObject(item, size);

        if (se != null) {
            subtitleEffects.add(se);
            // cache
            item.setTag(se);

            if (se != null && se.getTimelineFrom() < se.getTimelineTo())
                view.updateSource(null, se, false);
        }
    }

    /**
     * Clears the tag first, then removes each effect from the list, and from the view when it was
     * listed, and recycles it either way. LinkedHashMap extends HashMap, so the cast holds for
     * tags from both getSubtitleEffects and updateCaption.
     */
    private void removeCaptionEffects(VirtualVideoView view, CaptionObject item) {
        Object object = item.getTag();
        if (object != null) {
            item.setTag(null);
            Map<String, ArrayList<SubtitleEffectsObject>> vs = (HashMap<String, ArrayList<SubtitleEffectsObject>>) object;
            for (Map.Entry<String, ArrayList<SubtitleEffectsObject>> se : vs
                    .entrySet()) {
                if (se != null) {
                    for (SubtitleEffectsObject i : se.getValue()) {
                        if (i != null) {
                            if (subtitleEffects.remove(i)) {
                                view.updateSource(i, null, false);
                            }
                            i.recycle();
                        }

                    }
                    se.getValue().clear();
                }
            }
            vs.clear();
        }
    }

    /**
     * 修改一组字幕
     *
     * @param view 视图
     * @param item 要修改的字幕
     */
    public void updateCaption(VirtualVideoView view,
                              CaptionObject item) {
        // Old effects are removed first so that they are not shown twice. New ones are keyed by
        // subtitle path in insertion order, and only those with a non-empty range go to the view.
        if (null == item || null == view)
            return;

        if (!captions.contains(item)) {
            captions.add(item);
        }
        removeCaptionEffects(view, item);

        Map<String, ArrayList<SubtitleEffectsObject>> list = new LinkedHashMap<>();
        List<SubtitleObject> vitems = item.getList();
        captionEffectUtils.setVideoSize(size);

        for (SubtitleObject vitem : vitems) {
            ArrayList<SubtitleEffectsObject> ens = captionEffectUtils
                    .createEffectObjects(vitem);
            list.put(vitem.getPath(), ens);
            subtitleEffects.addAll(ens);
        }
        item.setTag(list);

        for (Map.Entry<String, ArrayList<SubtitleEffectsObject>> se : list
                .entrySet()) {
            if (se != null) {
                for (SubtitleEffectsObject i : se.getValue()) {
                    if (i != null
                            && i.getTimelineFrom() < i.getTimelineTo())
                        view.updateSource(null, i, false);

                }
            }
        }

    }

    /**
     * 设置音频降噪等级
     *
     * @param level 0~3
     * @return 设置成功返回true
     */
    public boolean setAudioNsLevel(int level) {
        // Out-of-range values leave the level unchanged; e.g. 4 returns false. A new level takes
        // effect at the next build or export.
        if (level >= 0 && level <= 3) {
            audioNsLevel = level;
            return true;
        }
        return false;
    }

    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    /**
     * 设置指定音源的音乐播放效果
     *
     * @param path 配乐路径
     * @param type 音频播放类型
     * @return VirtualVideo
     */
    public VirtualVideo setMusicFilter(String path, MusicFilterType type) {
        // A null type means normal. Video clips and MV audio are matched by exact file path.
        // Ordinary music is not touched by this overload, and the enum's ordinal is what the
        // engine receives.
        if (!TextUtils.isEmpty(path)) {
            if (type == null) {
                type = MusicFilterType.MUSIC_FILTER_NORMAL;
            }
            for (int i = 0; i < videoObjects.size(); i++) {
                VideoObject object = videoObjects.get(i);
                if (path.equals(object.getMediaFilePath())) {
                    object.setAudioFilterType(type.ordinal());
                }
            }
            for (int i = 0; i < mvMusicAudios.size(); i++) {
                AudioObject object = mvMusicAudios.get(i);
                if (path.equals(object.getMediaFilePath())) {
                    object.setAudioFilterType(type.ordinal());
                }
            }
        }
        return this;
    }

    /**
     * 设置音乐播放效果
     *
     * @param type 音频播放类型
     * @return VirtualVideo
     */
    public VirtualVideo setMusicFilter(MusicFilterType type) {
        // Applies to every video clip and MV audio. For ordinary music it sets the filter on the
        // Music models rather than on musicAudios.
        if (type == null) {
            type = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        for (int i = 0; i < videoObjects.size(); i++) {
            VideoObject item = videoObjects.get(i);
            item.setAudioFilterType(type.ordinal());
        }

        for (int i = 0; i < mvMusicAudios.size(); i++) {
            AudioObject object = mvMusicAudios.get(i);
            object.setAudioFilterType(type.ordinal());
        }
        for (int i = 0; i < musics.size(); i++) {
            Music item = musics.get(i);
            item.setMusicFilter(type);
        }
        return this;
    }

    /**
     * 设置视频原生音量
     *
     * @param level 音量
     */
    public void setOriginalMixFactor(int level) {
        // Changes the original sound of video clips and MV audio only; setMusicMixFactor controls
        // ordinary music.
        for (int i = 0; i < videoObjects.size(); i++) {
            VideoObject item = videoObjects.get(i);
            item.setMixFactor(level);
        }
        for (int i = 0; i < mvMusicAudios.size(); i++) {
            AudioObject object = mvMusicAudios.get(i);
            object.setMixFactor(level);
        }
    }

    /**
     * 设置指定视频原生音量
     *
     * @param path  路径
     * @param level 原音音量
     */
    public void setOriginalMixFactor(String path, int level) {
        if (!TextUtils.isEmpty(path)) {
            for (int i = 0; i < videoObjects.size(); i++) {
                VideoObject item = videoObjects.get(i);
                if (path.equals(item.getMediaFilePath())) {
                    item.setMixFactor(level);
                }
            }
            for (int i = 0; i < mvMusicAudios.size(); i++) {
                AudioObject object = mvMusicAudios.get(i);
                if (path.equals(object.getMediaFilePath())) {
                    object.setMixFactor(level);
                }
            }
        }
    }

    /**
     * 设置配乐音量
     *
     * @param level 音量
     */
    public void setMusicMixFactor(int level) {
        for (int i = 0; i < musicAudios.size(); i++) {
            AudioObject item = musicAudios.get(i);
            item.setMixFactor(level);
        }
    }


    /**
     * @param context 上下文
     * @return List<VisualMediaObject>
     * @throws InvalidArgumentException
     */
    private List<VisualMediaObject> createVisualObjects(Context context) throws InvalidArgumentException {
        // Rebuilds the per-build lists, then converts scene by scene. It stops once exportDuration
        // is reached and skips scenes with no media. Each converter returns the new running
        // timeline in milliseconds, which is threaded into the next call.
        visualObjects.clear();
        List<VisualMediaObject> dest = new ArrayList<VisualMediaObject>();

        mediaObjects.clear();
        videoObjects.clear();

        int totalDuration = 0;

        int count = scenes.size();
        for (int i = 0; i < count; i++) {

            Scene item = scenes.get(i);
            if (exportDuration != 0 && exportDuration <= totalDuration) {
                break;
            }
            List<com.rd.vecore.models.MediaObject> objects = item.getAllMedia();

            if (objects == null || objects.size() == 0)
                continue;

            PermutationMode mode = item.getPermutationMode();

            ArrayList<VisualMediaObject> vobjects = new ArrayList<VisualMediaObject>();

            int len = objects.size();
            for (int k = 0; k < len; k++) {
                com.rd.vecore.models.MediaObject media = objects.get(k);
                Transition tran = item.getTransition();
                int dutation = 0;
                // Same overlap rule as getDuration. A 3 s scene followed by a 2 s scene with a 1 s
                // overlap passes 1000. If the next scene lasts 0.4 s, it passes 0.
                if ((i < scenes.size() - 1)) {
                    Scene next = scenes.get(i + 1);
                    if (item.getDuration() >= 0.5 && next.getDuration() >= 0.5 && (tran != null
                            && tran.getType() != TransitionType.TRANSITION_BLINK_WHITE && tran.getType() != TransitionType.TRANSITION_BLINK_BLACK
                            && tran.getType() != TransitionType.TRANSITION_NULL)) {
                        dutation = toMillis(tran.getDuration());
                    }
                }

                List<AnimationObject> animationObjects = media.getAnimationList();

                boolean value = (animationObjects == null || animationObjects.size() == 0);
                // The converter is chosen by media kind and by animation: none, a first animation
                // not placed by RectF, or a first animation placed by RectF.
                if (media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                    if (value)
                        totalDuration = TimelineClipConverter.addImageClip(context, vobjects, mode,
                                media, totalDuration, exportDuration, dutation, size);
                    else if (!animationObjects.get(0).isShowByRectF()) {
                        totalDuration = TimelineClipConverter.addImageClipSimple(vobjects, mode,
                                media, totalDuration, exportDuration, dutation, size);
                    } else {
                        totalDuration = TimelineClipConverter.addAnimatedImageClips(vobjects, mode,
                                media, totalDuration, exportDuration, dutation, size);
                    }
                } else {
                    if (value)
                        totalDuration = TimelineClipConverter.addVideoClip(context, vobjects, videoObjects,
                                mode, media, totalDuration, exportDuration, dutation, size);
                    else if (!animationObjects.get(0).isShowByRectF()) {
                        totalDuration = TimelineClipConverter.addVideoClipSimple(vobjects, videoObjects,
                                mode, media, totalDuration, exportDuration, dutation, size);
                    } else {
                        totalDuration = TimelineClipConverter.addAnimatedVideoClips(vobjects, videoObjects,
                                mode, media, totalDuration, exportDuration, dutation, size);
                    }
                }
            }

            MediaObjectGroup overMedia = new MediaObjectGroup(vobjects);
            dest.add(overMedia);
            // In combination mode the scene's own duration is added here, after all its members
            // are placed.
            if (mode == PermutationMode.COMBINATION_MODE) {
                totalDuration += toMillis(item.getDuration());
            }
        }
        // Only the first effect in the SLOW..REVERSE ordinal range, by add order, is applied to
        // the groups; later ones in that range are ignored.
        for (EffectResource resource : effects) {
            if (resource.getEffectType().ordinal() >= EffectType.SLOW.ordinal()
                    && resource.getEffectType().ordinal() <= EffectType.REVERSE.ordinal()) {
                EffectDispatcher.process(resource, dest, resource.getExtraArgs());
                break;
            }
        }
        return dest;
    }

    /**
     * 按效果类型整理效果的时间段，不同类型的效果时间段互不重叠
     *
     * @param result 输出结果
     * @param items  效果列表
     * @return 效果数量大于1时返回true
     */
    private boolean collectEffectIntervals(List<EffectResource> result, List<EffectResource> items) {
        // Returns false for fewer than two items. For each type, in first-seen order, it scans the
        // later items: the same type is merged, and another type trims what is already listed.
        // Example: TREMBLE 0-4 then SPOTLIGHT 1-2 splits TREMBLE into 0-1 and 2-4. The SparseArray
        // outputs lists by ascending type ordinal.
        int size;
        if ((size = items.size()) <= 1) {
            return false;
        }
        SparseArray<List<EffectResource>> cc = new SparseArray<List<EffectResource>>();
        int position = 0;
        List<EffectResource> list;
        while (position < size) {
            EffectResource es = items.get(position);
            if ((list = cc.get(es.getEffectType().ordinal())) == null) {
                list = new ArrayList<EffectResource>();
                cc.append(es.getEffectType().ordinal(), list);
                list.add(es);
                int p = position + 1;
                while (p < size) {
                    EffectResource next = items.get(p);
                    if (next.getEffectType() == es.getEffectType()) {
                        // A same-type item that overlaps nothing is added as a copy. Otherwise a
                        // copy is widened by union with the list, and the entries it now covers
                        // are dropped.
                        if (!next.intersects(list))
                            list.add(new EffectResource(next));
                        else {
                            next = new EffectResource(next);
                            next.union(list);
                            ListIterator<EffectResource> items2 = list.listIterator();
                            while (items2.hasNext()) {
                                if (next.contains(items2.next())) {
                                    items2.remove();
                                }
                            }
                            list.add(next);
                        }
                    } else {
                        ListIterator<EffectResource> items2 = list.listIterator();
                        EffectResource previous = null;
                        while (items2.hasNext()) {
                            previous = items2.next();
                            if (next.contains(previous)) {
                                items2.remove();
                            } else if (previous.contains(next)) {
                                // 拆分为前后两段
                                items2.remove();
                                if (previous.getTimeStart() < next.getTimeStart()) {
                                    items2.add(new EffectResource(previous.getEffectType(), previous.getTimeStart(), next
                                            .getTimeStart(), previous.getResourceStore()));
                                }
                                if (next.getTimeEnd() < previous.getTimeEnd()) {
                                    items2.add(new EffectResource(previous.getEffectType(), next.getTimeEnd(), previous
                                            .getTimeEnd(), previous.getResourceStore()));
                                }
                            } else if (next.intersects(previous)) {
                                // A partial overlap moves one edge. Previous 0-3 against next 2-5
                                // becomes 0-2; previous 3-6 against next 2-5 becomes 5-6.
                                if (previous.getTimeEnd() > next.getTimeStart() && previous.getTimeStart() < next.getTimeStart()) {
                                    // 截断前面的效果时间段
                                    previous.setTimeEnd(next.getTimeStart());
                                } else if (previous.getTimeStart() < next.getTimeEnd() && previous.getTimeStart() > next.getTimeStart()) {
                                    // 后移后面的效果时间段
                                    previous.setTimeStart(next.getTimeEnd());
                                }
                            }
                        }
                    }
                    p++;
                }
            }
            position++;
        }
        for (int i = 0; i < cc.size(); i++) {
            result.addAll(cc.valueAt(i));
        }
        return true;
    }

    /**
     * 设置输出视频时长
     *
     * @param seconds 时长 单位秒
     */
    public void setExportDuration(float seconds) {
        // The value is truncated to milliseconds: 2.5 s becomes 2500. 0 means no limit.
        exportDuration = (int) (1000 * seconds);
    }


    /**
     * 修正缩放目标区域
     *
     * @param rect 区域
     * @param mode 模式
     */
    public static void fixZoomTarget(int outWidth, int outHeight, Rect rect, int mode) {
        // Adjusts rect to fit the output size for the given mode, in place.
        EditorHelper.clampSize(outWidth, outHeight, rect, mode);
    }

    public static void fixZoomTarget(int outWidth, int outHeight, Rect rect, int mode, int index) {
        // Adjusts rect in place to fit the output size for the given mode and index.
        EditorHelper.computeFit(outWidth, outHeight, rect, mode, index);
    }

    public interface OnInfoListener {
        boolean onInfo(int what, int arg1, Object obj);
    }

    /**
     * Same as reset(), so this instance can still be filled and built again afterwards.
     */
    public void release() {
        reset();
    }

    /**
     * Returns the text from the last dot on, dot included, e.g. ".png" for "clip.png"; a path with
     * no dot gives an empty string.
     */
    private static String getFileExtension(String filepath) {
        String type = "";
        final int typeIndex;
        if (!TextUtils.isEmpty(filepath) && (typeIndex = filepath.lastIndexOf(".")) >= 0)
            type = filepath.substring(typeIndex);
        return type;

    }
}
