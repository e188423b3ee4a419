/*
 * Stand-in for the Google Play services class Credential, which no registry here serves: only the
 * members this app calls; it lets the app run and does not reach Google. It is Parcelable because
 * the app reads it with Intent.getParcelableExtra.
 */
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {

	public static final String EXTRA_KEY = "com.google.android.gms.credentials.Credential";

	public String getId() {
		// TODO skeleton
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// TODO skeleton
	}
}
