/*
 * Stand-in for the Facebook Android SDK class AccessToken, which no registry here serves: only the
 * members this app calls. The current token is the login kept in the stand-in's data folder
 * (StandInStore); it does not reach Facebook.
 */
package com.facebook;

import java.util.Set;

public final class AccessToken {

	private final Set<String> mPermissions;

	private AccessToken(Set<String> permissions) {
		mPermissions = permissions;
	}

	/** null when nobody is logged in. */
	public static AccessToken getCurrentAccessToken() {
		Set<String> permissions = StandInStore.permissions();
		return permissions == null ? null : new AccessToken(permissions);
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}
}
