package com.android.soulsense.modle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picture handed to the viewer: its urls and where and how large its thumbnail was drawn on
 * screen (location, size, imageSize and the thumbnail's image matrix).
 */
public class PictureData implements Parcelable {
	public String url;
	public String originalUrl;
	public int[] location;
	public int[] size;
	public int[] imageSize;
	public float[] matrixValue;

	public PictureData() {
	}

	protected PictureData(Parcel in) {
		url = in.readString();
		originalUrl = in.readString();
		location = in.createIntArray();
		size = in.createIntArray();
		imageSize = in.createIntArray();
		matrixValue = in.createFloatArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(originalUrl);
		dest.writeIntArray(location);
		dest.writeIntArray(size);
		dest.writeIntArray(imageSize);
		dest.writeFloatArray(matrixValue);
	}

	public static final Parcelable.Creator<PictureData> CREATOR = new Parcelable.Creator<PictureData>() {
		@Override
		public PictureData createFromParcel(Parcel in) {
			return new PictureData(in);
		}

		@Override
		public PictureData[] newArray(int size) {
			return new PictureData[size];
		}
	};
}
