package com.misatix.android.bothermenotes;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Home-screen widget that revolves through the notes (or shows the composite of the newest ones,
 * pref revolvingWidget false). UpdateService draws both widget kinds and sends their clicks
 * (ACTION_CLICK) and dog-ear taps (ACTION_DOGEAR) here.
 */
public class AppWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("AppWidget", "onUpdate()");
		Intent intent = new Intent("ACTION_UPDATE", null, context, UpdateService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (int appWidgetId : appWidgetIds)
			editor.remove("widget" + appWidgetId);
		editor.apply();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("AppWidget", "onReceive(): " + action);
		if ("ACTION_CLICK".equals(action)) {
			// open the shown note's editor; -1 (composite) opens the newest note
			Intent edit = new Intent("ACTION_EDITNOTE", null, context, NoteManagerActivity.class);
			edit.putExtra("EXTRA_ID", intent.getLongExtra("EXTRA_ID", -1));
			edit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(edit);
		} else if ("ACTION_DOGEAR".equals(action)) {
			context.startService(new Intent("ACTION_DOGEAR", null, context, UpdateService.class));
		} else
			super.onReceive(context, intent);
	}
}
