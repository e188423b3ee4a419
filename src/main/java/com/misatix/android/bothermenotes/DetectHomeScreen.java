package com.misatix.android.bothermenotes;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

/**
 * Which home screen (launcher) is in use, and whether the app itself is in the foreground.
 */
public class DetectHomeScreen {

	static Intent homeIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
	}

	/**
	 * True while one of the app's screens is shown: the process has foreground importance. A
	 * running service alone does not count.
	 */
	public static boolean areWeRunning() {
		ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes != null)
			for (ActivityManager.RunningAppProcessInfo p : processes)
				if (p.pid == android.os.Process.myPid())
					return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		return false;
	}

	/**
	 * True when there is a launcher to show a wallpaper and the device lets apps set one.
	 */
	public static boolean hasSupportedHome() {
		List<ResolveInfo> homes = App.getContext().getPackageManager().queryIntentActivities(homeIntent(), 0);
		if (homes == null || homes.isEmpty())
			return false;
		WallpaperManager wpm = WallpaperManager.getInstance(App.getContext());
		return wpm.isWallpaperSupported() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || wpm.isSetWallpaperAllowed());
	}

	/**
	 * True when the default launcher is the one in the package packageName.
	 */
	public static boolean hasThatHome(String packageName) {
		ResolveInfo home = App.getContext().getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
		return home != null && home.activityInfo != null && home.activityInfo.packageName.equals(packageName);
	}
}
