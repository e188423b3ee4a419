/*
 * Stand-in for the Firebase Cloud Messaging class RemoteMessage, which no registry here serves:
 * a message made from the extras the FirebaseMessagingService stand-in was started with. "from"
 * is the sender, "gcm.notification.body" the notification's body (no notification without it),
 * every other String extra a data entry. It does not reach Firebase.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final Bundle mExtras;

	public RemoteMessage(Bundle extras) {
		mExtras = extras;
	}

	public String getFrom() {
		return mExtras.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : mExtras.keySet()) {
			Object value = mExtras.get(key);
			if (value instanceof String && !key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google."))
				data.put(key, (String) value);
		}
		return data;
	}

	public Notification getNotification() {
		final String body = mExtras.getString("gcm.notification.body");
		return body == null ? null : new Notification(body);
	}

	public static class Notification {
		private final String mBody;

		Notification(String body) {
			mBody = body;
		}

		public String getBody() {
			return mBody;
		}
	}
}
