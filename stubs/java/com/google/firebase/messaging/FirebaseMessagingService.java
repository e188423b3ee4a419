/*
 * Stand-in for the Firebase Cloud Messaging class FirebaseMessagingService, which no registry here
 * serves: a plain Service that hands what is started with it to the callbacks the app overrides.
 * It does not reach Firebase. Action "com.google.firebase.messaging.NEW_TOKEN" with String extra
 * "token" calls onNewToken; action "com.google.firebase.MESSAGING_EVENT" calls onMessageReceived
 * with the intent's extras as the message; action "com.google.firebase.messaging.MESSAGE_SENT"
 * with extra "google.message_id" calls onMessageSent.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if ("com.google.firebase.messaging.NEW_TOKEN".equals(action))
			onNewToken(intent.getStringExtra("token"));
		else if ("com.google.firebase.MESSAGING_EVENT".equals(action))
			onMessageReceived(new RemoteMessage(intent.getExtras() == null ? new Bundle() : intent.getExtras()));
		else if ("com.google.firebase.messaging.MESSAGE_SENT".equals(action))
			onMessageSent(intent.getStringExtra("google.message_id"));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onMessageSent(String msgId) {
	}

	public void onNewToken(String token) {
	}
}
