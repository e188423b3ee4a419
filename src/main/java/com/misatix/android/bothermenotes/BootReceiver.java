package com.misatix.android.bothermenotes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Receives the alarms set through AlarmManager (WAKEUP_NOTE, data "timer:id,type,sound") and hands
 * them to NotificationService as ACTION_ALERT. After a reboot it sets the stored alarms again,
 * since AlarmManager forgets them, and starts NotificationService.
 */
public class BootReceiver extends BroadcastReceiver {

	static final String ACTION_WAKEUP_NOTE = "com.misatix.android.bothermenotes.WAKEUP_NOTE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("BootReceiver", "onReceive(): " + action);
		if (ACTION_WAKEUP_NOTE.equals(action) && intent.getData() != null) {
			// timer:<noteId>,<alarmType>,<alarmSound>
			String[] parts = intent.getData().getSchemeSpecificPart().split(",", 3);
			try {
				Intent alert = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, context, NotificationService.class);
				alert.putExtra("EXTRA_ID", Long.parseLong(parts[0]));
				alert.putExtra("EXTRA_ALARM_TYPE", Integer.parseInt(parts[1]));
				if (parts.length > 2 && parts[2].length() > 0 && !parts[2].equals("null"))
					alert.putExtra("EXTRA_ALARM_SOUND", parts[2]);
				context.startService(alert);
			} catch (RuntimeException e) {
				Log.d("BootReceiver", "onReceive(): " + e);
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			Cursor c = dataAdapter.fetchAllBotherMeNotes();
			while (c.moveToNext()) {
				DataAdapter.BotherMeNoteInfo info = DataAdapter.createBotherMeNoteInfoFromCursor(c);
				if (info != null && info.getAlarmType() > 0)
					setAlarm(context, info);
			}
			c.close();
			dataAdapter.close();
			context.startService(new Intent(context, NotificationService.class));
		}
	}

	static PendingIntent getAlarmIntent(Context context, long id, int alarmType, String alarmSound) {
		Intent intent = new Intent(ACTION_WAKEUP_NOTE, null, context, BootReceiver.class);
		intent.setData(Uri.parse("timer:" + id + "," + alarmType + "," + alarmSound));
		return PendingIntent.getBroadcast(App.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/** Sets the note's alarm for its next time: the stored one, the next repetition, or now. */
	static void setAlarm(Context context, DataAdapter.BotherMeNoteInfo info) {
		long now = System.currentTimeMillis();
		long time = info.getAlarmTime();
		int freq = info.getAlarmType() >> 3;
		if (time <= now && freq > 0) {
			// same steps as a repeating alarm that is closed in NoteAlert
			int[] f = {0, 1, 1, 1, 2, 3, 6, 1};
			int[] inc = {0, Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.YEAR};
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(time);
			for (int i = f[freq]; c.getTimeInMillis() <= now; i += f[freq]) {
				c.setTimeInMillis(time);
				c.add(inc[freq], i);
			}
			time = c.getTimeInMillis();
		} else if (time <= now) {
			// a missed one-time alarm goes off right away
			time = now + 3000;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context, info.getId(), info.getAlarmType(), info.getAlarmSound()));
	}

	/** A note re-created under a new id takes its alarm along. */
	static void moveAlarm(Context context, long oldId, DataAdapter.BotherMeNoteInfo info) {
		if (info.getAlarmType() > 0) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(getAlarmIntent(context, oldId, info.getAlarmType(), info.getAlarmSound()));
			setAlarm(context, info);
		}
	}
}
