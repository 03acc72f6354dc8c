// Stand-in for the RD SDK MVInfoImpl: a registered MV package (folder path, parsed config, fades
// in seconds).
package com.rd.vecore.models.internal;

import com.rd.vecore.models.MVInfo;

public class MVInfoImpl implements MVInfo {
    private String path;
    private String name;
    private MVConfig config;
    private float fadeIn;
    private float fadeOut;

    @Override
    public int getId() {
        return config == null ? 0 : (int) config.getId();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public MVConfig getConfig() {
        return config;
    }

    public void setConfig(MVConfig config) {
        this.config = config;
    }

    public float getFadeIn() {
        return fadeIn;
    }

    public void setFadeIn(float fadeIn) {
        this.fadeIn = fadeIn;
    }

    public float getFadeOut() {
        return fadeOut;
    }

    public void setFadeOut(float fadeOut) {
        this.fadeOut = fadeOut;
    }
}
