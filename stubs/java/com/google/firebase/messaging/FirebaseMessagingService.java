/*
 * Stand-in for the Firebase Cloud Messaging class FirebaseMessagingService, which no registry here
 * serves: only the members this app calls; it lets the app run and does not reach Firebase.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// TODO skeleton
		return null;
	}

	public void onMessageReceived(RemoteMessage message) {
		// TODO skeleton
	}

	public void onMessageSent(String msgId) {
		// TODO skeleton
	}

	public void onNewToken(String token) {
		// TODO skeleton
	}
}
