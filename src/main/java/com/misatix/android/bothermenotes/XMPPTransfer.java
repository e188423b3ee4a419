package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.nio.ByteBuffer;

/**
 * Direct chat over XMPP: preferences, the contact database, the queue of messages to send, log
 * files, the flag exchange with the maker's related apps and phone number helpers (static), plus
 * the send API of one sender (instance).
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class XMPPTransfer {

	public XMPPTransfer(String phoneNumber, boolean flag) {
		// TODO skeleton
	}

	/* connection */

	public static void SyncContactsAndStartXmpp(boolean flag) {
		// TODO skeleton
	}

	public static void SyncContacts(boolean flag1, boolean flag2) {
		// TODO skeleton
	}

	public static void CloseConnection() {
		// TODO skeleton
	}

	public static void AskForMobileDataConnection(Activity activity, boolean flag) {
		// TODO skeleton
	}

	/* sending */

	public GroupMember[] getChatGroupUsers(String groupId) {
		// TODO skeleton
		return new GroupMember[0];
	}

	public void SendNote(DataAdapter.BotherMeNoteInfo note, String userid) {
		// TODO skeleton
	}

	public void SendGroupNote(DataAdapter.BotherMeNoteInfo note, String groupId, String[] memberUserids) {
		// TODO skeleton
	}

	public void SendXMPPMsg(String toJid, String body, String noteIdent) {
		// TODO skeleton
	}

	public void SendGroupXMPPMsg(String groupId, String[] memberUserids, String cmdOrUserid, String text,
			String encData) {
		// TODO skeleton
	}

	public static void sendMyProfileImageToNOS(ByteBuffer image) {
		// TODO skeleton
	}

	public static void sendGroupImageToNOS(ByteBuffer image, String groupId) {
		// TODO skeleton
	}

	/* queue of messages to send */

	public static void XMPPGetAllMessagesToSendFromDB() {
		// TODO skeleton
	}

	public static void XMPPUpdateMessageToSendInDB(XMPPMessageToSend message) {
		// TODO skeleton
	}

	public static void XMPPDeleteMessageToSendFromDB(XMPPMessageToSend message) {
		// TODO skeleton
	}

	/* contact database */

	public static void addXMPPContactToDB(XMPPContact contact) {
		// TODO skeleton
	}

	public static XMPPContact getXMPPContactFromDB(String key, int keyColumn) {
		// TODO skeleton
		return null;
	}

	public static String getStringFromContactDBbyUserid(String userid, int column) {
		// TODO skeleton
		return null;
	}

	public static String getStringFromContactDBbyPhonenumber(String phonenumber, int column) {
		// TODO skeleton
		return "";
	}

	public static int getIntFromContactDBbyUserid(String userid, int column) {
		// TODO skeleton
		return 0;
	}

	public static boolean getBoolFromContactDBbyUserid(String userid, int column) {
		// TODO skeleton
		return false;
	}

	public static void updateXMPPContactInDBbyUserid(String userid, String value, int column) {
		// TODO skeleton
	}

	public static void updateXMPPContactInDBbyUserid(String userid, boolean value, int column) {
		// TODO skeleton
	}

	public static void updateXMPPContactInDBbyUserid(String userid, int value, int column) {
		// TODO skeleton
	}

	public static Uri getContactImageURIbyUserid(String userid) {
		// TODO skeleton
		return null;
	}

	public static int getNumberOfRegisteredContacts() {
		// TODO skeleton
		return 0;
	}

	public static void insertAllSystemContactsInXMPPContactsDB(boolean flag) {
		// TODO skeleton
	}

	public static String getEmailFromSystemContacts(Object unused, int rawContactId) {
		// TODO skeleton
		return "";
	}

	/* phone numbers */

	public static String NormalizePhonenumber(String phonenumber) {
		// TODO skeleton
		return "";
	}

	public static boolean PhonenumbersMatch(String phonenumber1, String phonenumber2) {
		// TODO skeleton
		return false;
	}

	public static boolean phonenumbersSentTimestampIsOld() {
		// TODO skeleton
		return false;
	}

	public static String removeForbiddenChars(String text) {
		// TODO skeleton
		return "";
	}

	/* preferences */

	public static String getSharedPreferencesString(String key) {
		// TODO skeleton
		return "";
	}

	public static String getSharedPreferencesString(String key, boolean newStorage) {
		// TODO skeleton
		return null;
	}

	public static void putSharedPreferencesString(String key, String value) {
		// TODO skeleton
	}

	public static void putSharedPreferencesString(String key, String value, boolean newStorage) {
		// TODO skeleton
	}

	public static boolean getSharedPreferencesBoolean(String key) {
		// TODO skeleton
		return false;
	}

	public static boolean getSharedPreferencesBoolean(String key, boolean newStorage) {
		// TODO skeleton
		return false;
	}

	public static void putSharedPreferencesBoolean(String key, boolean value) {
		// TODO skeleton
	}

	public static void putSharedPreferencesBoolean(String key, boolean value, boolean newStorage) {
		// TODO skeleton
	}

	public static long getSharedPreferencesLong(String key) {
		// TODO skeleton
		return 0;
	}

	public static long getSharedPreferencesLong(String key, boolean newStorage) {
		// TODO skeleton
		return 0;
	}

	public static void putSharedPreferencesLong(String key, long value, boolean newStorage) {
		// TODO skeleton
	}

	/* flags shared with the maker's related apps */

	public static boolean otherNOSNotesAppIsInstalled() {
		// TODO skeleton
		return false;
	}

	public static boolean otherNOSNotesAppIsRunning() {
		// TODO skeleton
		return false;
	}

	public static void writeMisaTixSharedPreferences(String flag) {
		// TODO skeleton
	}

	public static void deleteMisaTixSharedPreferences(String flag) {
		// TODO skeleton
	}

	public static boolean readMisaTixSharedPreferences(String flag) {
		// TODO skeleton
		return false;
	}

	public static int requestMisaTixSharedPreferences(Activity activity, String flag, boolean flag2) {
		// TODO skeleton
		return 0;
	}

	public static byte[] generateKey(String secret, byte[] salt) {
		// TODO skeleton
		return new byte[0];
	}

	public static byte[] decodeBuffer(byte[] key, byte[] buffer) throws Exception {
		// TODO skeleton
		return new byte[0];
	}

	/* log files */

	public static void writeToLogFile(String text) {
		// TODO skeleton
	}

	public static void writeNetworkErrToLogFile(String text) {
		// TODO skeleton
	}

	/**
	 * A contact (or group) of the contact database.
	 */
	public static class XMPPContact {
		public long rawContactID;

		public XMPPContact(String arg1, String arg2, String userid, String displayName, String[] emails,
				String arg6, String arg7, boolean arg8, String arg9, String arg10, String arg11, boolean isGroup,
				int arg13) {
			// TODO skeleton
		}
	}

	/**
	 * A member of a chat group.
	 */
	public static class GroupMember {
		public String userid;
	}

	/**
	 * A queued message: element of App.XMPPGlobals.mXMPPMessagesToSend.
	 */
	public static class XMPPMessageToSend {
		public String jid;
		public int lastRosterStatus;
		public long lastSendTime;
		public String msgBody;
		public String msgIdent;
		public String noteIdent;
		public int sendRetries;
	}

	/**
	 * The contact database.
	 */
	public static class XMPPContactsDatabaseHelper extends SQLiteOpenHelper {

		public XMPPContactsDatabaseHelper(Context context) {
			super(context, null, null, 1);
			// TODO skeleton
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// TODO skeleton
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// TODO skeleton
		}
	}
}
