/*
 * Serializable record of three strings, an Android value, an Android URL and an iOS value, each
 * with a getter and a setter. Changing serialVersionUID would stop earlier serialized instances
 * from deserializing.
 */
package com.android.soulsense.modle;

import java.io.Serializable;

public class VerInfo implements Serializable {
	private static final long serialVersionUID = -4972936625114101697L;

	private String android;
	private String android_url;
	private String ios;
	public String getAndroid() {
		return android;
	}
	public void setAndroid(String android) {
		this.android = android;
	}
	public String getAndroid_url() {
		return android_url;
	}
	public void setAndroid_url(String android_url) {
		this.android_url = android_url;
	}
	public String getIos() {
		return ios;
	}
	public void setIos(String ios) {
		this.ios = ios;
	}
	
}
