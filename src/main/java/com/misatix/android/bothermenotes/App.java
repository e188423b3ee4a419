/*
 * Starts the app process and holds the state its XMPP messaging shares. At start-up it sets the
 * context, installs a crash handler and logs the version and device. It then restores the sent
 * phone numbers, loads the own identity and moves a fixed set of preference keys from the 'false'
 * storage to the 'true' storage. Last, it starts the resend thread and renames an old profile
 * image. XMPPGlobals keeps the connection, locks, own JIDs and the queue of unconfirmed messages,
 * which its endless thread works through each cycle. The remaining static helpers scale bitmaps,
 * find the country from mobile country codes and draw random numbers.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

public class App extends Application{
	/**
	 * Read by the resend thread each cycle. When false, that thread never picks up the connection,
	 * so every cycle only waits.
	 */
	public static boolean mUseDirectCommunication = true;
	
	/**
	 * Set in onCreate and returned by getContext. The static helpers and the resend thread read
	 * it, so they depend on onCreate having run first.
	 */
	private static Context mContext;

	public static OWAnalytics owAnalytics = new OWAnalytics();
	public static int mSystemContactThreadCount = 0;
	public static boolean SystemContactsInsertedInXMPPContactsDB = false;
	public static long mLastSystemContactFindStart = 0;
	public static long mLastExternSystemContactChange = 0;
	/**
	 * Shared generator behind getRnd.
	 */
	public static Random mRnd = new Random();

	// currently used for share and take picture from camera
	public static Uri mCameraTempUri;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final void onCreate() {
		super.onCreate();

		// getContext, used a few lines down to open the preferences, returns this field, so it
		// must be set before any of those reads.
		mContext = this;

		/* write the exception stack trace to file to check it later */
		Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler());

		// Loading the class here makes its static initialisation run on this main thread rather
		// than on whichever thread touches it first. Any failure is ignored.
		try {
			Class.forName("android.os.AsyncTask");
		}
		catch(Throwable ignore) {
		}

		XMPPTransfer.getSharedPreferencesString("firebaseToken");

		// If the package lookup fails, the logged version is an empty string and start-up goes on.
		String versionName;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
			e.printStackTrace();
		}

		// Every process start writes a separator line with the version, followed by one line of
		// device details.
		XMPPTransfer.writeToLogFile("----- App: onCreate(): version="+versionName+"-----\n");
		XMPPTransfer.writeToLogFile("android version: "+Build.VERSION.RELEASE+
				", brand: "+Build.BRAND+
				", manufacturer: "+Build.MANUFACTURER+
				", model: "+Build.MODEL+"\n");

		// Copies the stored numbers into the in-memory set and skips null or empty entries. A
		// missing key gives a null set, which leaves the in-memory set as it was.
		Set<String> stringSet = getContext().getSharedPreferences("shared_preferences_nosappsxmpp", MODE_PRIVATE).getStringSet(
				"XMPPPhonenumbersSent", null);
		if(stringSet != null) {
			for (String s : stringSet) {
				if (s != null && !s.equals(""))
					XMPPGlobals.getPhonenumbersSent().add(s);
			}
		}

		// Fills the five own JID slots, the password and the user id from the 'true' storage. The
		// array it writes into already exists, because the static block of XMPPGlobals runs
		// resetMyJids when the class first loads.
		XMPPGlobals.initMyXmppGlobals();

		// move the following preferences from the 'false' to the 'true' storage
		String prefMyXmppName;
		// Every string key here follows the same pattern. A non-empty old value is copied to the
		// 'true' storage and then blanked in the 'false' one, so later starts read it back empty
		// and copy nothing again. A null or empty old value leaves both storages untouched.
		if ((prefMyXmppName = XMPPTransfer.getSharedPreferencesString("MyXmppName", false)) != null
				&& prefMyXmppName.length() > 0) {
			XMPPTransfer.putSharedPreferencesString("MyXmppName", prefMyXmppName, true);
			XMPPTransfer.putSharedPreferencesString("MyXmppName", "", false);
		}
		String prefMyName;
		if ((prefMyName = XMPPTransfer.getSharedPreferencesString("MyName", false)) != null
				&& prefMyName.length() > 0) {
			XMPPTransfer.putSharedPreferencesString("MyName", prefMyName, true);
			XMPPTransfer.putSharedPreferencesString("MyName", "", false);
		}
		String prefMyEmail;
		if ((prefMyEmail = XMPPTransfer.getSharedPreferencesString("MyEmail", false)) != null
				&& prefMyEmail.length() > 0) {
			XMPPTransfer.putSharedPreferencesString("MyEmail", prefMyEmail, true);
			XMPPTransfer.putSharedPreferencesString("MyEmail", "", false);
		}
		String prefXmppPhoneNrOld;
		if ((prefXmppPhoneNrOld = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrOld", false)) != null
				&& prefXmppPhoneNrOld.length() > 0) {
			XMPPTransfer.putSharedPreferencesString("XmppPhoneNrOld", prefXmppPhoneNrOld, true);
			XMPPTransfer.putSharedPreferencesString("XmppPhoneNrOld", "", false);
		}
		String prefSMSVerPhoneNr;
		if ((prefSMSVerPhoneNr = XMPPTransfer.getSharedPreferencesString("SMSVerPhoneNr", false)) != null
				&& prefSMSVerPhoneNr.length() > 0) {
			XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", prefSMSVerPhoneNr, true);
			XMPPTransfer.putSharedPreferencesString("SMSVerPhoneNr", "", false);
		}
		String prefXmppPhoneNrPW;
		if ((prefXmppPhoneNrPW = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW", false)) != null
				&& prefXmppPhoneNrPW.length() > 0) {
			XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", prefXmppPhoneNrPW, true);
			XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", "", false);
		}
		String prefXmppAuthorizationPW;
		if ((prefXmppAuthorizationPW = XMPPTransfer.getSharedPreferencesString("XmppAuthorizationPW", false)) != null
				&& prefXmppAuthorizationPW.length() > 0) {
			XMPPTransfer.putSharedPreferencesString("XmppAuthorizationPW", prefXmppAuthorizationPW, true);
			XMPPTransfer.putSharedPreferencesString("XmppAuthorizationPW", "", false);
		}
		boolean prefMyPhonenumberHasBeenSent;
		// A boolean key moves only when it is true, and the old entry is then reset to false so
		// the move happens once. A false old value is never copied, so it cannot overwrite a true
		// value already in the new storage.
		if((prefMyPhonenumberHasBeenSent = XMPPTransfer.getSharedPreferencesBoolean("XMPPMyPhonenumberHasBeenSent", false))) {
			XMPPTransfer.putSharedPreferencesBoolean("XMPPMyPhonenumberHasBeenSent", prefMyPhonenumberHasBeenSent, true);
			XMPPTransfer.putSharedPreferencesBoolean("XMPPMyPhonenumberHasBeenSent", false, false);
		}
		boolean prefMyEmptyPhonenumberHasBeenSent;
		if((prefMyEmptyPhonenumberHasBeenSent = XMPPTransfer.getSharedPreferencesBoolean("XMPPMyEmptyPhonenumberHasBeenSent", false))) {
			XMPPTransfer.putSharedPreferencesBoolean("XMPPMyEmptyPhonenumberHasBeenSent", prefMyEmptyPhonenumberHasBeenSent, true);
			XMPPTransfer.putSharedPreferencesBoolean("XMPPMyEmptyPhonenumberHasBeenSent", false, false);
		}
		boolean prefAutoInvited;
		if((prefAutoInvited = XMPPTransfer.getSharedPreferencesBoolean("AutoInvited", false))) {
			XMPPTransfer.putSharedPreferencesBoolean("AutoInvited", prefAutoInvited, true);
			XMPPTransfer.putSharedPreferencesBoolean("AutoInvited", false, false);
		}
		boolean prefXmppPhoneEnterDlgShown;
		if((prefXmppPhoneEnterDlgShown = XMPPTransfer.getSharedPreferencesBoolean("XmppPhoneEnterDlgShown", false))) {
			XMPPTransfer.putSharedPreferencesBoolean("XmppPhoneEnterDlgShown", prefXmppPhoneEnterDlgShown, true);
			XMPPTransfer.putSharedPreferencesBoolean("XmppPhoneEnterDlgShown", false, false);
		}
		long prefNumSaveButtonClick;
		// The counter moves only when it is non-zero. For example, an old count of 3 is written to
		// the new storage and the old key is set to 0.
		if((prefNumSaveButtonClick = XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick", false)) != 0) {
			XMPPTransfer.putSharedPreferencesLong("NumSaveButtonClick", prefNumSaveButtonClick, true);
			XMPPTransfer.putSharedPreferencesLong("NumSaveButtonClick", 0, false);
		}

		// Called once per process start. Each call starts another endless thread.
		XMPPGlobals.SendUnreceivedMessages(); /* starts thread to send unreceived messages */

		// rename an old profile image "me.jpg" to a timestamped name
		String sdcardPath = DataAdapter.getBestSdcard();
		// The old image sits in the bothermenotes folder under the sdcard path that DataAdapter
		// picks.
		String bmndir = sdcardPath + File.separator + "bothermenotes";
		String tmpPath = bmndir + File.separator + "me.jpg";
		File f = new File(tmpPath);
		if (f.exists()) {
			String filename;
			// The new name uses seconds since the epoch, so a value of 12345 gives me_12345.jpg.
			long curTimestamp = System.currentTimeMillis() / 1000;
			String newPath;
			filename = "me_" + curTimestamp + ".jpg";
			newPath = sdcardPath + File.separator + "bothermenotes" + File.separator + filename;
			// The ProfileImage preference changes only when the rename succeeds. On failure me.jpg
			// stays in place and the rename is tried again at the next start.
			if (f.renameTo(new File(newPath))) {
				XMPPTransfer.putSharedPreferencesString("ProfileImage", filename);
			}
		}
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return mContext;
	}

	private static XMPPTransfer.XMPPContactsDatabaseHelper mXMPPContactsDatabaseHelper = null;

	/**
	 * Creates one helper with the application context on the first call; later calls reuse it. It
	 * needs mContext, so it depends on onCreate having run.
	 */
	public static XMPPTransfer.XMPPContactsDatabaseHelper getContactsDatabaseHelper() {
		if(mXMPPContactsDatabaseHelper == null) {
			mXMPPContactsDatabaseHelper = new XMPPTransfer.XMPPContactsDatabaseHelper(mContext);
		}
		return mXMPPContactsDatabaseHelper;
	}

	/**
	 * Set and read only through the two methods below. Nothing in this class changes it on its
	 * own.
	 */
	private static boolean mChatViewActivityStarted = false;

	public static boolean getChatViewActivityStarted() {
		return mChatViewActivityStarted;
	}

	public static void setChatViewActivityStarted(boolean onOff) {
		mChatViewActivityStarted = onOff;
	}

	// some app globals related to xmpp and that are used within App/XMPPTransfer
	public static class XMPPGlobals {
		/**
		 * Each string holder down to mSendToUserid starts as an empty string rather than null. Its
		 * setter stores the value as given and does not persist it.
		 */
		private static String mPhonenumberForSettingsSummary = "";
		public static String getPhonenumberForSettingsSummary() {
			return mPhonenumberForSettingsSummary;
		}
		public static void setPhonenumberForSettingsSummary(String phoneNr) {
			mPhonenumberForSettingsSummary = phoneNr;
		}

		private static String mDefaultPhonenumber = "";
		public static String getDefaultPhonenumber() {
			return mDefaultPhonenumber;
		}
		public static void setDefaultPhonenumber(String phoneNr) {
			mDefaultPhonenumber = phoneNr;
		}

		private static String mDefaultPhonenumber2 = "";
		public static String getDefaultPhonenumber2() {
			return mDefaultPhonenumber2;
		}
		public static void setDefaultPhonenumber2(String phoneNr) {
			mDefaultPhonenumber2 = phoneNr;
		}

		private static String mEnteredPrefix = "";
		public static String getEnteredPrefix() {
			return mEnteredPrefix;
		}
		public static void setEnteredPrefix(String prefix) {
			mEnteredPrefix = prefix;
		}


		private static String mLine1Number = "";
		public static String getLine1Number() {
			return mLine1Number;
		}
		public static void setLine1Number(String phoneNr) {
			mLine1Number = phoneNr;
		}

		private static String mMeProfileNumber = "";
		public static String getMeProfileNumber() {
			return mMeProfileNumber;
		}
		public static void setMeProfileNumber(String phoneNr) {
			mMeProfileNumber = phoneNr;
		}

		private static long mNoteToSend = 0;
		public static long getNoteToSend() {
			return mNoteToSend;
		}
		public static void setNoteToSend(long note) {
			mNoteToSend = note;
		}

		private static String mSendToUserid = "";
		public static String getSendToUserid() {
			return mSendToUserid;
		}
		public static void setSendToUserid(String userid) {
			mSendToUserid = userid;
		}

		/**
		 * Filled in onCreate from the XMPPPhonenumbersSent preference. The getter returns this
		 * same instance, so callers change the set directly, and duplicates collapse into one
		 * entry.
		 */
		private static Set<String> mPhonenumbersSent= new HashSet<String>();
		public static Set<String> getPhonenumbersSent() {
			return mPhonenumbersSent;
		}

		/**
		 * The lock objects from here on are only handed out. This class itself synchronises on
		 * none of them, so how they are used is up to the callers.
		 */
		private static Object mXmppThreadLock = new Object();
		public static Object getXMPPThreadLock() {
			return mXmppThreadLock;
		}

		private static Object mNosltdLock = new Object();
		public static Object getNosltdLock() {
			return mNosltdLock;
		}
		
		private static Object mWriteToLogFileLock = new Object();
		public static Object getWriteToLogFileLock() {
			return mWriteToLogFileLock;
		}

		private static Object mSharedPrefsKeyLock = new Object();
		public static Object getSharedPrefsKeyLock() {
			return mSharedPrefsKeyLock;
		}

		private static Object mSendPhonenumbersLock = new Object();
		public static Object getSendPhonenumbersLock() {
			return mSendPhonenumbersLock;
		}

		// connection to the xmpp server
		private static XMPPTCPConnection mXmppConnection = null;
		public static XMPPTCPConnection getXMPPConnection() {
			return mXmppConnection;
		}
		public static void setXMPPConnection(XMPPTCPConnection c) {
			mXmppConnection = c;
		}

		/**
		 * True only when a connection is stored and it is both connected and authenticated. A
		 * stored connection that has dropped gives false.
		 */
		public static boolean xmppIsConnected() {
			return (mXmppConnection != null && mXmppConnection.isConnected() && mXmppConnection.isAuthenticated());
		}

		private static XMPPTCPConnectionConfiguration mXmppConnectionConfig = null;
		public static XMPPTCPConnectionConfiguration getXMPPConnectionConfiguration() {
			return mXmppConnectionConfig;
		}
		public static void setXMPPConnectionConfiguration(XMPPTCPConnectionConfiguration c) {
			mXmppConnectionConfig = c;
		}

		private static StanzaListener mStanzaListener = null;
		public static StanzaListener getXMPPStanzaListener() {
			return mStanzaListener;
		}
		public static void setXMPPStanzaListener(StanzaListener l) {
			mStanzaListener = l;
		}

		/**
		 * Always five slots. Slot 0 is the JID that getMyXmppJid returns.
		 */
		private static String[] mMyXmppJids;
		private static String mMyXmppPW = "";
		private static String mMyXmppUserid = "";
		/**
		 * Replaces the array with five empty strings without touching storage. A later
		 * initMyXmppGlobals therefore brings the stored values back.
		 */
		public static void resetMyJids() {
			mMyXmppJids = new String[5];
			Arrays.fill(mMyXmppJids, "");
		}
		static {
			// Runs when XMPPGlobals first loads, so the array exists before initMyXmppGlobals or
			// getMyXmppJid index into it.
			resetMyJids();
		}
		public static String[] getMyXmppJids() {
			return mMyXmppJids;
		}
		/**
		 * Stores slots 0 to 4 under keys MyXmppJid1 to MyXmppJid5 and then keeps the passed array
		 * itself. The array must hold at least five entries.
		 */
		public static void setMyXmppJids(String[] jids) {
			for(int i = 0; i < 5; ++i) { // write to permanent storage
				XMPPTransfer.putSharedPreferencesString("MyXmppJid" + (i + 1), jids[i]);
			}
			mMyXmppJids = jids;
		}

		public static String getMyXmppJid() {
			return mMyXmppJids[0];
		}
		/**
		 * Changes only slot 0 in memory and stores it under MyXmppJid1, the key that
		 * initMyXmppGlobals reads back from the 'true' storage.
		 */
		public static void setMyXmppJid(String jid) {
			mMyXmppJids[0] = jid;
			XMPPTransfer.putSharedPreferencesString("MyXmppJid1", jid, true);
		}

		public static String getMyXmppPW() {
			return mMyXmppPW;
		}
		/**
		 * Unlike the plain holders above, this setter and setMyXmppUserid also persist their
		 * value, under myXmppPW and myXmppUserid in the 'true' storage, where initMyXmppGlobals
		 * reads them at start-up.
		 */
		public static void setMyXmppPW(String pw) {
			mMyXmppPW = pw;
			XMPPTransfer.putSharedPreferencesString("myXmppPW", pw, true);
		}

		public static String getMyXmppUserid() {
			return mMyXmppUserid;
		}
		public static void setMyXmppUserid(String userid) {
			mMyXmppUserid = userid;
			XMPPTransfer.putSharedPreferencesString("myXmppUserid", userid, true);
		}

		/**
		 * Reads the numbered keys into matching slots; for example, i = 2 reads MyXmppJid3 into
		 * slot 2. It writes into the existing array, which the static block has already created.
		 */
		public static void initMyXmppGlobals() {
			for(int i = 0; i < 5; ++i) {
				mMyXmppJids[i] = XMPPTransfer.getSharedPreferencesString("MyXmppJid" + (i + 1), true);
			}
			mMyXmppPW = XMPPTransfer.getSharedPreferencesString("myXmppPW", true);
			mMyXmppUserid = XMPPTransfer.getSharedPreferencesString("myXmppUserid", true);
		}

		/**
		 * The resend thread takes the list reference and updates or deletes queued messages in the
		 * database while holding this lock.
		 */
		public static Object mXMPPMessagesToSendLock = new Object();
		public static List<XMPPTransfer.XMPPMessageToSend> mXMPPMessagesToSend = new ArrayList<XMPPTransfer.XMPPMessageToSend>();
		/**
		 * Callers set this to force the next resend pass. It ends the thread's wait early, and
		 * every message whose 10-second gap has passed is then sent whatever the recipient's
		 * presence, without counting a retry. The thread clears it at the end of each pass made
		 * with a working connection.
		 */
		public static boolean sendUnsentMessagesNow = false;
		/**
		 * Ids of notes waiting for a connection. The resend thread handles them from the front and
		 * removes each one afterwards, even when the note is no longer found.
		 */
		public static List<Long> mXMPPDelayedNotesToSend = new ArrayList<Long>();
		
		private static AlertDialog mAskUserForAuthcodeDlg = null;
		public static AlertDialog getAskUserForAuthcodeDlg() {
			return mAskUserForAuthcodeDlg;
		}
		public static void setAskUserForAuthcodeDlg(final AlertDialog dlg) {
			mAskUserForAuthcodeDlg = dlg;
		}
		
		public static XMPPContactsObserver mXMPPContactsObserver = null;
		
		/**
		 * Read by the resend thread, which starts a reconnect only while this is false.
		 */
		private static boolean mCurrentlyEstablishXMPPConnection = false;
		public static void setCurrentlyEstablishXMPPConnection(final boolean onOff) {
			mCurrentlyEstablishXMPPConnection = onOff;
		}

		public static boolean mContactsSelfChanged = false;

		public static boolean mSyncContactsIsRunning = false;

		public static String mPrefMyXmppName;
		public static String mPrefMyName;
		public static String mPrefMyEmail;
		public static String mPrefXmppPhoneNrOld;
		public static String mPrefSMSVerPhoneNr;
		public static String mPrefXmppPhoneNrPW;
		public static String mPrefXmppAuthorizationPW;
		public static String mPrefAutoInvited;
		public static String mPrefXmppPhoneEnterDlgShown;
		public static String mPrefNumSaveButtonClick;
		public static String mPrefMyXmppJid1;
		public static String mPrefMyXmppJid2;
		public static String mPrefMyXmppJid3;
		public static String mPrefMyXmppJid4;
		public static String mPrefMyXmppJid5;
		public static String mPrefXmppPhoneNr;
		public static String mPrefMyXmppPW;
		public static String mPrefMyXmppUserid;
		public static String mPrefProfileImage;
		public static String mPrefLastUsedXMPPNr;
		public static String mPrefpnsSentTimestamp;

		/**
		 * This method checks the flag but never sets it.
		 */
		public static boolean mPhonenumberVerificationViaSMSIsRunning = false;
		/**
		 * Starts verification only if none is running, no verified number is stored
		 * (ReadPhonenumber returns an empty string) and an SMS verification number was saved
		 * earlier. In every other case it does nothing.
		 */
		public static void restartPhonenumberVerificationViaSMS(Context ctx) {
			if (mPhonenumberVerificationViaSMSIsRunning == false) {
				final String phonenumber = XMPPPhonenumber.ReadPhonenumber();
				if (phonenumber.equals("")) {
					/* phonenumber verification via sms has not been done yet */
					/* try verifying it now */
					final String smsVerPhoneNr = XMPPTransfer.getSharedPreferencesString("SMSVerPhoneNr");
					if (!smsVerPhoneNr.equals("")) {
						XMPPPhonenumber p = new XMPPPhonenumber(ctx);
						// The third argument is true when the saved number starts with 555. The
						// SIM state is read at the moment of the call.
						p.StartPhonenumberverification(smsVerPhoneNr, XMPPPhonenumber.IsSimAbsent(), smsVerPhoneNr.startsWith("555"), true);
					}
				}
			}
		}

		// endless thread: sends delayed notes and resends messages that have not been received yet, then waits up to 30 s
		private static void SendUnreceivedMessages() {
			(new Thread(new Runnable() {
				// The database call just below runs once before the loop. The loop never ends, so
				// the thread lives as long as the process.
				public void run() {

					XMPPTransfer.XMPPGetAllMessagesToSendFromDB();

					boolean sendUnsentMsgLoop = true;
					while (sendUnsentMsgLoop) { // infinite loop
						boolean useXMPP = false;
						// XMPP is used only when direct communication is on and an XmppPhoneNr is
						// stored. If either is missing, the cycle goes straight to the wait.
						if (App.mUseDirectCommunication && XMPPTransfer.getSharedPreferencesString("XmppPhoneNr").equals("") == false) {
							useXMPP = true;
						}

						AbstractXMPPConnection xmppConnection = null;
						if (App.mUseDirectCommunication && useXMPP) {
							xmppConnection = XMPPGlobals.getXMPPConnection();
						}

						// A stored connection that has dropped or lost its authentication leads to
						// a reconnect attempt. A null connection skips both this block and the
						// sending part.
						if (xmppConnection != null && (!xmppConnection.isConnected() || !xmppConnection.isAuthenticated())) {
							XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: xmppConnection interrupted\n");

							// reconnect only if a network is available
							boolean netOk = false;
							ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
							if (connectivityManager != null) {
								NetworkInfo serverNetworkInfo = connectivityManager.getActiveNetworkInfo();
								if (serverNetworkInfo != null && serverNetworkInfo.isConnected()) {
									XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: network ok\n");
									netOk = true;
								}
							}

							// No reconnect starts while one is marked as running. After a restart
							// the variable is cleared, so this cycle sends nothing and the next
							// cycle uses whatever connection is stored by then.
							if (netOk && !XMPPGlobals.mCurrentlyEstablishXMPPConnection) {
								XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: SyncContactsAndStartXmpp\n");
								XMPPTransfer.SyncContactsAndStartXmpp(false);
								xmppConnection = null;
							} else {
								XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: no network\n");
							}
						}

						// Sending happens only with a live, authenticated connection, so a
						// connection restarted just above is first used in the next cycle.
						if (xmppConnection != null && xmppConnection.isConnected() && xmppConnection.isAuthenticated()) {
							final DataAdapter da = new DataAdapter();

							// Works through the delayed notes from the front. Each note is given
							// send state 4 and saved before it is sent.
							while (XMPPGlobals.mXMPPDelayedNotesToSend.size() > 0) {
								da.open(false);
								final DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(mXMPPDelayedNotesToSend.get(0).longValue());
								if (note != null) {
									note.setSendState(4);
									da.updateBotherMeNote(note);

									final XMPPTransfer x = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
									Log.d("App", "SendUnreceivedMessages(): send delayed note");

									XMPPTransfer.writeToLogFile("App SendUnreceivedMessages(): send delayed note to " + note.getMsgGroup() + "\n");
									
									// The first 32 characters of the message group serve as the
									// user id of the recipient or the group.
									String msgGroup = note.getMsgGroup().substring(0, 32);
									// A group note goes to the user ids of all its members; any
									// other note goes to the single recipient.
									if(XMPPTransfer.getBoolFromContactDBbyUserid(msgGroup, 19)) { // group chat
										final XMPPTransfer.GroupMember[] groupMembers = x.getChatGroupUsers(msgGroup);
								    	
								    	List<String> groupMembersArray = new ArrayList<String>();
								    	for(XMPPTransfer.GroupMember gm : groupMembers) {
								    		groupMembersArray.add(gm.userid);
								    	}
									    x.SendGroupNote(note, msgGroup, groupMembersArray.toArray(new String[groupMembersArray.size()]));
									} else {
										x.SendNote(note, msgGroup);
									}
								}
								// The id is removed even when no note was found, so a missing note
								// cannot hold up the rest of the list.
								da.close();
								XMPPGlobals.mXMPPDelayedNotesToSend.remove(0);
							}

							final List<XMPPTransfer.XMPPMessageToSend> xmppMessagesToSend;
							// Only the reference is taken under the lock. The list is then walked
							// outside it, and each database update or removal takes the lock
							// again.
							synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
								xmppMessagesToSend = mXMPPMessagesToSend;
							}
							if (xmppMessagesToSend != null) {
								for (int i = 0; i < xmppMessagesToSend.size(); ++i) {
									XMPPTransfer.XMPPMessageToSend m = xmppMessagesToSend.get(i);

									long lastTs = m.lastSendTime;
									long curTs = System.currentTimeMillis();
									// A message is retried at most once every 10 s. With
									// lastSendTime 5000 and now 12000, 5000 + 10000 = 15000 >
									// 12000, so it is skipped this pass.
									if (lastTs + 1000 * 10 > curTs) { /* retry not yet */
										continue;
									}

									// check if the recipient is online or offline
									Presence.Type rosterElementReqMethodResult = Presence.Type.error;
									// Takes the presence type of the first roster entry whose user
									// contains the message jid. Without a match the type stays
									// error.
									Roster roster = Roster.getInstanceFor(xmppConnection);
									Collection<RosterEntry> entries = roster.getEntries();
									for (RosterEntry entry : entries) {
										Presence entryPresence = roster.getPresence(entry.getJid());
										if (entry.getUser().contains(m.jid)) {
											rosterElementReqMethodResult = entryPresence.getType();
											break;
										}
									}

									// Sends when the recipient is online again after last being
									// seen unavailable (status 2), or when an immediate send was
									// asked for. Status 1 is stored first, so the same online
									// state triggers no further send until the recipient goes
									// offline again.
									if (rosterElementReqMethodResult == Presence.Type.available && m.lastRosterStatus == 2 /* last status was offline and now back online */
											|| sendUnsentMessagesNow) {
										m.lastRosterStatus = 1;
										synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
											XMPPTransfer.XMPPUpdateMessageToSendInDB(m);
										}
										XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: send msg, sendRetries=" + m.sendRetries + ", msgIdent=" + m.msgIdent + ", noteIdent=" + m.noteIdent + ", to=" + m.jid + "\n");

										da.open(false);
										// The note is looked up by its ident. If none is found the
										// message is still sent, but lastSendTime and the note's
										// state stay as they were.
										final DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote("ident = \"" + m.noteIdent + "\"");

										try {
											// send instant chat message
											Message xmppMessage = new Message(JidCreate.from(m.jid), Message.Type.normal);
											xmppMessage.setBody(m.msgBody);
											xmppConnection.sendStanza(xmppMessage);

											// A forced send does not count as a retry. Otherwise
											// sendRetries goes up by one and is stored only while
											// it is below 10; reaching 10 removes the message
											// further down.
											if (!sendUnsentMessagesNow) {
												m.sendRetries += 1;
												if (m.sendRetries < 10) {
													synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
														XMPPTransfer.XMPPUpdateMessageToSendInDB(m);
													}
												}
											}

											if (note != null) {
												m.lastSendTime = System.currentTimeMillis(); //this line must be executed after sending
												note.setSendState(1);
												da.updateBotherMeNote(note);
											}
											da.close();
										}
										catch (Exception e) {
											e.printStackTrace();
											da.close();
										}

										// wait 1 sec
										try {Thread.sleep(1000L);} catch (InterruptedException e1) {e1.printStackTrace();}

										/* give up on the message after 10 retries */
										if (m.sendRetries == 10) {
											// Reached when this pass brought the count to exactly
											// 10; forced sends never raise the count, so they
											// never reach here on their own.
											XMPPTransfer.writeToLogFile("App: SendUnreceivedMessages: remove msg, sendRetries=" + m.sendRetries + ", msgIdent=" + m.msgIdent + ", noteIdent=" + m.noteIdent + "\n");

											da.open(false);
											final DataAdapter.BotherMeNoteInfo note2 = da.fetchBotherMeNote("ident = \"" + m.noteIdent + "\"");

											// Only a note still queued (4) or sent without an answer
											// (1) is moved to 5; an answered note keeps its state.
											if (note2 != null && (note2.getSendState() == 4 || note2.getSendState() == 1)) {
												note2.setSendState(5);
												da.updateBotherMeNote(note2);
											}
											da.close();

											synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
												// The next element moves into slot i, so i steps back.
												xmppMessagesToSend.remove(i--);
												// The entry leaves the list and the database in the
												// same locked step.
												XMPPTransfer.XMPPDeleteMessageToSendFromDB(m);
											}
										}
									} else {
										// Otherwise only the presence is recorded: available as 1,
										// unavailable as 2, and anything else, including no roster
										// match, as 0. A later pass can then see the change from 2
										// to online.
										if (rosterElementReqMethodResult == Presence.Type.available) {
											m.lastRosterStatus = 1;
										} else if (rosterElementReqMethodResult == Presence.Type.unavailable) {
											m.lastRosterStatus = 2;
										} else {
											m.lastRosterStatus = 0;
										}
										synchronized (XMPPGlobals.mXMPPMessagesToSendLock) {
											XMPPTransfer.XMPPUpdateMessageToSendInDB(m);
										}
									}
								}
							}
							// Cleared only after a pass with a working connection.
							XMPPGlobals.sendUnsentMessagesNow = false;
						}

						// wait up to 30 secs for the next cycle unless an immediate send was requested
						boolean timeOverGoToTop = false;
						// Sleeps in 1 s steps and checks the flag before each step. A forced send
						// therefore starts the next cycle within about a second; otherwise 30
						// steps make a cycle of roughly 30 s.
						int count = 0;
						while (!timeOverGoToTop) {
							try {
								if (XMPPGlobals.sendUnsentMessagesNow) {
									timeOverGoToTop = true;
									continue;
								}
								Thread.sleep(1000L);
								++count;
								if (count == 30) {
									timeOverGoToTop = true;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								// An interrupt ends only this wait; the outer loop keeps running.
								timeOverGoToTop = true;
							}
						}
					}
				}
			}, "AppSendUnrec")).start();
		}
	}

	// random number from 10000 to 99998
	public static long getRnd() {
		// nextInt(89999) returns 0 to 89998, and adding 10000 shifts that to 10000 to 99998.
		return mRnd.nextInt(89999) + 10000;
	}

	/**
	 * Name of the activity last passed to the setter; empty until it is first set.
	 */
	private static String mActivity = "";
	
	public static void setCurrentActivity(final String activityName) {
    	mActivity = activityName;
    }
	public static String getCurrentActivity() {
    	return mActivity;
    }

	/* runs the task on the thread pool so that several tasks can run in parallel */
	@SuppressLint("NewApi") public static void startAsyncTask(AsyncTask<Void, Long, Boolean> task) {
		// executeOnExecutor needs API level 11 (Honeycomb) or later, and the lint warning about
		// that is suppressed here.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Return a scaled bitmap for optimized RAM usage.
	 * */
	public static Bitmap decodeFile(String filePath, final int requiredSize) {
		// Returns null when the file cannot be opened or its size cannot be read. In that case
		// outWidth is not positive and no second decode takes place.
		Bitmap bmp = null;
		BitmapFactory.Options o = new BitmapFactory.Options();

		InputStream in = null;

		try {
			// Decode image size
			o.inJustDecodeBounds = true;

			in = new FileInputStream(filePath);
			// With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
			// allocates no pixels.
			BitmapFactory.decodeStream(in, null, o);

		} catch (Throwable fnfe) {
			Log.d("App", "decodeFile(): " + fnfe);
		} finally {
			if (in != null){
				try {in.close();} catch (IOException e) {}
			}
		}

		if (o.outWidth > 0) { //image can be decoded
			// find the largest power-of-two sample size that keeps both sides at least requiredSize
			int scale = 1;
			while (true) {
				// Example: a 1000x800 image with requiredSize 200. At scale 1 the halves are 500
				// and 400, so scale becomes 2. At scale 2 they are 250 and 200, neither below 200,
				// so scale becomes 4. At scale 4, 125 is below 200, so the loop stops and the
				// image decodes to about 250x200.
				if (o.outWidth / scale / 2 < requiredSize || o.outHeight / scale / 2 < requiredSize) {
					break;
				}
				scale *= 2;
			}

			// Decode with inSampleSize
			in = null;
			try {
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;

				in = new FileInputStream(filePath);
				// A failure here is logged and leaves the result null.
				bmp = BitmapFactory.decodeStream(in, null, o2);
			} catch (Throwable fnfe) {
				Log.d("App", "decodeFile()2: " + fnfe);
			} finally {
				if (in != null){
					try {in.close();} catch (IOException e) {}
				}
			}
		}
		return bmp;
	}

	// returns "it", "gb" or "de" if the tower or sim is in that country, an empty string for the US, otherwise null
	// the configuration mcc is checked first, then the network operator, then the sim operator
	public static String eitherSimOrTowerIsInUSorUKorITorDE() {
		// Configuration mcc is 0 when unknown. That matches none of the codes, so the operator
		// checks below decide.
		int mcc = getContext().getResources().getConfiguration().mcc; // simple tower mcc
		String countryCode = null;
		if (mcc >= 310 && mcc <= 316) {
			countryCode = "";
			/* connected with tower in us */
		} else if (mcc == 222) {
			countryCode = "it";
			/* connected with tower in ita */
		} else if (mcc == 234 || mcc == 235) {
			countryCode = "gb";
			/* connected with tower in gbr */
		} else if (mcc == 262) {
			countryCode = "de";
			/* connected with tower in deu */
		}

		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (countryCode == null && tm != null) {
			String networkOperator = tm.getNetworkOperator();
			// An operator string starts with the three-digit country code. Strings shorter than
			// three characters or starting with "nul" are skipped, and a non-numeric prefix is
			// caught and ignored.
			if (networkOperator != null && networkOperator.length() >= 3 && !networkOperator.startsWith("nul")) {
				try {int xmcc = Integer.parseInt(networkOperator.substring(0, 3));
					if (xmcc >= 310 && xmcc <= 316) {
						countryCode = "";
					} else if (xmcc == 222) {
						countryCode = "it";
					} else if (xmcc == 234 || xmcc == 235) {
						countryCode = "gb";
					} else if (xmcc == 262) {
						countryCode = "de";
					}
				} catch (Exception ignore) {
				}
			}
			// The SIM is checked only when neither the configuration nor the network operator gave
			// a match. A tower in Italy therefore wins over a SIM from Germany.
			String simOperator = tm.getSimOperator();
			if (countryCode == null && simOperator != null && simOperator.length() >= 3 && !simOperator.startsWith("nul")) {
				try {int xmcc = Integer.parseInt(simOperator.substring(0, 3));
					if (xmcc >= 310 && xmcc <= 316) {
						countryCode = "";
					} else if (xmcc == 222) {
						countryCode = "it";
					} else if (xmcc == 234 || xmcc == 235) {
						countryCode = "gb";
					} else if (xmcc == 262) {
						countryCode = "de";
					}
				} catch (Exception ignore) {
				}
			}
		}

		return countryCode;
	}

	/**
	 * True when the configuration, the network operator or the SIM operator gives a code from 310
	 * to 316 or 302, and one match is enough. For example, a foreign tower with a SIM whose code
	 * is 302 still returns true.
	 */
	public static boolean eitherSimOrTowerIsInUSorCanada() {
		boolean us = false;
		int mcc = getContext().getResources().getConfiguration().mcc;
		if (mcc >= 310 && mcc <= 316 || mcc == 302) {
			us = true; /* connected with tower in us or canada */
		}

		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (us == false && tm != null) {
			String networkOperator = tm.getNetworkOperator();
			if (networkOperator != null && networkOperator.length() >= 3 && !networkOperator.startsWith("nul")) {
				try {int xmcc = Integer.parseInt(networkOperator.substring(0, 3));
					if (xmcc >= 310 && xmcc <= 316 || xmcc == 302) {
						us = true;
					}
				} catch (Exception ignore) {
				}
			}
			String simOperator = tm.getSimOperator();
			if (simOperator != null && simOperator.length() >= 3 && !simOperator.startsWith("nul")) {
				try {int xmcc = Integer.parseInt(simOperator.substring(0, 3));
					if (xmcc >= 310 && xmcc <= 316 || xmcc == 302) {
						us = true;
					}
				} catch (Exception ignore) {
				}
			}
		}
		return us;
	}

	/* writes the stack trace of an uncaught exception to a file, then passes the exception on to the previous handler */
	public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * Captured when the handler object is created, which in onCreate happens before it is
		 * installed. It therefore holds the handler that was the default before, and each
		 * exception is passed on to it.
		 */
		private Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			StackTraceElement[] trace = e.getStackTrace();
			// The report holds a US-locale timestamp with milliseconds, the exception and its
			// stack, then the cause with its stack. Without a cause, the cause section stays empty
			// between its markers.
			String report = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(System.currentTimeMillis()))
					+ ": uncaught exception\n\n" + e.toString() + "\n\n";
			report += "--------- Stack trace ---------\n";
			for (int i = 0; i < trace.length; i++) {
				report += "    " + trace[i].toString() + "\n";
			}
			report += "-------------------------------\n\n";

			report += "--------- Cause ---------\n";
			Throwable cause = e.getCause();
			if (cause != null) {
				report += cause.toString() + "\n\n";
				StackTraceElement[] causeTrace = cause.getStackTrace();
				for (int i = 0; i < causeTrace.length; i++) {
					report += "    " + causeTrace[i].toString() + "\n";
				}
			}
			report += "-------------------------------\n\n";

			try {
				String path = DataAdapter.getBestSdcard() + File.separator + "bothermenotes" + File.separator
						+ "last_uncaught_exception_stacktrace.txt";
				// Every crash overwrites the same file, so only the latest report is kept. A
				// missing folder or a write error is ignored, and the exception is still passed
				// on.
				FileOutputStream trace_file = new FileOutputStream(path);
				trace_file.write(report.getBytes());
				trace_file.close();
			} catch (IOException ignore) {
			}

			// Passed on only after the write, so the report is on disk before the previous handler
			// runs.
			defaultUEH.uncaughtException(thread, e);
		}
	}
}
