/*
 * Stand-in for the Google Play services class HintRequest, which no registry here serves: only the
 * members this app calls; it lets the app run and does not reach Google.
 */
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {

	public static final class Builder {

		public Builder setPhoneNumberIdentifierSupported(boolean phoneNumberIdentifierSupported) {
			// TODO skeleton
			return this;
		}

		public HintRequest build() {
			// TODO skeleton
			return new HintRequest();
		}
	}
}
