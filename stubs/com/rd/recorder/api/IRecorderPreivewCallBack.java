// Stand-in for the RD SDK recorder preview-frame callback interface (no frames are delivered here).
package com.rd.recorder.api;

public interface IRecorderPreivewCallBack {
}
