package com.misatix.android.bothermenotes;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Settings entry "phonenumber_pw": the password of a "555" test number.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class XMPPPhonenumberPWPref extends Preference {

	public XMPPPhonenumberPWPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		// TODO skeleton
	}
}
