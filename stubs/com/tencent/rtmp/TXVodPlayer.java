// Stand-in for Tencent LiteAV (com.tencent.rtmp): on-demand player (a renderer: plays nothing). After startPlay it
// tells the listener that play began (2004), its progress (2005, at 0 of 0) and, having nothing to play, the end (2006).
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXVodPlayer {
    private ITXLivePlayListener listener;
    private TXCloudVideoView view;
    private boolean playing;
    private boolean paused;
    private boolean hwDecode;
    private int renderMode;
    private int generation;

    public TXVodPlayer(Context context) {
    }

    /**
     * Always returns true here; LiteAV returns false when hardware decoding cannot be turned on.
     */
    public boolean enableHardwareDecode(boolean enable) {
        hwDecode = enable;
        return true;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public int startPlay(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        playing = true;
        paused = false;
        final int gen = ++generation;
        TXLiveEvents.post(new Runnable() {
            @Override
            public void run() {
                if (gen != generation || listener == null) {
                    return;
                }
                listener.onPlayEvent(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, TXLiveEvents.bundle("play begin"));
                if (gen != generation || listener == null) {
                    return;
                }
                Bundle progress = TXLiveEvents.bundle("progress");
                progress.putInt(TXLiveConstants.EVT_PLAY_PROGRESS, 0);
                progress.putInt(TXLiveConstants.EVT_PLAY_DURATION, 0);
                listener.onPlayEvent(TXLiveConstants.PLAY_EVT_PLAY_PROGRESS, progress);
                if (gen != generation || listener == null) {
                    return;
                }
                playing = false;
                listener.onPlayEvent(TXLiveConstants.PLAY_EVT_PLAY_END, TXLiveEvents.bundle("play end"));
            }
        });
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        generation++;
        playing = false;
        paused = false;
        return 0;
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
