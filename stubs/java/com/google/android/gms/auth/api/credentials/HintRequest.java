/*
 * Stand-in for the Google Play services class HintRequest, which no registry here serves: only the
 * members this app calls; it does not reach Google. The stand-in picker only offers phone numbers.
 */
package com.google.android.gms.auth.api.credentials;

public final class HintRequest {

	public static final class Builder {

		public Builder setPhoneNumberIdentifierSupported(boolean phoneNumberIdentifierSupported) {
			return this;
		}

		public HintRequest build() {
			return new HintRequest();
		}
	}
}
