/*
 * Mutable holder for two VideoPreviewLayout references and the current MixItem. Each getter
 * returns whatever its setter last stored, and currentItem is null until setCurrentItem runs.
 */
package com.android.soulsense.mixvideo.mix;

import com.android.soulsense.mixvideo.ui.VideoPreviewLayout;

public class MixPreviewState {
    private VideoPreviewLayout firstLayout;
    private VideoPreviewLayout secondLayout;
    private MixItem currentItem = null;

    public VideoPreviewLayout getFirstLayout() {
        return firstLayout;
    }

    public void setFirstLayout(VideoPreviewLayout firstLayout) {
        this.firstLayout = firstLayout;
    }

    public VideoPreviewLayout getSecondLayout() {
        return secondLayout;
    }

    public void setSecondLayout(VideoPreviewLayout secondLayout) {
        this.secondLayout = secondLayout;
    }

    public MixItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(MixItem currentItem) {
        this.currentItem = currentItem;
    }
}
