/*
 * Shares a note's rendered image to Facebook, Twitter, Bluetooth or other apps, and shares the app
 * itself as a text with the store link. The host activity calls showShareNoteMenu; the Facebook
 * and Twitter choices first open PostCommentActivity, and the host must pass its activity results
 * to onActivityResult here, which starts ShareTask with the written comment. The note waiting to
 * be shared and the Facebook comment are static, so they outlast the steps in between and can be
 * picked up by another SharingManager. ShareTask builds the PNG in the background and posts or
 * hands it on from onPostExecute.
 */
package com.misatix.android.bothermenotes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Shares notes and the app: Facebook (own wall or picked friends), Twitter, Bluetooth and other
 * apps (e-mail and the like). Facebook and Twitter get the note's image with a comment written in
 * PostCommentActivity.
 */
public class SharingManager {

	/**
	 * The note ConnectThread sends over Bluetooth; 0 = nothing to send.
	 */
	public static long mNoteIdToSend;
	/**
	 * The friends PickFriendsActivity returns, as Graph {id,name} objects.
	 */
	public static ArrayList<JSONObject> selectedFacebookFriends;
	/**
	 * The note being shared to Facebook or Twitter. Static, so the Twitter sign-in can come back
	 * to another activity's SharingManager.
	 */
	private static long mNoteIdToShare;
	/**
	 * Kept from FACEBOOK_FRIENDS_COMMENT until the friend pick returns; the FACEBOOK_PICK_FRIENDS
	 * step reads the comment from here, not from its result intent.
	 */
	private static String mFacebookComment;

	static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.misatix.android.bothermenotes";
	static final String TWITTER_SIGN_IN_URL = "https://notes.example/sign-in-with-twitter.php";
	static final String TWITTER_UPDATE_URL = "https://notes.example/twitter/update.php";

	// request codes (NoteManagerActivity routes the codes it does not handle here)
	static final int BLUETOOTH_ENABLE = 1767;
	/**
	 * onActivityResult claims each of these codes and returns true for it, so the host's own
	 * request codes must differ from them.
	 */
	static final int FACEBOOK_WALL_COMMENT = 1791;
	static final int FACEBOOK_FRIENDS_COMMENT = 1792;
	static final int FACEBOOK_PICK_FRIENDS = 1793;
	static final int TWITTER_COMMENT = 1794;

	/**
	 * Targets of ShareTask; any value other than TO_TWITTER and TO_OTHER_APPS ends in
	 * postToFacebook in onPostExecute.
	 */
	private static final int TO_FACEBOOK = 1;
	private static final int TO_TWITTER = 2;
	private static final int TO_OTHER_APPS = 3;

	private final Activity mActivity;
	/**
	 * Set when the enable request starts, so that the next SendBluetoothNote call with Bluetooth
	 * still off drops the send instead of asking again.
	 */
	private boolean mAskedToEnableBluetooth;

	public SharingManager(Activity activity) {
		mActivity = activity;
	}

	public void showShareNoteMenu(final long noteId) {
		Log.d("SharingManager", "showShareNoteMenu(" + noteId + ")");
		final IconContextMenu besMenu = new IconContextMenu(mActivity);
		besMenu.addItem(R.string.facebookStatus, R.drawable.user_profile, 2379001);
		besMenu.addItem(R.string.shareFacebookFriends, R.drawable.user_group, 2379002);
		besMenu.addItem(R.string.shareTwitter, R.drawable.twi_fac_blue_em, 2379003);
		// Bluetooth sends through NoteManagerActivity's ConnectThread
		if (mActivity instanceof NoteManagerActivity)
			besMenu.addItem(R.string.shareBluetooth, R.drawable.twi_fac_blue_em, 2379004);
		besMenu.addItem(R.string.shareOtherApps, R.drawable.share, 2379005);
		besMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			public void onClick(int menuId) {
				if (menuId == 2379001) // own wall
					startPostComment(noteId, false, true, FACEBOOK_WALL_COMMENT);
				else if (menuId == 2379002) // friends: comment first (with login), then the friends
					startPostComment(noteId, false, false, FACEBOOK_FRIENDS_COMMENT);
				else if (menuId == 2379003) { // twitter
					// A kept token skips the sign-in; postToTwitter removes it on a 401, so the
					// next Twitter choice goes through the sign-in again.
					if (PreferenceManager.getDefaultSharedPreferences(mActivity).getString("twitter_oauth_token", null) != null)
						startPostComment(noteId, true, false, TWITTER_COMMENT);
					else {
						// the sign-in page calls back bothermenotestwiauth://... (FinishTwitterTask)
						mNoteIdToShare = noteId;
						// mNoteIdToShare was set first so that FinishTwitterTask can go on with
						// this note once the browser returns the callback.
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_SIGN_IN_URL)));
					}
				} else if (menuId == 2379004) { // bluetooth
					mNoteIdToSend = noteId;
					// Cleared so that a new share may ask once to turn Bluetooth on.
					mAskedToEnableBluetooth = false;
					SendBluetoothNote();
				} else if (menuId == 2379005) // e-mail and other apps
					App.startAsyncTask(new ShareTask(noteId, TO_OTHER_APPS, null, null));
			}
		});
		besMenu.createMenu(mActivity.getString(R.string.shareNote), 0).show();
	}

	public void showShareAppMenu() {
		// Only text goes out here, no note image; the chooser lets the user pick the app.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, mActivity.getString(R.string.shareAppText, STORE_URL));
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.shareApp)));
	}

	/**
	 * Sends mNoteIdToSend: Bluetooth on (request 1767 comes back here), pick a paired device, then
	 * NoteManagerActivity's ConnectThread.
	 */
	public void SendBluetoothNote() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// 0 means nothing is pending, for example after the user refused Bluetooth, so a repeated
		// call after the enable request does nothing.
		if (mNoteIdToSend == 0)
			return;
		// Only NoteManagerActivity has the ConnectThread, so without it or without an adapter the
		// pending note is dropped.
		if (adapter == null || !(mActivity instanceof NoteManagerActivity)) {
			toast(mActivity.getString(R.string.noBluetooth));
			mNoteIdToSend = 0;
			return;
		}
		if (!adapter.isEnabled()) {
			// asked once and still off: the user said no
			if (mAskedToEnableBluetooth) {
				mAskedToEnableBluetooth = false;
				mNoteIdToSend = 0;
			} else {
				mAskedToEnableBluetooth = true;
				mActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_ENABLE);
			}
			return;
		}
		mAskedToEnableBluetooth = false;
		// From Android 12 listing bonded devices and connecting need BLUETOOTH_CONNECT;
		// mNoteIdToSend stays set here, so a later call can go on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			mActivity.requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 12345);
			return;
		}
		final BluetoothDevice[] devices = adapter.getBondedDevices().toArray(new BluetoothDevice[0]);
		// With no paired device the user is sent to the Bluetooth settings; the note stays
		// pending.
		if (devices.length == 0) {
			toast(mActivity.getString(R.string.noPairedDevice));
			mActivity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			return;
		}
		// names[i] belongs to devices[i], so the index the dialog returns picks the device; a
		// device without a name shows its address.
		String[] names = new String[devices.length];
		for (int i = 0; i < devices.length; i++)
			names[i] = devices[i].getName() != null ? devices[i].getName() : devices[i].getAddress();
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.chooseBluetoothDevice)
			.setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((NoteManagerActivity) mActivity).new ConnectThread(devices[which]).start();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create().show();
	}

	/**
	 * Takes the results of what showShareNoteMenu started; true when the request code was ours.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ok = resultCode == Activity.RESULT_OK;
		// A missing comment becomes "", so the comment handed to ShareTask from here is never null
		// for URL encoding or the Graph caption.
		String comment = (data != null && data.getStringExtra("EXTRA_COMMENT") != null) ? data.getStringExtra("EXTRA_COMMENT") : "";
		switch (requestCode) {
		case FACEBOOK_WALL_COMMENT:
			if (ok)
				App.startAsyncTask(new ShareTask(mNoteIdToShare, TO_FACEBOOK, comment, new String[] {"me"}));
			return true;
		case FACEBOOK_FRIENDS_COMMENT:
			if (ok) {
				mFacebookComment = comment;
				// Cleared before the pick, so a pick that returns nothing cannot post to friends
				// of an earlier share.
				selectedFacebookFriends = null;
				mActivity.startActivityForResult(new Intent(mActivity, PickFriendsActivity.class), FACEBOOK_PICK_FRIENDS);
			}
			return true;
		case FACEBOOK_PICK_FRIENDS:
			// A cancelled or empty pick posts nothing; three picked friends give three ids and so
			// three Graph posts.
			if (ok && selectedFacebookFriends != null && !selectedFacebookFriends.isEmpty()) {
				String[] ids = new String[selectedFacebookFriends.size()];
				for (int i = 0; i < ids.length; i++)
					ids[i] = selectedFacebookFriends.get(i).optString("id");
				App.startAsyncTask(new ShareTask(mNoteIdToShare, TO_FACEBOOK, mFacebookComment, ids));
			}
			return true;
		case TWITTER_COMMENT:
			if (ok)
				App.startAsyncTask(new ShareTask(mNoteIdToShare, TO_TWITTER, comment, null));
			return true;
		}
		// False lets the host handle the request code itself.
		return false;
	}

	private void startPostComment(long noteId, boolean forTwitter, boolean toSelf, int requestCode) {
		// Static, because the result comes back only with the comment; EXTRA_TOSELF is true only
		// for the own wall.
		mNoteIdToShare = noteId;
		Intent intent = new Intent(mActivity, PostCommentActivity.class);
		intent.putExtra("EXTRA_FOR_TWITTER", forTwitter);
		intent.putExtra("EXTRA_ID", noteId);
		intent.putExtra("EXTRA_TOSELF", toSelf);
		mActivity.startActivityForResult(intent, requestCode);
	}

	private static void toast(String text) {
		Toast.makeText(App.getContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Finishes the Twitter sign-in: keeps the token and secret of the callback Uri
	 * (…?oauth_token=…&oauth_token_secret=…) and goes on with the note waiting for it.
	 */
	public class FinishTwitterTask extends AsyncTask<Void, Long, Boolean> {
		/**
		 * Built on a SharingManager instance, whose mActivity onPostExecute uses for the toast and
		 * for startPostComment.
		 */
		private final Uri mUri;

		public FinishTwitterTask(Uri uri) {
			mUri = uri;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String token = mUri.getQueryParameter("oauth_token");
			String secret = mUri.getQueryParameter("oauth_token_secret");
			// Without both values nothing is stored and the task reports an error.
			if (token == null || token.length() == 0 || secret == null || secret.length() == 0)
				return false; // denied or broken
			// commit writes at once and returns whether the write worked, which becomes the task's
			// result.
			return PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
				.putString("twitter_oauth_token", token)
				.putString("twitter_oauth_secret", secret)
				.commit();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// With mNoteIdToShare at 0 the sign-in only keeps the token; with a note waiting, the
			// comment screen for it opens.
			if (!result)
				toast(mActivity.getString(R.string.error));
			else if (mNoteIdToShare != 0)
				startPostComment(mNoteIdToShare, true, false, TWITTER_COMMENT);
		}
	}

	/**
	 * Makes the note's image (with the "powered by" strip) and hands it on: Graph posts to the
	 * given Facebook ids, a Twitter post, or a FileProvider Uri for other apps.
	 */
	class ShareTask extends AsyncTask<Void, Long, Boolean> {
		private final long mNoteId;
		private final int mTarget;
		private final String mComment;
		private final String[] mFacebookIds;
		/**
		 * Filled in doInBackground and read again in onPostExecute and postToFacebook.
		 */
		private byte[] mPng;
		private Uri mUri;
		private String mText;
		/**
		 * Starts empty, so a failure without an exception, such as a missing image, shows only the
		 * plain error text.
		 */
		private String mError = "";

		ShareTask(long noteId, int target, String comment, String[] facebookIds) {
			mNoteId = noteId;
			mTarget = target;
			mComment = comment;
			mFacebookIds = facebookIds;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The note's image with the strip; null when it cannot be made, which fails the
				// share.
				Bitmap image = DrawingHelpers.getPoweredByFromResultBitmap(mNoteId);
				if (image == null)
					return false;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.PNG, 100, bos);
				mPng = bos.toByteArray();
				// Twitter is posted from here, off the UI thread, because it is a blocking HTTP
				// call; Facebook waits for onPostExecute.
				if (mTarget == TO_TWITTER)
					return postToTwitter();
				if (mTarget == TO_OTHER_APPS) {
					// The same file is written over on each share, so only the latest shared image
					// stays there.
					File file = new File(App.getContext().getFilesDir(), "share.png");
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(mPng);
					fos.close();
					mUri = FileProvider.getUriForFile(App.getContext(), "com.misatix.android.bothermenotes.fileprovider", file);
					DataAdapter.BotherMeNoteInfo info = TextNoteActivity.fetchNote(mNoteId);
					// The note's text goes along as EXTRA_TEXT when it is not empty.
					mText = info != null ? info.getText() : null;
				}
				return true;
			} catch (Throwable e) { // e.g. out of memory for the image
				Log.d("SharingManager", "ShareTask: " + e);
				mError = ": " + e.getMessage();
				return false;
			}
		}

		/**
		 * POSTs status and media_data (base64 PNG) form-encoded with the kept token; the
		 * server is expected to answer 200 when posted, 401 when the token is not (or no longer) valid.
		 */
		private boolean postToTwitter() throws Exception {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			String token = prefs.getString("twitter_oauth_token", null);
			if (token == null)
				return false;
			// For the comment "Hi there" the body starts "status=Hi+there&media_data="; NO_WRAP
			// keeps the base64 on one line, and encoding turns its +, / and = into %2B, %2F and
			// %3D.
			byte[] body = ("status=" + URLEncoder.encode(mComment, "UTF-8")
					+ "&media_data=" + URLEncoder.encode(Base64.encodeToString(mPng, Base64.NO_WRAP), "UTF-8")).getBytes("UTF-8");
			HttpsURLConnection connection = (HttpsURLConnection) new URL(TWITTER_UPDATE_URL).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Only the token goes out, URL-encoded inside the quotes.
			connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + URLEncoder.encode(token, "UTF-8") + "\"");
			OutputStream os = connection.getOutputStream();
			os.write(body);
			os.close();
			// getResponseCode sends the request and waits for the status; any code other than 200
			// is a failure and shows in the toast as, for example, ": HTTP 500".
			int code = connection.getResponseCode();
			connection.disconnect();
			if (code == 401) // signed out on the other side: sign in again next time
				prefs.edit().remove("twitter_oauth_token").remove("twitter_oauth_secret").apply();
			mError = ": HTTP " + code;
			return code == 200;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				toast(mActivity.getString(R.string.error) + mError);
				return;
			}
			if (mTarget == TO_TWITTER)
				toast(mActivity.getString(R.string.posted));
			else if (mTarget == TO_OTHER_APPS) {
				// The PNG goes as a content Uri from FileProvider, and the chooser lets the user
				// pick the receiving app.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, mUri);
				intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
				if (mText != null && mText.length() > 0)
					intent.putExtra(Intent.EXTRA_TEXT, mText);
				// Lets the chosen app read the content Uri.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.shareNote)));
			} else
				postToFacebook();
		}

		/**
		 * One photo post per id ("me" = own wall); one toast when all have answered.
		 */
		private void postToFacebook() {
			// One-element arrays so the callbacks can change them; with ids {"me"} open starts at
			// 1 and the single answer takes it to 0 and shows the toast.
			final int[] open = {mFacebookIds.length};
			final String[] error = {null};
			for (String id : mFacebookIds) {
				Bundle params = new Bundle();
				params.putString("caption", mComment);
				params.putByteArray("picture", mPng);
				new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + id + "/photos", params, HttpMethod.POST, new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						JSONObject answer = response.getJSONObject();
						// A post without an id in the answer counts as failed; the message comes
						// from Graph's error object, else it stays empty, and a later failure
						// overwrites an earlier one.
						if (answer == null || answer.optString("id").length() == 0)
							error[0] = answer != null && answer.optJSONObject("error") != null ? answer.optJSONObject("error").optString("message") : "";
						if (--open[0] == 0)
							toast(error[0] == null ? mActivity.getString(R.string.posted) : mActivity.getString(R.string.error) + ": " + error[0]);
					}
				}).executeAsync();
			}
		}
	}
}
