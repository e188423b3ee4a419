package com.misatix.android.bothermenotes;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Registers the user's own phone number for the direct chat (SMS verification; numbers starting
 * with "555" are test numbers with a password) and keeps the state of its dialogs across rotation.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class XMPPPhonenumber {

	public static String authorizationPWFromUser1;
	public static String authorizationPWFromUser2;
	public static AlertDialog mAlert;
	public static boolean mAskUserForAuthcodeCanceled;
	public static String mMyPhonenumber;
	public static String mServerResponse;

	public XMPPPhonenumber(Context context) {
		// TODO skeleton
	}

	public static String md5(byte[] data) {
		// TODO skeleton
		return "";
	}

	public static void SetNodeId(long noteId) {
		// TODO skeleton
	}

	public static String ReadPhonenumber() {
		// TODO skeleton
		return "";
	}

	public static String ReadPhonenumberOrAskUser(boolean flag1, boolean flag2) {
		// TODO skeleton
		return "";
	}

	public static boolean IsSimAbsent() {
		// TODO skeleton
		return false;
	}

	public void ShowPasswordDialog() {
		// TODO skeleton
	}

	public void StartPhonenumberverification(String phonenumber, boolean simAbsent, boolean testNumber,
			boolean flag) {
		// TODO skeleton
	}
}
