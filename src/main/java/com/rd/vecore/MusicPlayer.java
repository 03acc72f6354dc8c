/*
 * Plays one audio file at a time. It wraps an EnhanceVideoEditor and the single AudioObject fed to
 * it. setDataSource recycles the old object, resets the editor and adds the new source. Trim,
 * speed and volume act on that object, while playback, seeking and listeners go to the editor.
 * Times are given in seconds and converted to integer milliseconds.
 */
package com.rd.vecore;

import android.content.Context;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;

/**
 * 音乐播放器
 */
public class MusicPlayer {

    private EnhanceVideoEditor editor;
    private AudioObject audioObject;

    public MusicPlayer(Context context) {
        editor = new EnhanceVideoEditor(context);
    }

    /**
     * 设置播放源,裁剪start-end
     *
     * @param filePath 音乐文件绝对地址
     * @param end      裁剪终点时间(秒）
     */
    public void setDataSource(String filePath, float end) {
        // The previous source is recycled before the reference is overwritten, so its engine
        // resources are freed.
        if (audioObject != null) {
            audioObject.recycle();
        }
        // end becomes whole milliseconds; 12.5 s becomes 12500.
        audioObject = new AudioObject(filePath, (int) (end * 1000));
        // Resetting before adding leaves the editor holding only this one source.
        editor.reset();
        editor.addDataSource(audioObject);
    }

    /**
     * 设置播放源为整个文件
     *
     * @param filePath 音乐文件绝对地址
     */
    public void setDataSource(String filePath) {
        if (audioObject != null) {
            audioObject.recycle();
        }
        // The engine builds the object from the whole file with no trim end; the cast throws
        // ClassCastException if another MediaObject kind is returned.
        audioObject = (AudioObject) EnhanceVideoEditor.createMediaObject(filePath);
        editor.reset();
        editor.addDataSource(audioObject);

    }

    /**
     * 设置播放速度
     *
     * @param speed 默认1.0,2为加倍,0.5为减半...
     */
    public void setSpeed(float speed) {
        // Requires a prior setDataSource, because audioObject is used here without a null check.
        audioObject.setSpeed(speed);
    }

    /**
     * 音频剪辑
     *
     * @param start 起点(秒)
     * @param end   终点(秒)
     * @return 是否设置成功
     */
    public boolean setTimeRange(float start, float end) {
        if (audioObject != null) {
            // Returns false rather than throwing when no source is set; 1.25–3.5 s becomes
            // 1250–3500 ms.
            audioObject.setTimeRange((int) (start * 1000), (int) (end * 1000));
            return true;
        }
        return false;
    }

    /**
     * 重复播放
     *
     * @param value true 重复播放
     */
    public void setAutoRepeat(boolean value) {
        editor.setAutoRepeat(value);
    }

    /**
     * 跳转指定时间点播放
     *
     * @param seconds 指定时间
     */
    public void seekTo(float seconds) {
        if (editor != null) {
            editor.seekTo((int) (seconds * 1000));
        }
    }

    /**
     * 音量控制 0-1间
     *
     * @param volume 音量
     * @return 是否设置成功
     */
    public boolean setVolume(float volume) {
        if (audioObject != null) {
            // Clamped to 0..1, then scaled to the 0–100 mix factor: 1.7 gives 100, 0.5 gives 50
            // and -0.2 gives 0.
            volume = Math.max(0, Math.min(1, volume));
            audioObject.setMixFactor((int) (volume * 100));
            return true;
        }
        return false;
    }

    /**
     * 开始播放
     */
    public void start() {
        editor.start();
    }

    /**
     * 暂停
     */
    public void pause() {
        editor.pause();
    }

    /**
     * 停止
     */
    public void stop() {
        editor.stop();
    }

    public boolean isPlaying() {
        return editor.isPlaying();
    }

    public float getCurrentPostion() {
        // The engine reports milliseconds; dividing by 1000f keeps the fraction, so 2750 becomes
        // 2.75.
        return editor.getCurrentPostion() / 1000f;
    }

    /**
     * 重置。播放个另外音乐
     */
    public void reset() {
        // A new setDataSource is needed before playing again, since the current source is
        // recycled.
        editor.reset();
        if (audioObject != null) {
            audioObject.recycle();
        }
    }

    /**
     * 准备播放
     *
     * @return 是否准备成功
     */
    public boolean prepare() {
        return editor.prepare();
    }

    /**
     * 释放创建的资源
     */
    public void release() {
        if (editor != null) {
            editor.release();
            // After release, editor is null and only seekTo and release check for that, so other
            // calls would throw NullPointerException.
            editor = null;
        }
        if (audioObject != null) {
            audioObject.recycle();
            audioObject = null;
        }
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        // The adapter drops the editor argument, so callers implement only the small interfaces
        // declared below.
        editor.setOnCompletionListener(new EnhanceVideoEditor.OnCompletionListener() {

            @Override
            public void onCompletion(EnhanceVideoEditor editor) {
                listener.onCompletion();
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        editor.setOnErrorListener(new EnhanceVideoEditor.OnErrorListener() {

            @Override
            public boolean onError(EnhanceVideoEditor editor, int what, int extra) {
                return listener.onError(what, extra);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        editor.setOnInfoListener(new EnhanceVideoEditor.OnInfoListener() {

            @Override
            public boolean onInfo(EnhanceVideoEditor editor, int what, int extra, Object data) {
                return listener.onInfo(what, extra, data);
            }
        });
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        boolean onError(int what, int extra);

    }

    public interface OnInfoListener {
        boolean onInfo(int what, int extra, Object data);
    }
}
