package com.misatix.android.bothermenotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms of notes ("WAKEUP_NOTE", data "timer:<noteId>,<alarmType>,<alarmSound>")
 * and the boot broadcast.
 * 
 * Skeleton: not implemented yet.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// TODO skeleton
	}
}
