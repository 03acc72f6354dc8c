// Stand-in for the RD SDK native ExSurfaceTexture: native_init does nothing.
package com.rd.xpk.editor;

public class ExSurfaceTexture {
}
