/*
 * Stand-in for the Google Play services class Auth, which no registry here serves: only the
 * members this app calls; it lets the app run and does not reach Google.
 */
package com.google.android.gms.auth.api;

import android.app.PendingIntent;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

	public static final Object CREDENTIALS_API = new Object();

	public static final CredentialsApi CredentialsApi = new CredentialsApi() {
		@Override
		public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
			// TODO skeleton
			return null;
		}
	};
}
