/*
 * Shows stored notes full screen over the lock screen, either one note passed by id or a list
 * gathered from the database of due alarms and notes set to pop up. onCreate builds notesToShow,
 * and showNextAlert walks it with currentNoteIndex, filling the image and button visibility for
 * each note; repositionButtons then pins the buttons to the corners of the scaled image once the
 * window has focus. The user moves on by tapping, by shaking the phone (onSensorChanged sums
 * recent acceleration changes), or through the autoEnd timer from scheduleEnd, which simulates a
 * close or snooze tap. onClick applies the tapped action to the note in the database, clears,
 * advances or snoozes its alarm, and shows the next note or finishes. While the BugMe panel is
 * open (bugMeChoice not null), taps, shakes and the timer have no effect until onOKButton3Click
 * clears it.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class NoteAlert extends Activity implements SensorEventListener, View.OnClickListener  {
	/**
	 * Notes queued for display, in the order onCreate added them; showNextAlert consumes them
	 * front to back.
	 */
	ArrayList<BotherMeNoteInfo> notesToShow = null;
	/**
	 * Index of the next entry to examine, so after showNextAlert succeeds the note on screen sits
	 * at currentNoteIndex - 1, which onOKButtonClick relies on.
	 */
	int currentNoteIndex = 0;
	/**
	 * Starts as the intent's EXTRA_ID (-1 when absent) and is replaced by each shown note's id;
	 * onClick reloads the note from the database with it.
	 */
	private long noteId;
	ImageView noteImageView = null, closeButton = null, snoozeButton = null, editButton = null;
	LinearLayout deleteAndCopy = null;
	ImageView deleteButton = null, copyButton = null, shareButton = null, copyClipboardButton = null, seenButton = null;
	TextView fromSender = null;
	LinearLayout bugMeChoice = null;
	/**
	 * isAlarmed is cleared once a note after the first is shown; autoClick marks a close that came
	 * from the timer or a shake rather than the user, so onClick sends no seen acknowledgment.
	 */
	boolean isAlarmed = false, likeBugMe = false, enforceBugMe = false, snoozeEnabled = false,
			isFromChatView = false, incomingNote = false, thisAlertInstanceAlreadyShowedBugMeDialogs = false, autoClick = false;
	private SensorManager sm;
	/**
	 * A shake is detected when the summed change over the last BUFFER_SIZE readings reaches
	 * SHAKE_THRESHOLD; for example ten readings each changing by 5 sum to 50 and trigger.
	 */
	static final int SHAKE_THRESHOLD = 45, BUFFER_SIZE = 10;
	private Handler myHandler;
	private PhoneStateListener phoneStateListener;
	/**
	 * toString of the first sensor that delivered an event; its readings go to buffer 1, readings
	 * from any other sensor go to buffer 2.
	 */
	private String firstSensor;
	/**
	 * Previous reading for each buffer, subtracted from the next reading to get the change.
	 */
	private float[] lastValues1, lastValues2;
	/**
	 * These buffers are static, so all instances share them. onResume reallocates and zeroes them
	 * each time, and so does a shake that shows the next note.
	 */
	static float accArr1[], accSum1;
	static int accIndex1;
	static float accArr2[], accSum2;
	static int accIndex2;
	private SharingManager shareMan;
	
	@SuppressLint("NewApi")
	boolean showNextAlert () {
		File f = null;
		DataAdapter db = new DataAdapter();
		BotherMeNoteInfo nextNote = null;

		// Entries whose file does not exist are skipped; if the list ends on such an entry, the
		// file for the last examined note is rendered below instead.
		while ((f == null || !f.exists()) && currentNoteIndex < notesToShow.size()) {
			nextNote = notesToShow.get(currentNoteIndex);
			if (nextNote != null) {
				// Sheet notes and plain notes use the rendered result file, photo notes use the
				// photo file.
				if (nextNote.getSheetType() != -1) {
					f = db.getFileStreamPath(DataAdapter.getResultFileName(nextNote.getId()));
				} else if (nextNote.hasPhoto()) {
					f = db.getFileStreamPath(DataAdapter.getPhotoFileName(nextNote.getId()));
				} else {
					f = db.getFileStreamPath(DataAdapter.getResultFileName(nextNote.getId()));
				}
			}
			currentNoteIndex++;
		}
		// currentNoteIndex is one past the shown note, so above 1 means this is not the first
		// note; later notes are not treated as alarms and get no close or snooze button.
		if (currentNoteIndex > 1) {
			isAlarmed = false;
		}
		
		if (nextNote == null) {
			finish();
			return false;
		}
		
		noteImageView = (ImageView) findViewById(R.id.noteImageView);
		closeButton = (ImageView) findViewById(R.id.closeButton);
		snoozeButton = (ImageView) findViewById(R.id.snoozeButton);
		editButton = (ImageView) findViewById(R.id.editButton);
		// snoozeEnabled also decides which button autoEnd simulates and whether repositionButtons
		// moves the snooze button.
		snoozeEnabled = (nextNote.getSnoozeInterval() > 0);
		fromSender = (TextView) findViewById(R.id.fromSender);
		// A nonzero receive time marks a received note; the sender label tries contact field 2 and
		// falls back to field 3 when that is empty.
		fromSender.setVisibility((nextNote.getReceiveTime() != 0) ? View.VISIBLE : View.INVISIBLE);
		if (nextNote.getReceiveTime() != 0) {
			String senderContactName = XMPPTransfer.getStringFromContactDBbyUserid(nextNote.getMsgFrom(), 2);
			if (senderContactName == null || senderContactName.equals("")) {
				senderContactName = XMPPTransfer.getStringFromContactDBbyUserid(nextNote.getMsgFrom(), 3);
			}
			fromSender.setText(senderContactName);
		}
		
		// Renders the note image when no existing file was found, so the exists check below can
		// still succeed.
		if (f != null && !f.exists()) {
			DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), db, nextNote);
		}

		if (f != null && f.exists()) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteAlert.this);
				// The counter is set to 3 once the user turns single BugMe on, which stops the
				// panel from then on. Since && binds tighter than ||, the panel is skipped when
				// alarmed or already shown, or when the note is not in default mode or BugMe is
				// not liked and it is not enforced.
				if (prefs.getInt("singleNoteDontBugMeCounter", 0) < 3) {
					// Show menu only if conditions are met:
					// 1) User has answered "disable BugMe" less than three times and
					// 2) Note is not an alarm and
					// 3) Note has bugMeDefaultMode and BugME is liked, or
					// 4) Enforcement is set, and
					// 5) This alert has not shown the BugME dialogs yet.
					if (isAlarmed || (nextNote.getBugMeMode() != 0 || !likeBugMe) && !enforceBugMe || thisAlertInstanceAlreadyShowedBugMeDialogs) {
						// do nothing
					} else {
						// open menu:
						bugMeChoice = (LinearLayout) findViewById(R.id.bugMeChoice);
						// Setting bugMeChoice makes repositionButtons show the panel and blocks
						// taps, shakes and the timer. The toggle starts on; layouts with a Switch
						// instead of a ToggleButton are handled by the fallback.
						ToggleButton t = (ToggleButton) findViewById(R.id.toggleButton);
						if (t != null) {
							t.setChecked(true);
						} else {
							try {
								((Switch) findViewById(R.id.onOffSwitch)).setChecked(true);
							} catch (Exception e) {
							}
						}
					}
				}
			} catch (Throwable e) {
				Log.d("NoteAlert", ""+e);
			}
			
			// render ordinary bother me note:
			try {
				if (nextNote.getText().contains("get2Clouds") &&
						nextNote.getText().contains("<br><br>")) {
					// don't draw/save enormous image but access static resource:
					noteImageView.setImageResource(R.drawable.get2clouds);
				} else {
					noteImageView.setImageURI(Uri.fromFile(f));
				}
			} catch (Throwable e) {
				return false;
			}
			
			// enable close and snooze (if set) button, as well as edit if allowed:
			closeButton.setVisibility(isAlarmed ? View.VISIBLE : View.INVISIBLE);
			snoozeButton.setVisibility((isAlarmed && snoozeEnabled) ? View.VISIBLE : View.INVISIBLE);
			// Edit is offered only for the user's own notes outside the chat view.
			editButton.setVisibility((incomingNote || isFromChatView) ? View.INVISIBLE : View.VISIBLE);
			deleteAndCopy.setVisibility(isFromChatView ? View.VISIBLE : View.INVISIBLE);
			
			// show copy button unless the note was received with a group destination or an auto delete time:
			String destID = XMPPTransfer.getStringFromContactDBbyUserid(nextNote.getMsgGroup(), 16);
			// Copy is allowed for own notes, and for received notes only when contact field 16 for
			// the group is empty and no auto delete time is set; share additionally needs the chat
			// view.
			boolean showCopyButton = (nextNote.getReceiveTime() == 0) ||
					(((destID == null) || destID.equals("")) && (nextNote.getAutoDeleteTime() == 0));
			copyButton.setVisibility(showCopyButton ? View.VISIBLE : View.GONE);
			shareButton.setVisibility(isFromChatView && showCopyButton ? View.VISIBLE: View.GONE);
			copyClipboardButton.setVisibility(nextNote.getText().length() > 0 ? View.VISIBLE : View.GONE);
			// The seen button appears only for send state 6, which the seen tap resets to 0.
			seenButton.setVisibility(nextNote.getSendState() == 6 ? View.VISIBLE : View.GONE);
			
			// Records which note onClick will act on.
			noteId = nextNote.getId();
			return true;
		} else {
			finish();
			return false;
		}
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("NoteAlert", "onCreate()");
		notesToShow = new ArrayList<BotherMeNoteInfo>();

		DataAdapter db = new DataAdapter();
		
		isAlarmed = getIntent().getIntExtra("EXTRA_ALARM_TYPE", 0) > 0;
		noteId = getIntent().getLongExtra("EXTRA_ID", -1);
		likeBugMe = getIntent().getBooleanExtra("EXTRA_LIKE_BUGME", false);
		enforceBugMe = getIntent().getBooleanExtra("EXTRA_ENFORCE_BUGME", false);
		// will open in chat notes view only:
		isFromChatView = getIntent().getBooleanExtra("EXTRA_IS_FROM_CHAT", false);
		// if this is an incoming note, onClick(close) will trigger auto receive and ack:
		incomingNote = getIntent().getBooleanExtra("EXTRA_INCOMING_NOTE", false);

		boolean pinLockScreen = false;
		
		db.open(true);
		if (noteId != -1) {
			BotherMeNoteInfo note = db.fetchBotherMeNote(noteId);
			long receiveTime = note.getReceiveTime();
			long autoDeleteTime = note.getAutoDeleteTime();
			// The requested note blocks screenshots only when shown as a plain received note with
			// an auto delete time, not as an alarm or BugMe pop-up.
			pinLockScreen |= (!isAlarmed && !likeBugMe && !enforceBugMe && (receiveTime > 0) && (autoDeleteTime > 0));
			notesToShow.add(note);
		}
		// Without an id, or for an alarm, all stored notes are scanned from the cursor's last row
		// back to its first, so they are queued in reverse cursor order after the requested note.
		if (noteId == -1 || isAlarmed) {
			boolean enableBugMe = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enableBugMe", true);
			long now = System.currentTimeMillis();
			Cursor c = db.fetchAllBotherMeNotes();
            // note that cursor starts before first entry
			c.moveToLast();
			while (!c.isBeforeFirst()) {
				BotherMeNoteInfo next = DataAdapter.createBotherMeNoteInfoFromCursor(c);
				// The requested note is already queued and is skipped here.
				if (next != null && next.getId() != noteId) {
					// Default mode 0 counts as mode 1 only when BugMe is enabled in preferences;
					// the raw mode is still used for the last-row check below.
					int bugMeMode = next.getBugMeMode();
					// if BugME generally enabled, notes in default mode open as well:
					if (bugMeMode == 0) {
						if (enableBugMe) {
							bugMeMode = 1;
						}
					}
					// A note is queued when its alarm type is 1 with a time at or before now, when
					// it is the cursor's last row, BugMe is enabled and its mode is not 2, or when
					// its effective mode is 1. Any queued received note with an auto delete time
					// sets pinLockScreen.
					if ((next.getAlarmType() == 1 && next.getAlarmTime() <= now) ||
							(enableBugMe && c.isLast() && next.getBugMeMode() != 2) || bugMeMode == 1) {
						long receiveTime = next.getReceiveTime();
						long autoDeleteTime = next.getAutoDeleteTime();
						pinLockScreen |= ((receiveTime > 0) && (autoDeleteTime > 0));
						notesToShow.add(next);
					}
				}
				c.moveToPrevious();
			}
			c.close();
		}
		db.close();

		int flags = 0;
		// These flags let the alert show over the keyguard, wake and keep the screen on and hide
		// the status bar; FLAG_SECURE blocks screenshots of the window.
		flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		if (pinLockScreen) {
            // received notes with auto delete time must not be captured
            flags = flags | WindowManager.LayoutParams.FLAG_SECURE;
		}
		getWindow().addFlags(flags);

		// Set contentView
        setContentView(R.layout.notealert);
        
        // Needed for share taps and for forwarding results in onActivityResult.
        shareMan = new SharingManager(this);
        
		// editButton and fromSender are looked up by showNextAlert, which runs again for each
		// later note.
		noteImageView = (ImageView) findViewById(R.id.noteImageView);
		closeButton = (ImageView) findViewById(R.id.closeButton);
		snoozeButton = (ImageView) findViewById(R.id.snoozeButton);
		deleteAndCopy = (LinearLayout) findViewById(R.id.deleteAndCopy);
		deleteButton = (ImageView) findViewById(R.id.deleteButton);
		copyButton = (ImageView) findViewById(R.id.copyButton);
		shareButton = (ImageView) findViewById(R.id.shareButton);
		copyClipboardButton = (ImageView) findViewById(R.id.copyClipboardButton);
		seenButton = (ImageView) findViewById(R.id.seenButton);
		myHandler = new Handler();
		firstSensor = null;
		//Gives the maximum light level.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
			//Change with 0F to set to the minimum light level.
		lp.screenBrightness = 1.0F;
		getWindow().setAttributes(lp);
		// Black at alpha 0xa0 (160 of 255) dims whatever lies behind the note; onDestroy sets it
		// back to transparent.
		getWindow().getDecorView().setBackgroundColor(0xa0000000);
		
		// Listeners are attached only when a note was shown; otherwise the activity has usually
		// already been finished.
		if (showNextAlert()) {
			noteImageView.setOnClickListener(this);
			closeButton.setOnClickListener(this);
			snoozeButton.setOnClickListener(this);
			editButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			copyButton.setOnClickListener(this);
			shareButton.setOnClickListener(this);
			copyClipboardButton.setOnClickListener(this);
			seenButton.setOnClickListener(this);
			fromSender.setOnClickListener(this);
	
			// A ringing or active call clears the alert sound flag and closes the alert.
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String ignored) {
					if (state != TelephonyManager.CALL_STATE_IDLE) {
						NotificationService.keepPlaying = false;
						finish();
					}
				}
			};
			// If listen throws SecurityException, the alert continues without call handling.
			try {
				((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
			} catch (SecurityException e) {
				Log.d("NoteAlert", "onCreate(): " + e);
			}
		}
	}

	/**
	 * Pins the buttons to the corners of the image as drawn: the image matrix's translation is the
	 * offset of the scaled picture inside the view, and margins on both sides set each button at
	 * that inset. For example a 1080-wide parent, an X offset of 90 and a 100-wide close button
	 * give leftMargin 890 and rightMargin 90, so its right edge meets the image's right edge. Uses
	 * measured sizes, so it runs only after layout.
	 */
	private void repositionButtons() {
		float[] v = new float[9];
		noteImageView.getImageMatrix().getValues(v);
		FrameLayout fl = (FrameLayout) noteImageView.getParent();
		int parentWidth = fl.getMeasuredWidth();
		int parentHeight = fl.getMeasuredHeight();
		FrameLayout.LayoutParams pParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
		pParams.topMargin = (int) v[Matrix.MTRANS_Y];
		pParams.bottomMargin = (int) (parentHeight - v[Matrix.MTRANS_Y] - closeButton.getHeight());
		pParams.leftMargin = parentWidth - (int) v[Matrix.MTRANS_X] - closeButton.getWidth();
		pParams.rightMargin = (int) v[Matrix.MTRANS_X];
		pParams.gravity = Gravity.TOP | Gravity.RIGHT;
		closeButton.setLayoutParams(pParams);
		closeButton.requestLayout();

		// Snooze goes to the bottom-right corner, mirroring close vertically.
		if (snoozeEnabled) {
			pParams = (FrameLayout.LayoutParams) snoozeButton.getLayoutParams();
			pParams.leftMargin = parentWidth - (int) v[Matrix.MTRANS_X] - snoozeButton.getWidth();
			pParams.rightMargin = (int) v[Matrix.MTRANS_X];
			pParams.topMargin = (int) (parentHeight - v[Matrix.MTRANS_Y] - snoozeButton.getHeight());
			pParams.bottomMargin = (int) v[Matrix.MTRANS_Y];
			pParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			snoozeButton.setLayoutParams(pParams);
			snoozeButton.requestLayout();
		}
		
		// The delete and copy row sits at the top left, only in the chat view.
		if (isFromChatView) {
			pParams = (FrameLayout.LayoutParams) deleteAndCopy.getLayoutParams();
			pParams.topMargin = (int) v[Matrix.MTRANS_Y];
			pParams.bottomMargin = (int) (parentHeight - v[Matrix.MTRANS_Y] - deleteAndCopy.getHeight());
			pParams.leftMargin = (int) v[Matrix.MTRANS_X];
			pParams.rightMargin = parentWidth - (int) v[Matrix.MTRANS_X] - deleteAndCopy.getWidth();
			pParams.gravity = Gravity.TOP | Gravity.LEFT;
			deleteAndCopy.setLayoutParams(pParams);
			deleteAndCopy.requestLayout();
		}

		pParams = (FrameLayout.LayoutParams) editButton.getLayoutParams();
		pParams.leftMargin = (int) v[Matrix.MTRANS_X];
		pParams.rightMargin = parentWidth - (int) v[Matrix.MTRANS_X] - editButton.getWidth();
		pParams.topMargin = (int) v[Matrix.MTRANS_Y];
		pParams.bottomMargin = (int) (parentHeight - v[Matrix.MTRANS_Y] - editButton.getHeight());
		pParams.gravity = Gravity.TOP | Gravity.LEFT;
		editButton.setLayoutParams(pParams);
		editButton.requestLayout();
		
		// Padding by the image offset makes the BugMe panel cover just the image area; each
		// caption is set 10 pixels wider than its picture.
		if (bugMeChoice != null) {
			int marginTop = (int) v[Matrix.MTRANS_Y];
			int marginLeft = (int) v[Matrix.MTRANS_X];
			bugMeChoice.setPadding(marginLeft, marginTop, marginLeft, marginTop);
			bugMeChoice.setVisibility(View.VISIBLE);
			
			int imageWidth = ((ImageView)findViewById(R.id.bugMeSCImage)).getWidth();
			((TextView) findViewById(R.id.bugOnText)).setWidth(imageWidth + 10);
			
			int imageWidth2 = ((ImageView)findViewById(R.id.bugMeSCImage2)).getWidth();
			((TextView) findViewById(R.id.bugOnText2)).setWidth(imageWidth2 + 10);
		}
	}
	
	/**
	 * Restarts the auto-end timer for the current note: 180000 ms (3 minutes) for alarms, 30 s for
	 * incoming notes, 5 s otherwise. No timer runs while the BugMe panel is open or in the chat
	 * view.
	 */
	private void scheduleEnd() {
		if (myHandler == null) {
			myHandler = new Handler();
		}
		// one pending auto end at a time, for the note now shown
		myHandler.removeCallbacks(autoEnd);
		if (bugMeChoice != null || isFromChatView) {
			return;
		}
		if (isAlarmed) {
			myHandler.postDelayed(autoEnd, 180000);
		} else if (incomingNote) {
			myHandler.postDelayed(autoEnd, 30000);
		} else {
			myHandler.postDelayed(autoEnd, 5000);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d("NoteAlert", "onWindowFocusChanged(" + hasFocus + ")" + noteId);
		if (editButton != null) {
			repositionButtons();
			scheduleEnd();
		}
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onResume() {
		super.onResume();
		autoClick = false;
		Log.d("NoteAlert", "onResume()" + noteId);
		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		accArr1 = new float[BUFFER_SIZE];
		accSum1 = 0;
		accIndex1 = 0;
		accArr2 = new float[BUFFER_SIZE];
		accSum2 = 0;
		accIndex2 = 0;
		// only the first accelerometer is used:
		for (Sensor sensor : ((SensorManager) getSystemService(SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ACCELEROMETER)) {
			try {
				((SensorManager) getSystemService(SENSOR_SERVICE)).registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d("NoteAlert", "sensorList TYPE_ACCELEROMETER: " + e);
			}
			break;
		}
		// All linear acceleration sensors are registered, as this loop has no break.
		for (Sensor sensor : ((SensorManager) getSystemService(SENSOR_SERVICE)).getSensorList(Sensor.TYPE_LINEAR_ACCELERATION)) {
			try {
				((SensorManager) getSystemService(SENSOR_SERVICE)).registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d("NoteAlert", "sensorList TYPE_LINEAR_ACCELERATION: " + e);
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("NoteAlert", "onPause()" + noteId);
		try {
		sm.unregisterListener(this);
		} catch (Exception e) {
			Log.d("NoteAlert", "onPause().unregisterListener: " + e);
		}
		PowerManager sman = (PowerManager) getSystemService(POWER_SERVICE);
		if (!sman.isInteractive() || !sman.isScreenOn()) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.d("NoteAlert", "onDestroy()" + noteId);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null && phoneStateListener != null) {
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		noteImageView = null;
		closeButton = null;
		snoozeButton = null;
		editButton = null;
		bugMeChoice = null;
		deleteAndCopy = null;
		deleteButton = null;
		copyButton = null;
		shareButton = null;
		copyClipboardButton = null;
		seenButton = null;
		fromSender = null;
		phoneStateListener = null;
		sm = null;
		if (myHandler != null) {
			myHandler.removeCallbacks(autoEnd);
			myHandler = null;
		}
		try {
			super.onDestroy();
		} catch (Exception e) {
			Log.d("NoteAlert", ""+e);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float acceleration = 0;
		// The first sensor to report claims buffer 1; with both an accelerometer and a linear
		// acceleration sensor registered, the other fills buffer 2.
		if (firstSensor == null) {
			firstSensor = event.sensor.toString();
		}
		boolean fromFirstSensor = firstSensor.equals (event.sensor.toString());
		if (fromFirstSensor) {
			// The first reading per buffer only sets the baseline.
			if (lastValues1 != null) {
				float x = event.values[0] - lastValues1[0];
				float y = event.values[1] - lastValues1[1];
				float z = event.values[2] - lastValues1[2];
				acceleration = (float) Math.sqrt(x * x + y * y + z * z);
				// Changes from 9 up to 10 inclusive are counted as zero.
				if (acceleration >= 9 && acceleration <= 10) {
					acceleration = 0;
				}
				
				accSum1 = accSum1 - accArr1[accIndex1] + acceleration;
				accArr1[accIndex1++] = acceleration;
				// Wraps the write position back to 0 after index 9.
				accIndex1 %= BUFFER_SIZE;
			}
			lastValues1 = event.values.clone();
		} else {
			if (lastValues2 != null) {
				float x = event.values[0] - lastValues2[0];
				float y = event.values[1] - lastValues2[1];
				float z = event.values[2] - lastValues2[2];
				acceleration = (float) Math.sqrt(x * x + y * y + z * z);
				if (acceleration >= 9 && acceleration <= 10) {
					acceleration = 0;
				}
				
				accSum2 = accSum2 - accArr2[accIndex2] + acceleration;
				accArr2[accIndex2++] = acceleration;
				accIndex2 %= BUFFER_SIZE;
			}
			lastValues2 = event.values.clone();
		}

		// Shakes are ignored for alarms, in the chat view and while the BugMe panel is open.
		if (!isAlarmed &&
				!isFromChatView &&
				bugMeChoice == null &&
				(accSum1 >= SHAKE_THRESHOLD || accSum2 >= SHAKE_THRESHOLD)) {
			Log.d("NoteAlert", "onSensorChanged() says: phone shaken -> end alert");
			// The index check keeps showNextAlert from running on an exhausted list.
			if (currentNoteIndex < notesToShow.size() && showNextAlert()) {
				// this shows the next note:
				repositionButtons();
				scheduleEnd();
				// the next note takes a shake of its own
				accArr1 = new float[BUFFER_SIZE];
				accSum1 = 0;
				accArr2 = new float[BUFFER_SIZE];
				accSum2 = 0;
			} else if (incomingNote) {
				// An incoming note is closed through onClick so its alarm and chat handling run;
				// autoClick suppresses the seen acknowledgment.
				autoClick = true;
				onClick(findViewById(R.id.closeButton));
			} else {
				// this ends the list:
				finish();
			}
		}
	}

	/**
	 * Replaces the first BugMe explanation screen with the second one.
	 */
	public void onOKButton2Click(View v) {
		((LinearLayout) findViewById(R.id.bugMeScreenshot)).setVisibility(View.INVISIBLE);
		((LinearLayout) findViewById(R.id.bugMeScreenshot2)).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.bugMeSCImage2)).setImageResource(R.drawable.bugme_individual);
	}

	/**
	 * Last BugMe step: clearing bugMeChoice lets taps, shakes and the timer work again, then the
	 * next note is shown or the alert ends.
	 */
	public void onOKButton3Click(View v) {
		((LinearLayout) findViewById(R.id.bugMeScreenshot2)).setVisibility(View.INVISIBLE);
		if (bugMeChoice != null) {
			bugMeChoice = null;
		}
		if (currentNoteIndex < notesToShow.size() && showNextAlert()) {
			// this shows the next note:
			repositionButtons();
			scheduleEnd();
		} else {
			// this ends the list:
			finish();
		}
	}
	
	@SuppressLint("NewApi")
	public void onOKButtonClick(View v) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteAlert.this);
		boolean enabled = prefs.getBoolean("enableBugMe", true);
		// The answer stays on when neither a ToggleButton nor a Switch can be read.
		ToggleButton t = (ToggleButton) findViewById(R.id.toggleButton);
		boolean on = true;
		if (t != null) {
			on = t.isChecked();
		} else {
			try {
				on = ((Switch) findViewById(R.id.onOffSwitch)).isChecked();
			} catch (Exception e) {
			}
		}

		// The shown note is the one before currentNoteIndex.
		BotherMeNoteInfo note = notesToShow.get(currentNoteIndex - 1);
		if (note != null) {
			note.setBugMeMode(on ? 1 : 2);
			DataAdapter db = new DataAdapter();
			db.open(false);
			db.updateBotherMeNote(note);
			db.close();
		}
		ImageView iv = (ImageView) findViewById(R.id.bugMeSCImage);
		TextView tv = (TextView) findViewById(R.id.bugOnText);
		
		// Since this code only runs if dialog is opened for each note individually,
		// normally prefVal stays < 3 here.
		int prefVal = prefs.getInt("singleNoteDontBugMeCounter", 0);
		
		if (on) {
			// single BugME activated, set counter so the dialog is not shown again
			prefs.edit().putInt("singleNoteDontBugMeCounter", 3).apply();
			iv.setImageResource(R.drawable.bugme_on);
			tv.setText(R.string.bugMe_on);
		} else {
			// single BugME off, increase counter
			// and turn off BugME globally from the second "off" answer on
			prefs.edit().putInt("singleNoteDontBugMeCounter", prefVal + 1).apply();
			// For example the second off answer raises the counter from 1 to 2 and turns BugMe off
			// globally, if it was on.
			if (enabled && prefVal + 1 >= 2) {
				long now = System.currentTimeMillis();
				int disableLevel = prefs.getInt("bugMeDisableLevel", 0);
				long lastTime = prefs.getLong("lastBugMeDisableTime", 0);
				// The disable level rises by one, up to 4, only when BugMe was turned off before
				// and that was longer ago than the interval for the current level; with lastTime 0
				// it stays as it is.
				if (lastTime > 0 && now > lastTime + NoteManagerActivity.disabledBugMeInterval[disableLevel]) {
					if (disableLevel < 4) {
						prefs.edit().putInt("bugMeDisableLevel", disableLevel + 1).apply();
					}
				}

				prefs.edit().putBoolean("enableBugMe", false)
							.putBoolean("someSingleBugMe", true).putLong("lastBugMeDisableTime", now).apply();
			}
			
			iv.setImageResource(R.drawable.bugme_onoff);
			tv.setText(R.string.bugMe_off);
		}
		((LinearLayout) findViewById(R.id.bugMeScreenshot)).setVisibility(View.VISIBLE);
		if (bugMeChoice != null) {
			bugMeChoice.setVisibility(View.INVISIBLE);
		}
		// Keeps the panel from opening again for later notes in this activity.
		thisAlertInstanceAlreadyShowedBugMeDialogs = true;
	}
	
	/**
	 * Simulates the timeout tap: snooze when the note has a snooze interval, otherwise close, with
	 * autoClick set so no seen acknowledgment is sent.
	 */
	private Runnable autoEnd = new Runnable() {
		@Override
		public void run() {
			NoteAlert.this.autoClick = true;
			NoteAlert.this.onClick(NoteAlert.this.findViewById(NoteAlert.this.snoozeEnabled ? R.id.snoozeButton : R.id.closeButton));
		}
	};

	@Override
	public void onClick(View v) {
		if (bugMeChoice != null) {
			return;
		}
		// Stops any pending auto end so it cannot fire a second click.
		if (myHandler != null) {
			myHandler.removeCallbacks(autoEnd);
		}
		
		// Any tap clears keepPlaying, as a phone call does.
		NotificationService.keepPlaying = false;
		if (noteId != -1) {
			DataAdapter db = new DataAdapter();
			db.open(false);
			BotherMeNoteInfo note = db.fetchBotherMeNote(noteId);
			if (note != null) {
				if (v.getId() == R.id.deleteButton) {
					// After deleting, processing continues to the alarm and incoming handling
					// below and then to the next note.
					DataAdapter.DeleteNote(note.getId());
				} else if (v.getId() == R.id.copyButton) {
					// The copy is turned into a local note by clearing its group, send state and
					// receive time.
					BotherMeNoteInfo newNote = NoteManagerActivity.getNewCopyOfNote(note.getId());
					newNote.setMsgGroup (null);
					newNote.setSendState(0);
					newNote.setReceiveTime (0);
					db.updateBotherMeNote(newNote);
					// Inform ChatViewActivity about new note creation to show saved message:
					ChatViewActivity.showSavedMessageAfterNoteCopy = true;
				} else if (v.getId() == R.id.shareButton) {
					shareMan.showShareNoteMenu(noteId);
					db.close();
					return;
				} else if (v.getId() == R.id.copyClipboardButton) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText(getString(R.string.createTextNote), note.getText());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(NoteAlert.this, getString(R.string.textCopied), Toast.LENGTH_SHORT).show();
					db.close();
					return;
				} else if (v.getId() == R.id.seenButton) {
			    	// Cancels the note's notification, whose id is the note id plus a fixed
			    	// offset, and resets the send state so the seen button is hidden when shown
			    	// again; then the acknowledgment goes to the sender.
			    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					mNotificationManager.cancel((int) note.getId() + 13372344);
					note.setSendState(0);
					db.updateBotherMeNote(note);
					seenButton.setImageResource(R.drawable.eye_open);
				    XMPPTransfer xmpp = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), true);
				    XMPPTransfer.writeToLogFile("NoteAlert: NoteAlert.seenButton: send \"seen\" acknowledgment, getIdent()=" + note.getIdent() + "\n");
					xmpp.SendXMPPMsg(note.getMsgSenderJid(), "The note has been seen by the receiver.", note.getIdent());
					db.close();
					return;
				}
				// Action, target class and the timer: data URI together identify the note's alarm,
				// so AlarmManager.cancel and set below act on the same pending alarm.
				Intent myIntent = new Intent("com.misatix.android.bothermenotes.WAKEUP_NOTE", null, this, BootReceiver.class);
				myIntent.setData(Uri.parse("timer:" + note.getId() + "," + note.getAlarmType() + "," + note.getAlarmSound()));
				PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
				// The repeat kind sits above the low three bits and indexes the repeatField/repeatStep tables.
				int alarmType = note.getAlarmType() >> 3;
				AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				long now = System.currentTimeMillis();
				int snoozeInterval = note.getSnoozeInterval();
				// Close, or any tap on a note without a snooze interval, ends this occurrence of an
				// alarm whose time has come. A non-repeating alarm is cleared, and a repeating one is
				// set to its next date. An alarm still ahead (e.g. a BugMe pop-up) is left as it is.
				if ((v.getId() == R.id.closeButton || snoozeInterval == 0) && note.getAlarmTime() <= now) {
					if (alarmType == 0) {
						Log.d("NoteAlert", "onClick(): removing alarm for note " + noteId);
						// No more alarms, free corresponding API alarm service:
						note.setAlarmType(0);
						note.setAlarmTime(0);
						note.setAlarmSound(null);
						db.updateBotherMeNote(note);
						// Cancel pending alarm
						alarmManager.cancel(pendingIntent);									
					} else {
						// Alarm for next downcoming date:
						GregorianCalendar c = new GregorianCalendar();
						c.setTimeInMillis(note.getAlarmTime());
						int add = 0;
						// repeatStep[k] is the step and repeatField[k] the calendar field for repeat kind k.
						// For example, kind 2 adds 1 WEEK_OF_YEAR, and kind 4 adds 2 MONTHs.
						int[] repeatStep = {0,1,1,1,2,3,6,1};
						int[] repeatField = {0,GregorianCalendar.DAY_OF_MONTH,GregorianCalendar.WEEK_OF_YEAR,GregorianCalendar.MONTH,GregorianCalendar.MONTH,GregorianCalendar.MONTH,GregorianCalendar.MONTH,GregorianCalendar.YEAR};
						// Each pass recomputes from the stored alarm time with a growing offset
						// instead of stepping from the last result. Example: daily kind 1, alarm
						// at 9:00 two days ago, now 10:00: offsets 1 and 2 are still not after
						// now, offset 3 gives 9:00 tomorrow.
						while (c.getTimeInMillis() <= now) {
							add += repeatStep[alarmType];
							c.setTimeInMillis(note.getAlarmTime());
							c.add(repeatField[alarmType], add);
						}
						// Only the alarm manager is updated here; the note's stored alarm time
						// stays as it is.
						alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
					}
				} else if (snoozeInterval > 0) {
					// Reached for snooze taps, for other taps on snoozing notes and for alarms not
					// yet due; only an alarmed alert reschedules.
					if (isAlarmed) {
					Log.d("NoteAlert", "onClick(): snoozing alarm of note " + noteId);
						// The next multiple of the snooze interval after the alarm time, by
						// ceiling division. Example: a 5 minute interval (300000 ms) and now 7
						// minutes after the alarm give (420000 + 299999) / 300000 = 2, so the
						// alarm is set 10 minutes after the original time.
						alarmManager.set(AlarmManager.RTC_WAKEUP, note.getAlarmTime() + 1000*60*snoozeInterval*((now - note.getAlarmTime() + 1000*60*snoozeInterval - 1) / (1000*60*snoozeInterval)), pendingIntent);
					}
				}

				if (incomingNote) {
					// Timer and shake closes skip this, so only a real tap counts as seen.
					if (!autoClick) {
						// the user viewed the note, so mark it as seen and send the acknowledgment:
				    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						mNotificationManager.cancel((int) note.getId() + 13372344);
						note.setSendState(0);
						db.updateBotherMeNote(note);
					    XMPPTransfer xmpp = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), true);
					    XMPPTransfer.writeToLogFile("NoteAlert: NoteAlert.onClick: send \"seen\" acknowledgment, getIdent()=" + note.getIdent() + "\n");
						xmpp.SendXMPPMsg(note.getMsgSenderJid(), "The note has been seen by the receiver.", note.getIdent());
					}

					// open chat view if tapped on sender's name or chat view is not shown:
					Intent myIntent2 = new Intent(App.getContext(), ChatViewActivity.class);
					myIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String userName = XMPPTransfer.getStringFromContactDBbyUserid(note.getMsgGroup(), 15);
					// The chat opens when the sender's name was tapped or another screen is in
					// front, and only if contact field 15 for the group is empty; the first 32
					// characters of the group id name the chat and are saved as currentChatWith.
					if (v.getId() == R.id.fromSender || !App.getCurrentActivity().equals("ChatViewActivity")) {
						if (userName == null || userName.length() == 0) {
							myIntent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							myIntent2.putExtra("EXTRA_CHAT_WITH", note.getMsgGroup().substring(0, 32));
							PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit().putString("currentChatWith", note.getMsgGroup().substring(0, 32)).apply();
							App.getContext().startActivity(myIntent2);
						}
					}
				}

			}
			db.close();
			// Edit closes the alert and opens the editor for the same note without advancing the
			// list.
			if (v.getId() == R.id.editButton) {	// edit button
				finish();
				if (note != null) {
					Intent myIntent = new Intent(this, TextNoteActivity.class);
					myIntent.putExtra("EXTRA_ID", note.getId());
					startActivity(myIntent);
				}
				return;
			}
		} else {
			// no single note given, so just close current note and open next
			Log.d("NoteAlert", "onClick(): just closing note stack");
		}
		// The BugMe explanation screen is hidden before the next note is shown.
		if (currentNoteIndex < notesToShow.size() && showNextAlert()) {
			// This shows the next note:
			((LinearLayout) findViewById(R.id.bugMeScreenshot)).setVisibility(View.INVISIBLE);
			repositionButtons();
			scheduleEnd();
		} else {
			// This finishes activity and ends the list:
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("NoteAlert", "onActivityResult(" + requestCode + ")");

		shareMan.onActivityResult(requestCode, resultCode, data);
	}
}
