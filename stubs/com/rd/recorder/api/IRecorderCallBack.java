// Stand-in for the RD SDK recorder callback interface.
package com.rd.recorder.api;

public interface IRecorderCallBack {
}
