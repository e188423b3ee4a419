package com.misatix.android.bothermenotes;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Settings entry "enter_name": the user's own display name, shown as the summary.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class XMPPEnterNamePref extends Preference {

	public XMPPEnterNamePref(Context context, AttributeSet attrs) {
		super(context, attrs);
		// TODO skeleton
	}
}
