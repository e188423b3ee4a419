/*
 * Stand-in for the Facebook Android SDK interface CallbackManager, which no registry here serves:
 * only the members this app calls. The stand-in's login finishes at once (LoginButton), so no
 * activity result ever belongs to it.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
