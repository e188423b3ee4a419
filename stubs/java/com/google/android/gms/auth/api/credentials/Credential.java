/*
 * Stand-in for the Google Play services class Credential, which no registry here serves: only the
 * members this app and the hint-picker stand-in use; it does not reach Google. It is Parcelable
 * because the app reads it with Intent.getParcelableExtra.
 */
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {

	public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

	private final String mId;

	private Credential(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
	}

	public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
		@Override
		public Credential createFromParcel(Parcel in) {
			return new Credential(in.readString());
		}

		@Override
		public Credential[] newArray(int size) {
			return new Credential[size];
		}
	};

	public static final class Builder {

		private final String mId;

		public Builder(String id) {
			mId = id;
		}

		public Credential build() {
			return new Credential(mId);
		}
	}
}
