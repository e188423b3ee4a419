package com.misatix.android.bothermenotes;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

/**
 * The selfie check, with the front camera. With "EXTRA_CHAT_WITH": the selfie goes to that partner
 * as a photo note with the selfie check set, and RESULT_OK comes back. With "EXTRA_ID" (or, with no
 * extras, the newest unseen received note that waits for one): a received note with the selfie
 * check set is shown only after a selfie has gone back to its chat; the note is then shown in
 * NoteAlert with the extras this activity was started with.
 */
public class SelfieCheckActivity extends Activity {

	// one selfie check at a time: a second start while one runs ends at once
	private static boolean mRunning = false;
	private boolean mOwnsRun = false;
	private String mChatWith;
	private BotherMeNoteInfo mNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChatWith = getIntent().getStringExtra("EXTRA_CHAT_WITH");
		if (mChatWith == null) {
			DataAdapter da = new DataAdapter();
			da.open(true);
			long id = getIntent().getLongExtra("EXTRA_ID", -1);
			if (id != -1)
				mNote = da.fetchBotherMeNote(id);
			else {
				Cursor c = da.fetchAllBotherMeNotes();
				for (c.moveToLast(); mNote == null && !c.isBeforeFirst(); c.moveToPrevious()) {
					BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);
					if (note != null && note.getReceiveTime() != 0 && note.hasSelfieCheckSet() && note.getSendState() == 6)
						mNote = note;
				}
				c.close();
			}
			da.close();
		}
		if (savedInstanceState == null) {
			if ((mChatWith == null && (mNote == null || mNote.getMsgGroup() == null)) || mRunning) {
				finish();
				return;
			}
			mRunning = mOwnsRun = true;
			takeSelfie();
		} else
			mOwnsRun = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentActivity(getLocalClassName());
	}

	@Override
	public void finish() {
		if (mOwnsRun)
			mRunning = mOwnsRun = false;
		super.finish();
	}

	private void takeSelfie() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.CAMERA}, 78946127);
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// front camera
		intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
		intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
		try {
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			Log.d("SelfieCheckActivity", "takeSelfie(): " + e);
			finish();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			takeSelfie();
		else
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap selfie = null;
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getExtras() != null)
			selfie = (Bitmap) data.getExtras().get("data");
		if (selfie == null) {
			finish();
			return;
		}
		App.startAsyncTask(new SendSelfieTask(selfie));
	}

	/* stores the selfie as a photo note; the copy that is sent and the shown note follow on the UI thread */
	private class SendSelfieTask extends AsyncTask<Void, Long, Boolean> {
		private final Bitmap mSelfie;
		private long mSelfieId;

		SendSelfieTask(Bitmap selfie) {
			mSelfie = selfie;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			Calendar expiry = Calendar.getInstance();
			expiry.add(Calendar.DAY_OF_YEAR, 7);
			BotherMeNoteInfo selfieNote = new BotherMeNoteInfo(BotherMeNoteInfo.FLAG_PHOTO | BotherMeNoteInfo.FLAG_SCALED_PHOTO, System.currentTimeMillis(), expiry.getTimeInMillis(), prefs.getInt("defaultSheetType", 0));
			// a request asks the partner for a selfie in turn; an answer does not
			selfieNote.setSelfieCheck(mChatWith != null);
			selfieNote.setPhotoScaling(DrawingHelpers.masterSize[0] / 2, DrawingHelpers.masterSize[1] / 2,
					Math.min((float) DrawingHelpers.masterSize[0] / mSelfie.getWidth(), (float) DrawingHelpers.masterSize[1] / mSelfie.getHeight()), 0);
			DataAdapter da = new DataAdapter();
			da.open(false);
			mSelfieId = da.createBotherMeNote(selfieNote);
			da.close();
			FileOutputStream fos = null;
			try {
				fos = da.openPhotoFileOutput(mSelfieId);
				mSelfie.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} catch (IOException e) {
				Log.d("SelfieCheckActivity", "SendSelfieTask: " + e);
				return false;
			} finally {
				if (fos != null)
					try { fos.close(); } catch (IOException e) { }
			}
			da.open(true);
			DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), da, selfieNote);
			da.close();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// a copy goes to the chat; the selfie itself does not stay among the own notes
				SharingManager.mNoteIdToSend = mSelfieId;
				NoteManagerActivity.SendNoteViaXmpp(mChatWith != null ? mChatWith : mNote.getMsgGroup().substring(0, 32));
			}
			DataAdapter.DeleteNote(mSelfieId);
			if (success && mNote != null) {
				// the check is passed: the note shows from now on
				DataAdapter da = new DataAdapter();
				da.open(false);
				BotherMeNoteInfo note = da.fetchBotherMeNote(mNote.getId());
				if (note != null) {
					note.setSelfieCheck(false);
					da.updateBotherMeNote(note);
				}
				da.close();
				Intent alert = new Intent(SelfieCheckActivity.this, NoteAlert.class);
				alert.putExtras(getIntent());
				alert.putExtra("EXTRA_ID", mNote.getId());
				if (!getIntent().hasExtra("EXTRA_INCOMING_NOTE"))
					alert.putExtra("EXTRA_INCOMING_NOTE", mNote.getSendState() == 6);
				startActivity(alert);
			}
			setResult(success ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}
}
