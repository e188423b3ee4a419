/*
 * Stand-in for the Facebook Android SDK class AccessToken, which no registry here serves: only the
 * members this app calls; it lets the app run and does not reach Facebook.
 */
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {

	public static AccessToken getCurrentAccessToken() {
		// TODO skeleton
		return null;
	}

	public Set<String> getPermissions() {
		// TODO skeleton
		return Collections.emptySet();
	}
}
