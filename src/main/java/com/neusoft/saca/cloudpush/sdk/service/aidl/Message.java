/*
 * Parcelable wrapper for a single string. writeToParcel and CREATOR must write and read the same
 * fields in the same order, here only content, which stays null unless createFromParcel sets it.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message handed to the push service's sendMessage (which only acknowledges); it carries its
 * text across the binder.
 */
public class Message implements Parcelable {

	private String content;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			Message m = new Message();
			m.content = in.readString();
			return m;
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
