// Stand-in for the RD SDK native ExSurfaceTexture: there is no engine library, so native_init
// does nothing.
package com.rd.xpk.editor;

public class ExSurfaceTexture {

    public static void native_init() {
    }
}
