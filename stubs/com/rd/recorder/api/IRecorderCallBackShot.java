// Stand-in for the RD SDK recorder screenshot callback interface.
package com.rd.recorder.api;

public interface IRecorderCallBackShot extends IRecorderCallBack {
}
