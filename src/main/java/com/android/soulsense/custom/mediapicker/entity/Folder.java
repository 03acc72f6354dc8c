package com.android.soulsense.custom.mediapicker.entity;

import java.util.ArrayList;

/**
 * A named group of media (a directory, or "all").
 */
public class Folder {
    public String name;
    private final ArrayList<Media> medias = new ArrayList<>();

    public Folder(String name) {
        this.name = name;
    }

    public void addMedias(Media media) {
        medias.add(media);
    }

    public ArrayList<Media> getMedia() {
        return medias;
    }
}
