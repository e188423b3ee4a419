/*
 * Stand-in for the Google Play services class Auth, which no registry here serves: only the
 * members this app calls; it does not reach Google. Its hint picker is HintPickerActivity, which
 * answers with the device's own line number.
 */
package com.google.android.gms.auth.api;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.HintPickerActivity;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

	public static final Object CREDENTIALS_API = new Object();

	public static final CredentialsApi CredentialsApi = new CredentialsApi() {
		@Override
		public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
			Intent intent = new Intent(client.getContext(), HintPickerActivity.class);
			return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		}
	};
}
