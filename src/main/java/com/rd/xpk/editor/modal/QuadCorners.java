/*
 * Holds the four corner points of a quadrilateral and packs them into two 64-bit values, one for
 * the top edge and one for the bottom edge. Each coordinate is stored in tenths in its own 16-bit
 * field. VisualMediaObject.addShowQuad2AndTime appends getTopRange and then getButtomRange to its
 * quad list, and offset moves all four corners in place.
 */
package com.rd.xpk.editor.modal;

import android.graphics.PointF;

public class QuadCorners {
    private PointF topLeft;
    private PointF topRight;
    private PointF bottomLeft;
    private PointF bottomRight;

    public QuadCorners(PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }

    public PointF getBottomLeft() {
        return bottomLeft;
    }

    public PointF getBottomRight() {
        return bottomRight;
    }

    /**
     * Packs bottomLeft.x into bits 0-15, bottomLeft.y into 16-31, bottomRight.x into 32-47 and
     * bottomRight.y into 48-63; for example, bottomLeft.x = 12.5 becomes 125 in the lowest field.
     * A negative tenth value has 65535 added before it is placed, and a null corner throws, which
     * the caller catches.
     */
    protected long getButtomRange() {
        //[ff] [ff] [ff] [ff]
        long value = 0;
        long temp = (long) (bottomLeft.x * 10);
        value |= temp < 0 ? temp + 65535 : temp;
        temp = (long) (bottomLeft.y * 10);
        value |= (temp < 0 ? temp + 65535 : temp) << 16;
        temp = (long) (bottomRight.x * 10);
        value |= (temp < 0 ? temp + 65535 : temp) << 32;
        temp = (long) (bottomRight.y * 10);
        value |= (temp < 0 ? temp + 65535 : temp) << 48;
        return value;
    }

    public PointF getTopLeft() {
        return topLeft;
    }

    /**
     * Same packing as getButtomRange, with topLeft filling the two low fields and topRight the two
     * high ones.
     */
    protected long getTopRange() {
        //[ff] [ff] [ff] [ff]
        long value = 0;
        long temp = (long) (topLeft.x * 10);
        value |= temp < 0 ? temp + 65535 : temp;
        temp = (long) (topLeft.y * 10);
        value |= (temp < 0 ? temp + 65535 : temp) << 16;
        temp = (long) (topRight.x * 10);
        value |= (temp < 0 ? temp + 65535 : temp) << 32;
        temp = (long) (topRight.y * 10);
        value |= (temp < 0 ? temp + 65535 : temp) << 48;

        return value;
    }

    public PointF getTopRight() {
        return topRight;
    }


    /**
     * Move the quadrilateral vertex coordinates
     *
     * @param X Horizontal offset
     * @param Y Vertical offset
     */
    public void offset(float X, float Y) {
        topLeft.x += X;
        topLeft.y += Y;
        topRight.x += X;
        topRight.y += Y;
        bottomLeft.x += X;
        bottomLeft.y += Y;
        bottomRight.x += X;
        bottomRight.y += Y;
    }

    public void setBottomLeft(PointF bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    public void setBottomRight(PointF bottomRight) {
        this.bottomRight = bottomRight;
    }

    public void setTopLeft(PointF topLeft) {
        this.topLeft = topLeft;
    }

    public void setTopRight(PointF topRight) {
        this.topRight = topRight;
    }
}
