// Stand-in for the RD SDK native SurfaceRenderer: the surface the engine drew on; no engine here.
package com.rd.xpk.editor;

public class SurfaceRenderer {
}
