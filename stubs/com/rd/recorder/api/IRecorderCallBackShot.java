// Stand-in for the RD SDK recorder callback that also receives screenshots.
package com.rd.recorder.api;

public interface IRecorderCallBackShot extends IRecorderCallBack {
    void onScreenShot(int result, String path);
}
