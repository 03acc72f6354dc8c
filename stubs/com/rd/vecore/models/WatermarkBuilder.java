// Stand-in for the RD SDK WatermarkBuilder: a View drawn into a watermark image file at export.
package com.rd.vecore.models;

import android.graphics.RectF;
import android.view.View;

public class WatermarkBuilder {
    private View view;
    private String path;
    private RectF showRect;

    public View getView() {
        return view;
    }

    public String getPath() {
        return path;
    }

    public RectF getShowRect() {
        return showRect;
    }
}
