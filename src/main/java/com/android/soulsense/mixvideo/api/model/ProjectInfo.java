/*
 * Mutable project model holding the chosen music, the clip list, title texts, a bit-flag word and
 * the path of the joined output. getClips creates the clip list lazily, and getTotalDuration sums
 * the durations probed for each clip. Flag bits change through addFlags and removeFlags, and
 * setting bit 2 also sets or clears bit 1.
 */
package com.android.soulsense.mixvideo.api.model;

import com.android.soulsense.mixvideo.mix.ClipVideoInfo;

import java.util.ArrayList;
import java.util.List;

public class ProjectInfo {
    public static byte STATE_SINGLE = 0x01, STATE_DUAL = 0x02;
    private MusicInfoImpl music;
    private int musicVolume = 50;
    private int clipVolume = 50;
    private List<ClipVideoInfo> clips;

    public MusicInfo getMusic() {
        return music;
    }

    public void setMusic(final MusicInfoImpl music) {
        this.music = music;
    }

    /**
     * Creates the list on first call, so callers never get null and may add clips to the returned
     * list directly.
     */
    public List<ClipVideoInfo> getClips() {
        if (clips == null) {
            clips = new ArrayList<>();
        }
        return clips;
    }

    /**
     * Sums raw probed durations without applying clip speed; for example, clips of 4.0 and 6.5
     * give 10.5, and no clips give 0.
     */
    public float getTotalDuration() {
        float total = 0f;
        for (ClipVideoInfo clip : getClips()) {
            total += clip.getDuration();
        }
        return total;
    }

    private String title, subtitle;

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    private int flags;
    private static int FLAG_BIT_1 = 0x01, FLAG_BIT_2 = 0x02, FLAG_BIT_4 = 0x04;
    private byte state = STATE_SINGLE;

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flag) {
        flags = flag;
    }

    /**
     * ORs in the given bits; for example, flags 0x04 with 0x01 becomes 0x05.
     */
    private void addFlags(final int flag) {
        setFlags(getFlags() | flag);
    }

    /**
     * Clears the given bits; for example, 0x07 with 0x02 removed becomes 0x05.
     */
    private void removeFlags(final int flag) {
        setFlags(getFlags() & (~flag));
    }

    public void setFlagBit1(boolean isSet) {
        if (isSet) {
            addFlags(FLAG_BIT_1);
        } else {
            removeFlags(FLAG_BIT_1);
        }
    }

    public void setFlagBit2(boolean isSet) {
        if (isSet) {
            addFlags(FLAG_BIT_2);
        } else {
            removeFlags(FLAG_BIT_2);
        }
        // Bit 1 follows bit 2: starting from 0, setFlagBit2(true) gives 0x03, and
        // setFlagBit2(false) then clears both, giving 0.
        setFlagBit1(isSet);
    }

    private String path, extra;

    /**
     * Path of the joined video, set once the clips are joined.
     */
    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getExtra() {
        return extra;
    }
}
