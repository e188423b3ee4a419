/*
 * Stand-in for the Firebase Cloud Messaging class RemoteMessage, which no registry here serves:
 * only the members this app calls; it lets the app run and does not reach Firebase.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public final class RemoteMessage {

	public String getFrom() {
		// TODO skeleton
		return null;
	}

	public Map<String, String> getData() {
		// TODO skeleton
		return Collections.emptyMap();
	}

	public Notification getNotification() {
		// TODO skeleton
		return null;
	}

	public static class Notification {

		public String getBody() {
			// TODO skeleton
			return null;
		}
	}
}
