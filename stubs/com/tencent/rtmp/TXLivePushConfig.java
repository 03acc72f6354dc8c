// Stand-in for Tencent LiteAV (com.tencent.rtmp): pusher settings, only kept.
package com.tencent.rtmp;

public class TXLivePushConfig {
    boolean pureAudio;

    public void enablePureAudioPush(boolean enable) {
        pureAudio = enable;
    }
}
