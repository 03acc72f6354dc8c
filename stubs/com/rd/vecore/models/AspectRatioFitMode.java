// Stand-in for the RD SDK AspectRatioFitMode: how a clip fills its display rectangle.
package com.rd.vecore.models;

public enum AspectRatioFitMode {
    KEEP_ASPECTRATIO, IGNORE_ASPECTRATIO, KEEP_ASPECTRATIO_EXPANDING
}
