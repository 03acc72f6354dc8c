// Stand-in for Tencent LiteAV (com.tencent.rtmp): live player (a renderer: plays nothing). After startPlay it tells
// the listener that the stream began (2002) and that play began (2004).
package com.tencent.rtmp;

import android.content.Context;

public class TXLivePlayer {
    private ITXLivePlayListener listener;
    private boolean playing;
    private String url;

    public TXLivePlayer(Context context) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public int startPlay(String url, int type) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        this.url = url;
        playing = true;
        TXLiveEvents.post(new Runnable() {
            @Override
            public void run() {
                if (playing && listener != null) {
                    listener.onPlayEvent(TXLiveConstants.PLAY_EVT_RTMP_STREAM_BEGIN, TXLiveEvents.bundle("stream begin"));
                }
                if (playing && listener != null) {
                    listener.onPlayEvent(TXLiveConstants.PLAY_EVT_PLAY_BEGIN, TXLiveEvents.bundle("play begin"));
                }
            }
        });
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        return 0;
    }
}
