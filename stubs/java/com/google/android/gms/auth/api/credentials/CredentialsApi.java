/*
 * Stand-in for the Google Play services interface CredentialsApi, which no registry here serves:
 * only the members this app calls; it lets the app run and does not reach Google.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface CredentialsApi {

	PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request);
}
