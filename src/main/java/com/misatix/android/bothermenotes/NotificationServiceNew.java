/*
 * Handles each start command of a started, unbound service that reacts to a BotherMe note. It
 * first may resync contacts and start XMPP. A stop action then leaves the foreground state.
 * Otherwise it loads the note named by EXTRA_ID and either posts a foreground notification through
 * showNotification or opens SelfieCheckActivity. showNotification links the notification to
 * NewFeatureActivity and sets its badge number from the count of notes with sendState 6. It builds
 * through a channel on Android O and later, and through NotificationCompat before that.
 */
package com.misatix.android.bothermenotes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationServiceNew extends Service {
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means no client can bind, so the service only runs through startService
		// and onStartCommand.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("NotificationServiceNew", "onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("NotificationServiceNew", "onDestroy()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("NotificationServiceNew", String.format("onStartCommand() - intent: %s",
				intent != null ? intent.getAction() : null));

		try {
			boolean askUserForAuthcodeCanceled = XMPPPhonenumber.mAskUserForAuthcodeCanceled;
		} catch (Throwable e2) {}

		// Sync and XMPP failures are swallowed so that note handling below still runs.
		try {
			// && binds tighter than ||, so an old sent-phonenumbers timestamp triggers the sync
			// even when no phone number is stored.
			if (!XMPPPhonenumber.ReadPhonenumber().isEmpty() && !App.XMPPGlobals.xmppIsConnected()
					|| XMPPTransfer.phonenumbersSentTimestampIsOld()) {
				Log.d("NotificationServiceNew", "mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp");
				XMPPTransfer.writeToLogFile("NotificationServiceNew: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp" + '\n');

				XMPPTransfer.SyncContactsAndStartXmpp(false);
			}
		} catch (Throwable t) {}

		// The stop action removes the foreground notification and returns before any note is read.
		if ("com.misatix.android.bothermenotes.ACTION_STOP_FOREGROUND".equals(intent.getAction())) {
			stopForeground(true);
			return START_NOT_STICKY;
		}

		// A missing extra gives -1, and the note lookup decides what that id yields. A null note
		// ends the command below.
		long id = intent.getLongExtra("EXTRA_ID", -1);

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		dataAdapter.close();

		if (null == note) return START_NOT_STICKY;

		// A plain notification is shown when the note has no receive time or has no selfie check
		// set. Only a received note with a selfie check goes to the camera activity.
		if ((note.getReceiveTime() == 0) || !note.hasSelfieCheckSet()) {

			String text = App.getContext().getResources().getString(R.string.newMessage);
			String noteText = note.getText();
			if (noteText.length() > 0) {
				text += ": " + noteText;
			}
			// The notification id is the note id plus 13372344, and showNotification subtracts the
			// offset again. For note 5 the id is 13372349, and the tapped notification carries
			// EXTRA_ID 5.
			showNotification(note.getMsgGroup().substring(0, 32), text, (int) note.getId() + 13372344);
			
		} else {
			
			// Before M, permissions are granted at install. From M on, the selfie activity starts
			// only if the camera permission is held; otherwise nothing is shown for this note.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| App.getContext().checkSelfPermission(android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) {
				Intent selfieCheckIntent = new Intent(App.getContext(),SelfieCheckActivity.class);
				// An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
				selfieCheckIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getContext().startActivity(selfieCheckIntent);
			}
			
		}
		
		// START_NOT_STICKY keeps the system from recreating the service after it is killed with no
		// pending starts.
		return START_NOT_STICKY;
	}

	public void showNotification(String chatWith, String text, int id) {

		/* click start a new main activity or show a note. */
		Intent intent = new Intent(App.getContext(), NewFeatureActivity.class);
		// Only ids at or above the offset carry a note. Lower ids open the activity without
		// extras.
		if (id >= 13372344) {
			/* show the note */
			intent.putExtra("EXTRA_CHAT_WITH", chatWith);
			intent.putExtra("EXTRA_ID", (long) (id - 13372344));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Using id as the request code gives each note its own PendingIntent. FLAG_CANCEL_CURRENT
		// replaces an older one with the same id, so its extras are current.
		PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), id, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Bitmap largeIcon = null;
		try {
			largeIcon = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.botherme_icon);
		} catch (Throwable t) {}

		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		// The number of notes with sendState 6 becomes the notification's badge number through
		// setNumber.
		Cursor cursor = dataAdapter.fetchAllBotherMeNotesWhere("sendState = 6");
		int count = cursor.getCount();
		cursor.close();
		dataAdapter.close();

		Notification notification;
		NotificationManager notificationManager = (NotificationManager) App.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// From O on, a notification must name a channel. Creating a channel whose id already
		// exists only updates it, so repeating this on every call does no harm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("Notes channel",
					App.getContext().getResources().getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);

			notificationManager.createNotificationChannel(channel);

			Notification.Builder builder = new Notification.Builder(App.getContext(), channel.getId());

			builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.botherme_icon)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true).setNumber(count)
					.setContentTitle(App.getContext().getResources().getString(R.string.app_name))
					.setContentText(text);
			if (largeIcon != null) builder.setLargeIcon(largeIcon);
			notification = builder.build();
		} else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getContext());

			builder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.botherme_icon)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true).setNumber(count)
					.setContentTitle(App.getContext().getResources().getString(R.string.app_name))
					.setContentText(text);
			if (largeIcon != null) builder.setLargeIcon(largeIcon);
			notification = builder.build();
		}

		try {
			// Failures to enter the foreground are logged only, so the notification may then not
			// appear.
			startForeground(id, notification);
		} catch (Exception e) {
			Log.d("NotificationServiceNew", "showNotification(): " + e);
		}
	}

}
