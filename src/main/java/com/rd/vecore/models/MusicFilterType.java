/*
 * Lists the audio filter choices and maps an integer index to one of them.
 */
package com.rd.vecore.models;

/**
 * 音频滤镜类型
 */
public enum MusicFilterType {
    /**
     * no filter
     */
    MUSIC_FILTER_NORMAL,
    MUSIC_FILTER_BOY,
    MUSIC_FILTER_GIRL,
    MUSIC_FILTER_MONSTER,
    MUSIC_FILTER_CARTOON,
    MUSIC_FILTER_REVERB,
    MUSIC_FILTER_ECHO,
    MUSIC_FILTER_ECHO2,
    MUSIC_FILTER_ECHO3,
    MUSIC_FILTER_ECHO4,
    MUSIC_FILTER_ROOM,
    MUSIC_FILTER_DANCE,
    MUSIC_FILTER_KTV,
    MUSIC_FILTER_FACTORY,
    MUSIC_FILTER_ARENA,
    MUSIC_FILTER_ELECTRI;

    /**
     * @return 音频滤镜枚举
     */
    public static MusicFilterType valueOf(int value) {
        // Any index outside the constant range falls back to MUSIC_FILTER_NORMAL, so -1 or 99 both
        // give it.
        if (value >= 0 && value < values().length)
            return values()[value];
        return MUSIC_FILTER_NORMAL;
    }
}
