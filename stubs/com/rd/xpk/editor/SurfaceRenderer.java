// Stand-in for the RD SDK native SurfaceRenderer.
package com.rd.xpk.editor;

public class SurfaceRenderer {
}
