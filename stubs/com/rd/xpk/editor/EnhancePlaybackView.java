// Stand-in for the RD SDK native playback view: a plain View that keeps the sources and settings
// it is given but never prepares or plays (the renderer and decoders are native; none here). No
// playback callback is ever sent.
package com.rd.xpk.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

public class EnhancePlaybackView extends View implements VideoEditorCore {

    public interface OnPlaybackListener {
        void onPlayerPrepared(EnhancePlaybackView view);

        boolean onPlayerError(EnhancePlaybackView view, int what, int extra);

        void onPlayerCompletion(EnhancePlaybackView view);

        void onGetCurrentPosition(EnhancePlaybackView view, int msec);
    }

    /** The render mode handed to the engine: 0, plain surface rendering. */
    public static int getRenderMode() {
        return 0;
    }

    private final List<MediaObject> dataSources = new ArrayList<MediaObject>();
    private final List<AudioObject> audioSources = new ArrayList<AudioObject>();
    private final List<String> customFilters = new ArrayList<String>();
    private OnPlaybackListener playbackListener;
    private EnhanceVideoEditor.OnInfoListener infoListener;
    private int audioNsLevel = -1;
    private boolean autoRepeat;
    private boolean calcSquare;
    private boolean clearFirst;
    private int filterType;
    private float fixedAspectRatio;
    private int layoutMode;
    private int maximumWH = 640;
    private int swDecoderSize;

    public EnhancePlaybackView(Context context) {
        super(context);
    }

    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean addDataSource(MediaObject dataSource) {
        return dataSource != null && dataSources.add(dataSource);
    }

    @Override
    public boolean addAudioSource(AudioObject audioObject, boolean isLoop) {
        return audioObject != null && audioSources.add(audioObject);
    }

    /** Removes oldSource (when clearOld) and adds newSource; either may be null. */
    public void updatePreparedSource(MediaObject oldSource, MediaObject newSource, boolean clearOld) {
        if (oldSource != null && clearOld) {
            dataSources.remove(oldSource);
        }
        if (newSource != null) {
            dataSources.add(newSource);
        }
    }

    /** clearAll drops all audio sources; a non-null audioObject is then added. */
    public void updateAudioSource(AudioObject audioObject, boolean clearAll) {
        if (clearAll) {
            audioSources.clear();
        }
        if (audioObject != null) {
            audioSources.add(audioObject);
        }
    }

    @Override
    public int registerCustomFilter(String path) {
        customFilters.add(path);
        return customFilters.size();
    }

    @Override
    public int getAudioNsLevel() {
        return audioNsLevel;
    }

    @Override
    public boolean setAudioNsLevel(int level) {
        this.audioNsLevel = level;
        return true;
    }

    @Override
    public void reset() {
        dataSources.clear();
        audioSources.clear();
    }

    public void cleanUp() {
        reset();
        customFilters.clear();
    }

    public void refresh() {
        invalidate();
    }

    public void start() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void seekTo(int msec) {
    }

    /**
     * Always false in this stub, even after start(), unlike the SDK view, which reports whether
     * its player is running.
     */
    public boolean isPlaying() {
        return false;
    }

    /**
     * Fixed at 0 in this stub whatever sources were added, unlike the SDK view, which gives the
     * prepared timeline's length.
     */
    public int getDuration() {
        return 0;
    }

    /**
     * Fixed at 0 in this stub, unlike the SDK view, which reports the play position.
     */
    public int getCurrentPosition() {
        return 0;
    }

    /**
     * Width and height are fixed at 0 in this stub, unlike the SDK view, which reports the
     * prepared video's size.
     */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public void setOnPlaybackListener(OnPlaybackListener listener) {
        this.playbackListener = listener;
    }

    public void setOnInfoListener(EnhanceVideoEditor.OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setAutoRepeat(boolean autoRepeat) {
        this.autoRepeat = autoRepeat;
    }

    public void setCalcSquare(boolean calcSquare) {
        this.calcSquare = calcSquare;
    }

    public void setClearFirst(boolean clearFirst) {
        this.clearFirst = clearFirst;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public void setFixedAspectRatio(float aspectRatio) {
        this.fixedAspectRatio = aspectRatio;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public void setMaximumWH(int maximumWH) {
        this.maximumWH = maximumWH;
    }

    public void setSWDecoderSize(int size) {
        this.swDecoderSize = size;
    }

    public void setZOrderOnTop(boolean onTop) {
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
    }
}
