/*
 * Carries download progress across Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must write and read the three fields in the same order.
 */
package com.android.soulsense.modle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of the APK download (sizes in bytes, progress in percent).
 */
public class Download implements Parcelable {
	private int progress;
	private long currentFileSize;
	private long totalFileSize;

	/**
	 * The no-arg constructor leaves all three fields at zero until the setters run.
	 */
	public Download() {
	}

	/**
	 * Reads in the order writeToParcel writes (int, long, long); changing one order without the
	 * other mixes up the values.
	 */
	protected Download(Parcel in) {
		progress = in.readInt();
		currentFileSize = in.readLong();
		totalFileSize = in.readLong();
	}

	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public long getCurrentFileSize() {
		return currentFileSize;
	}
	public void setCurrentFileSize(long currentFileSize) {
		this.currentFileSize = currentFileSize;
	}
	public long getTotalFileSize() {
		return totalFileSize;
	}
	public void setTotalFileSize(long totalFileSize) {
		this.totalFileSize = totalFileSize;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(progress);
		dest.writeLong(currentFileSize);
		dest.writeLong(totalFileSize);
	}

	/**
	 * Android looks up this public static CREATOR by name to rebuild a Download; newArray only
	 * allocates an array of nulls.
	 */
	public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
		@Override
		public Download createFromParcel(Parcel in) {
			return new Download(in);
		}

		@Override
		public Download[] newArray(int size) {
			return new Download[size];
		}
	};
}
