/*
 * Stand-in for the Facebook Android SDK class LoginManager, which no registry here serves: only
 * the members this app calls. Logging in just grants the asked permissions in the stand-in's data
 * folder (StandInStore); it does not reach Facebook.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.StandInStore;

import java.util.Collection;

public class LoginManager {

	private static final LoginManager sInstance = new LoginManager();

	public static LoginManager getInstance() {
		return sInstance;
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		StandInStore.grant(permissions);
	}
}
