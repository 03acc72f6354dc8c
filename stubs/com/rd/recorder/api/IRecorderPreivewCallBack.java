// Stand-in for the RD SDK recorder preview callback interface.
package com.rd.recorder.api;

public interface IRecorderPreivewCallBack {
}
