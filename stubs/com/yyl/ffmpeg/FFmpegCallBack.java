// Stand-in for the FFmpeg wrapper (com.yyl.ffmpeg): callback of one ffmpeg run.
package com.yyl.ffmpeg;

public interface FFmpegCallBack {
    void onStart();

    void onCallBackLog(String log);

    void onCallBackPrint(String msg);

    void onProgress(int current, int total);

    void onSuccess();

    void onFailure(int result);
}
