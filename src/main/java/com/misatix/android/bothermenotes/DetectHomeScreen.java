package com.misatix.android.bothermenotes;

/**
 * Which home screen (launcher) is in use.
 * 
 * Skeleton: the members the app calls, not implemented yet.
 */
public class DetectHomeScreen {

	public static boolean areWeRunning() {
		// TODO skeleton
		return false;
	}

	public static boolean hasSupportedHome() {
		// TODO skeleton
		return false;
	}

	public static boolean hasThatHome(String packageName) {
		// TODO skeleton
		return false;
	}
}
