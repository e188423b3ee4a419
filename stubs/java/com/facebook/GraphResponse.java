/*
 * Stand-in for the Facebook Android SDK class GraphResponse, which no registry here serves: only
 * the members this app calls; it holds the stand-in's JSON answer (StandInStore).
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

	private final JSONObject mJSONObject;

	GraphResponse(JSONObject jsonObject) {
		mJSONObject = jsonObject;
	}

	/** The answer's body; a failed request answers {"error":{"message":...}}. */
	public JSONObject getJSONObject() {
		return mJSONObject;
	}
}
