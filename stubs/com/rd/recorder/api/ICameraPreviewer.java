// Stand-in for the RD SDK camera previewer interface.
package com.rd.recorder.api;

public interface ICameraPreviewer {
}
