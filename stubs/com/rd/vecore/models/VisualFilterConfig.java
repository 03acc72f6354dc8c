// Stand-in for the RD SDK VisualFilterConfig: a filter id with optional values, built into the
// engine's filter parameters (brightness, contrast, saturation, sharpen, white balance, exposure).
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.modal.VisualMediaObject;

public class VisualFilterConfig implements Parcelable {
    public static final Parcelable.Creator<VisualFilterConfig> CREATOR = new Parcelable.Creator<VisualFilterConfig>() {
        @Override
        public VisualFilterConfig createFromParcel(Parcel in) {
            return new VisualFilterConfig(in);
        }

        @Override
        public VisualFilterConfig[] newArray(int size) {
            return new VisualFilterConfig[size];
        }
    };

    private static final String[] KEYS = {
            VisualMediaObject.FilterParams.KEY_BRIGHTNESS, VisualMediaObject.FilterParams.KEY_CONTRAST,
            VisualMediaObject.FilterParams.KEY_SATURATION, VisualMediaObject.FilterParams.KEY_DEFAULT_OR_SHARPEN,
            VisualMediaObject.FilterParams.KEY_WHITEBLANCE, VisualMediaObject.FilterParams.KEY_EXPOSURE};

    private int id;
    private float[] values;

    public VisualFilterConfig(int id) {
        this(id, (float[]) null);
    }

    public VisualFilterConfig(int id, float... values) {
        this.id = id;
        this.values = values == null ? new float[0] : values.clone();
    }

    protected VisualFilterConfig(Parcel in) {
        this.id = in.readInt();
        this.values = in.createFloatArray();
    }

    public int getId() {
        return id;
    }

    /** The values in the order brightness, contrast, saturation, sharpen, white balance, exposure. */
    public VisualMediaObject.FilterParams build() {
        VisualMediaObject.FilterParams params = new VisualMediaObject.FilterParams();
        for (int i = 0; i < values.length && i < KEYS.length; i++) {
            params.put(KEYS[i], values[i]);
        }
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeFloatArray(values);
    }
}
