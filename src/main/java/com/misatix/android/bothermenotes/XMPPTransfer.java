package com.misatix.android.bothermenotes;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

/**
 * Direct communication: preferences of the XMPP part, the contacts database, the queue of
 * messages to send, the connection to the chat server and the notes on the wire.
 *
 * Wire format: a message body "#BMN1#" + Base64 of one record (DataOutputStream): kind and
 * message ident first, then per kind
 * - "note": group id ("" for a direct note), group name, members, the note (WriteToStream bytes
 *   with their length), then 8-byte length + drawing bytes if it has a drawing, 8-byte length +
 *   photo bytes if it has a photo (as over Bluetooth);
 * - "received": note ident (the receiver stored the note: the message leaves the queue);
 * - "seen": note ident and text (the receiver looked at the note);
 * - "group": group id, command ("nameChanged", "image" or the leaving member's userid), text,
 *   members, then 8-byte length + image bytes.
 * Every kind but "received" is answered with "received", which removes it from the sender's
 * queue. Send states of a sent copy: 4 queued, 1 sent, 2 received, 3 seen, 5 given up.
 */
public class XMPPTransfer {
	// storage `true` (also read by App directly) and the older storage `false`
	private static final String PREFS_NEW = "shared_preferences_nosappsxmpp";
	private static final String PREFS_OLD = "shared_preferences_xmpp";

	private static final String BODY_PREFIX = "#BMN1#";
	// the maker's related apps; the own package is skipped
	private static final String[] RELATED_APPS = {"com.misatix.android.bothermenotes", "com.misatix.android.lovenotes", "com.misatix.android.selfiecheckr"};
	private static final String ACTION_REQUEST_SHARED_PREFERENCES = "com.misatix.android.ACTION_REQUEST_SHARED_PREFERENCES";
	// the contact list is asked again after a day
	private static final long PHONENUMBERS_MAX_AGE = 24L * 60L * 60L * 1000L;
	// bit of contact column 19: the row is a group
	private static final int FLAG_GROUP = 1;

	private final boolean mSendAtOnce;

	/**
	 * phonenumber: the own registered number (the account itself is App.XMPPGlobals'). sendAtOnce:
	 * the message should leave now, so a connection that is down is started again (the 'seen'
	 * answer); otherwise a message waits in the queue for the next connection.
	 */
	public XMPPTransfer(String phonenumber, boolean sendAtOnce) {
		mSendAtOnce = sendAtOnce;
	}

	// ---------------------------------------------------------------- preferences

	private static SharedPreferences getPrefs(boolean storage) {
		return App.getContext().getSharedPreferences(storage ? PREFS_NEW : PREFS_OLD, Context.MODE_PRIVATE);
	}

	public static String getSharedPreferencesString(String key) {
		return getSharedPreferencesString(key, true);
	}

	/* never null: "" for a missing key */
	public static String getSharedPreferencesString(String key, boolean storage) {
		String s = getPrefs(storage).getString(key, "");
		return s == null ? "" : s;
	}

	public static void putSharedPreferencesString(String key, String value) {
		putSharedPreferencesString(key, value, true);
	}

	public static void putSharedPreferencesString(String key, String value, boolean storage) {
		synchronized (App.XMPPGlobals.getSharedPrefsKeyLock()) {
			getPrefs(storage).edit().putString(key, value).apply();
		}
	}

	public static boolean getSharedPreferencesBoolean(String key) {
		return getSharedPreferencesBoolean(key, true);
	}

	public static boolean getSharedPreferencesBoolean(String key, boolean storage) {
		return getPrefs(storage).getBoolean(key, false);
	}

	public static void putSharedPreferencesBoolean(String key, boolean value) {
		putSharedPreferencesBoolean(key, value, true);
	}

	public static void putSharedPreferencesBoolean(String key, boolean value, boolean storage) {
		synchronized (App.XMPPGlobals.getSharedPrefsKeyLock()) {
			getPrefs(storage).edit().putBoolean(key, value).apply();
		}
	}

	public static long getSharedPreferencesLong(String key) {
		return getSharedPreferencesLong(key, true);
	}

	public static long getSharedPreferencesLong(String key, boolean storage) {
		return getPrefs(storage).getLong(key, 0);
	}

	public static void putSharedPreferencesLong(String key, long value, boolean storage) {
		synchronized (App.XMPPGlobals.getSharedPrefsKeyLock()) {
			getPrefs(storage).edit().putLong(key, value).apply();
		}
	}

	// ---------------------------------------------------------------- log files

	/* appends to xmpplog.txt in the app's files dir */
	public static void writeToLogFile(String text) {
		appendToFile("xmpplog.txt", text);
	}

	/* appends to networkerrlog.txt in the app's files dir */
	public static void writeNetworkErrToLogFile(String text) {
		appendToFile("networkerrlog.txt", text + "\n");
	}

	private static void appendToFile(String name, String text) {
		Context ctx = App.getContext();
		if (ctx == null || text == null)
			return;
		synchronized (App.XMPPGlobals.getWriteToLogFileLock()) {
			File f = new File(ctx.getFilesDir(), name);
			// the log starts over beyond 512 KB
			boolean append = f.length() < 512 * 1024;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f, append);
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US).format(new Date());
				fos.write((time + text).getBytes("UTF-8"));
			} catch (IOException e) {
				Log.d("XMPPTransfer", "appendToFile(): " + e);
			} finally {
				if (fos != null)
					try { fos.close(); } catch (IOException e) { }
			}
		}
	}

	// ---------------------------------------------------------------- phone numbers

	/**
	 * Digits with a leading "+" ("00" becomes "+"); a national number becomes international when
	 * the country is known and the number is valid there. "" when unusable.
	 */
	public static String NormalizePhonenumber(String number) {
		if (number == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char ch : number.trim().toCharArray()) {
			if (ch >= '0' && ch <= '9')
				sb.append(ch);
			else if (ch == '+' && sb.length() == 0)
				sb.append(ch);
		}
		String n = sb.toString();
		if (n.startsWith("00"))
			n = "+" + n.substring(2);
		if (n.replace("+", "").length() < 3)
			return "";
		if (!n.startsWith("+")) {
			try {
				String e164 = PhoneNumberUtils.formatNumberToE164(n, getCountryIso());
				if (e164 != null)
					n = e164;
			} catch (Throwable t) { }
		}
		return n;
	}

	private static String getCountryIso() {
		String iso = "";
		try {
			TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				iso = tm.getSimCountryIso();
				if (iso == null || iso.length() != 2)
					iso = tm.getNetworkCountryIso();
			}
		} catch (Exception e) { }
		if (iso == null || iso.length() != 2)
			iso = Locale.getDefault().getCountry();
		return iso.toUpperCase(Locale.US);
	}

	/* equal numbers, or the same last 7 to 9 digits (national and international form) */
	public static boolean PhonenumbersMatch(String number1, String number2) {
		String a = NormalizePhonenumber(number1).replace("+", "");
		String b = NormalizePhonenumber(number2).replace("+", "");
		if (a.length() == 0 || b.length() == 0)
			return false;
		if (a.equals(b))
			return true;
		int n = Math.min(9, Math.min(a.length(), b.length()));
		return n >= 7 && a.substring(a.length() - n).equals(b.substring(b.length() - n));
	}

	static String useridOfPhonenumber(String normalizedNumber) {
		return XMPPPhonenumber.md5(normalizedNumber.getBytes());
	}

	private static boolean isUserid(String s) {
		return s != null && s.matches("[0-9a-f]{32}");
	}

	/* group names and the like: no control characters and none of <>"'\&#,; */
	public static String removeForbiddenChars(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (char ch : text.toCharArray()) {
			if (!Character.isISOControl(ch) && "<>\"'\\&#,;".indexOf(ch) < 0)
				sb.append(ch);
		}
		return sb.toString().trim();
	}

	/* the e-mail addresses of a raw contact, separated with "," ("" when none) */
	public static String getEmailFromSystemContacts(Object context, int rawContactId) {
		Context ctx = context instanceof Context ? (Context) context : App.getContext();
		if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return "";
		StringBuilder sb = new StringBuilder();
		Cursor c = null;
		try {
			c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS},
					ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?",
					new String[] {String.valueOf(rawContactId)}, null);
			while (c != null && c.moveToNext()) {
				String address = c.getString(0);
				if (address != null && address.length() > 0)
					sb.append(sb.length() > 0 ? "," : "").append(address);
			}
		} catch (Exception e) {
			Log.d("XMPPTransfer", "getEmailFromSystemContacts(): " + e);
		} finally {
			if (c != null)
				c.close();
		}
		return sb.toString();
	}

	/* true when the contacts have not been asked at the server for a day (registered users only) */
	public static boolean phonenumbersSentTimestampIsOld() {
		if (getSharedPreferencesString("XmppPhoneNr").equals(""))
			return false;
		return System.currentTimeMillis() - getSharedPreferencesLong("pnsSentTimestamp", true) > PHONENUMBERS_MAX_AGE;
	}

	/**
	 * Offers the network settings when there is no connection and the user wants to be asked
	 * (setting turnOnMobileDataConnection) or askAlways is set.
	 */
	public static void AskForMobileDataConnection(final Activity activity, boolean askAlways) {
		if (!askAlways && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("turnOnMobileDataConnection", false))
			return;
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected())
			return;
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(R.string.turnOnMobileData)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					} catch (Exception e) { }
				}
			}).create().show();
	}

	// ---------------------------------------------------------------- contacts database

	/**
	 * Contacts (one row per userid: system contacts by phone number, chat partners, groups),
	 * group members and the queue of messages to send.
	 */
	public static class XMPPContactsDatabaseHelper extends SQLiteOpenHelper {
		public XMPPContactsDatabaseHelper(Context context) {
			super(context, "xmppcontacts.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT UNIQUE NOT NULL, name TEXT, phone TEXT,"
					+ " lookupkey TEXT, emails TEXT, platform TEXT, rawcontactid INTEGER DEFAULT 0, registered INTEGER DEFAULT 0, image TEXT,"
					+ " blocked INTEGER DEFAULT 0, avatarhash TEXT, checktime INTEGER DEFAULT 0, pin TEXT, groupdest TEXT, flags INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE groupmembers (groupid TEXT NOT NULL, userid TEXT NOT NULL, UNIQUE(groupid, userid))");
			db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, body TEXT, msgident TEXT, noteident TEXT,"
					+ " retries INTEGER DEFAULT 0, lastsend INTEGER DEFAULT 0, rosterstatus INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Column numbers of the contacts table as the callers use them: 1 userid, 2 name, 3 phone
	 * number, 4 lookup key, 5 e-mails (","), 6 platform, 7 raw contact id, 8 has an account,
	 * 9 image file name, 10 blocked, 11 avatar hash, 12 last check, 15 chat PIN, 16 group
	 * destination id, 19 flag word (bit 0 group, bit 1 hideSendOptions, bit 2 keepPrivate).
	 */
	private static final String[] COLUMNS = {"_id", "userid", "name", "phone", "lookupkey", "emails", "platform", "rawcontactid",
			"registered", "image", "blocked", "avatarhash", "checktime", null, null, "pin", "groupdest", null, null, "flags"};

	private static String column(int col) {
		if (col < 0 || col >= COLUMNS.length || COLUMNS[col] == null)
			throw new IllegalArgumentException("no contact column " + col);
		return COLUMNS[col];
	}

	private static SQLiteDatabase db() {
		return App.getContactsDatabaseHelper().getWritableDatabase();
	}

	public static class XMPPContact {
		public String lookupKey;
		public String phonenumber;
		public String userid;
		public String name;
		public String[] emails;
		public String platform;
		public String imageFile;
		public boolean blocked;
		public String pin;
		public String groupDestination;
		public String avatarHash;
		public boolean isGroup;
		public int flags;
		public long rawContactID = 0;
		public boolean registered = false;

		public XMPPContact(String lookupKey, String phonenumber, String userid, String name, String[] emails, String platform,
				String imageFile, boolean blocked, String pin, String groupDestination, String avatarHash, boolean isGroup, int flags) {
			this.lookupKey = lookupKey;
			this.phonenumber = phonenumber;
			this.userid = userid;
			this.name = name;
			this.emails = emails;
			this.platform = platform;
			this.imageFile = imageFile;
			this.blocked = blocked;
			this.pin = pin;
			this.groupDestination = groupDestination;
			this.avatarHash = avatarHash;
			this.isGroup = isGroup;
			this.flags = flags;
		}
	}

	/* inserts the contact, or updates the row with its userid */
	public static void addXMPPContactToDB(XMPPContact c) {
		if (c == null || c.userid == null)
			return;
		ContentValues v = new ContentValues();
		v.put("userid", c.userid);
		putIfNotNull(v, "name", c.name);
		putIfNotNull(v, "phone", c.phonenumber);
		putIfNotNull(v, "lookupkey", c.lookupKey);
		if (c.emails != null)
			v.put("emails", joinEmails(c.emails));
		putIfNotNull(v, "platform", c.platform);
		putIfNotNull(v, "image", c.imageFile);
		putIfNotNull(v, "pin", c.pin);
		putIfNotNull(v, "groupdest", c.groupDestination);
		putIfNotNull(v, "avatarhash", c.avatarHash);
		v.put("blocked", c.blocked ? 1 : 0);
		v.put("flags", c.flags | (c.isGroup ? FLAG_GROUP : 0));
		if (c.rawContactID != 0)
			v.put("rawcontactid", c.rawContactID);
		if (c.registered)
			v.put("registered", 1);
		upsertContact(c.userid, v);
	}

	/* the addresses separated with "," (empty ones left out) */
	static String joinEmails(String[] emails) {
		StringBuilder sb = new StringBuilder();
		if (emails != null)
			for (String e : emails)
				if (e != null && e.length() > 0)
					sb.append(sb.length() > 0 ? "," : "").append(e);
		return sb.toString();
	}

	private static void putIfNotNull(ContentValues v, String key, String value) {
		if (value != null)
			v.put(key, value);
	}

	private static void upsertContact(String userid, ContentValues v) {
		SQLiteDatabase db = db();
		synchronized (XMPPContactsDatabaseHelper.class) {
			if (db.update("contacts", v, "userid = ?", new String[] {userid}) == 0) {
				v.put("userid", userid);
				db.insert("contacts", null, v);
			}
		}
	}

	private static Cursor queryContact(String key, int keyCol, String[] columns) {
		return db().query("contacts", columns, column(keyCol) + " = ?", new String[] {key}, null, null, null, "1");
	}

	public static XMPPContact getXMPPContactFromDB(String key, int keyCol) {
		if (key == null)
			return null;
		Cursor c = queryContact(key, keyCol, null);
		try {
			return c.moveToFirst() ? contactOf(c) : null;
		} finally {
			c.close();
		}
	}

	/* the contact of the cursor's row (all columns) */
	private static XMPPContact contactOf(Cursor c) {
		String emails = c.getString(c.getColumnIndexOrThrow("emails"));
		int flags = c.getInt(c.getColumnIndexOrThrow("flags"));
		XMPPContact contact = new XMPPContact(c.getString(c.getColumnIndexOrThrow("lookupkey")), c.getString(c.getColumnIndexOrThrow("phone")),
				c.getString(c.getColumnIndexOrThrow("userid")), c.getString(c.getColumnIndexOrThrow("name")),
				emails == null || emails.length() == 0 ? new String[0] : emails.split(","), c.getString(c.getColumnIndexOrThrow("platform")),
				c.getString(c.getColumnIndexOrThrow("image")), c.getInt(c.getColumnIndexOrThrow("blocked")) != 0,
				c.getString(c.getColumnIndexOrThrow("pin")), c.getString(c.getColumnIndexOrThrow("groupdest")),
				c.getString(c.getColumnIndexOrThrow("avatarhash")), (flags & FLAG_GROUP) != 0, flags);
		contact.rawContactID = c.getLong(c.getColumnIndexOrThrow("rawcontactid"));
		contact.registered = c.getInt(c.getColumnIndexOrThrow("registered")) != 0;
		return contact;
	}

	/* null when there is no such contact */
	public static String getStringFromContactDBbyUserid(String userid, int col) {
		if (userid == null)
			return null;
		Cursor c = queryContact(userid, 1, new String[] {column(col)});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/* 0 when there is no such contact */
	public static int getIntFromContactDBbyUserid(String userid, int col) {
		if (userid == null)
			return 0;
		Cursor c = queryContact(userid, 1, new String[] {column(col)});
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/* column 19: the contact is a group; other columns: value not 0 */
	public static boolean getBoolFromContactDBbyUserid(String userid, int col) {
		int value = getIntFromContactDBbyUserid(userid, col);
		return col == 19 ? (value & FLAG_GROUP) != 0 : value != 0;
	}

	/* the column of the registered contact with this phone number; "" when there is none */
	public static String getStringFromContactDBbyPhonenumber(String phonenumber, int col) {
		String number = NormalizePhonenumber(phonenumber);
		if (number.length() == 0)
			return "";
		Cursor c = db().query("contacts", new String[] {column(col)}, "phone = ? AND registered = 1", new String[] {number}, null, null, null, "1");
		try {
			return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	public static void updateXMPPContactInDBbyUserid(String userid, String value, int col) {
		ContentValues v = new ContentValues();
		v.put(column(col), value);
		updateContact(userid, v);
	}

	public static void updateXMPPContactInDBbyUserid(String userid, boolean value, int col) {
		updateXMPPContactInDBbyUserid(userid, value ? 1 : 0, col);
	}

	public static void updateXMPPContactInDBbyUserid(String userid, int value, int col) {
		ContentValues v = new ContentValues();
		v.put(column(col), value);
		updateContact(userid, v);
	}

	private static void updateContact(String userid, ContentValues v) {
		if (userid != null)
			db().update("contacts", v, "userid = ?", new String[] {userid});
	}

	/* contacts with an account at the chat server, groups not counted */
	public static int getNumberOfRegisteredContacts() {
		Cursor c = db().rawQuery("SELECT COUNT(*) FROM contacts WHERE registered = 1 AND (flags & " + FLAG_GROUP + ") = 0", null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/* the contact's or group's picture file, or null */
	public static Uri getContactImageURIbyUserid(String userid) {
		String image = getStringFromContactDBbyUserid(userid, 9);
		if (image == null || image.length() == 0)
			return null;
		File f = new File(DataAdapter.getBestSdcard() + File.separator + "bothermenotes" + File.separator + image);
		return f.exists() ? Uri.fromFile(f) : null;
	}

	private static void saveContactImage(String userid, byte[] jpeg) {
		if (jpeg == null || jpeg.length == 0)
			return;
		File dir = new File(DataAdapter.getBestSdcard() + File.separator + "bothermenotes");
		dir.mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(new File(dir, userid + ".jpg"));
			fos.write(jpeg);
			fos.close();
			updateXMPPContactInDBbyUserid(userid, userid + ".jpg", 9);
		} catch (IOException e) {
			Log.d("XMPPTransfer", "saveContactImage(): " + e);
		}
	}

	// ---------------------------------------------------------------- groups

	public static class GroupMember {
		public String userid;

		public GroupMember() {
		}

		public GroupMember(String userid) {
			this.userid = userid;
		}
	}

	/* the other members of a group (never null) */
	public GroupMember[] getChatGroupUsers(String groupId) {
		List<GroupMember> members = new ArrayList<GroupMember>();
		if (groupId != null) {
			Cursor c = db().query("groupmembers", new String[] {"userid"}, "groupid = ?", new String[] {groupId}, null, null, "userid");
			while (c.moveToNext())
				members.add(new GroupMember(c.getString(0)));
			c.close();
		}
		return members.toArray(new GroupMember[members.size()]);
	}

	public static void addChatGroupUser(String groupId, String userid) {
		if (groupId == null || userid == null || userid.equals(App.XMPPGlobals.getMyXmppUserid()))
			return;
		ContentValues v = new ContentValues();
		v.put("groupid", groupId);
		v.put("userid", userid);
		db().insertWithOnConflict("groupmembers", null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public static void removeChatGroupUser(String groupId, String userid) {
		db().delete("groupmembers", "groupid = ? AND userid = ?", new String[] {groupId, userid});
	}

	private static boolean isChatGroupUser(String groupId, String userid) {
		Cursor c = db().query("groupmembers", new String[] {"userid"}, "groupid = ? AND userid = ?", new String[] {groupId, userid}, null, null, null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- queue of messages to send

	/* one queued message; row id in the queue table */
	public static class XMPPMessageToSend {
		public long id;
		public String jid;
		public String msgBody;
		public String msgIdent;
		public String noteIdent;
		public int sendRetries = 0;
		public long lastSendTime = 0;
		// 0 other, 1 available, 2 unavailable
		public int lastRosterStatus = 0;
	}

	/* fills App.XMPPGlobals.mXMPPMessagesToSend from the database */
	public static void XMPPGetAllMessagesToSendFromDB() {
		List<XMPPMessageToSend> list = new ArrayList<XMPPMessageToSend>();
		Cursor c = db().query("messages", new String[] {"_id", "jid", "body", "msgident", "noteident", "retries", "lastsend", "rosterstatus"},
				null, null, null, null, "_id");
		while (c.moveToNext()) {
			XMPPMessageToSend m = new XMPPMessageToSend();
			m.id = c.getLong(0);
			m.jid = c.getString(1);
			m.msgBody = c.getString(2);
			m.msgIdent = c.getString(3);
			m.noteIdent = c.getString(4);
			m.sendRetries = c.getInt(5);
			m.lastSendTime = c.getLong(6);
			m.lastRosterStatus = c.getInt(7);
			list.add(m);
		}
		c.close();
		synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
			App.XMPPGlobals.mXMPPMessagesToSend.clear();
			App.XMPPGlobals.mXMPPMessagesToSend.addAll(list);
		}
	}

	private static ContentValues messageValues(XMPPMessageToSend m) {
		ContentValues v = new ContentValues();
		v.put("jid", m.jid);
		v.put("body", m.msgBody);
		v.put("msgident", m.msgIdent);
		v.put("noteident", m.noteIdent);
		v.put("retries", m.sendRetries);
		v.put("lastsend", m.lastSendTime);
		v.put("rosterstatus", m.lastRosterStatus);
		return v;
	}

	public static void XMPPUpdateMessageToSendInDB(XMPPMessageToSend m) {
		db().update("messages", messageValues(m), "_id = ?", new String[] {String.valueOf(m.id)});
	}

	public static void XMPPDeleteMessageToSendFromDB(XMPPMessageToSend m) {
		db().delete("messages", "_id = ?", new String[] {String.valueOf(m.id)});
	}

	private static XMPPMessageToSend queueMessage(String jid, String body, String msgIdent, String noteIdent) {
		XMPPMessageToSend m = new XMPPMessageToSend();
		m.jid = jid;
		m.msgBody = body;
		m.msgIdent = msgIdent;
		m.noteIdent = noteIdent;
		synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
			m.id = db().insert("messages", null, messageValues(m));
			App.XMPPGlobals.mXMPPMessagesToSend.add(m);
		}
		return m;
	}

	/* the receiver has the message: it leaves the queue */
	private static void dequeueMessage(String msgIdent) {
		synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
			List<XMPPMessageToSend> list = App.XMPPGlobals.mXMPPMessagesToSend;
			for (int i = list.size() - 1; i >= 0; --i) {
				if (msgIdent.equals(list.get(i).msgIdent))
					list.remove(i);
			}
			db().delete("messages", "msgident = ?", new String[] {msgIdent});
		}
	}

	// ---------------------------------------------------------------- sending

	private static String getDomain() {
		return App.getContext().getString(R.string.xmpp_domain);
	}

	private static String jidOf(String userid) {
		return userid + "@" + getDomain();
	}

	private static String newIdent() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String encodeBody(ByteArrayOutputStream record) {
		return BODY_PREFIX + Base64.encodeToString(record.toByteArray(), Base64.NO_WRAP);
	}

	private static void writeMembers(DataOutputStream out, String[] members) throws IOException {
		out.writeInt(members == null ? 0 : members.length);
		if (members != null)
			for (String member : members)
				out.writeUTF(member == null ? "" : member);
	}

	private static String[] readMembers(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > 10000)
			throw new IOException("bad member count");
		String[] members = new String[n];
		for (int i = 0; i < n; ++i)
			members[i] = in.readUTF();
		return members;
	}

	private static void writeBlob(DataOutputStream out, byte[] data) throws IOException {
		out.writeLong(data.length);
		out.write(data);
	}

	private static byte[] readBlob(DataInputStream in) throws IOException {
		long len = in.readLong();
		if (len < 0 || len > 64L * 1024L * 1024L)
			throw new IOException("bad length");
		byte[] data = new byte[(int) len];
		in.readFully(data);
		return data;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = is.read(buffer)) != -1)
				bos.write(buffer, 0, n);
		} finally {
			is.close();
		}
		return bos.toByteArray();
	}

	/* sends a body over the current connection; false when it is down */
	private static boolean sendBody(String jid, String body) {
		XMPPTCPConnection c = App.XMPPGlobals.getXMPPConnection();
		if (c == null || !c.isConnected() || !c.isAuthenticated())
			return false;
		try {
			Message message = new Message(JidCreate.from(jid), Message.Type.normal);
			message.setBody(body);
			c.sendStanza(message);
			return true;
		} catch (Exception e) {
			writeToLogFile("XMPPTransfer sendBody: " + e + "\n");
			return false;
		}
	}

	/* queued first, so the resend thread of App retries it until the receiver answers */
	private boolean queueAndSend(String userid, String body, String msgIdent, String noteIdent) {
		XMPPMessageToSend m = queueMessage(jidOf(userid), body, msgIdent, noteIdent);
		if (App.XMPPGlobals.xmppIsConnected())
			addToRoster(App.XMPPGlobals.getXMPPConnection(), userid, getStringFromContactDBbyUserid(userid, 2));
		if (sendBody(m.jid, body)) {
			synchronized (App.XMPPGlobals.mXMPPMessagesToSendLock) {
				m.lastSendTime = System.currentTimeMillis();
				m.lastRosterStatus = 1;
				XMPPUpdateMessageToSendInDB(m);
			}
			return true;
		}
		if (mSendAtOnce && App.mUseDirectCommunication)
			SyncContactsAndStartXmpp(false);
		return false;
	}

	/* queued (4) or given up (5) becomes sent; an answer that came first is kept */
	private static void setSent(long noteId) {
		DataAdapter da = new DataAdapter();
		da.open(false);
		BotherMeNoteInfo note = da.fetchBotherMeNote(noteId);
		if (note != null && note.getSendState() >= 4 && note.getSendState() <= 5) {
			note.setSendState(1);
			da.updateBotherMeNote(note);
		}
		da.close();
	}

	/* the part of a "note" record after the members: the same for every receiver */
	private static byte[] notePayload(BotherMeNoteInfo note) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		ByteArrayOutputStream noteBytes = new ByteArrayOutputStream();
		note.WriteToStream(noteBytes);
		writeBlob(out, noteBytes.toByteArray());
		DataAdapter da = new DataAdapter();
		if (note.hasDrawing())
			writeBlob(out, readAll(da.openDrawingFileInput(note.getId())));
		if (note.hasPhoto())
			writeBlob(out, readAll(da.openPhotoFileInput(note.getId())));
		out.flush();
		return bos.toByteArray();
	}

	/* sends a note with its drawing and photo to one user */
	public void SendNote(BotherMeNoteInfo note, String userid) {
		sendNoteTo(note, new String[] {userid}, "", "", null);
	}

	/* sends a note to every member of a group */
	public void SendGroupNote(BotherMeNoteInfo note, String groupId, String[] memberUserids) {
		sendNoteTo(note, memberUserids, groupId, getStringFromContactDBbyUserid(groupId, 2), memberUserids);
	}

	private void sendNoteTo(BotherMeNoteInfo note, String[] userids, String groupId, String groupName, String[] members) {
		boolean sent = false;
		// the note and its files are read once for all receivers
		byte[] payload = null;
		for (String userid : userids) {
			if (!isUserid(userid) || userid.equals(App.XMPPGlobals.getMyXmppUserid()))
				continue;
			try {
				if (payload == null)
					payload = notePayload(note);
				String msgIdent = newIdent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				out.writeUTF("note");
				out.writeUTF(msgIdent);
				out.writeUTF(groupId);
				out.writeUTF(groupName == null ? "" : groupName);
				writeMembers(out, members);
				out.write(payload);
				out.flush();
				writeToLogFile("XMPPTransfer SendNote: ident=" + note.getIdent() + ", to=" + userid + ", group=" + groupId + "\n");
				sent |= queueAndSend(userid, encodeBody(bos), msgIdent, note.getIdent());
			} catch (IOException e) {
				writeToLogFile("XMPPTransfer SendNote: " + e + "\n");
			}
		}
		if (sent)
			setSent(note.getId());
	}

	/* the 'seen' answer for a received note, to its sender */
	public void SendXMPPMsg(String toJid, String body, String noteIdent) {
		if (toJid == null || noteIdent == null)
			return;
		String userid = toJid.contains("@") ? toJid.substring(0, toJid.indexOf('@')) : toJid;
		if (!isUserid(userid))
			return;
		try {
			String msgIdent = newIdent();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeUTF("seen");
			out.writeUTF(msgIdent);
			out.writeUTF(noteIdent);
			out.writeUTF(body == null ? "" : body);
			out.flush();
			// the queue entry names no note of this side, so sending it changes no note here
			queueAndSend(userid, encodeBody(bos), msgIdent, msgIdent);
		} catch (IOException e) {
			writeToLogFile("XMPPTransfer SendXMPPMsg: " + e + "\n");
		}
	}

	/**
	 * A group command to every member: cmd "nameChanged" with the new name, or the own userid
	 * when leaving. encData is not sent.
	 */
	public void SendGroupXMPPMsg(String groupId, String[] memberUserids, String cmd, String text, String encData) {
		sendGroupCommand(groupId, memberUserids, cmd, text, new byte[0]);
	}

	private void sendGroupCommand(String groupId, String[] memberUserids, String cmd, String text, byte[] data) {
		if (groupId == null || memberUserids == null || cmd == null)
			return;
		for (String userid : memberUserids) {
			if (!isUserid(userid) || userid.equals(App.XMPPGlobals.getMyXmppUserid()))
				continue;
			try {
				String msgIdent = newIdent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				out.writeUTF("group");
				out.writeUTF(msgIdent);
				out.writeUTF(groupId);
				out.writeUTF(cmd);
				out.writeUTF(text == null ? "" : text);
				writeMembers(out, memberUserids);
				writeBlob(out, data);
				out.flush();
				queueAndSend(userid, encodeBody(bos), msgIdent, msgIdent);
			} catch (IOException e) {
				writeToLogFile("XMPPTransfer SendGroupXMPPMsg: " + e + "\n");
			}
		}
	}

	/* the profile picture becomes the avatar in the vCard of the own account */
	public static void sendMyProfileImageToNOS(ByteBuffer jpeg) {
		XMPPTCPConnection c = App.XMPPGlobals.getXMPPConnection();
		if (c == null || !c.isAuthenticated())
			return;
		try {
			publishMyVCard(c, bytesOf(jpeg));
		} catch (Exception e) {
			writeToLogFile("XMPPTransfer sendMyProfileImageToNOS: " + e + "\n");
		}
	}

	/* the group picture goes to every member, who store it as the group's picture */
	public static void sendGroupImageToNOS(ByteBuffer jpeg, String groupId) {
		XMPPTransfer xmpp = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
		GroupMember[] members = xmpp.getChatGroupUsers(groupId);
		String[] userids = new String[members.length];
		for (int i = 0; i < members.length; ++i)
			userids[i] = members[i].userid;
		xmpp.sendGroupCommand(groupId, userids, "image", "", bytesOf(jpeg));
	}

	private static byte[] bytesOf(ByteBuffer buffer) {
		ByteBuffer b = buffer.duplicate();
		b.rewind();
		byte[] bytes = new byte[b.remaining()];
		b.get(bytes);
		return bytes;
	}

	private static void publishMyVCard(XMPPConnection c, byte[] avatar) throws Exception {
		VCard vCard = new VCard();
		String name = getSharedPreferencesString("MyXmppName");
		if (name.length() > 0)
			vCard.setNickName(name);
		vCard.setJabberId(c.getUser().asBareJid().toString());
		if (avatar != null && avatar.length > 0)
			vCard.setAvatar(avatar, "image/jpeg");
		VCardManager.getInstanceFor(c).saveVCard(vCard);
	}

	private static byte[] readProfileImage() {
		String name = getSharedPreferencesString("ProfileImage");
		if (name.length() == 0)
			return null;
		File f = new File(DataAdapter.getBestSdcard() + File.separator + "bothermenotes" + File.separator + name);
		try {
			return f.exists() ? readAll(new FileInputStream(f)) : null;
		} catch (IOException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- receiving

	/* a chat partner in the roster, so App's resend thread sees when it comes online */
	private static void addToRoster(XMPPConnection connection, String userid, String name) {
		try {
			EntityBareJid jid = JidCreate.entityBareFrom(jidOf(userid));
			Roster roster = Roster.getInstanceFor(connection);
			if (roster.getEntry(jid) == null)
				roster.createItemAndRequestSubscription(jid, name, null);
		} catch (Exception e) {
			writeToLogFile("XMPPTransfer addToRoster: " + e + "\n");
		}
	}

	/* the listener for incoming notes and answers on one connection */
	static StanzaListener addIncomingListener(final XMPPConnection connection) {
		StanzaListener listener = new StanzaListener() {
			@Override
			public void processStanza(Stanza stanza) {
				try {
					handleMessage(connection, (Message) stanza);
				} catch (Exception e) {
					writeToLogFile("XMPPTransfer incoming: " + e + "\n");
				}
			}
		};
		connection.addAsyncStanzaListener(listener, StanzaTypeFilter.MESSAGE);
		return listener;
	}

	private static void handleMessage(XMPPConnection connection, Message message) throws Exception {
		String body = message.getBody();
		Jid from = message.getFrom();
		if (message.getType() == Message.Type.error || body == null || !body.startsWith(BODY_PREFIX) || from == null)
			return;
		String sender = from.getLocalpartOrNull() == null ? "" : from.getLocalpartOrNull().toString();
		if (!isUserid(sender))
			return;
		String senderJid = from.asBareJid().toString();
		String me = connection.getUser() == null ? "" : connection.getUser().getLocalpart().toString();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Base64.decode(body.substring(BODY_PREFIX.length()), Base64.NO_WRAP)));
		String kind = in.readUTF();
		String msgIdent = in.readUTF();
		writeToLogFile("XMPPTransfer incoming " + kind + " from " + sender + "\n");
		if (kind.equals("received")) {
			dequeueMessage(msgIdent);
			updateOwnCopy(in.readUTF(), sender, 2);
			return;
		}
		String noteIdent = "";
		if (kind.equals("note")) {
			noteIdent = receiveNote(connection, in, sender, senderJid, me);
		} else if (kind.equals("seen")) {
			updateOwnCopy(in.readUTF(), sender, 3);
		} else if (kind.equals("group")) {
			receiveGroupCommand(in, sender);
		} else {
			return;
		}
		// the answer that takes the message out of the sender's queue
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF("received");
		out.writeUTF(msgIdent);
		out.writeUTF(noteIdent);
		out.flush();
		Message answer = new Message(from.asBareJid(), Message.Type.normal);
		answer.setBody(encodeBody(bos));
		connection.sendStanza(answer);
	}

	/* a sent copy (no receive time) for that chat partner gets the new send state */
	private static void updateOwnCopy(String noteIdent, String partner, int state) {
		if (noteIdent == null || noteIdent.length() == 0)
			return;
		DataAdapter da = new DataAdapter();
		da.open(false);
		Cursor c = da.fetchAllBotherMeNotes();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(c);
			if (note == null || note.getReceiveTime() != 0 || !noteIdent.equals(note.getIdent()) || note.getMsgGroup() == null)
				continue;
			String chat = note.getMsgGroup().length() >= 32 ? note.getMsgGroup().substring(0, 32) : note.getMsgGroup();
			if (!chat.equals(partner) && !isChatGroupUser(chat, partner))
				continue;
			// 'received' never lowers 'seen'
			if (note.getSendState() < state || note.getSendState() >= 4) {
				note.setSendState(state);
				da.updateBotherMeNote(note);
			}
		}
		c.close();
		da.close();
	}

	/* the note as BotherMeNoteInfo.WriteToStream wrote it; no other class is read */
	private static BotherMeNoteInfo readNote(byte[] bytes) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!desc.getName().equals(BotherMeNoteInfo.class.getName()))
					throw new InvalidClassException(desc.getName(), "not a note");
				return super.resolveClass(desc);
			}
		};
		return (BotherMeNoteInfo) ois.readObject();
	}

	/* stores a received note once and announces it; returns its ident */
	private static synchronized String receiveNote(XMPPConnection connection, DataInputStream in, String sender, String senderJid, String me) throws Exception {
		String groupId = in.readUTF();
		String groupName = removeForbiddenChars(in.readUTF());
		String[] members = readMembers(in);
		BotherMeNoteInfo note = readNote(readBlob(in));
		byte[] drawing = note.hasDrawing() ? readBlob(in) : null;
		byte[] photo = note.hasPhoto() ? readBlob(in) : null;
		String noteIdent = note.getIdent() == null ? "" : note.getIdent();
		if (groupId.length() > 0 && !isUserid(groupId))
			return noteIdent;
		String chat = groupId.length() > 0 ? groupId : sender;

		// the sender becomes a contact (name from the vCard) and a group becomes known
		String senderName = getStringFromContactDBbyUserid(sender, 2);
		if (senderName == null || senderName.length() == 0) {
			senderName = "";
			try {
				VCard vCard = VCardManager.getInstanceFor(connection).loadVCard(JidCreate.entityBareFrom(senderJid));
				if (vCard.getNickName() != null)
					senderName = removeForbiddenChars(vCard.getNickName());
			} catch (Exception e) { }
			if (getStringFromContactDBbyUserid(sender, 1) == null) {
				XMPPContact contact = new XMPPContact("", "", sender, senderName, new String[] {senderJid}, "", "", false, "", "", "", false, 0);
				contact.registered = true;
				addXMPPContactToDB(contact);
			} else if (senderName.length() > 0) {
				updateXMPPContactInDBbyUserid(sender, senderName, 2);
			}
		}
		addToRoster(connection, sender, senderName);
		if (groupId.length() > 0) {
			if (getStringFromContactDBbyUserid(groupId, 1) == null)
				addXMPPContactToDB(new XMPPContact(null, null, groupId, groupName, null, "android", "", false, "", groupId, "", true, 0));
			addChatGroupUser(groupId, sender);
			for (String member : members)
				if (isUserid(member) && !member.equals(me))
					addChatGroupUser(groupId, member);
		}
		if (getBoolFromContactDBbyUserid(sender, 10))
			return noteIdent; // blocked

		DataAdapter da = new DataAdapter();
		da.open(false);
		// a note that came before (sent again) is stored once
		Cursor c = da.fetchAllBotherMeNotes();
		boolean known = false;
		for (c.moveToFirst(); !c.isAfterLast() && !known; c.moveToNext()) {
			BotherMeNoteInfo n = DataAdapter.createBotherMeNoteInfoFromCursor(c);
			known = n != null && n.getReceiveTime() != 0 && noteIdent.equals(n.getIdent()) && sender.equals(n.getMsgFrom());
		}
		c.close();
		if (known) {
			da.close();
			return noteIdent;
		}
		note.setReceiveTime(System.currentTimeMillis());
		note.setMsgGroup(chat);
		note.setMsgFrom(sender);
		note.setMsgTo(me);
		note.setMsgSenderJid(senderJid);
		note.setMsgSenderName(senderName);
		note.setSendState(6);
		// alarms of the sender don't ring here
		note.setAlarmType(0);
		note.setAlarmTime(0);
		note.setAlarmSound(null);
		final long id = da.createBotherMeNote(note);
		if (drawing != null)
			writeFile(da.openDrawingFileOutput(id), drawing);
		if (photo != null)
			writeFile(da.openPhotoFileOutput(id), photo);
		da.close();
		writeToLogFile("XMPPTransfer receiveNote: id=" + id + ", ident=" + noteIdent + ", from=" + sender + "\n");
		announceNote(id);
		return noteIdent;
	}

	private static void writeFile(OutputStream os, byte[] data) throws IOException {
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}

	/* notification and alert for a received note */
	private static void announceNote(final long id) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Context ctx = App.getContext();
				try {
					Intent n = new Intent(ctx, NotificationServiceNew.class);
					n.putExtra("EXTRA_ID", id);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						ctx.startForegroundService(n);
					else
						ctx.startService(n);
				} catch (Exception e) {
					Log.d("XMPPTransfer", "announceNote(): " + e);
				}
				try {
					Intent a = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, ctx, NotificationService.class);
					a.putExtra("EXTRA_ID", id);
					a.putExtra("EXTRA_INCOMING_NOTE", true);
					ctx.startService(a);
				} catch (Exception e) {
					Log.d("XMPPTransfer", "announceNote(): " + e);
				}
			}
		});
	}

	private static void receiveGroupCommand(DataInputStream in, String sender) throws IOException {
		String groupId = in.readUTF();
		String cmd = in.readUTF();
		String text = in.readUTF();
		readMembers(in);
		byte[] data = readBlob(in);
		// only members of a known group change it
		if (!getBoolFromContactDBbyUserid(groupId, 19) || !isChatGroupUser(groupId, sender))
			return;
		if (cmd.equals("nameChanged")) {
			String name = removeForbiddenChars(text);
			if (name.length() > 0)
				updateXMPPContactInDBbyUserid(groupId, name, 2);
		} else if (cmd.equals("image")) {
			saveContactImage(groupId, data);
		} else if (cmd.equals(sender)) {
			removeChatGroupUser(groupId, sender);
		}
	}

	// ---------------------------------------------------------------- connection and contacts

	/**
	 * Connects to the chat server and logs in with the own account (created by in-band
	 * registration when it does not exist yet), then asks the server which contacts have an
	 * account. Needs a registered number and the own userid and password. Off the UI thread.
	 */
	public static void SyncContactsAndStartXmpp(final boolean forceContactSync) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				public void run() {
					SyncContactsAndStartXmpp(forceContactSync);
				}
			}, "XmppStart").start();
			return;
		}
		synchronized (App.XMPPGlobals.getXMPPThreadLock()) {
			String userid = App.XMPPGlobals.getMyXmppUserid();
			String pw = App.XMPPGlobals.getMyXmppPW();
			if (!App.mUseDirectCommunication || getSharedPreferencesString("XmppPhoneNr").equals("") || userid.length() == 0 || pw.length() == 0) {
				writeToLogFile("XMPPTransfer SyncContactsAndStartXmpp: not registered\n");
				return;
			}
			if (!App.XMPPGlobals.xmppIsConnected()) {
				App.XMPPGlobals.setCurrentlyEstablishXMPPConnection(true);
				try {
					connectAndLogin(userid, pw);
				} catch (Exception e) {
					writeToLogFile("XMPPTransfer SyncContactsAndStartXmpp: " + e + "\n");
				} finally {
					App.XMPPGlobals.setCurrentlyEstablishXMPPConnection(false);
				}
			}
		}
		if (App.XMPPGlobals.xmppIsConnected())
			SyncContacts(forceContactSync, false);
	}

	private static void connectAndLogin(String userid, String pw) throws Exception {
		CloseConnection();
		Context ctx = App.getContext();
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(getDomain())
				.setHostAddress(InetAddress.getByName(ctx.getString(R.string.xmpp_host)))
				.setPort(ctx.getResources().getInteger(R.integer.xmpp_port))
				.setSecurityMode(SecurityMode.disabled)
				.setResource("android")
				.setConnectTimeout(15000)
				.build();
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		StanzaListener listener = addIncomingListener(connection);
		try {
			connection.connect();
			try {
				connection.login(userid, pw);
			} catch (SASLErrorException e) {
				// no account yet: in-band registration, then log in on a new stream
				writeToLogFile("XMPPTransfer connectAndLogin: create account\n");
				AccountManager accountManager = AccountManager.getInstance(connection);
				accountManager.sensitiveOperationOverInsecureConnection(true);
				accountManager.createAccount(Localpart.from(userid), pw);
				connection.disconnect();
				connection.connect();
				connection.login(userid, pw);
			}
		} catch (Exception e) {
			connection.disconnect();
			throw e;
		}
		App.XMPPGlobals.setXMPPConnectionConfiguration(config);
		App.XMPPGlobals.setXMPPStanzaListener(listener);
		App.XMPPGlobals.setXMPPConnection(connection);
		String jid = jidOf(userid);
		if (!jid.equals(App.XMPPGlobals.getMyXmppJid()))
			App.XMPPGlobals.setMyXmppJid(jid);
		writeMisaTixSharedPreferences("NOSAPPSXMPPStarted");
		writeToLogFile("XMPPTransfer connectAndLogin: logged in as " + jid + "\n");
		try {
			publishMyVCard(connection, readProfileImage());
		} catch (Exception e) {
			writeToLogFile("XMPPTransfer connectAndLogin: vCard " + e + "\n");
		}
		// what waits in the queue goes out now
		App.XMPPGlobals.sendUnsentMessagesNow = true;
	}

	public static void CloseConnection() {
		XMPPTCPConnection c = App.XMPPGlobals.getXMPPConnection();
		StanzaListener l = App.XMPPGlobals.getXMPPStanzaListener();
		App.XMPPGlobals.setXMPPConnection(null);
		App.XMPPGlobals.setXMPPStanzaListener(null);
		if (c != null) {
			if (l != null)
				c.removeAsyncStanzaListener(l);
			try {
				c.disconnect();
			} catch (Exception e) { }
			deleteMisaTixSharedPreferences("NOSAPPSXMPPStarted");
		}
	}

	/**
	 * Takes the system contacts into the contacts database (again when contactsAllowed, e.g.
	 * right after the permission was granted), then asks the server which contacts have an
	 * account; userTriggered asks for every contact, otherwise only for new ones or after a day.
	 */
	public static void SyncContacts(final boolean userTriggered, final boolean contactsAllowed) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread(new Runnable() {
				public void run() {
					SyncContacts(userTriggered, contactsAllowed);
				}
			}, "SyncContacts").start();
			return;
		}
		synchronized (XMPPTransfer.class) {
			if (App.XMPPGlobals.mSyncContactsIsRunning)
				return;
			App.XMPPGlobals.mSyncContactsIsRunning = true;
		}
		try {
			if (contactsAllowed || userTriggered || !App.SystemContactsInsertedInXMPPContactsDB
					|| App.mLastExternSystemContactChange > App.mLastSystemContactFindStart)
				insertSystemContacts();
			if (App.XMPPGlobals.xmppIsConnected())
				findRegisteredContacts(userTriggered || phonenumbersSentTimestampIsOld());
		} finally {
			App.XMPPGlobals.mSyncContactsIsRunning = false;
		}
	}

	/* system contacts into the contacts database; runs in the background unless forced again */
	public static void insertAllSystemContactsInXMPPContactsDB(boolean force) {
		if (!force && App.SystemContactsInsertedInXMPPContactsDB)
			return;
		App.startAsyncTask(new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				insertSystemContacts();
				return true;
			}
		});
	}

	private static void insertSystemContacts() {
		Context ctx = App.getContext();
		if (getSharedPreferencesBoolean("privateAddressBook")
				|| ctx.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return;
		synchronized (App.class) {
			if (App.mSystemContactThreadCount > 0)
				return;
			App.mSystemContactThreadCount++;
		}
		try {
			App.mLastSystemContactFindStart = System.currentTimeMillis();
			Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY},
					null, null, null);
			if (c == null)
				return;
			while (c.moveToNext()) {
				String number = NormalizePhonenumber(c.getString(0));
				if (number.length() == 0)
					continue;
				ContentValues v = new ContentValues();
				v.put("name", c.getString(1));
				v.put("phone", number);
				v.put("rawcontactid", c.getLong(2));
				v.put("lookupkey", c.getString(3));
				upsertContact(useridOfPhonenumber(number), v);
			}
			c.close();
			App.SystemContactsInsertedInXMPPContactsDB = true;
		} catch (Exception e) {
			writeToLogFile("XMPPTransfer insertSystemContacts: " + e + "\n");
		} finally {
			synchronized (App.class) {
				App.mSystemContactThreadCount--;
			}
		}
	}

	/**
	 * A contact has an account when the server answers with its vCard (every account publishes
	 * one when it logs in). Registered contacts are marked and added to the roster.
	 */
	private static void findRegisteredContacts(boolean all) {
		XMPPTCPConnection connection = App.XMPPGlobals.getXMPPConnection();
		if (connection == null)
			return;
		VCardManager vCardManager = VCardManager.getInstanceFor(connection);
		Set<String> sent = App.XMPPGlobals.getPhonenumbersSent();
		String me = App.XMPPGlobals.getMyXmppUserid();
		List<String[]> toAsk = new ArrayList<String[]>();
		Cursor c = db().query("contacts", new String[] {"userid", "phone", "name", "avatarhash"},
				"phone IS NOT NULL AND phone != '' AND (flags & " + FLAG_GROUP + ") = 0", null, null, null, null);
		while (c.moveToNext()) {
			synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
				if (all || !sent.contains(c.getString(1)))
					toAsk.add(new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
			}
		}
		c.close();
		for (String[] contact : toAsk) {
			if (contact[0].equals(me))
				continue;
			try {
				EntityBareJid jid = JidCreate.entityBareFrom(jidOf(contact[0]));
				boolean registered;
				VCard vCard = null;
				try {
					vCard = vCardManager.loadVCard(jid);
					registered = true;
				} catch (XMPPException.XMPPErrorException e) {
					registered = false;
				}
				ContentValues v = new ContentValues();
				v.put("registered", registered ? 1 : 0);
				v.put("checktime", System.currentTimeMillis());
				updateContact(contact[0], v);
				if (registered) {
					String hash = vCard.getAvatarHash();
					if (hash != null && !hash.equals(contact[3])) {
						saveContactImage(contact[0], vCard.getAvatar());
						updateXMPPContactInDBbyUserid(contact[0], hash, 11);
					}
					addToRoster(connection, contact[0], contact[2]);
				}
				synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
					sent.add(contact[1]);
				}
			} catch (SmackException.NotConnectedException e) {
				return;
			} catch (Exception e) {
				writeToLogFile("XMPPTransfer findRegisteredContacts: " + e + "\n");
			}
		}
		synchronized (App.XMPPGlobals.getSendPhonenumbersLock()) {
			getPrefs(true).edit()
				.putStringSet("XMPPPhonenumbersSent", new HashSet<String>(sent))
				.putLong("pnsSentTimestamp", System.currentTimeMillis()).apply();
		}
	}

	// ---------------------------------------------------------------- the maker's related apps

	private static List<String> getOtherApps() {
		List<String> apps = new ArrayList<String>();
		Context ctx = App.getContext();
		PackageManager pm = ctx.getPackageManager();
		for (String p : RELATED_APPS) {
			if (p.equals(ctx.getPackageName()))
				continue;
			try {
				pm.getPackageInfo(p, 0);
				apps.add(p);
			} catch (PackageManager.NameNotFoundException e) { }
		}
		return apps;
	}

	public static boolean otherNOSNotesAppIsInstalled() {
		return !getOtherApps().isEmpty();
	}

	public static boolean otherNOSNotesAppIsRunning() {
		List<String> others = getOtherApps();
		if (others.isEmpty())
			return false;
		ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo p : processes)
				if (others.contains(p.processName))
					return true;
		return false;
	}

	/**
	 * Asks each installed related app for a flag file; each answer comes back to
	 * activity.onActivityResult(3127, ...) with the file's Uri and REQUESTED_FILE. Returns how
	 * many apps were asked. The third argument is not used.
	 */
	public static int requestMisaTixSharedPreferences(Activity activity, String flagName, boolean unused) {
		int asked = 0;
		for (String p : getOtherApps()) {
			Intent intent = new Intent(ACTION_REQUEST_SHARED_PREFERENCES);
			intent.setPackage(p);
			intent.putExtra("REQUESTED_FILE", flagName);
			if (intent.resolveActivity(activity.getPackageManager()) == null)
				continue;
			try {
				activity.startActivityForResult(intent, 3127);
				++asked;
			} catch (Exception e) {
				writeToLogFile("XMPPTransfer requestMisaTixSharedPreferences: " + e + "\n");
			}
		}
		return asked;
	}

	private static File flagFile(String flagName) {
		File dir = new File(App.getContext().getFilesDir(), "misatix");
		dir.mkdirs();
		return new File(dir, flagName);
	}

	/* a local flag file the related apps can ask for */
	public static void writeMisaTixSharedPreferences(String flagName) {
		try {
			FileOutputStream fos = new FileOutputStream(flagFile(flagName));
			fos.write('1');
			fos.close();
		} catch (IOException e) {
			writeToLogFile("XMPPTransfer writeMisaTixSharedPreferences: " + e + "\n");
		}
	}

	public static void deleteMisaTixSharedPreferences(String flagName) {
		flagFile(flagName).delete();
	}

	public static boolean readMisaTixSharedPreferences(String flagName) {
		return flagFile(flagName).length() > 0;
	}

	/* the AES key of an encrypted answer: from the secret and the answer's first 16 bytes */
	public static byte[] generateKey(String secret, byte[] salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			return factory.generateSecret(new PBEKeySpec(secret.toCharArray(), salt, 1000, 128)).getEncoded();
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/* an encrypted answer: 16 bytes IV, then AES/CTR text; trailing bytes decode to noise after the '#' */
	public static byte[] decodeBuffer(byte[] key, byte[] buffer) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(buffer, 0, 16));
		return cipher.doFinal(buffer, 16, buffer.length - 16);
	}

	// ---------------------------------------------------------------- for the chat screens

	/* every contact and group of the contacts database, by name */
	public static ArrayList<XMPPContact> getAllXMPPContactsFromDB() {
		ArrayList<XMPPContact> contacts = new ArrayList<XMPPContact>();
		Cursor c = db().query("contacts", null, null, null, null, null, "name COLLATE NOCASE");
		while (c.moveToNext())
			contacts.add(contactOf(c));
		c.close();
		return contacts;
	}
}
