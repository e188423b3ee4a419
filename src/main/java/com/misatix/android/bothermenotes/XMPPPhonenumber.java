package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Registers the user's own phone number for the direct chat. The number gets a code by SMS (sent
 * to itself and caught by an SMS_RECEIVED receiver, or typed in); numbers starting with "555"
 * are test numbers that use a password instead. Then the number and the chat identity are saved
 * and XMPP is started, which creates the account on the chat server.
 */
public class XMPPPhonenumber {

	// password of a test number as typed twice; non-null while its dialog is pending
	public static String authorizationPWFromUser1;
	public static String authorizationPWFromUser2;
	// the open dialog of the flow
	public static AlertDialog mAlert;
	public static boolean mAskUserForAuthcodeCanceled;
	// the number being verified and the code sent to it
	public static String mMyPhonenumber;
	public static String mServerResponse;
	static OWAnalytics mOWAnalytics = new OWAnalytics();
	private static Context mContext;
	private static BroadcastReceiver mSmsReceiver = null;

	/**
	 * The context shows the dialogs of the flow. The number of the own profile is looked up.
	 */
	public XMPPPhonenumber(Context context) {
		mContext = context;
		if (App.XMPPGlobals.getMeProfileNumber().equals("")) {
			App.XMPPGlobals.setMeProfileNumber(XMPPTransfer.NormalizePhonenumber(queryProfile(
					Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
					ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.MIMETYPE + "=?",
					new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})));
		}
	}

	/** A column of the own profile (the "me" contact), "" if there is none. */
	private static String queryProfile(Uri uri, String column, String selection, String[] selectionArgs) {
		Cursor c = null;
		try {
			c = App.getContext().getContentResolver().query(uri, new String[] {column}, selection, selectionArgs, null);
			if (c != null && c.moveToFirst() && c.getString(0) != null) {
				return c.getString(0);
			}
		} catch (Exception e) {
			Log.d("XMPPPhonenumber", "queryProfile(): " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return "";
	}

	/** 32 lowercase hex characters */
	public static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** The note copy to send once the number is registered (receiver: App.XMPPGlobals.setSendToUserid). */
	public static void SetNodeId(long noteId) {
		App.XMPPGlobals.setNoteToSend(noteId);
	}

	/** The registered number, "" if none. */
	public static String ReadPhonenumber() {
		return XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
	}

	/**
	 * Without a registered number the settings open with the number dialog (onlyOnce: unless it
	 * was shown before; newChat: a contact is picked for a new chat afterwards).
	 */
	public static String ReadPhonenumberOrAskUser(boolean onlyOnce, boolean newChat) {
		String phonenumber = ReadPhonenumber();
		if (phonenumber.equals("") && !App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning
				&& !(onlyOnce && XMPPTransfer.getSharedPreferencesBoolean("XmppPhoneEnterDlgShown"))) {
			XMPPTransfer.putSharedPreferencesBoolean("XmppPhoneEnterDlgShown", true);
			Intent intent = new Intent(App.getContext(), SettingsActivity.class);
			intent.putExtra("enterPhoneNumber", true);
			intent.putExtra("newChat", newChat);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getContext().startActivity(intent);
		}
		return phonenumber;
	}

	public static boolean IsSimAbsent() {
		TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT;
	}

	/** The number the number dialog proposes. */
	static String ProposedPhonenumber() {
		String phonenumber = App.XMPPGlobals.getDefaultPhonenumber2();
		if (phonenumber.equals("")) {
			phonenumber = ReadPhonenumber();
		}
		if (phonenumber.equals("")) {
			phonenumber = App.XMPPGlobals.getLine1Number();
			mOWAnalytics.gotNumberFromSIM = !phonenumber.equals("");
		}
		if (phonenumber.equals("")) {
			phonenumber = App.XMPPGlobals.getMeProfileNumber();
			mOWAnalytics.gotNumberFromMeProfile = !phonenumber.equals("");
		}
		mOWAnalytics.proposedNumber = phonenumber;
		return phonenumber;
	}

	/**
	 * A test number asks for its password; any other number gets an SMS with a code, and
	 * askForCode also opens a dialog to type the code in.
	 */
	public void StartPhonenumberverification(String phonenumber, boolean simAbsent, boolean testNumber,
			boolean askForCode) {
		mMyPhonenumber = phonenumber;
		mOWAnalytics.hasSIM = !simAbsent;
		if (testNumber) {
			authorizationPWFromUser1 = "";
			authorizationPWFromUser2 = "";
			ShowPasswordDialog();
			return;
		}
		if (simAbsent) {
			Toast.makeText(App.getContext(), R.string.noSimForSms, Toast.LENGTH_LONG).show();
			return;
		}
		stopVerification();
		App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = true;
		mAskUserForAuthcodeCanceled = false;
		XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", phonenumber);
		mServerResponse = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
		registerSmsReceiver();
		try {
			String text = App.getContext().getString(R.string.smsVerificationText, mServerResponse);
			SmsManager.getDefault().sendTextMessage(phonenumber, null, text, null, null);
			mOWAnalytics.smsSent = true;
		} catch (Exception e) {
			mOWAnalytics.smsSendingFailed = true;
			XMPPTransfer.writeToLogFile("XMPPPhonenumber: SMS not sent: " + e + "\n");
		}
		if (askForCode) {
			AskUserForAuthcode();
		}
	}

	private static void registerSmsReceiver() {
		mSmsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				if (messages == null || mServerResponse == null) {
					return;
				}
				for (SmsMessage message : messages) {
					String body = message == null ? null : message.getDisplayMessageBody();
					if (body != null && body.contains(mServerResponse)) {
						mOWAnalytics.smsReceived = true;
						AlertDialog dlg = App.XMPPGlobals.getAskUserForAuthcodeDlg();
						if (dlg != null) {
							dlg.dismiss();
						}
						SavePhonenumber(mMyPhonenumber, null);
						return;
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			App.getContext().registerReceiver(mSmsReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			App.getContext().registerReceiver(mSmsReceiver, filter);
		}
	}

	private static void stopVerification() {
		App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
		App.XMPPGlobals.setAskUserForAuthcodeDlg(null);
		mServerResponse = null;
		if (mSmsReceiver != null) {
			try {
				App.getContext().unregisterReceiver(mSmsReceiver);
			} catch (IllegalArgumentException e) {
				// registered with an earlier application context
			}
			mSmsReceiver = null;
		}
	}

	/** The code from the SMS can be typed in (needed when the SMS arrives on another device). */
	void AskUserForAuthcode() {
		if (!(mContext instanceof Activity)) {
			return;
		}
		mOWAnalytics.askUserForAuthcode = true;
		final EditText input = new EditText(mContext);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog dlg = new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.enterAuthcode, mMyPhonenumber))
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mOWAnalytics.authcodeEntered = true;
						if (mServerResponse != null && input.getText().toString().trim().equals(mServerResponse)) {
							SavePhonenumber(mMyPhonenumber, null);
						} else if (mServerResponse != null) {
							Toast.makeText(App.getContext(), R.string.wrongAuthcode, Toast.LENGTH_LONG).show();
							AskUserForAuthcode();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAskUserForAuthcodeCanceled = true;
						mOWAnalytics.askUserForAuthcodeCanceled = true;
						// not asked again at the next start
						XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", "");
						stopVerification();
					}
				})
				.setCancelable(false)
				.create();
		App.XMPPGlobals.setAskUserForAuthcodeDlg(dlg);
		mAlert = dlg;
		dlg.show();
	}

	/** The password of a test number, typed twice (kept in authorizationPWFromUser1/2 across rotation). */
	public void ShowPasswordDialog() {
		if (!(mContext instanceof Activity) || (mAlert != null && mAlert.isShowing())) {
			return;
		}
		final EditText input1 = new EditText(mContext);
		final EditText input2 = new EditText(mContext);
		input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input1.setText(authorizationPWFromUser1);
		input2.setText(authorizationPWFromUser2);
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(input1);
		layout.addView(input2);
		final AlertDialog dlg = new AlertDialog.Builder(mContext)
				.setMessage(mContext.getString(R.string.enterPhonenumberPassword, mMyPhonenumber))
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String pw = authorizationPWFromUser1;
						authorizationPWFromUser1 = null;
						authorizationPWFromUser2 = null;
						mAlert = null;
						XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", pw);
						SavePhonenumber(mMyPhonenumber, pw);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						authorizationPWFromUser1 = null;
						authorizationPWFromUser2 = null;
						mAlert = null;
					}
				})
				.setCancelable(false)
				.create();
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				authorizationPWFromUser1 = input1.getText().toString();
				authorizationPWFromUser2 = input2.getText().toString();
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(authorizationPWFromUser1.length() >= 4 && authorizationPWFromUser1.equals(authorizationPWFromUser2));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		mAlert = dlg;
		dlg.show();
		input1.addTextChangedListener(watcher);
		input2.addTextChangedListener(watcher);
		watcher.afterTextChanged(null);
	}

	/**
	 * Saves the verified number and the chat identity (userid = md5 of the number, a random
	 * password or the one of a test number), then starts XMPP, which creates the account.
	 */
	static void SavePhonenumber(String phonenumber, String password) {
		stopVerification();
		mOWAnalytics.smsVerSuccess = (password == null);
		mOWAnalytics.saveNumberFromSMSVerification = (password == null);
		String oldPhonenumber = ReadPhonenumber();
		if (!oldPhonenumber.equals("")) {
			XMPPTransfer.putSharedPreferencesString("XmppPhoneNrOld", oldPhonenumber);
		}
		String userid = XMPPTransfer.useridOfPhonenumber(phonenumber);
		if (password == null) {
			// the same account keeps its password
			password = App.XMPPGlobals.getMyXmppPW();
			if (!userid.equals(App.XMPPGlobals.getMyXmppUserid()) || password.equals("")) {
				byte[] random = new byte[16];
				new SecureRandom().nextBytes(random);
				password = md5(random);
			}
		}
		App.XMPPGlobals.setMyXmppUserid(userid);
		App.XMPPGlobals.setMyXmppPW(password);
		App.XMPPGlobals.setMyXmppJid(userid + "@" + App.getContext().getString(R.string.xmpp_domain));
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", phonenumber);
		XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", "");
		// the chat name is the profile's until the user gives one
		String name = XMPPTransfer.removeForbiddenChars(queryProfile(ContactsContract.Profile.CONTENT_URI, ContactsContract.Profile.DISPLAY_NAME, null, null));
		if (XMPPTransfer.getSharedPreferencesString("MyXmppName").equals("") && !name.equals("")) {
			XMPPTransfer.putSharedPreferencesString("MyXmppName", name);
		}
		App.XMPPGlobals.setDefaultPhonenumber2("");
		App.XMPPGlobals.setPhonenumberForSettingsSummary(phonenumber);
		App.startAsyncTask(new StartXmppTask());
	}

	/** Logs in with the new identity (the account is created on the way) and sends a waiting note. */
	private static class StartXmppTask extends AsyncTask<Void, Long, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			XMPPTransfer.CloseConnection();
			XMPPTransfer.SyncContactsAndStartXmpp(false);
			mOWAnalytics.syncContactsAndStartXmpp = true;
			long noteId = App.XMPPGlobals.getNoteToSend();
			String userid = App.XMPPGlobals.getSendToUserid();
			if (noteId != 0 && userid.length() == 32) {
				App.XMPPGlobals.setNoteToSend(0);
				App.XMPPGlobals.setSendToUserid("");
				DataAdapter da = new DataAdapter();
				da.open(false);
				DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(noteId);
				if (note != null) {
					note.setMsgGroup(userid);
					note.setMsgTo(userid);
					note.setSentTime(System.currentTimeMillis());
					da.updateBotherMeNote(note);
					new XMPPTransfer(ReadPhonenumber(), false).SendNote(note, userid);
				}
				da.close();
			}
			return App.XMPPGlobals.xmppIsConnected();
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			XMPPTransfer.writeToLogFile("XMPPPhonenumber: " + mOWAnalytics + " connected=" + connected + "\n");
			mOWAnalytics = new OWAnalytics();
		}
	}
}
