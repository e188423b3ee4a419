package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shares notes and the app: Twitter, Facebook, Bluetooth and other apps.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class SharingManager {

	public static long mNoteIdToSend;
	public static ArrayList<JSONObject> selectedFacebookFriends;

	public SharingManager(Activity activity) {
		// TODO skeleton
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// TODO skeleton
		return false;
	}

	public void SendBluetoothNote() {
		// TODO skeleton
	}

	public void showShareAppMenu() {
		// TODO skeleton
	}

	public void showShareNoteMenu(long noteId) {
		// TODO skeleton
	}

	/**
	 * Finishes the Twitter sign-in with the OAuth callback Uri.
	 */
	public class FinishTwitterTask extends AsyncTask<Void, Long, Boolean> {

		public FinishTwitterTask(Uri uri) {
			// TODO skeleton
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// TODO skeleton
			return false;
		}
	}
}
