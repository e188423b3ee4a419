/*
 * Stand-in for the Facebook Android SDK class GraphRequest, which no registry here serves: only
 * the members this app calls. The request is answered off the UI thread from the stand-in's data
 * folder (StandInStore) and the callback runs on the UI thread; it does not reach Facebook.
 */
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

public class GraphRequest {

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	private final AccessToken mAccessToken;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;
	private final Callback mCallback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		mAccessToken = accessToken;
		mGraphPath = graphPath;
		mParameters = parameters;
		mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		mCallback = callback;
	}

	public void executeAsync() {
		new AsyncTask<Void, Void, GraphResponse>() {
			@Override
			protected GraphResponse doInBackground(Void... params) {
				return new GraphResponse(StandInStore.answer(mAccessToken, mGraphPath, mParameters, mHttpMethod));
			}

			@Override
			protected void onPostExecute(GraphResponse response) {
				if (mCallback != null)
					mCallback.onCompleted(response);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
