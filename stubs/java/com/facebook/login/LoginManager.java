/*
 * Stand-in for the Facebook Android SDK class LoginManager, which no registry here serves: only
 * the members this app calls; it lets the app run and does not reach Facebook.
 */
package com.facebook.login;

import android.app.Activity;

import java.util.Collection;

public class LoginManager {

	public static LoginManager getInstance() {
		// TODO skeleton
		return new LoginManager();
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		// TODO skeleton
	}
}
