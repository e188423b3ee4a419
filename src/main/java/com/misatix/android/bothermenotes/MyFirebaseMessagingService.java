/*
 * Handles Firebase Cloud Messaging callbacks: sent and received messages are only logged, and each
 * new registration token is stored in shared preferences under "firebaseToken" through
 * XMPPTransfer.
 */
package com.misatix.android.bothermenotes;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getName();

    //Called when an upstream message has been sent to FCM
    @Override
    public void onMessageSent(String msgId) {
        Log.d(TAG, "FCM_onMessageSent: " + msgId);
    }

    //Called when message is received
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "FCM_onMessageReceived_From: " + message.getFrom());
        // The data map is logged only when it has entries.
        if (message.getData().size() > 0) {
            Log.d(TAG, "FCM_onMessageReceived_Data: " + message.getData());
        }
        // Data-only messages carry no notification, hence the null check.
        if (message.getNotification() != null) {
            Log.d(TAG, "FCM_onMessageReceived_Body: " + message.getNotification().getBody());
        }
    }

    //Called when FCM provides new token
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "FCM_onNewToken");
    	// Each new token replaces the stored one.
    	XMPPTransfer.putSharedPreferencesString("firebaseToken", token);
    }
}
