/*
 * Plain holder tying together a position index, three ImageViews (left, center and right) and a
 * MixInfo. It only stores references and adds no behavior of its own.
 */
package com.android.soulsense.mixvideo.mix;

import android.widget.ImageView;

import java.io.Serializable;

public class MixItem implements Serializable {
    /**
     * Stays 0 until setIndex is called.
     */
    private int index;
    private ImageView leftView;
    private ImageView centerView;
    private ImageView rightView;
    /**
     * Held by reference, so any change made to this MixInfo is seen by every other holder of the
     * same object.
     */
    private MixInfo mixInfo;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public ImageView getLeftView() {
        return leftView;
    }

    public void setLeftView(ImageView leftView) {
        this.leftView = leftView;
    }

    public ImageView getCenterView() {
        return centerView;
    }

    public void setCenterView(ImageView centerView) {
        this.centerView = centerView;
    }

    public ImageView getRightView() {
        return rightView;
    }

    public void setRightView(ImageView rightView) {
        this.rightView = rightView;
    }

    public MixInfo getMixInfo() {
        return mixInfo;
    }

    public void setMixInfo(MixInfo mixInfo) {
        this.mixInfo = mixInfo;
    }
}
