// Stand-in for the RD SDK recorder callback interface.
package com.rd.recorder.api;

public interface IRecorderCallBack {
    void onPrepared(int result, String info);

    void onCamera(int result, String info);

    void onRecordBegin(int result, String info);

    void onRecordEnd(int result, String info);

    void onRecordFailed(int result, String info);

    void onGetRecordStatus(int position, int recordFps, int delayed);

    void onPermissionFailed(int result, String info);
}
