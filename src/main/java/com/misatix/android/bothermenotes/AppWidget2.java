package com.misatix.android.bothermenotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Home-screen widget that keeps showing one note: the note on top when the widget is added
 * (pref "widget"+id). Clicks go through AppWidget like those of the other widget.
 */
public class AppWidget2 extends AppWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		DataAdapter.BotherMeNoteInfo top = dataAdapter.getLastBotherMeNote();
		dataAdapter.close();
		if (top != null)
			for (int appWidgetId : appWidgetIds)
				if (!prefs.contains("widget" + appWidgetId))
					prefs.edit().putLong("widget" + appWidgetId, top.getId()).apply();
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
