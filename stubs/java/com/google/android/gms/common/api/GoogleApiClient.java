/*
 * Stand-in for the Google Play services class GoogleApiClient, which no registry here serves: only
 * the members this app calls; it lets the app run and does not reach Google.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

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

	public static final class Builder {

		public Builder(Context context) {
			// TODO skeleton
		}

		public Builder addApi(Object api) {
			// TODO skeleton
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			// TODO skeleton
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			// TODO skeleton
			return this;
		}

		public GoogleApiClient build() {
			// TODO skeleton
			return new GoogleApiClient() {
				@Override
				public void connect() {
					// TODO skeleton
				}

				@Override
				public void disconnect() {
					// TODO skeleton
				}
			};
		}
	}
}
