/*
 * Stand-in for the Facebook Android SDK class GraphResponse, which no registry here serves: only
 * the members this app calls; it lets the app run and does not reach Facebook.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	public JSONObject getJSONObject() {
		// TODO skeleton
		return null;
	}
}
