/*
 * Stand-in for the Facebook Android SDK class GraphRequest, which no registry here serves: only
 * the members this app calls; it lets the app run and does not reach Facebook.
 */
package com.facebook;

import android.os.Bundle;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		// TODO skeleton
	}

	public void executeAsync() {
		// TODO skeleton
	}
}
