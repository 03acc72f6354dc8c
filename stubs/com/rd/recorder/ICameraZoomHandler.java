// Stand-in for the RD SDK camera zoom handler interface.
package com.rd.recorder;

public interface ICameraZoomHandler {
}
