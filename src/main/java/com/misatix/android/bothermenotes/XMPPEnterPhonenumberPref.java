package com.misatix.android.bothermenotes;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Settings entry "enter_phonenumber": the dialog to enter and register the own phone number.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class XMPPEnterPhonenumberPref extends DialogPreference {

	public XMPPEnterPhonenumberPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		// TODO skeleton
	}

	public void show() {
		// TODO skeleton
	}
}
