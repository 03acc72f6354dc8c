// Stand-in for the RD SDK Watermark: an image laid over the export (path, relative rectangle,
// show mode, time range in seconds).
package com.rd.vecore.models;

import android.graphics.RectF;

public class Watermark {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_CUSTOM_RECT_NONE = 1;
    public static final int MODE_CUSTOM_RECT_EXPANDING = 2;

    private String path;
    private RectF showRect;
    private int showMode = MODE_DEFAULT;
    private float startTime;
    private float endTime;

    public Watermark(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public RectF getShowRect() {
        return showRect;
    }

    public Watermark setShowRect(RectF showRect) {
        this.showRect = showRect == null ? null : new RectF(showRect);
        return this;
    }

    public int getShowMode() {
        return showMode;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getEndTime() {
        return endTime;
    }
}
