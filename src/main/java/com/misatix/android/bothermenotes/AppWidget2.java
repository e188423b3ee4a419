package com.misatix.android.bothermenotes;

import android.appwidget.AppWidgetProvider;

/**
 * Home-screen widget showing notes (one of two sizes).
 * 
 * Skeleton: not implemented yet.
 */
public class AppWidget2 extends AppWidgetProvider {
	// TODO skeleton
}
