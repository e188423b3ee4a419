/*
 * Stand-in for the Facebook Android SDK interface CallbackManager, which no registry here serves:
 * only the members this app calls; it lets the app run and does not reach Facebook.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			// TODO skeleton
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					// TODO skeleton
					return false;
				}
			};
		}
	}
}
