package com.misatix.android.bothermenotes;

/**
 * Emoji codes of note texts and their rendering.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class EmojiSupport {

	public static String[] mEmoColonStrings = new String[0];

	public static CharSequence getEmotifiedText(String text, int textSize) {
		// TODO skeleton
		return "";
	}
}
