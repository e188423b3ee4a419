/*
 * Stand-in for the Google Play services class GoogleApiClient, which no registry here serves: only
 * the members this app calls; it lets the app run and does not reach Google. connect() reports
 * the client connected at once; the client keeps its context for the hint picker (Auth).
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public abstract void connect();

	public abstract void disconnect();

	public abstract Context getContext();

	public static final class Builder {

		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			mCallbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient() {
				@Override
				public void connect() {
					for (ConnectionCallbacks c : mCallbacks) {
						c.onConnected(null);
					}
				}

				@Override
				public void disconnect() {
				}

				@Override
				public Context getContext() {
					return mContext;
				}
			};
		}
	}
}
