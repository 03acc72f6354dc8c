// Stand-in for Tencent LiteAV (com.tencent.rtmp): live pusher (a device: captures and pushes nothing). It keeps its
// state and tells the listener that the push began (1002) after startPusher.
package com.tencent.rtmp;

import android.content.Context;

public class TXLivePusher {
    private TXLivePushConfig config;
    private ITXLivePushListener listener;
    private String url;
    private boolean pushing;
    private boolean paused;
    private boolean mute;
    private String bgm;
    private float bgmVolume = 1f;
    private float micVolume = 1f;
    private int videoQuality;

    public TXLivePusher(Context context) {
    }

    public void setConfig(TXLivePushConfig config) {
        this.config = config;
    }

    public void setPushListener(ITXLivePushListener listener) {
        this.listener = listener;
    }

    public int startPusher(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        this.url = url;
        pushing = true;
        paused = false;
        TXLiveEvents.post(new Runnable() {
            @Override
            public void run() {
                if (pushing && listener != null) {
                    listener.onPushEvent(TXLiveConstants.PUSH_EVT_PUSH_BEGIN, TXLiveEvents.bundle("push begin"));
                }
            }
        });
        return 0;
    }

    public void stopPusher() {
        pushing = false;
        bgm = null;
    }

    public void pausePusher() {
        paused = true;
    }

    public void resumePusher() {
        paused = false;
    }

    /**
     * adjustBitrate and adjustResolution are ignored here, whereas LiteAV uses them to turn
     * automatic bitrate and resolution changes on or off.
     */
    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {
        videoQuality = quality;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean playBGM(String path) {
        bgm = path;
        return true;
    }

    public boolean stopBGM() {
        bgm = null;
        return true;
    }

    public boolean resumeBGM() {
        return bgm != null;
    }

    public boolean setBGMVolume(float volume) {
        bgmVolume = volume;
        return true;
    }

    public boolean setMicVolume(float volume) {
        micVolume = volume;
        return true;
    }
}
