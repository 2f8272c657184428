/*
 * Parcelable registration record that also serves as the JSON body sent to the server.
 * writeToParcel writes appKey, deviceToken and uniqueId, and createFromParcel passes three reads
 * to the constructor in that same order. Java evaluates arguments left to right, which is what
 * keeps the fields aligned, so a new field must be added to both in step. setUniqueId lets the id
 * be filled in after construction.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a device registers with: the app key, the device token it holds ("null" before the server
 * issued one) and its unique id. Gson sends it to the server under these field names.
 */
public class RegInfo implements Parcelable {

	private String appKey;
	private String deviceToken;
	private String uniqueId;

	public RegInfo(String appKey, String deviceToken, String uniqueId) {
		this.appKey = appKey;
		this.deviceToken = deviceToken;
		this.uniqueId = uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appKey);
		dest.writeString(deviceToken);
		dest.writeString(uniqueId);
	}

	public static final Parcelable.Creator<RegInfo> CREATOR = new Parcelable.Creator<RegInfo>() {
		@Override
		public RegInfo createFromParcel(Parcel in) {
			return new RegInfo(in.readString(), in.readString(), in.readString());
		}

		@Override
		public RegInfo[] newArray(int size) {
			return new RegInfo[size];
		}
	};
}
