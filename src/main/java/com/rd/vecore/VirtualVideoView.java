/*
 * Wraps an EnhancePlaybackView in a FrameLayout and adds a second, centered PreviewFrameLayout
 * layer that holds caption views, so the video surface and the caption overlay share one widget.
 * Most public methods forward to the playback view and convert between its millisecond positions
 * and the second-based floats that callers use. The VirtualVideo project is created on first use
 * and is built against this view by build(), which first resets the playback view and registers
 * custom filters; cleanUp() releases the project and drops the listener. Playback callbacks are
 * turned into VideoViewListener calls, and each position update also calls
 * quitEditCaptionMode(false) on captions whose timeline range no longer covers the current time.
 */
package com.rd.vecore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.vecore.exception.InvalidStateException;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.utils.Log;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;

/**
 * 视频预览控件
 */
public final class VirtualVideoView extends FrameLayout {
    @SuppressWarnings("unused")
    @Deprecated()
    public static int INFO_WHAT_PLAYBACK_PREPARING = 2;
    @SuppressWarnings("unused")
    @Deprecated()
    public static int MEDIA_INFO_GET_VIDEO_HIGHTLIGHTS = 201;
    /**
     * Video surface that does the decoding and rendering; it is assigned only in the constructor,
     * so every forwarding method can use it directly.
     */
    private EnhancePlaybackView playbackView;
    /**
     * Caption views live here; each child is expected to carry its CaptionObject as its tag, and
     * untagged children are removed on the next position update.
     */
    private FrameLayout captionLayout;
    /**
     * Receives the adapted playback callbacks; it is set only when setOnPlaybackListener gets a
     * non-null argument, and cleanUp clears it.
     */
    private VideoViewListener listener;
    /**
     * Edit project, created by the first getVirtualVideo call; cleanUp and setAudioNsLevel read
     * the field directly so that they never create one.
     */
    private VirtualVideo virtualVideo;
    private String logTag = VirtualVideoView.class.getSimpleName();
    /**
     * Last ratio passed to setPreviewAspectRatio; it stays 0 until that is called, and
     * setPreviewParams does not update it.
     */
    private float previewAspectRatio = 0F;
    /**
     * Overlay layer above the playback view; it hosts captionLayout and receives the video's
     * width/height ratio once the player is prepared.
     */
    private PreviewFrameLayout previewLayout;

    /**
     * @return 字幕控件的容器
     */
    public FrameLayout getWordLayout() {
        return captionLayout;
    }

    /**
     * @param context Context
     * @param attrs   AttributeSet
     */
    public VirtualVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added first, so it sits beneath the preview layer that is added at the end of the
        // constructor.
        playbackView = new EnhancePlaybackView(context, attrs);
        addView(playbackView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        previewLayout = new PreviewFrameLayout(context, null);
        captionLayout = new FrameLayout(context);
        // The preview layer is full width, wraps its height and is centered; its aspect ratio is
        // supplied later in onPlayerPrepared.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        previewLayout.addView(captionLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        addView(previewLayout, lp);
    }

    /**
     * Walks the children from last to first so that removing one does not shift the indices still
     * to be visited. A tagged child whose [timelineStart, timelineEnd] range excludes the position
     * is told to quit edit mode; for example, a caption spanning 2.0 to 5.0 is left alone at 3.5
     * but quits at 6.0. Every tag must be a CaptionObject for the cast to succeed.
     */
    private void updateCaptionVisibility(float position) {
        int child = captionLayout.getChildCount();
        for (int i = child - 1; i >= 0; i--) {
            View v = captionLayout.getChildAt(i);
            if (v != null) {
                Object tag = v.getTag();
                if (tag != null) {
                    CaptionObject co = (CaptionObject) tag;
                    if (co != null) {
                        if (!(co.getTimelineStart() <= position
                                && position <= co.getTimelineEnd())) {
                            co.quitEditCaptionMode(false);
                        }
                    }
                } else {
                    captionLayout.removeView(v);
                }
            }
        }
    }

    /**
     * 设置视频绘制控层。
     *
     * @param onTop true在主窗口上绘制
     */
    public void setZOrderOnTop(boolean onTop) {
        playbackView.setZOrderOnTop(onTop);
    }

    /**
     * 设置视频绘制控层。
     *
     * @param onMediaOverlay true在mediaPlayer主窗口上绘制
     */
    public void setZOrderMediaOverlay(boolean onMediaOverlay) {
        playbackView.setZOrderMediaOverlay(onMediaOverlay);

    }

    /**
     * @param onTop
     * @param onMediaOverlay
     * @see #setZOrderOnTop(boolean)
     * @see #setZOrderMediaOverlay(boolean)
     */
    public void setZOrder(boolean onTop, boolean onMediaOverlay) {
        setZOrderOnTop(onTop);
        setZOrderMediaOverlay(onMediaOverlay);
    }

    /**
     * 设置预览参数
     *
     * @param maximumWH  预览视频的最大宽/高值
     * @param aspectRatio 预览视频宽高比
     * @param isCalcSquare 预览视频是否计算成方形
     */
     void setPreviewParams(int maximumWH, float aspectRatio, boolean isCalcSquare) {
        // Passes all three values straight to the playback view without storing them here.
        playbackView.setMaximumWH(maximumWH);
        playbackView.setFixedAspectRatio(aspectRatio);
        playbackView.setCalcSquare(isCalcSquare);
    }

    /**
     * 刷新显示
     */
    public void refresh() {
        playbackView.refresh();
    }

    /**
     * 获取编辑工程类
     *
     * @return
     */
    public VirtualVideo getVirtualVideo() {
        // Creates the project on demand, so this never returns null; because cleanUp keeps the
        // field, later calls return the same instance.
        if (virtualVideo == null) {
            virtualVideo = new VirtualVideo();
        }
        return virtualVideo;
    }

    /**
     * 构建播放器，之后可以调用{@link #start()}播放。
     *
     * @throws InvalidStateException
     * @see #setOnPlaybackListener(VideoViewListener)
     */

    public void build() throws InvalidStateException {
        Log.i(logTag, "build");
        // Uses the same order as reset(): reset the playback view, register the custom filters
        // again, then let the project build into this view.
        playbackView.reset();
        VirtualVideo.registerCustomFilters(playbackView);
        getVirtualVideo().build(this);

    }
    /**
     * 获取EnhancePlaybackView
     *
     * @return
     */
    protected EnhancePlaybackView getPlaybackView() {
        return playbackView;
    }

    /**
     * @param ms
     * @hide
     */
    protected void addSource(MediaObject ms) {
        playbackView.addDataSource(ms);
    }

    /**
     * 用新的ms替换已存在的ms
     *
     * @param oldMs 已存在的ms
     * @param newMs 新的ms
     * @hide
     */
    protected void updateSource(MediaObject oldMs, MediaObject newMs) {
        // Same as the three-argument overload with clearOld set to true.
        playbackView.updatePreparedSource(oldMs, newMs, true);
    }

    /**
     * 同{@link #updateSource(MediaObject, MediaObject)}
     *
     * @param oldMs
     * @param newMs
     * @hide
     */
    protected void updateSource(MediaObject oldMs, MediaObject newMs, boolean clearOld) {
        playbackView.updatePreparedSource(oldMs, newMs, clearOld);
    }

    /**
     * @param ao
     * @param calcRepeat
     * @hide 添加配乐
     */
    protected void addAudioSource(AudioObject ao, boolean calcRepeat) {
        playbackView.addAudioSource(ao, calcRepeat);
    }

    /**
     * Replaces the music: clearAll drops the audio sources added before; a non-null ao is added.
     */
    protected void updateAudio(AudioObject ao, boolean clearAll) {
        playbackView.updateAudioSource(ao, clearAll);
    }

    /**
     * @return 返回预览视频纵横比
     */
    protected float getPreviewAspectRatio() {
        return previewAspectRatio;
    }

    /**
     * 设置预览窗口拉伸模式
     *
     * @param mode {@link AspectRatioFitMode}
     */
    public void setAspectRatioFitMode(AspectRatioFitMode mode) {
        // A null or unlisted mode is only logged and leaves the playback view's current layout
        // mode unchanged.
        Log.i(logTag, "AspectRatioFitMode :" + (mode == null ? "null" : mode));
        // 布局模式：0 忽略比例，1 保持比例，2 保持比例并扩展
        if (mode == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
            playbackView.setLayoutMode(0);
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO) {
            playbackView.setLayoutMode(1);
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
            playbackView.setLayoutMode(2);
        }
    }

    /**
     * 设置预览比例（使用宽度/高度来表示）
     *
     * @param aspectRatio 播放视频比例（使用宽度/高度来表示）
     * @see #setAspectRatioFitMode(AspectRatioFitMode)
     */
    public void setPreviewAspectRatio(float aspectRatio) {
        Log.i(logTag, "setPreviewAspectRatio :" + aspectRatio);
        // Also stored so getPreviewAspectRatio can return it; for example, a 16:9 preview is
        // passed as 16/9f, about 1.778.
        playbackView.setFixedAspectRatio(aspectRatio);
        previewAspectRatio = aspectRatio;
    }

    /**
     * Returns false when no listener is registered; otherwise the listener's answer goes back to
     * the playback view. For example, what = -3 and more = 7 reach the listener as (-101, -3), and
     * the 7 is dropped.
     */
    boolean handlePlayerError(int what, int more) {
        if (listener != null) {
            // 已知错误码原样回调，其它错误码以 -101 回调，原错误码作为附加参数
            if (what == -2 || what == -4
                    || what == -9 || what == -7
                    || what == -10) {
                return listener.onPlayerError(what, more);
            } else {
                return listener.onPlayerError(-101, what);
            }
        }
        return false;
    }

    /**
     * 注册预览窗口状态监听器。
     *
     * @param listener {@linkplain VideoViewListener }监听器
     */
    public void setOnPlaybackListener(final VideoViewListener listener) {
        // A null argument only detaches the playback view's callback; the listener field keeps its
        // previous value.
        if (listener == null) {
            playbackView.setOnPlaybackListener(null);
        } else {
            this.listener = listener;
            playbackView.setOnPlaybackListener(new EnhancePlaybackView.OnPlaybackListener() {

                @Override
                public void onPlayerPrepared(EnhancePlaybackView enhancePlaybackView) {
                    // Adding 0D forces double division, so 1920 and 1080 give about 1.778 rather
                    // than the integer 1; a zero height yields an infinite or NaN ratio.
                    if (previewLayout != null)
                        previewLayout.setAspectRatio(playbackView.getVideoWidth() / (playbackView.getVideoHeight() + 0D));
                    if (VirtualVideoView.this.listener != null)
                        VirtualVideoView.this.listener.onPlayerPrepared();
                }


                @Override
                public boolean onPlayerError(EnhancePlaybackView enhancePlaybackView, int what, int more) {
                    // Routed through handlePlayerError so that unlisted codes are remapped before
                    // the listener sees them.
                    return handlePlayerError(what, more);
                }

                @Override
                public void onPlayerCompletion(EnhancePlaybackView enhancePlaybackView) {
                    if (VirtualVideoView.this.listener != null) {
                        VirtualVideoView.this.listener.onPlayerCompletion();
                    }
                }

                @Override
                public void onGetCurrentPosition(EnhancePlaybackView enhancePlaybackView, int msec) {
                    if (VirtualVideoView.this.listener != null) {
                        // Converts milliseconds to seconds, so 2500 becomes 2.5; the listener is
                        // notified before caption visibility is updated, and neither step runs
                        // when no listener is set.
                        float position = msec / 1000f;
                        VirtualVideoView.this.listener.onGetCurrentPosition(position);
                        updateCaptionVisibility(position);
                    }
                }
            });
        }
    }

    /**
     * Adapts VirtualVideo.OnInfoListener to the editor's interface and drops the editor argument;
     * null clears the callback, and nothing is stored in this view.
     */
    public void setOnInfoListener(final VirtualVideo.OnInfoListener listener) {
        if (listener == null) {
            playbackView.setOnInfoListener(null);
        } else {
            playbackView.setOnInfoListener(new EnhanceVideoEditor.OnInfoListener() {
                @Override
                public boolean onInfo(EnhanceVideoEditor vee, int what, int more, Object xpkGraph) {
                    return listener.onInfo(what, more, xpkGraph);
                }
            });

        }
    }

    /**
     * 设置是否先清除画面
     *
     * @param clear
     */
    public void setClearFirst(boolean clear) {
        Log.i(logTag, "setClearFirst :" + clear);
        playbackView.setClearFirst(clear);
    }

    /**
     * 设置是否自动重复播放
     *
     * @param repeat
     */
    public void setAutoRepeat(boolean repeat) {
        Log.i(logTag, "setAutoRepeat :" + repeat);
        playbackView.setAutoRepeat(repeat);
    }

    /**
     * 设置滤镜类型
     *
     * @param sharpenStrength
     * @deprecated
     */
    @Deprecated
    public void setFilterType(int sharpenStrength) {
        playbackView.setFilterType(sharpenStrength);
    }

    /**
     * 设置软解码尺寸
     *
     * @param decoderSize
     */
    public void setSWDecoderSize(int decoderSize) {
        playbackView.setSWDecoderSize(decoderSize);
    }

    /**
     * Records the level in the project only if one already exists, then applies it to the playback
     * view, whose result is returned.
     */
    public boolean setAudioNsLevel(int noiseLevel) {
        if (virtualVideo != null)
            virtualVideo.setAudioNsLevel(noiseLevel);
        return playbackView.setAudioNsLevel(noiseLevel);
    }

    public int getAudioNsLevel() {
        return playbackView.getAudioNsLevel();
    }

    /**
     * 开始播放
     */
    public void start() {
        Log.i(logTag, "start ");
        playbackView.start();
    }

    /**
     * 暂停
     */
    public void pause() {
        Log.i(logTag, "pause");
        playbackView.pause();
    }

    /**
     * 停止播放
     */
    public void stop() {
        Log.i(logTag, "stop");
        playbackView.stop();
    }

    /**
     * 获得视频的大小
     *
     * @return
     */
    public int getVideoWidth() {
        return playbackView.getVideoWidth();
    }

    /**
     * 获得视频的大小
     *
     * @return
     */
    public int getVideoHeight() {
        return playbackView.getVideoHeight();
    }

    /**
     * 获得 视频时长
     *
     * @return 当前视频时长（秒）
     */
    public float getDuration() {
        // The playback view reports milliseconds, so 12345 becomes 12.345 seconds.
        return playbackView.getDuration() / 1000f;
    }

    /**
     * 获得当前位置
     *
     * @return 当前播放位置（秒）
     * @see #getDuration()
     */
    public float getCurrentPosition() {
        return playbackView.getCurrentPosition() / 1000f;
    }

    /**
     * 视频跳到指定时间
     *
     * @param second 秒
     */
    public void seekTo(float second) {
        Log.d(logTag, String.format("seekTo:%.4f", second));
        // Caption visibility is updated for every value, but only non-negative seconds reach the
        // player; the int cast truncates, so 1.2345 seconds seeks to 1234 ms.
        updateCaptionVisibility(second);
        if (second >= 0) {
            playbackView.seekTo((int) (second * 1000));
        }
    }

    /**
     * 当前播放状态
     *
     * @return 是否正在播放
     */
    public boolean isPlaying() {
        return playbackView.isPlaying();
    }

    /**
     * 与{@link #build()}组成使用
     */
    public void cleanUp() {
        Log.i(logTag, "cleanUp ");

        // Checks the field instead of calling getVirtualVideo, so cleanUp never creates a project
        // just to release it; the field itself is kept.
        if (virtualVideo != null) {
            getVirtualVideo().release();
        }
        playbackView.cleanUp();
        listener = null;
    }

    /**
     * 重置播放器状态
     */
    public void reset() {
        // Uses the same order as build(): reset the playback view, register the custom filters
        // again, then reset the project, which getVirtualVideo creates first if it is absent.
        playbackView.reset();
        VirtualVideo.registerCustomFilters(playbackView);
        if (getVirtualVideo() != null) {
            getVirtualVideo().reset();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        playbackView.setBackgroundColor(color);
    }

    /**
     * 播放器状态回调监听接口
     *
     * @see #setOnPlaybackListener(VideoViewListener)
     */
    public interface VideoViewListener {
        /**
         * @param what 错误码，未知错误时为 -101
         * @param more what 为 -101 时，为原始错误码
         * @return
         */
        boolean onPlayerError(int what, int more);

        /**
         * Called after the preview layer has received the video's aspect ratio.
         */
        void onPlayerPrepared();

        void onPlayerCompletion();

        /**
         * @param position 当前时间位置
         */
        void onGetCurrentPosition(float position);
    }
}
