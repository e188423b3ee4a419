package com.misatix.android.bothermenotes;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Settings entry "unregister_phonenumber": unregisters the own phone number.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class XMPPUnregisterPhonenumberPref extends Preference {

	public XMPPUnregisterPhonenumberPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		// TODO skeleton
	}
}
