/*
 * Keeps note alarms, notifications and floating note windows running in a background service.
 * onCreate registers the Receiver for alert, overlay, unlock and screen-on broadcasts, plus a
 * connectivity receiver and a call-state listener. onStartCommand turns service intents into
 * broadcasts for that Receiver. The Receiver decides whether to start an alert activity, defers
 * alarms while the phone rings or a call is active, and builds one overlay window per id in
 * alwaysOnTopIds, which it then moves, resizes and lets the user draw on. Most state is static and
 * shared with Runnables posted on myHandler, so onCreate must run before the Receiver uses aots,
 * rand or alwaysOnTopIds.
 */
package com.misatix.android.bothermenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class NotificationService extends JobIntentService {

	/**
	 * Polled every 100 ms by PlaySoundTask. It is set false when the phone rings or a call starts,
	 * which cuts a playing alarm short. Constructing a new PlaySoundTask sets it back to true.
	 */
	public static boolean keepPlaying = true;

	/**
	 * One handler shared by every delayed Runnable in this class, so removeCallbacks on it can
	 * cancel a pending removeCrackScreenNote before a new one is posted.
	 */
	private static Handler myHandler = new Handler();

	/**
	 * Acts only on a change from disconnected to connected, tracked in mIsConnected. Further
	 * connectivity broadcasts while still connected do nothing. Losing the network clears the
	 * flag, so the next connection triggers again.
	 */
	private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected() && !mIsConnected) {
					mIsConnected = true;
					try {
						boolean askUserForAuthcodeCanceled = XMPPPhonenumber.mAskUserForAuthcodeCanceled;
					} catch (Throwable ignored) {
					}
					try {
						// && binds tighter than ||. The sync starts when a phone number is stored
						// and the client is not connected, or whenever the sent-timestamp check
						// reports old, whether or not a number is stored.
						if (!XMPPPhonenumber.ReadPhonenumber().isEmpty()
								&& !App.XMPPGlobals.xmppIsConnected()
								|| XMPPTransfer.phonenumbersSentTimestampIsOld()) {
							Log.d("NotificationService",
									"mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp");
							XMPPTransfer.writeToLogFile(
									"NotificationService: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
							XMPPTransfer.SyncContactsAndStartXmpp(false);
						}
					} catch (Throwable ignored) {
					}
				} else {
					mIsConnected = false;
				}
			}
		}
	};
	/**
	 * Single receiver instance registered for four actions by myRegisterReceiver; it is
	 * unregistered in onDestroy and when alerts ask for re-registration.
	 */
	private Receiver receiver;

	/**
	 * Throttles alert activities. -1 lets a new alert start; a note id, or -2 for an unlock-style
	 * alert, blocks further ones until allowNextAlerts puts it back to -1.
	 */
	private static long alarmAlertNoteId = -1;
	/**
	 * Assigned in updateCrackScreenViews the first time a note's image file exists; it stays null
	 * until then.
	 */
	private static WindowManager wm = null;
	/**
	 * Ids of notes that float above other apps. The list is re-read from preferences in onCreate
	 * and on each ACTION_OVERLAY, because other components edit the saved copy.
	 */
	private static NoteIdList alwaysOnTopIds = null;
	/**
	 * Topmost y an overlay may reach. It defaults to 25 px and is replaced by the status bar
	 * height in onCreate.
	 */
	private static int MINY = 25;
	/**
	 * Minimum and maximum overlay widths in pixels, computed in updateCrackScreenViews. Heights
	 * follow the 458:407 width-to-height ratio of a note.
	 */
	static int smallWidth, bigWidth;

	static boolean mIsConnected = false;

	private static Random rand;

	/**
	 * Window state for each floating note, matched to ids in alwaysOnTopIds by id.
	 */
	private static List<AlwaysOnTopNote> aots;

	private static int counter = 0;

	/**
	 * Selects which overlay removeCrackScreenView drops: a note id, or -1 for every overlay.
	 */
	static long aotIdToRemove = -1;

	/**
	 * Passes the overlay just saved from CommitChangesTask to the finishSaving Runnable.
	 */
	static AlwaysOnTopNote finishSavingAot;
	/**
	 * Running instance, needed by the static Receiver to construct the inner PlaySoundTask;
	 * cleared in onDestroy.
	 */
	private static NotificationService service = null;

	/**
	 * Uses one filter per action, all bound to the same receiver. On API 26 and above each call
	 * passes RECEIVER_NOT_EXPORTED. An ACTION_ALERT carrying EXTRA_REREGISTER_RECEIVERS
	 * unregisters the receiver and calls this again.
	 */
	void myRegisterReceiver() {
		IntentFilter filter = new IntentFilter(
				"com.misatix.android.bothermenotes.ACTION_ALERT");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		filter = new IntentFilter("com.misatix.android.bothermenotes.ACTION_OVERLAY");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("NotificationService", "onCreate()");
		// Set before the Receiver is registered, because an ACTION_ALERT it handles starts a
		// PlaySoundTask through this reference.
		service = this;
		rand = new Random();

		receiver = new Receiver();
		myRegisterReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The connectivity receiver gets its own registration without flags, separate from
		// myRegisterReceiver.
		registerReceiver(mNetworkStateReceiver, filter);

		// call state for the call-aware alarms (READ_PHONE_STATE on API 31+)
		try {
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (SecurityException e) {
			Log.d("NotificationService", "onCreate(): " + e);
		}

		// The first creation in the process builds the id list and an empty overlay list. A later
		// onCreate only re-reads the ids into the list that already exists.
		if (alwaysOnTopIds == null) {
			alwaysOnTopIds = new NoteIdList(this);
			aots = new ArrayList<>();
		} else {
			alwaysOnTopIds.retrieveFromPreferences(this);
		}
		// Creates only the bookkeeping entries. Windows are built later, when the Receiver handles
		// ACTION_OVERLAY.
		for (long id : alwaysOnTopIds.m_list) {
			aots.add(new AlwaysOnTopNote(id));
		}
		// Any stored floating note triggers an overlay broadcast, so its window reappears right
		// after the service starts.
		if (!aots.isEmpty()) { // show note immediately
			sendBroadcast(new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY"));
		}

		// getIdentifier returns 0 when the platform dimension is missing; MINY then keeps its
		// default of 25.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			MINY = getResources().getDimensionPixelSize(resourceId);
		}

		// Any exception from starting UpdateService is swallowed, so onCreate still completes.
		try {
			Intent updateIntent = new Intent("ACTION_UPDATE", null, this, UpdateService.class);
			startService(updateIntent);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("NotificationService", "onDestroy()");
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(
				13372342);
		unregisterReceiver(receiver);
		unregisterReceiver(mNetworkStateReceiver);
		// With -1, removeCrackScreenView removes and forgets every overlay instead of a single
		// one.
		aotIdToRemove = -1;
		removeCrackScreenView();

		TelephonyManager telephonyManager;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		service = null;
	}

	@Override
	protected void onHandleWork(Intent intent) {
		try {
			boolean askUserForAuthcodeCanceled = XMPPPhonenumber.mAskUserForAuthcodeCanceled;
		} catch (Throwable ignored) {
		}
		try {
			if (!XMPPPhonenumber.ReadPhonenumber().isEmpty()
					&& !App.XMPPGlobals.xmppIsConnected()
					|| XMPPTransfer.phonenumbersSentTimestampIsOld()) {
				Log.d("NotificationService",
						"mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp");
				XMPPTransfer.writeToLogFile(
						"NotificationService: mNetworkStateReceiver: onReceive() -> SyncContactsAndStartXmpp\n");
				XMPPTransfer.SyncContactsAndStartXmpp(false);
			}
		} catch (Throwable ignored) {
		}
		// -1 when the extra is absent. Whatever the id, a null note ends the work without further
		// action.
		long id = intent.getLongExtra("EXTRA_ID", -1);
		DataAdapter mDbAdapter = new DataAdapter();
		mDbAdapter.open(true);
		DataAdapter.BotherMeNoteInfo BMNote = mDbAdapter.fetchBotherMeNote(id);
		mDbAdapter.close();
		if (BMNote == null) {
			return;
		}
		// A non-zero receive time marks a note received from someone else. On API 23 and above
		// nothing is started unless the CAMERA permission is granted.
		if ((BMNote.getReceiveTime() != 0) && BMNote.hasSelfieCheckSet()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (App.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			Intent completeSelfieCheckIntent = new Intent(App.getContext(),
					SelfieCheckActivity.class);
			App.getContext().startActivity(completeSelfieCheckIntent);
		} else {
			App.getContext().getResources().getString(R.string.newMessage);
			BMNote.getText().length();
		}
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		Log.d("NotificationService", String.format("onStartCommand() - intent: %s", action));
		if (action != null) {
			if (action.equals("com.misatix.android.bothermenotes.ACTION_UPDATE")) {

				final SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(App.getContext());
				// With notifications disabled, the update request is dropped silently.
				if (prefs.getBoolean("disableNotifications", false) != false) {
					return START_STICKY;
				}

				String msg = intent.getStringExtra("EXTRA_TEXT");
				String tickerText = intent.getStringExtra("EXTRA_TICKER_TEXT");
				// Both extras are required and the ticker must be non-empty; otherwise only an
				// error is logged.
				if (msg != null && tickerText != null && tickerText.equals("") == false) {
					// The fixed id 13372342 means each update replaces the previous status
					// notification rather than adding one.
					showNotification(msg, tickerText, 13372342);
				} else {
					Log.e("NotificationService", "One or more extras are missing.");
				}
			} else if (action.equals("com.misatix.android.bothermenotes.ACTION_ALERT")) {
				if (intent.getBooleanExtra("EXTRA_REREGISTER_RECEIVERS", false)) {
					unregisterReceiver(receiver);
					myRegisterReceiver();
				} else {
					// Copies each alert extra onto a broadcast, so the Receiver handles
					// service-started alerts and broadcast alerts the same way. Missing extras get
					// the defaults 0, null, -1 or false.
					Intent broadcast = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT");

					broadcast.putExtra("EXTRA_ALARM_TYPE",
							intent.getIntExtra("EXTRA_ALARM_TYPE", 0));
					broadcast.putExtra("EXTRA_ALARM_SOUND",
							intent.getStringExtra("EXTRA_ALARM_SOUND"));
					broadcast.putExtra("EXTRA_ID",
							intent.getLongExtra("EXTRA_ID", -1));
					broadcast.putExtra("EXTRA_LIKE_BUGME",
							intent.getBooleanExtra("EXTRA_LIKE_BUGME", false));
					broadcast.putExtra("EXTRA_ENFORCE_BUGME",
							intent.getBooleanExtra("EXTRA_ENFORCE_BUGME", false));
					broadcast.putExtra("EXTRA_NO_SOUND",
							intent.getBooleanExtra("EXTRA_NO_SOUND", false));
					broadcast.putExtra("EXTRA_IS_FROM_CHAT",
							intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false));
					broadcast.putExtra("EXTRA_INCOMING_NOTE",
							intent.getBooleanExtra("EXTRA_INCOMING_NOTE", false));

					sendBroadcast(broadcast);
				}
			} else if (action.equals("com.misatix.android.bothermenotes.ACTION_OVERLAY")) {
				alwaysOnTopIds.retrieveFromPreferences(this);

				// Drops overlays whose ids are no longer in the freshly read list and removes
				// their windows. Window errors are ignored so the loop finishes.
				if (intent.getBooleanExtra("EXTRA_REMOVE_OVERLAY", false)) {
					Iterator<AlwaysOnTopNote> iterator = aots.iterator();
					while (iterator.hasNext()) {
						AlwaysOnTopNote aot = iterator.next();
						if (!alwaysOnTopIds.containsId(aot.id)) {
							if (aot.crackScreenView != null) {
								try {
									wm.removeView(aot.crackScreenView);
								} catch (Exception ignored) {
								}
							}
							iterator.remove();
						}
					}
				}
				// The remaining ids get their windows rebuilt by the Receiver's ACTION_OVERLAY
				// handling.
				if (!alwaysOnTopIds.isEmpty()) { // show note immediately
					sendBroadcast(new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY"));
				}
			}
		}
		return START_STICKY;
	}

	/**
	 * Ids at or above 13372344 are chat notifications. They open ChatViewActivity with msg as the
	 * chat partner and the note id as notifyId - 13372344; lower ids open NoteManagerActivity.
	 * Example: note 7 is posted as 13372351, and tapping it opens the chat with EXTRA_ID 7.
	 */
	public static void showNotification(String msg, String tickerText, int notifyId) {
		Log.d("NotificationService",
				String.format("showNotification: text=\"%s\", tickerText=\"%s\"", msg,
						tickerText));
		Intent intent = new Intent(App.getContext(),
				notifyId >= 13372344 ? ChatViewActivity.class
						: NoteManagerActivity.class);
		if (notifyId >= 13372344) {
			intent.putExtra("EXTRA_CHAT_WITH", msg);
			intent.putExtra("EXTRA_ID", (long) (notifyId - 13372344));
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Using notifyId as the request code keeps one pending intent per notification.
		// FLAG_CANCEL_CURRENT makes new extras replace the old ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(),
				notifyId, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// If the bitmap cannot be decoded, the notification is still built, just without a large
		// icon.
		Bitmap icon = null;
		try {
			icon = BitmapFactory.decodeResource(App.getContext().getResources(),
					R.drawable.sticky_note_icon);
		} catch (Throwable ignored) {
		}
		NotificationManager notificationManager = (NotificationManager) App.getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		// API 26 and above require a channel; all notifications here share the channel "Notes
		// channel".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = App.getContext().getResources().getString(
					R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("Notes channel", name, importance);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			notificationManager.createNotificationChannel(channel);

			Notification.Builder builder = new Notification.Builder(App.getContext(), channel.getId());
			builder.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.sticky_note_icon).setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(
							App.getContext().getResources().getString(R.string.app_name))
					.setContentText(tickerText);
			if (icon != null) {
				builder.setLargeIcon(icon);
			}
			notification = builder.build();
		} else {
			// Before API 26 the compat builder is used, with no channel.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					App.getContext());
			builder.setContentIntent(pendingIntent)
					.setSmallIcon(R.drawable.sticky_note_icon).setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(
							App.getContext().getResources().getString(R.string.app_name))
					.setContentText(tickerText);
			if (icon != null) {
				builder.setLargeIcon(icon);
			}
			notification = builder.build();
		}
		// A failure to post is only logged, so callers such as Receiver.onReceive continue.
		try {
			notificationManager.notify(notifyId, notification);
		} catch (Exception e) {
			Log.d("NotificationService", "showNotification(): " + e);
		}
	}

	/**
	 * True while CommitChangesTask saves a drawing. onClick ignores every overlay click until
	 * finishSaving clears it.
	 */
	static boolean savingInProgress = false;

	/**
	 * Posted by the close button handler, which first removes any pending copy so one removal runs
	 * per click.
	 */
	private static Runnable removeCrackScreenNote = new Runnable() {
		@Override
		public void run() {
			removeCrackScreenView();
		}
	};

	/**
	 * With aotIdToRemove at -1 it removes every window and entry; otherwise only entries with that
	 * id. Window removal errors are logged and the entry is dropped anyway.
	 */
	static void removeCrackScreenView() {
		Iterator<AlwaysOnTopNote> iterator = aots.iterator();
		while (iterator.hasNext()) {
			AlwaysOnTopNote aot = iterator.next();
			if ((aotIdToRemove >= 0) && (aot.id != aotIdToRemove)) continue;
			if (aot.crackScreenView != null) {
				try {
					wm.removeView(aot.crackScreenView);
				} catch (Exception e) {
					Log.d("NotificationService", "removeCrackScreenView(): " + e);
				}
			}
			iterator.remove(); // removes all if aotIdToRemove == -1
		}
	}

	/**
	 * Runs on myHandler after CommitChangesTask. It reloads the saved note image into the overlay,
	 * discards the drawing state, restores the open, draw and type buttons and releases the save
	 * lock.
	 */
	private static Runnable finishSaving = new Runnable() {
		@Override
		public void run() {
			File file;
			DataAdapter mDbAdapter = new DataAdapter();
			file = mDbAdapter.getFileStreamPath(DataAdapter.getResultFileName(finishSavingAot.id));
			ImageView iv = (ImageView) finishSavingAot.crackScreenView.findViewById(R.id.glassView);
			// Clearing first makes the view re-read the file, because setting an equal URI again
			// does not reload it.
			iv.setImageURI(null);
			try {
				iv.setImageURI(Uri.fromFile(file)); // reload image
			} catch (Throwable e) {
				Log.d("NotificationService", "finishSaving.run(): " + e);
			}
			finishSavingAot.paths = null;
			finishSavingAot.drawBitmap = null;
			finishSavingAot.openOrDiscardButton.setVisibility(View.VISIBLE);
			finishSavingAot.openOrDiscardButton.setImageResource(R.drawable.open);
			finishSavingAot.editOrSaveButton.setVisibility(View.VISIBLE);
			finishSavingAot.editOrSaveButton.setImageResource(R.drawable.draw2);
			finishSavingAot.typeButton.setVisibility(View.VISIBLE);

			savingInProgress = false;
		}
	};

	/**
	 * Per-window state for one floating note: layout params, the inflated view and its buttons,
	 * and the drawing state. Paths are stored in note coordinates, and scale maps them to window
	 * pixels.
	 */
	class AlwaysOnTopNote {
		long id;
		WindowManager.LayoutParams layParams = null;
		View crackScreenView = null;
		ImageView openOrDiscardButton, editOrSaveButton, typeButton;
		LinearLayout lineWidthList;
		boolean paintMode = false;
		int paintColor = Color.BLACK;
		/**
		 * Stroke width for new paths; the line buttons set it to 3, 5 or 8.
		 */
		float paintWidth = 8f;
		/**
		 * Window pixels per note unit, set when paint mode starts. Touch points are divided by it.
		 */
		float scale = 1f;
		Bitmap drawBitmap;
		ArrayList<DrawingHelpers.DrawingPath> paths;
		DrawingHelpers.DrawingPath currentPath;
		/**
		 * Screen width at the last random placement; 0 forces a placement when the window is first
		 * built.
		 */
		int oldMaxX = 0;

		AlwaysOnTopNote(long id) {
			this.id = id;
		}
	}

	/**
	 * Ids of alarms that arrived while the phone was ringing or a call was active; null when there
	 * are none.
	 */
	private static ArrayList<Long> delayedAlarms;

	/**
	 * Posted 5 s after a call ends. It cancels the in-call notification 13372343, re-broadcasts
	 * ACTION_ALERT for each deferred note that still exists, then clears the list.
	 */
	private static Runnable fireDelayedAlarms = new Runnable() {
		@Override
		public void run() {
			if (delayedAlarms != null) {
				((NotificationManager) App.getContext().getSystemService(
						Context.NOTIFICATION_SERVICE)).cancel(
						13372343);
				DataAdapter mDbAdapter = new DataAdapter();
				mDbAdapter.open(true);
				for (int i = 0; i < delayedAlarms.size(); ++i) {
					DataAdapter.BotherMeNoteInfo BMNote = mDbAdapter.fetchBotherMeNote(delayedAlarms
							.get(i));
					// the note was deleted during the call
					if (BMNote == null) {
						continue;
					}
					Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT");
					intent.putExtra("EXTRA_ID", BMNote.getId());
					intent.putExtra("EXTRA_ALARM_TYPE", BMNote.getAlarmType());
					// (type & 7) == 2 marks a custom-sound alarm, the same test PlaySoundTask
					// uses. For example, type 10 (binary 1010) gives 2, so its sound URI is sent
					// along.
					if (((BMNote.getAlarmType() & 7) == 2)
							&& (BMNote.getAlarmSound() != null)) {
						intent.putExtra("EXTRA_ALARM_SOUND", BMNote.getAlarmSound());
					}
					App.getContext().sendBroadcast(intent);
				}
				mDbAdapter.close();
				delayedAlarms = null;
			}
		}
	};

	/**
	 * Posted 5 minutes into a call. It broadcasts each deferred alarm and posts an in-call
	 * notification, but keeps the list, so fireDelayedAlarms alerts again after the call. Clearing
	 * first5minOfCall lets later alarm sounds play during the call.
	 */
	private static Runnable ringForDelayedAlarms = new Runnable() {
		@Override
		public void run() {
			if (delayedAlarms != null) {
				DataAdapter mDbAdapter = new DataAdapter();
				mDbAdapter.open(true);
				for (int i = 0; i < delayedAlarms.size(); ++i) {
					DataAdapter.BotherMeNoteInfo BMNote = mDbAdapter.fetchBotherMeNote(delayedAlarms
							.get(i));
					// the note was deleted during the call
					if (BMNote == null) {
						continue;
					}
					Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT");
					intent.putExtra("EXTRA_ID", BMNote.getId());
					intent.putExtra("EXTRA_ALARM_TYPE", BMNote.getAlarmType());
					if (((BMNote.getAlarmType() & 7) == 2)
							&& (BMNote.getAlarmSound() != null)) {
						intent.putExtra("EXTRA_ALARM_SOUND", BMNote.getAlarmSound());
					}
					App.getContext().sendBroadcast(intent);
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(App.getContext());
					if (prefs.getBoolean("disableNotifications", false) == false) {
						showNotification(
								App.getContext().getResources().getString(R.string.app_name),
								"alarm during ringing: " + BMNote.getText(),
								13372343);
					}
				}
				mDbAdapter.close();
			}
			first5minOfCall = false;
		}
	};

	/**
	 * Posted after every alert decision; the first one to run re-opens alerts by resetting
	 * alarmAlertNoteId.
	 */
	private static Runnable allowNextAlerts = new Runnable() {
		@Override
		public void run() {
			alarmAlertNoteId = -1;
		}
	};

	/**
	 * True from call start until ringForDelayedAlarms runs; alarm sounds are held back while it is
	 * set.
	 */
	private static boolean first5minOfCall = false;
	private static boolean isRinging = false;
	private static boolean isCalling = false;

	/**
	 * Tracks call state for the Receiver. Ringing defers alarms silently; an active call defers
	 * them and schedules a reminder; idle releases them.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.d("NotificationService", "onCallStateChanged(): state=" + state + ", #="
					+ incomingNumber);
			switch (state) {
			// Ringing stops any playing alarm; alerts arriving now are stored in delayedAlarms.
			case TelephonyManager.CALL_STATE_RINGING: {
				isRinging = true;
				isCalling = false;
				first5minOfCall = false;
				// stop all alarms
				keepPlaying = false;
				break;
			}
			// Call ended: deferred alarms fire 5 s later through fireDelayedAlarms.
			case TelephonyManager.CALL_STATE_IDLE: {
				isRinging = false;
				isCalling = false;
				first5minOfCall = false;
				if (delayedAlarms != null) {
					// fire delayed alarms
					myHandler.postDelayed(fireDelayedAlarms, 5000);
				}
				break;
			}
			// Any other state is treated as an active call. 5 * 60 * 1000 = 300000 ms before
			// ringForDelayedAlarms reminds of alarms deferred so far.
			default: {
				isRinging = false;
				isCalling = true;
				first5minOfCall = true;
				keepPlaying = false;
				if (delayedAlarms != null) {
					// ring for delayed alarms
					myHandler.postDelayed(ringForDelayedAlarms, 5 * 60 * 1000);
				}
			}
			}
		}
	};

	/**
	 * Plays an alarm sound on a background thread. It tries the note's custom sound, falls back to
	 * the default notification tone, and blocks in 100 ms sleeps until playback ends or
	 * keepPlaying turns false.
	 */
	private class PlaySoundTask extends AsyncTask<Void, Long, Boolean> {

		Context context;
		Intent intent;

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d("PlaySoundTask", "doInBackground()");
			boolean played = false;
			// A missing type defaults to 1, which skips the custom-sound branch and plays the
			// default tone.
			int alarmType = intent.getIntExtra("EXTRA_ALARM_TYPE", 1);
			if ((alarmType & 7) == 2) {
				String soundUri = intent.getStringExtra("EXTRA_ALARM_SOUND");
				if (soundUri != null) {
					// create returns null when the URI cannot be prepared; played then stays false
					// and the default tone is used instead.
					MediaPlayer mp = MediaPlayer.create(context, Uri.parse(soundUri));
					if (mp != null) {
						mp.start();
						while (mp.isPlaying() && keepPlaying) {
							try {
								Thread.sleep(100); // milliseconds
							} catch (InterruptedException e) {
							}
						}
						// Reached whether playback finished or keepPlaying was cleared; the player
						// is always released here.
						mp.stop();
						mp.release();
						played = true;
					}
				}
			}
			if (!played) {
				Uri sound = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone ringtone = RingtoneManager.getRingtone(context, sound);
				if (ringtone != null) {
					ringtone.play();
					while (ringtone.isPlaying() && keepPlaying) {
						try {
							Thread.sleep(100); // milliseconds
						} catch (InterruptedException e) {
						}
					}
					ringtone.stop();
				}
			}
			return true;
		}

		/**
		 * Resets keepPlaying, so a new alarm plays even if a call silenced an earlier one.
		 */
		public PlaySoundTask(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
			keepPlaying = true;
		}

	}

	/**
	 * Handles the service's broadcasts and every touch and click on the overlay windows. Its state
	 * is static and shared across all overlays.
	 */
	private static class Receiver extends BroadcastReceiver implements View.OnTouchListener,
			View.OnClickListener {

		/**
		 * Overlay currently being touched, chosen by the hit test in onTouch and kept between
		 * events.
		 */
		private static AlwaysOnTopNote aot;

		@SuppressLint({"InlinedApi", "Wakelock", "NewApi"})
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Log.d("NotificationService$R", String.format("onReceive() - intent: %s", action));
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(App.getContext());
			// One-time derivation of enableBugMe when it has never been stored. If both show
			// options are stored and one is on, it becomes true. If neither is on, showing on
			// unlock is turned on and enableBugMe is stored as false.
			if (!prefs.contains("enableBugMe")) {
				if (prefs.getBoolean("showBotherMeNoteOnUnlock", true)
						|| prefs.getBoolean("showBotherMeNoteOnScreenOn", false)) {
					if (prefs.contains("showBotherMeNoteOnUnlock")
							&& prefs.contains("showBotherMeNoteOnScreenOn")) {
						prefs.edit().putBoolean("enableBugMe", true).apply();
					}
				} else {
					prefs.edit().putBoolean("showBotherMeNoteOnUnlock", true)
							.putBoolean("enableBugMe", false).apply();
				}
			}
			boolean bugme = false;
			// && binds tighter than ||. SCREEN_ON always scans the notes; USER_PRESENT scans only
			// when showing on unlock is enabled.
			if (action.equals(Intent.ACTION_SCREEN_ON)
					|| action.equals(Intent.ACTION_USER_PRESENT)
					&& prefs.getBoolean("showBotherMeNoteOnUnlock", true)) {
				DataAdapter mDbAdapter = new DataAdapter();
				mDbAdapter.open(true);
				Cursor notesCursor = mDbAdapter.fetchAllBotherMeNotes();
				notesCursor.moveToFirst();
				long now = System.currentTimeMillis();
				while (notesCursor.isAfterLast() == false) {
					DataAdapter.BotherMeNoteInfo BMNote = DataAdapter
							.createBotherMeNoteInfoFromCursor(notesCursor);
					// Sets bugme when a type-1 or type-2 alarm time has passed or a note's bug-me
					// mode is 1. This counts only on unlock, or on screen-on with the screen-on
					// option enabled.
					if ((BMNote != null)
							&& (action.equals(Intent.ACTION_USER_PRESENT) || prefs.getBoolean(
									"showBotherMeNoteOnScreenOn", false))) {
						boolean hasPassedAlarmTime = (BMNote.getAlarmType() == 1)
								|| (BMNote.getAlarmType() == 2);
						hasPassedAlarmTime = hasPassedAlarmTime
								&& (BMNote.getAlarmTime() <= now);
						if (hasPassedAlarmTime || BMNote.getBugMeMode() == 1) {
							bugme = true;
						}
					}
					if (!prefs.getBoolean("disableNotifications", false)) {
						// Send state 6 produces a chat notification. Its id is 13372344 + note id,
						// and the first 32 characters of the message group are passed as the chat
						// partner.
						if ((BMNote != null) && (BMNote.getSendState() == 6)) {
							String tickerText = App.getContext().getResources()
									.getString(R.string.newMessage);
							if (BMNote.getText() != null && BMNote.getText().length() > 0) {
								tickerText += ": " + BMNote.getText();
							}
							showNotification(
									BMNote.getMsgGroup().substring(
											0,
											32),
									tickerText, 13372344
									+ (int) BMNote.getId());
						}
					}
					notesCursor.moveToNext();
				}
				notesCursor.close();
				mDbAdapter.close();
			}

			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				try {
					Intent updateIntent = new Intent("ACTION_UPDATE", null, App.getContext(),
							UpdateService.class);
					App.getContext().startService(updateIntent);
				} catch (Exception ignored) {
				}
			}

			// An alert is considered on unlock or screen-on when that option and enableBugMe are
			// enabled, for any ACTION_ALERT, or when the scan above set bugme.
			if (((action.equals(Intent.ACTION_USER_PRESENT) && prefs.getBoolean(
					"showBotherMeNoteOnUnlock", true)) && prefs.getBoolean("enableBugMe", true))
					|| (action.equals(Intent.ACTION_SCREEN_ON) && prefs.getBoolean(
							"showBotherMeNoteOnScreenOn", false) && prefs.getBoolean("enableBugMe",
							true)) || action.equals("com.misatix.android.bothermenotes.ACTION_ALERT") || bugme) {
				final boolean disabledSound = intent
						.getBooleanExtra("EXTRA_NO_SOUND", false);
				final long id = intent.getLongExtra("EXTRA_ID", -1);
				DataAdapter.BotherMeNoteInfo BMNote = null;
				// Only explicit alerts load their note. Unlock and screen-on leave BMNote null, so
				// those alerts always go to NoteAlert.
				if (action.equals("com.misatix.android.bothermenotes.ACTION_ALERT")) {
					DataAdapter mDbAdapter = new DataAdapter();
					mDbAdapter.open(true);
					BMNote = mDbAdapter.fetchBotherMeNote(id);
					mDbAdapter.close();
					if (BMNote == null) {
						// BotherMe note was deleted in the meantime
						return;
					}
				}
				final Intent alertIntent;
				if ((BMNote != null) && (BMNote.getReceiveTime() != 0)
						&& BMNote.hasSelfieCheckSet()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (App.getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							return;
						}
					}
					alertIntent = new Intent(context.getApplicationContext(),
							SelfieCheckActivity.class);
				} else {
					alertIntent = new Intent(context.getApplicationContext(),
							NoteAlert.class);
				}
				alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Unlock, screen-on or EXTRA_LIKE_BUGME make the alert show stored notes rather
				// than one note's alarm.
				boolean likebugme = action.equals(Intent.ACTION_USER_PRESENT)
						|| action.equals(Intent.ACTION_SCREEN_ON)
						|| intent.getBooleanExtra("EXTRA_LIKE_BUGME", false);
				boolean enforceBugMe = intent
						.getBooleanExtra("EXTRA_ENFORCE_BUGME", false);
				boolean fromChat = intent.getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
				boolean incomingNote = intent
						.getBooleanExtra("EXTRA_INCOMING_NOTE", false);
				// A plain single-note alarm during ringing or a call is remembered for later and
				// announced in notification 13372343.
				if (action.equals("com.misatix.android.bothermenotes.ACTION_ALERT") && (!likebugme) && (!enforceBugMe)) {
					if (isRinging || isCalling) {
						Log.d("NotificationService$R", "remember alarm");
						if (delayedAlarms == null) {
							delayedAlarms = new ArrayList<Long>();
						}
						delayedAlarms.add(id);
						if (!prefs.getBoolean("disableNotifications", false)) {
							showNotification(
									App.getContext().getResources()
											.getString(R.string.app_name),
									"alarm during ring/call: " + BMNote.getText(),
									13372343);
						}
					}
					if (isRinging) {
						// don't bother user during call
						return;
					}
					// Sound plays unless disabled or within the first 5 minutes of a call. After
					// those 5 minutes, a call still gets the sound but no alert activity.
					if (!disabledSound && (!isCalling || !first5minOfCall)) {
						App.startAsyncTask(service.new PlaySoundTask(context, intent));
					}
					if (isCalling) {
						return;
					}
				}
				// Reset delay: 2 s for silent alerts, 5 s otherwise. Every event that gets here
				// posts another reset, even while an alert is pending.
				myHandler.postDelayed(allowNextAlerts, disabledSound ? 2000 : 5000);
				// -1 means no alert is running. Taking the id here blocks further alerts until
				// allowNextAlerts runs.
				if (alarmAlertNoteId == -1 && (!isCalling) && (!isRinging)) {
					alarmAlertNoteId = id;
					if (alarmAlertNoteId != -1) {
						alertIntent
								.putExtra("EXTRA_ID", alarmAlertNoteId);
						alertIntent.putExtra("EXTRA_ALARM_TYPE", intent.getIntExtra(
								"EXTRA_ALARM_TYPE", 0));
					}
					if (likebugme) {
						alertIntent.putExtra("EXTRA_LIKE_BUGME", true);
						// -2 keeps the lock but makes the check below false, so stored notes are
						// scanned instead.
						alarmAlertNoteId = -2;
					}
					if (enforceBugMe) {
						alertIntent.putExtra("EXTRA_ENFORCE_BUGME", true);
					}
					if (fromChat) {
						alertIntent.putExtra("EXTRA_IS_FROM_CHAT", true);
					}
					if (incomingNote) {
						alertIntent.putExtra("EXTRA_INCOMING_NOTE", true);
					}

					// a specific note always triggers the alert
					boolean oneOfMyNotesHasAlarmTimeReached = alarmAlertNoteId >= 0;

					// otherwise check whether any stored note has to be shown
					if (oneOfMyNotesHasAlarmTimeReached == false) {
						boolean enableBugMe = prefs.getBoolean("enableBugMe", true);
						long now = System.currentTimeMillis();
						DataAdapter mDbAdapter = new DataAdapter();
						mDbAdapter.open(true);
						Cursor notesCursor = mDbAdapter.fetchAllBotherMeNotes();
						// Walks from the last row to the first, so isLast() is true only for the
						// first row examined.
						notesCursor.moveToLast();
						while (!notesCursor.isBeforeFirst()) {
							DataAdapter.BotherMeNoteInfo otherNote = DataAdapter
									.createBotherMeNoteInfoFromCursor(notesCursor);
							if (otherNote != null) {
								int bugMeMode = otherNote.getBugMeMode();
								if (bugMeMode == 0 && enableBugMe)
									bugMeMode = 1;
								// && binds tighter than ||. It triggers on a type-1 alarm whose
								// time has passed, on the last row when enableBugMe is on and that
								// note's mode is not 2, or when the effective mode is 1. Mode 0
								// counts as 1 while enableBugMe is on.
								if (otherNote.getAlarmType() == 1 &&
										otherNote.getAlarmTime() <= now ||
										enableBugMe && notesCursor.isLast() && otherNote.getBugMeMode() != 2 ||
										bugMeMode == 1
								) {
									oneOfMyNotesHasAlarmTimeReached = true;
								}
							}
							notesCursor.moveToPrevious();
						}
						notesCursor.close();
						mDbAdapter.close();
					}

					if (oneOfMyNotesHasAlarmTimeReached) {
						ActivityManager am = (ActivityManager) App.getContext()
								.getSystemService(Context.ACTIVITY_SERVICE);
						// Since API 21 this returns only the caller's own tasks.
						List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
						if (taskList.size() > 0) {
							ActivityManager.RunningTaskInfo taskInfo = taskList.get(0);
							String baseClassName = taskInfo.baseActivity.getClassName();
							String topClassName = taskInfo.topActivity.getClassName();
							Log.d("NotificationService$R",
									"BASE0=" + baseClassName + ", TOP0=" + topClassName + ", ACTIVITY=" +
											App.getCurrentActivity());
							// When NoteManagerActivity is the current activity but not the base of
							// the top task, and no NoteAlert is on top, it is asked to close
							// through EXTRA_KILLYOU before the alert opens.
							if (App.getCurrentActivity().equals("NoteManagerActivity")
									&& !baseClassName.contains("NoteManagerActivity")
									&& !topClassName.contains("NoteAlert")) {
								// ask the old NoteManagerActivity to close itself
								Intent startFreshIntent = new Intent(App.getContext(),
										NoteManagerActivity.class);
								startFreshIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startFreshIntent.putExtra("EXTRA_KILLYOU", true);
								context.startActivity(startFreshIntent);
							}
						}
						context.startActivity(alertIntent);
					}
				}
			} else if (action.equals("com.misatix.android.bothermenotes.ACTION_OVERLAY")) {
				// On API 23 and above, overlays are built only if the app may draw over other
				// apps.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(context)) {
						return;
					}
				}
				updateCrackScreenViews(context, this);
			}
		}

		@SuppressLint({"NewApi", "InflateParams"})
		static void updateCrackScreenViews(Context context, Receiver receiver) {
			DataAdapter mDbAdapter;
			mDbAdapter = new DataAdapter();
			for (long id : alwaysOnTopIds.m_list) {
				AlwaysOnTopNote aot = null;
				for (AlwaysOnTopNote note : aots) {
					if (note.id == id) {
						aot = note;
						break;
					}
				}
				if (aot == null) {
					aot = ((NotificationService) context).new AlwaysOnTopNote(id);
					aots.add(aot);
				}
				File file = mDbAdapter.getFileStreamPath(DataAdapter.getResultFileName(id));
				// Ids without an image keep their entry but get no window until a later overlay
				// broadcast.
				if (!file.exists()) continue;

				wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				int currentapiVersion = Build.VERSION.SDK_INT;

				Point size = new Point();
				wm.getDefaultDisplay().getSize(size);
				int width = size.x, height = size.y;

				// bigWidth is capped at 80% of the width and of the height. Example: on 1080x1920,
				// maxwidth is 864, and 407*864/458 = 767 fits within 1536, so the window is
				// 864x767.
				bigWidth = 1054;
				int maxwidth = 8 * size.x / 10;
				if (bigWidth > maxwidth)
					bigWidth = maxwidth;
				int maxheight = 8 * size.y / 10;
				if (407 * bigWidth / 458 > maxheight)
					bigWidth = maxheight * 458 / 407;

				// 160 px by default, 200 above density 2, and 230 when both screen sides are at
				// least 800 dp; never more than bigWidth.
				smallWidth = 160;
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				if (metrics.density > 2.0f)
					smallWidth = 200;
				if (metrics.widthPixels >= 800 * metrics.density
						&& metrics.heightPixels >= 800 * metrics.density)
					smallWidth = 230;
				if (smallWidth > bigWidth)
					smallWidth = bigWidth;

				// Params are created once per entry, so a moved or resized window keeps its
				// position and size when rebuilt.
				if (aot.layParams == null) {
					aot.layParams = new WindowManager.LayoutParams(
							bigWidth, bigWidth * 407 / 458,
							(currentapiVersion < Build.VERSION_CODES.O ?
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT :
									WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY),
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
							PixelFormat.TRANSLUCENT);
					aot.layParams.gravity = Gravity.TOP | Gravity.LEFT;
					aot.layParams.setTitle("BotherMe Note");
				} else {
					try {
						wm.removeView(aot.crackScreenView);
					} catch (Exception ignored) {
					}
				}
				// Placed randomly the first time, and whenever the screen width changes. bigWidth
				// is at most 80% of each side, so both bounds stay positive: on 1080 px wide, x
				// falls in 0..215.
				if (aot.oldMaxX != width) {
					aot.oldMaxX = width;
					// random position fully inside the screen
					aot.layParams.x = rand.nextInt(width - bigWidth);
					aot.layParams.y = rand.nextInt(height
							- bigWidth * 407 / 458);
				}
				try {
					LayoutInflater layoutInflater = LayoutInflater
							.from(context);
					aot.crackScreenView = layoutInflater.inflate(R.layout.glass, null, false);
					aot.crackScreenView.setOnTouchListener(receiver);
					// Hidden while TextNoteActivity is the current activity, so it does not cover
					// the text editor.
					aot.crackScreenView.setVisibility(
							App.getCurrentActivity().equals("TextNoteActivity") ?
									View.GONE : View.VISIBLE);
				} catch (Throwable e) {
					// An inflation failure stops building the remaining overlays.
					return;
				}
				ImageView iv = (ImageView) aot.crackScreenView.findViewById(R.id.glassView);
				try {
					iv.setImageURI(Uri.fromFile(file));
				} catch (Throwable e) {
					Log.d("NotificationService$R", "updateCrackScreenViews(): " + e);
				}
				ImageView closeButton = (ImageView) aot.crackScreenView
						.findViewById(R.id.closeButton);
				// 212 of 255 makes the buttons slightly translucent.
				closeButton.setAlpha(212);

				closeButton.setOnClickListener(receiver);
				// The open, edit and type buttons show only when the home-screen detector is not
				// running and the window is at least halfway between small and big. Example: small
				// 200 and big 864 give a threshold of 532.
				boolean shouldShowEditOrSave = (!DetectHomeScreen
					.areWeRunning()) && aot.layParams.width >= (bigWidth + smallWidth) / 2;
				aot.openOrDiscardButton = aot.crackScreenView.findViewById(R.id.openOrDiscardButton);
				aot.openOrDiscardButton.setAlpha(212);
				aot.openOrDiscardButton.setVisibility(shouldShowEditOrSave ? View.VISIBLE : View.INVISIBLE);
				aot.openOrDiscardButton.setOnClickListener(receiver);
				aot.lineWidthList = (LinearLayout) aot.crackScreenView.findViewById(R.id.lineWidthList);
				ImageView line3 = (ImageView) aot.crackScreenView.findViewById(R.id.line3black);
				line3.setOnClickListener(receiver);
				ImageView line5 = (ImageView) aot.crackScreenView.findViewById(R.id.line5black);
				line5.setOnClickListener(receiver);
				ImageView line8 = (ImageView) aot.crackScreenView.findViewById(R.id.line8black);
				line8.setOnClickListener(receiver);
				aot.editOrSaveButton = aot.crackScreenView.findViewById(R.id.editOrSaveButton);
				aot.editOrSaveButton.setVisibility(shouldShowEditOrSave ? View.VISIBLE : View.INVISIBLE);
				aot.editOrSaveButton.setOnClickListener(receiver);
				aot.editOrSaveButton.setAlpha(212);
				aot.typeButton = aot.crackScreenView.findViewById(R.id.typeButton);
				aot.typeButton.setVisibility(shouldShowEditOrSave && (!aot.paintMode) ? View.VISIBLE : View.INVISIBLE);
				aot.typeButton.setOnClickListener(receiver);

				try {
					// Adding can fail, for example without overlay permission; that is only
					// logged.
					wm.addView(aot.crackScreenView, aot.layParams);
				} catch (Exception ex) {
					Log.e("NotificationService$R", "" + ex);
				}
			}
		}

		/**
		 * Position and time of the previous touch event, shared by all overlays. Short gaps
		 * between events mark them as one gesture.
		 */
		static float lastX, lastY;
		static long lastTime;

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.performClick();
			}
			float x_cord = event.getRawX();
			float y_cord = event.getRawY();
			long curTime = System.currentTimeMillis();

			// The hit test runs only after a 100 ms pause, so a fast drag keeps its overlay even
			// when the finger leaves its bounds.
			if (curTime - lastTime >= 100) {
				for (AlwaysOnTopNote note : aots) {
					if (note.layParams != null
							&& x_cord >= note.layParams.x && y_cord >= note.layParams.y
							&& x_cord <= note.layParams.x + note.layParams.width
							&& y_cord <= note.layParams.y + note.layParams.height) {
						aot = note;
					}
				}
			}
			if (aot == null) return false;
			if (aot.paintMode) {
				if (aot.paths == null) {
					aot.paths = new ArrayList<DrawingHelpers.DrawingPath>();
				}
				// continue the current path while the finger moves steadily
				if (Math.abs(x_cord - lastX) < 100 && Math.abs(y_cord - lastY) < 100
						&& curTime - lastTime < 200
						) {
					DrawingHelpers.Line lastLine = aot.currentPath.lines.get(
							aot.currentPath.lines.size() - 1);
					aot.currentPath.lines.add(new DrawingHelpers.Line(lastLine.x1, lastLine.y1,
							(x_cord - aot.layParams.x) / aot.scale,
							(y_cord - aot.layParams.y) / aot.scale));
				} else {
					aot.currentPath = new DrawingHelpers.DrawingPath();
					aot.currentPath.paintColor = aot.paintColor;
					aot.currentPath.paintStrokeWidth = aot.paintWidth;
					aot.currentPath.lines.add(new DrawingHelpers.Line(
							(x_cord - aot.layParams.x) / aot.scale,
							(y_cord - aot.layParams.y) / aot.scale,
							(x_cord - aot.layParams.x) / aot.scale,
							(y_cord - aot.layParams.y) / aot.scale));
					// single tap draws a point
					aot.paths.add(aot.currentPath);
				}

				// All paths are redrawn onto the bitmap on every event, scaled back to window
				// pixels.
				Canvas canvas = new Canvas(aot.drawBitmap);
				Matrix matrix = new Matrix();
				matrix.postScale(aot.scale, aot.scale);
				canvas.setMatrix(matrix);
				DrawingHelpers.drawPaths(canvas, aot.paths, 0, false);
				ImageView drawing = (ImageView) aot.crackScreenView
						.findViewById(R.id.drawing);
				drawing.setImageBitmap(aot.drawBitmap);
			} else if (lastX + lastY > 0 && curTime - lastTime < 100) {
				int windowHeight = wm.getDefaultDisplay().getHeight();
				int windowWidth = wm.getDefaultDisplay().getWidth();
				boolean done = false;

				if (aot.layParams != null) {
					aot.layParams.x += (int) (x_cord - lastX);
					aot.layParams.y += (int) (y_cord - lastY);

					// Pushing past the left edge trims width instead of moving off screen, but
					// never below smallWidth. done blocks the regrowth and ratio steps for this
					// event.
					if (aot.layParams.x <= 0) {
						aot.layParams.width += aot.layParams.x;
						aot.layParams.x = 0;
						if (aot.layParams.width < smallWidth) {
							aot.layParams.width = smallWidth;
						}
						done = true;
					}
					else if (aot.layParams.x + aot.layParams.width >= windowWidth) {
						// At the right edge, x is held so at least smallWidth stays visible, and
						// width fills to the edge.
						if (aot.layParams.x > windowWidth - smallWidth) {
							aot.layParams.x = windowWidth - smallWidth;
						}
						aot.layParams.width = windowWidth - aot.layParams.x;
						done = true;
					}
					// The top limit is MINY rather than 0, so the window stays below the status
					// bar. The height shrinks by the overshoot, down to smallWidth*407/458.
					if (aot.layParams.y <= MINY) {
						aot.layParams.height += aot.layParams.y - MINY;
						aot.layParams.y = MINY;
						if (aot.layParams.height < smallWidth * 407 / 458) {
							aot.layParams.height = smallWidth * 407 / 458;
						}
						done = true;
					} else if (aot.layParams.y + aot.layParams.height >= windowHeight) {
						if (aot.layParams.y - 1 > windowHeight - smallWidth * 407 / 458) {
							aot.layParams.y = windowHeight - smallWidth * 407 / 458;
						}
						aot.layParams.height = windowHeight - aot.layParams.y;
						done = true;
					}

					// Away from the edges, horizontal motion grows the width back toward bigWidth.
					// diff is lastX - x_cord, clamped so width never passes bigWidth.
					if (aot.layParams.width < bigWidth && !done) {
						int diff = (int) (lastX - x_cord);
						if ((aot.layParams.width + diff) > bigWidth) diff = bigWidth - aot.layParams.width;
						else if ((aot.layParams.width - diff) > bigWidth) diff = aot.layParams.width - bigWidth;
						if ((aot.layParams.x + diff) < 0) {
							// correct left
							aot.layParams.width += aot.layParams.x;
							aot.layParams.x = 0;
						} else if (diff < 0) {
							// correct right
							aot.layParams.width -= diff;
							aot.layParams.x += diff;
						} else if (aot.layParams.width + diff < windowWidth) {
							aot.layParams.width += diff;
						} else {
							// press against screen right border
							aot.layParams.width = windowWidth - aot.layParams.x;
						}
					}
					// The same regrowth applies vertically, toward bigWidth*407/458, kept below
					// MINY and inside the screen height.
					if (aot.layParams.height < bigWidth * 407 / 458 && !done) {
						int diff = (int) (lastY - y_cord);
						if ((aot.layParams.height + diff) >
								bigWidth * 407 / 458) {
							diff = bigWidth * 407 / 458 - aot.layParams.height;
						} else if ((aot.layParams.height - diff) >
								bigWidth * 407 / 458) {
							diff = aot.layParams.height - bigWidth * 407 / 458;
						}
						if ((aot.layParams.y + diff) < MINY) {
							// correct top
							aot.layParams.height += aot.layParams.y - MINY;
							aot.layParams.y = MINY;
						} else if (diff < 0) {
							// correct bottom (further down)
							aot.layParams.height -= diff;
							aot.layParams.y += diff;
						} else if (aot.layParams.height + diff < windowHeight) {
							aot.layParams.height += diff;
						} else {
							// press against screen bottom border
							aot.layParams.height = windowHeight - aot.layParams.y;
						}
					}

					// force aspect ratio after all movements, if we're still 'small'
					if (!done) {
						if (aot.layParams.height >
								aot.layParams.width * 407 / 458 + 1) {
							// enforce aspect ratio (ignore bigger height)
							float newSize = aot.layParams.height * 458 / 407;
							if (aot.layParams.x < (newSize - aot.layParams.width) / 2) {
								newSize = aot.layParams.width + aot.layParams.x * 2;
							}
							if (aot.layParams.x + aot.layParams.width +
									(newSize - aot.layParams.width) / 2 > windowWidth) {
								newSize = aot.layParams.width +
										(windowWidth - aot.layParams.x - aot.layParams.width) * 2;
							}
							aot.layParams.x -= ((int) newSize - aot.layParams.width) / 2;
							aot.layParams.width = (int) newSize;
						} else if (aot.layParams.width > aot.layParams.height * 458 / 407 + 1) {
							// enforce aspect ratio (ignore bigger width)
							float newSize = aot.layParams.width * 407 / 458;
							if (aot.layParams.y < (newSize - aot.layParams.height) / 2) {
								newSize = aot.layParams.height + aot.layParams.y * 2;
							}
							if (aot.layParams.y + aot.layParams.height +
									(newSize - aot.layParams.height) / 2 > windowHeight) {
								newSize = aot.layParams.height +
										(windowHeight - aot.layParams.y - aot.layParams.height) * 2;
							}
							aot.layParams.y -= ((int) newSize - aot.layParams.height) / 2;
							aot.layParams.height = (int) newSize;
						}
					}
					// A final snap with 2 px tolerance trims whichever side is too long and keeps
					// the window centred on the trimmed axis.
					if (aot.layParams.height - 2 > aot.layParams.width * 407 / 458) {
						int diff = aot.layParams.height -
								aot.layParams.width * 407 / 458;
						aot.layParams.height -= diff;
						aot.layParams.y += diff / 2;
					} else if (aot.layParams.width - 2 > aot.layParams.height * 458 / 407) {
						int diff = aot.layParams.width -
								aot.layParams.height * 458 / 407;
						aot.layParams.width -= diff;
						aot.layParams.x += diff / 2;
					}
					// Button visibility is recomputed because the width may have crossed the
					// midpoint threshold.
					boolean shouldShowEditOrSave = (!DetectHomeScreen
							.areWeRunning()) && aot.layParams.width >=
							(bigWidth + smallWidth) / 2;
					aot.openOrDiscardButton
							.setVisibility(shouldShowEditOrSave ? View.VISIBLE : View.INVISIBLE);
					aot.editOrSaveButton
							.setVisibility(shouldShowEditOrSave ? View.VISIBLE : View.INVISIBLE);
					aot.typeButton
							.setVisibility(shouldShowEditOrSave && (!aot.paintMode) ? View.VISIBLE : View.INVISIBLE);

					try {
						wm.updateViewLayout(aot.crackScreenView, aot.layParams);
					} catch (Exception e) {
						Log.d("NotificationService$R", "onTouch(): " + e);
					}
				}
			}
			// Stored even when nothing moved, so the next event compares against this one.
			lastX = x_cord;
			lastY = y_cord;
			lastTime = curTime;
			return true;
		}

		@Override
		public void onClick(View v) {
			Log.d("NotificationService$R", "onClick()");
			View parentView = (View) v.getParent();
			while (parentView instanceof LinearLayout) {
				parentView = (View) parentView.getParent();
			}
			AlwaysOnTopNote clickedAOT = null;
			for (AlwaysOnTopNote note : aots) {
				if (parentView == note.crackScreenView) {
					clickedAOT = note;
					break;
				}
			}
			if (clickedAOT == null) return;
			if (savingInProgress) return;
			// Removes the id from the saved list and posts removal of that one window. The code
			// below still runs for this click.
			if (v.getId() == R.id.closeButton) {
				myHandler.removeCallbacks(removeCrackScreenNote);
				aotIdToRemove = clickedAOT.id;
				alwaysOnTopIds.removeId(aotIdToRemove);
				myHandler.post(removeCrackScreenNote);
			}
			// Outside paint mode it toggles the line-width picker. In paint mode it hides the
			// controls, sets the save lock and saves in the background; finishSaving restores the
			// buttons.
			if (v.getId() == R.id.editOrSaveButton) {
				if (!clickedAOT.paintMode) {
					clickedAOT.lineWidthList.setVisibility(
							clickedAOT.lineWidthList.getVisibility() == View.INVISIBLE ?
									View.VISIBLE : View.INVISIBLE);
				} else {
					clickedAOT.paintMode = false;
					savingInProgress = true;
					clickedAOT.openOrDiscardButton.setVisibility(View.INVISIBLE);
					clickedAOT.lineWidthList.setVisibility(View.INVISIBLE);
					clickedAOT.editOrSaveButton.setVisibility(View.INVISIBLE);
					App.startAsyncTask(new CommitChangesTask(clickedAOT));
					ImageView drawing = (ImageView) clickedAOT.crackScreenView.findViewById(R.id.drawing);
					drawing.setVisibility(View.INVISIBLE);
				}
			}
			if (v.getId() == R.id.typeButton) {
				Intent intent = new Intent(App.getContext(), TextNoteActivity.class);
				intent.putExtra("EXTRA_ID", clickedAOT.id);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getContext().startActivity(intent);
				return;
			}
			// A width pick enters paint mode. line3black gives 3 and line8black 8; the remaining
			// line5black falls to 5.
			if (v.getId() == R.id.line3black || v.getId() == R.id.line5black
					|| v.getId() == R.id.line8black) {
				int id = v.getId();
				clickedAOT.paintMode = true;
				if (id == R.id.line3black) {
					clickedAOT.paintWidth = 3f;
				} else if (id != R.id.line8black) {
					clickedAOT.paintWidth = 5f;
				} else {
					clickedAOT.paintWidth = 8f;
				}
				clickedAOT.lineWidthList.setVisibility(View.INVISIBLE);
				ImageView drawing = (ImageView) clickedAOT.crackScreenView
						.findViewById(R.id.drawing);
				drawing.setVisibility(View.VISIBLE);
				// create the drawing layer on first use
				if (clickedAOT.drawBitmap == null) {
					clickedAOT.drawBitmap = Bitmap.createBitmap(
							clickedAOT.layParams.width, clickedAOT.layParams.height,
							Bitmap.Config.ARGB_8888);
				}

				// Uses the smaller of the two ratios so the note fits. Example: 864x767 gives
				// min(1.886, 1.884) = 1.884.
				clickedAOT.scale = Math.min(
						clickedAOT.layParams.width / (float) 458,
						clickedAOT.layParams.height / (float) 407);
				drawing.setImageBitmap(clickedAOT.drawBitmap);
				clickedAOT.openOrDiscardButton.setImageResource(R.drawable.discard);
				clickedAOT.editOrSaveButton.setImageResource(R.drawable.save);
				clickedAOT.typeButton.setVisibility(View.GONE);
				return;
			}
			// In paint mode the open button acts as discard: strokes and bitmap are dropped and
			// the normal buttons return.
			if (v.getId() == R.id.openOrDiscardButton && clickedAOT.paintMode) {
				clickedAOT.paintMode = false;
				clickedAOT.paths = null;
				clickedAOT.drawBitmap = null;
				clickedAOT.openOrDiscardButton.setImageResource(R.drawable.open);
				clickedAOT.lineWidthList.setVisibility(View.INVISIBLE);
				clickedAOT.editOrSaveButton.setImageResource(R.drawable.draw2);
				clickedAOT.typeButton.setVisibility(View.VISIBLE);
				ImageView drawing = (ImageView) clickedAOT.crackScreenView
						.findViewById(R.id.drawing);
				drawing.setVisibility(View.INVISIBLE);
			} else if (v.getId() == R.id.openOrDiscardButton || !NoteManagerActivity.isPaused) {
				Intent openIntent = new Intent(App.getContext(), NoteManagerActivity.class);
				openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				App.getContext().startActivity(openIntent);
			}
		}

		/**
		 * Saves the strokes on a background thread. It appends them to any stored drawing, marks
		 * the note as drawn, writes the path file, re-renders the note and its sheet PNG, and asks
		 * UpdateService to refresh. finishSaving then runs on myHandler.
		 */
		private class CommitChangesTask extends AsyncTask<Void, Long, Boolean> {
			AlwaysOnTopNote aot;

			public CommitChangesTask(AlwaysOnTopNote aot) {
				this.aot = aot;
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Log.d("NotificationService$CT", "doInBackground()");
				// With no new strokes nothing is written, but finishSaving still runs and releases
				// the save lock.
				if (aot.paths != null && aot.paths.size() > 0) {
					DataAdapter mDbAdapter = new DataAdapter();
					mDbAdapter.open(false);
					DataAdapter.BotherMeNoteInfo BMNote =
							mDbAdapter.fetchBotherMeNote(aot.id);
					// Stored paths come first, so new strokes are drawn above the older ones.
					if (BMNote.hasDrawing()) {
						try {
							// read stored line coordinates again
							ArrayList<DrawingHelpers.DrawingPath> paths =
									mDbAdapter.getPathsFromDrawingFile(aot.id);
							if (paths != null) {
								paths.addAll(aot.paths);
								aot.paths = paths;
							}
						} catch (Exception e) {
							Log.d("NotificationService$CT", "onClick1(): " + e);
						}
					}
					// The note is marked as drawn before the path file is written.
					BMNote.setHasDrawing(true);
					mDbAdapter.updateBotherMeNote(BMNote);
					mDbAdapter.close();

					// write line coordinates to file
					try {
						mDbAdapter.putPathsToDrawingFile(aot.id, aot.paths);
					} catch (Exception e) {
						Log.d("NotificationService$CT", "onClick2(): " + e);
					}

					DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), mDbAdapter, BMNote);
					// create sheet (merge bitmap below & content & clip with mask above)
					int sheetType = BMNote.getSheetType();
					Bitmap sheet = TemplateManager.getSheetBitmap(App.getContext(), sheetType);
					// Without a sheet template, no sheet file is written; the rendered note and
					// preview are still saved.
					if (sheet != null) {
						Bitmap mask = TemplateManager.getMaskBitmap(App.getContext(), sheetType);
						sheet = DrawingHelpers.getSheetBitmap(mDbAdapter, sheet, mask, BMNote);

						// create simple final layer
						Bitmap bitmap = Bitmap.createBitmap(
								sheet.getWidth(), sheet.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
						canvas.drawBitmap(sheet, new Matrix(), paint);
						DrawingHelpers.drawPaths(canvas, aot.paths, BMNote.getAgeInDays(), true);

						FileOutputStream out = null;

						try {
							out = mDbAdapter.openSheetFileOutput(aot.id);
							// Quality is ignored for PNG, so 100 only satisfies the signature.
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is saved
						} catch (Exception e) {
							Log.d("NotificationService$CT", "doInBackground(): " + e);
						} finally {
							try {
								if (out != null) {
									out.close();
								}
							} catch (IOException e) {
							}
						}
					}
					Intent updateIntent = new Intent("ACTION_UPDATE", null, App.getContext(),
							UpdateService.class);
					App.getContext().startService(updateIntent);
				}
				// Set before onPostExecute, so finishSaving sees this overlay.
				finishSavingAot = aot;
				return true;
			}

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// finishSaving is posted to myHandler instead of running here.
				myHandler.post(finishSaving);
			}
		}
	}

}
