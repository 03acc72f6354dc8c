// Stand-in for the RD SDK recorder texture callback interface.
package com.rd.recorder.api;

public interface IRecorderTextureCallBack {
}
