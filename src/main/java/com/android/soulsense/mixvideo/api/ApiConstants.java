/*
 * Keeps the one video project being shot: its clip list, its background music and the joining of
 * its clips into one file. init starts a fresh project and replaces the music. getClips creates a
 * project without music if none exists. join reads that clip list, exports the joined video with
 * VirtualVideo and stores the output path in the project, reporting through LoadCallback. The
 * state lives in the singleton, so every caller of getInstance sees the same project.
 */
package com.android.soulsense.mixvideo.api;

import android.content.Context;

import com.android.soulsense.mixvideo.api.model.MusicInfo;
import com.android.soulsense.mixvideo.api.model.MusicInfoImpl;
import com.android.soulsense.mixvideo.api.model.ProjectInfo;
import com.android.soulsense.mixvideo.mix.ClipVideoInfo;
import com.android.soulsense.mixvideo.util.MixPathUtil;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.VideoConfig;

import java.util.List;

/**
 * 当前多格拍摄工程: 片段列表, 配乐, 以及把多个片段拼成一个视频
 */
public class ApiConstants {

    public static class Durations {
        /** 配乐默认截取长度, 秒 */
        public static final float DEFAULT_DURATION = 15f;
    }

    /** 拼接进度回调 */
    public interface LoadCallback {
        void onStart();

        void onProgress(int progress, int max);

        void onFinish(boolean result);
    }

    /** 片段回调 */
    public interface ClipCallback {
    }

    private static ApiConstants instance;

    public static synchronized ApiConstants getInstance() {
        if (instance == null) {
            instance = new ApiConstants();
        }
        return instance;
    }

    private ProjectInfo projectInfo;

    private MusicInfoImpl music;

    private ClipCallback clipCallback;

    /**
     * 新建工程, music 为空时无配乐
     */
    public void init(Context context, MusicInfo music) {
        projectInfo = new ProjectInfo();
        // The given music is wrapped in a MusicInfoImpl, and null leaves the project without
        // music.
        this.music = music == null ? null : new MusicInfoImpl(music);
        projectInfo.setMusic(this.music);
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    /**
     * 工程的片段列表(工程未建时先建一个无配乐的)
     */
    public List<ClipVideoInfo> getClips() {
        if (projectInfo == null) {
            projectInfo = new ProjectInfo();
        }
        return projectInfo.getClips();
    }

    public MusicInfoImpl getMusic() {
        return music;
    }

    public float getTotalDuration() {
        // Zero when no project exists yet.
        return projectInfo == null ? 0f : projectInfo.getTotalDuration();
    }

    public void setClipCallback(ClipCallback clipCallback) {
        this.clipCallback = clipCallback;
    }

    /**
     * 把片段依次拼成一个视频, 结果路径写入工程(getProjectInfo().getPath()); 只有一个片段时直接用它
     */
    public void join(Context context, final LoadCallback callback) {
        final List<ClipVideoInfo> clips = getClips();
        // onStart is called before any outcome, including the two shortcuts below.
        callback.onStart();
        // A single clip needs no export: its own file becomes the project path and success is
        // reported at once. projectInfo is not null here because getClips created it if needed.
        if (clips.size() == 1) {
            projectInfo.setPath(clips.get(0).getPath());
            callback.onFinish(true);
            return;
        }
        if (clips.isEmpty()) {
            callback.onFinish(false);
            return;
        }
        final VirtualVideo virtualVideo = new VirtualVideo();
        try {
            // Each clip becomes its own scene, in list order, and keeps its mute flag. Any failure
            // while building releases the VirtualVideo and reports failure without exporting.
            for (ClipVideoInfo clip : clips) {
                Scene scene = VirtualVideo.createScene();
                MediaObject mediaObject = new MediaObject(clip.getPath());
                mediaObject.setAudioMute(clip.isMuted());
                scene.addMedia(mediaObject);
                virtualVideo.addScene(scene);
            }
        } catch (Exception e) {
            e.printStackTrace();
            virtualVideo.release();
            callback.onFinish(false);
            return;
        }
        final String path = MixPathUtil.newVideoPath(MixPathUtil.getRecordDir());
        virtualVideo.export(context, path, new VideoConfig(), new ExportListener() {
            @Override
            public void onExportStart() {
            }

            @Override
            public boolean onExporting(int progress, int max) {
                callback.onProgress(progress, max);
                return true;
            }

            @Override
            public void onExportEnd(int result) {
                // The VirtualVideo is released however the export ends. Only a result of at least
                // RESULT_SUCCESS stores the new path, so a failed export leaves the previous
                // project path in place.
                virtualVideo.release();
                boolean success = result >= VirtualVideo.RESULT_SUCCESS;
                if (success) {
                    projectInfo.setPath(path);
                }
                callback.onFinish(success);
            }
        });
    }
}
