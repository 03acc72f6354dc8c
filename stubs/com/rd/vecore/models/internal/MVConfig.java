// Stand-in for the RD SDK MVConfig: a parsed MV (theme) package: id, name, path, fades (ms) and
// the engine media objects it adds (none can be built here without the engine's MV format).
package com.rd.vecore.models.internal;

import com.rd.xpk.editor.modal.MediaObject;

import java.util.ArrayList;
import java.util.List;

public class MVConfig {
    private long id;
    private String name;
    private String path;
    private int fadeIn;
    private int fadeOut;
    private final List<MediaObject> mediaObjects = new ArrayList<MediaObject>();

    public MVConfig() {
    }

    public MVConfig(MVConfig other) {
        this.id = other.id;
        this.name = other.name;
        this.path = other.path;
        this.fadeIn = other.fadeIn;
        this.fadeOut = other.fadeOut;
        this.mediaObjects.addAll(other.mediaObjects);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Milliseconds. */
    public int getFadeIn() {
        return fadeIn;
    }

    public void setFadeIn(int fadeIn) {
        this.fadeIn = fadeIn;
    }

    /** Milliseconds. */
    public int getFadeOut() {
        return fadeOut;
    }

    public void setFadeOut(int fadeOut) {
        this.fadeOut = fadeOut;
    }

    public List<MediaObject> getMediaObjects() {
        return mediaObjects;
    }
}
