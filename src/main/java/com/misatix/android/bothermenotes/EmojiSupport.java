package com.misatix.android.bothermenotes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emoji in note texts. A text holds them as placeholders "[emo_<name>]" or as typed codes like
 * ":)". The rendered note shows the emoji characters in their place.
 */
public class EmojiSupport {

	/** Placeholder names and the emoji each one stands for; an unknown name shows 9786. */
	static final String[] mEmoNames = { "smile", "wink", "sad", "laugh", "tongue", "surprised",
		"kiss", "cry", "angry", "cool", "heart" };
	static final int[] mEmoNameChars = { 0x1F642, 0x1F609, 0x1F641, 0x1F600, 0x1F61B, 0x1F62E,
		0x1F618, 0x1F622, 0x1F620, 0x1F60E, 0x2764 };

	/** Typed codes, the longer ones first so that ">:(" is not taken for ":(". */
	static final String[] mEmoColons = { ">:(", ":'(", ":-)", ";-)", ":-(", ":-D", ":-P", ":-O",
		":-*", ":)", ";)", ":(", ":D", ":P", ":O", ":*", "<3" };
	static final int[] mEmoColonChars = { 0x1F620, 0x1F622, 0x1F642, 0x1F609, 0x1F641, 0x1F600,
		0x1F61B, 0x1F62E, 0x1F618, 0x1F642, 0x1F609, 0x1F641, 0x1F600, 0x1F61B, 0x1F62E, 0x1F618,
		0x2764 };

	/** The typed codes as regular expressions, in the same order (callers use replaceAll). */
	public static String[] mEmoColonStrings = new String[mEmoColons.length];

	private static final Pattern mEmoPattern;

	static {
		StringBuilder any = new StringBuilder("\\[emo_(\\w*)\\]");
		for (int i = 0; i < mEmoColons.length; i++) {
			mEmoColonStrings[i] = Pattern.quote(mEmoColons[i]);
			any.append('|').append(mEmoColonStrings[i]);
		}
		mEmoPattern = Pattern.compile(any.toString());
	}

	/**
	 * The text with every placeholder and typed code replaced by its emoji character. The
	 * characters come from the text's own font, so they take textSize like the letters around them.
	 */
	public static CharSequence getEmotifiedText(String text, int textSize) {
		if (text == null)
			return "";
		StringBuffer out = new StringBuffer();
		Matcher m = mEmoPattern.matcher(text);
		while (m.find()) {
			int emoji = 9786;
			if (m.group(1) != null) {
				for (int i = 0; i < mEmoNames.length; i++)
					if (mEmoNames[i].equals(m.group(1)))
						emoji = mEmoNameChars[i];
			} else {
				for (int i = 0; i < mEmoColons.length; i++)
					if (mEmoColons[i].equals(m.group()))
						emoji = mEmoColonChars[i];
			}
			m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(emoji))));
		}
		m.appendTail(out);
		return out.toString();
	}
}
