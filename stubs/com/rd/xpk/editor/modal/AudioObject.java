// Stand-in for the RD SDK xpk AudioObject: an audio track on the editor timeline; its values are
// kept by the Java MediaObject base (no engine here).
package com.rd.xpk.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioObject extends MediaObject {
    public static final Parcelable.Creator<AudioObject> CREATOR = new Parcelable.Creator<AudioObject>() {
        @Override
        public AudioObject createFromParcel(Parcel in) {
            AudioObject audio = new AudioObject();
            audio.readFromParcel(in);
            return audio;
        }

        @Override
        public AudioObject[] newArray(int size) {
            return new AudioObject[size];
        }
    };

    private static final int INDEX_AUDIO_FILTER = 4;
    private static final int INDEX_MIX_FACTOR = 18;
    private static final int INDEX_SPEED = 19;

    private AudioObject() {
        setMixFactor(100);
        setSpeed(1.0f);
    }

    public AudioObject(AudioObject copy) {
        super(copy);
    }

    public AudioObject(String path, int intrinsicDuration) {
        this();
        setMediaFilePath(path);
        setIntrinsicDuration(intrinsicDuration);
    }

    @Override
    public MediaObject clone() {
        return new AudioObject(this);
    }

    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        return 3;
    }

    public void setAudioFilterType(int audioFilterType) {
        native_setData(INDEX_AUDIO_FILTER, audioFilterType);
    }

    public void setMixFactor(int mixFactor) {
        native_setData(INDEX_MIX_FACTOR, mixFactor);
    }

    public int getMixFactor() {
        return native_getInteger(INDEX_MIX_FACTOR);
    }

    public boolean setSpeed(float speed) {
        if (speed < 0.2f || speed > 5.0f) {
            return false;
        }
        native_setData(INDEX_SPEED, (long) (100.0f * speed));
        return true;
    }

    public float getSpeed() {
        return native_getInteger(INDEX_SPEED) / 100.0f;
    }
}
