// Stand-in for the RD SDK recorder texture callback interface (no textures are delivered here).
package com.rd.recorder.api;

public interface IRecorderTextureCallBack {
}
