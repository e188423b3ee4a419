/*
 * Robolectric tests that drive the alarm, alert, BugMe, pin and status-notification paths end to
 * end. Notes are written to the database through DataAdapter, the activities and services are
 * built around them, and the outcome is read back from the shadowed AlarmManager, the queue of
 * started intents, the notification manager and the reloaded note. The helpers newNote and note
 * create and reload notes, and alarmFor finds a scheduled alarm by its data string.
 * runNotificationService and updateServiceStarts push service intents through and collect what
 * those services start. Started intents queue up in the shadow application, so several tests first
 * drain the queue so that stale entries are not read.
 */
package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmsTest {

	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = (Application) App.getContext();
		// This shadow records every alarm the app sets; alarmFor and the tests read their trigger
		// times and PendingIntents from it.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
		// static: a list left resumed by an earlier test skips the next onResume
		NoteManagerActivity.isPaused = true;
		// static hold-off after an alert, ended by a delayed runnable an earlier test may not have run
		Field holdOff = NotificationService.class.getDeclaredField("alarmAlertNoteId");
		// The field is private, so it is opened by reflection, and setLong takes a null target
		// only because the field is static.
		holdOff.setAccessible(true);
		holdOff.setLong(null, -1);
	}

	/**
	 * Creates a note in the database and returns its row id. The second and third constructor
	 * arguments are now and now plus seven days (7 × 86400000 ms = 604800000 ms). The alarm type
	 * is a bit field, as in the repeating test: 1 alone is a one-time alarm, and (1 << 3) | 1 = 9
	 * is a daily one.
	 */
	static long newNote(String text, int alarmType, long alarmTime, int snooze) {
		long now = System.currentTimeMillis();
		BotherMeNoteInfo info = new BotherMeNoteInfo(0, now, now + 7 * 86400000L, 0);
		info.setText(text);
		info.setAlarmType(alarmType);
		info.setAlarmTime(alarmTime);
		info.setSnoozeInterval(snooze);
		DataAdapter da = new DataAdapter();
		da.open(false);
		long id = da.createBotherMeNote(info);
		da.close();
		// the rendered note, as the editors leave it
		try {
			// The picture is written through the adapter's file output for the new id after the
			// database is closed.
			writePng(da.openResultFileOutput(id));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return id;
	}

	/** A small picture written to a note file. */
	static void writePng(FileOutputStream fos) throws IOException {
		// PNG is lossless, so the quality value 100 has no effect. writePng closes the stream
		// itself, so callers hand it over.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
	}

	static BotherMeNoteInfo note(long id) {
		DataAdapter da = new DataAdapter();
		da.open(true);
		BotherMeNoteInfo info = da.fetchBotherMeNote(id);
		da.close();
		return info;
	}

	/** The alarm set for a note (data timer:<id>,...), or null. */
	private ShadowAlarmManager.ScheduledAlarm alarmFor(long id) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getDataString().startsWith("timer:" + id + ","))
				return a;
		return null;
	}

	private Intent nextService() {
		// Each call removes one intent from the queue, so the empty while loops that call it drain
		// the queue.
		return shadowOf(app).getNextStartedService();
	}

	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	private NoteAlert showAlert(long id, int alarmType) {
		// Builds NoteAlert directly from the two extras and skips the alarm and service path.
		Intent i = new Intent(app, NoteAlert.class);
		i.putExtra("EXTRA_ID", id);
		i.putExtra("EXTRA_ALARM_TYPE", alarmType);
		return Robolectric.buildActivity(NoteAlert.class, i).setup().get();
	}

	/** Hands a started ACTION_ALERT to a real NotificationService; returns the activity it starts. */
	private Intent runNotificationService(Intent serviceIntent) {
		// startCommand gets flags 0 and start id 1. Idling the main looper then runs any work the
		// service posted.
		Robolectric.buildService(NotificationService.class, serviceIntent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Started NoteManagerActivity intents are skipped. Null means nothing else was started.
		while ((started = nextActivity()) != null)
			if (started.getComponent() != null && !started.getComponent().getClassName().endsWith("NoteManagerActivity"))
				return started;
		return null;
	}

	/** A button of the first list row, as the list binds it. */
	static View rowButton(NoteManagerActivity nm, int id) {
		// Both values are negative, so the search below never runs and the first row is used.
		return rowButton(nm, id, nm.getListAdapter() == null ? -1 : -2);
	}

	/** A button of the note's list row (noteId -2: the first row). */
	static View rowButton(NoteManagerActivity nm, int id, long noteId) {
		// Idles first so that work posted during setup has run before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = nm.getListView();
		int pos = 0;
		// A linear search by item id with no upper bound, so the note must be in the list.
		while (noteId >= 0 && nm.getListAdapter().getItemId(pos) != noteId)
			pos++;
		// A null convertView makes the adapter build and bind a fresh row.
		return nm.getListAdapter().getView(pos, null, list).findViewById(id);
	}

	@Test
	public void oneTimeAlarmIsSetFiresAndShowsTheAlert() throws Exception {
		long id = newNote("call mum", 0, 0, 0);
		NoteManagerActivity nm = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		nm.onAlarmClick(rowButton(nm, R.id.iconAlarm));
		Intent chooser = shadowOf(nm).getNextStartedActivityForResult().intent;
		assertEquals(ChooseAlarmActivity.class.getName(), chooser.getComponent().getClassName());

		// switch the alarm on and save: one minute from now, default sound
		ChooseAlarmActivity ca = Robolectric.buildActivity(ChooseAlarmActivity.class, chooser).setup().get();
		((ToggleButton) ca.findViewById(R.id.toggleButton)).setChecked(true);
		ca.onSaveButtonClick(null);
		Intent result = shadowOf(ca).getResultIntent();
		assertEquals(1, result.getIntExtra("EXTRA_ALARM_TYPE", 0));
		// Hands the chooser's result back to the list, which stores the alarm on the note and
		// schedules it.
		shadowOf(nm).receiveResult(chooser, Activity.RESULT_OK, result);

		assertEquals(1, note(id).getAlarmType());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		// The scheduled trigger time must equal the stored alarm time exactly.
		assertEquals(note(id).getAlarmTime(), alarm.triggerAtTime);

		// the alarm goes off: BootReceiver -> NotificationService -> NoteAlert
		while (nextService() != null);
		// Fires the PendingIntent as AlarmManager would at the trigger time.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent alert = nextService();
		assertEquals("com.misatix.android.bothermenotes.ACTION_ALERT", alert.getAction());
		assertEquals(id, alert.getLongExtra("EXTRA_ID", -1));
		Intent shown = runNotificationService(alert);
		assertEquals(NoteAlert.class.getName(), shown.getComponent().getClassName());
		assertEquals(id, shown.getLongExtra("EXTRA_ID", -1));
		NoteAlert na = Robolectric.buildActivity(NoteAlert.class, shown).setup().get();
		assertEquals(View.VISIBLE, na.findViewById(R.id.closeButton).getVisibility());
		// the note had no snooze, so none was set
		assertEquals(View.INVISIBLE, na.findViewById(R.id.snoozeButton).getVisibility());
		// closing stops the sound
		na.findViewById(R.id.closeButton).performClick();
		// keepPlaying is a static flag, so the test reads it without a service instance.
		assertEquals(false, NotificationService.keepPlaying);
	}

	@Test
	public void closingTheAlertClearsTheAlarm() {
		// The alarm time lies one minute in the past, so the alert is already due.
		long id = newNote("once", 1, System.currentTimeMillis() - 60000, 0);
		BootReceiver.setAlarm(app, note(id));
		NoteAlert na = showAlert(id, 1);
		na.findViewById(R.id.closeButton).performClick();
		assertEquals(0, note(id).getAlarmType());
		// Closing a one-time alarm resets its type to 0 and leaves no alarm scheduled.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(na.isFinishing());
	}

	@Test
	public void snoozeFiresAgainAfterTheInterval() {
		long alarmTime = System.currentTimeMillis() - 60000;
		long id = newNote("snooze", 1, alarmTime, 5);
		NoteAlert na = showAlert(id, 1);
		na.findViewById(R.id.snoozeButton).performClick();
		// The snooze counts from the alarm time, not from the click: 5 × 60000 = 300000 ms after
		// alarmTime.
		assertEquals(alarmTime + 5 * 60000, alarmFor(id).triggerAtTime);
		// A snoozed alarm stays switched on.
		assertEquals(1, note(id).getAlarmType());
	}

	@Test
	public void repeatingAlarmsAreSetAgainOnClose() {
		long alarmTime = System.currentTimeMillis() - 3600000;
		// daily, and half-yearly (it came back 6 minutes later)
		long daily = newNote("daily", (1 << 3) | 1, alarmTime, 0);
		showAlert(daily, 9).findViewById(R.id.closeButton).performClick();
		// The next trigger is one day later, with a tolerance of 3600000 ms (one hour) around
		// exactly 86400000 ms.
		assertEquals(alarmTime + 86400000L, alarmFor(daily).triggerAtTime, 3600000);
		assertEquals(9, note(daily).getAlarmType());

		// (6 << 3) | 1 = 48 + 1 = 49, the same value passed to showAlert.
		long halfYearly = newNote("half-yearly", (6 << 3) | 1, alarmTime, 0);
		showAlert(halfYearly, 49).findViewById(R.id.closeButton).performClick();
		Calendar expected = new GregorianCalendar();
		expected.setTimeInMillis(alarmTime);
		// Calendar.add handles month lengths, so the half-yearly trigger is compared exactly, with
		// no tolerance.
		expected.add(Calendar.MONTH, 6);
		assertEquals(expected.getTimeInMillis(), alarmFor(halfYearly).triggerAtTime);
	}

	@Test
	public void aCallClosesTheAlertAndHoldsBackAlarmsUntilItEnds() {
		long id = newNote("ring", 1, System.currentTimeMillis() - 60000, 0);
		NoteAlert na = showAlert(id, 1);
		// Set to true first so that clearing it by the call can be seen.
		NotificationService.keepPlaying = true;
		shadowOf((TelephonyManager) na.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(na.isFinishing());
		assertFalse(NotificationService.keepPlaying);

		// an alarm during the call is shown once the call has ended
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		Intent alert = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, app, NotificationService.class);
		alert.putExtra("EXTRA_ID", id);
		alert.putExtra("EXTRA_ALARM_TYPE", 1);
		// While the phone rings, the service starts no alert activity.
		assertNull(runNotificationService(alert));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Runs the runnables posted for up to 5 s after the call ends; the held-back alert is
		// started among them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(id, nextActivity().getLongExtra("EXTRA_ID", -1));
	}

	@Test
	public void snoozeCanBeSwitchedOnAgainAfterASaveWithoutIt() {
		// saving with snooze off stored 0 as the default, so switching it on gave 0 again
		Intent i = new Intent(app, ChooseAlarmActivity.class);
		i.putExtra("EXTRA_ID", 1L);
		i.putExtra("EXTRA_ALARM_TYPE", 1);
		i.putExtra("EXTRA_SNOOZE_INTERVAL", 0);
		// The first save stores a snooze of 0. The second activity starts from the same intent, so
		// switching snooze on must fall back to 10 minutes rather than to 0.
		Robolectric.buildActivity(ChooseAlarmActivity.class, i).setup().get().onSaveButtonClick(null);
		ChooseAlarmActivity ca = Robolectric.buildActivity(ChooseAlarmActivity.class, i).setup().get();
		((ToggleButton) ca.findViewById(R.id.toggleSnooze)).setChecked(true);
		// Lets the toggle's listeners run before saving.
		shadowOf(Looper.getMainLooper()).idle();
		ca.onSaveButtonClick(null);
		assertEquals(10, shadowOf(ca).getResultIntent().getIntExtra("EXTRA_SNOOZE_INTERVAL", 0));
	}

	@Test
	public void aCancelledPickerKeepsTheRingtoneAndAGoneOneGivesTheDefault() {
		String tone = "content://media/internal/audio/media/12";
		// Registering media info lets ShadowMediaPlayer play the tone, so it counts as playable.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo());
		Intent i = new Intent(app, ChooseAlarmActivity.class);
		i.putExtra("EXTRA_ID", 1L);
		i.putExtra("EXTRA_ALARM_TYPE", 2);
		i.putExtra("EXTRA_ALARM_SOUND", tone);
		ChooseAlarmActivity ca = Robolectric.buildActivity(ChooseAlarmActivity.class, i).setup().get();
		((Spinner) ca.findViewById(R.id.alarmMethod)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ca).receiveResult(shadowOf(ca).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		ca.onSaveButtonClick(null);
		// Type 2 and the old tone survive the cancelled picker.
		assertEquals(2, shadowOf(ca).getResultIntent().getIntExtra("EXTRA_ALARM_TYPE", 0));
		assertEquals(tone, shadowOf(ca).getResultIntent().getStringExtra("EXTRA_ALARM_SOUND"));

		// a stored ringtone that no longer plays gives the default sound (the list has no entry for it)
		i.putExtra("EXTRA_ALARM_SOUND", tone + "3");
		ca = Robolectric.buildActivity(ChooseAlarmActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ca.onSaveButtonClick(null);
		assertEquals(1, shadowOf(ca).getResultIntent().getIntExtra("EXTRA_ALARM_TYPE", 0));
	}

	@Test
	public void alertCopiesTheTextToTheClipboard() {
		long id = newNote("remember the milk", 0, 0, 0);
		NoteAlert na = showAlert(id, 0);
		na.findViewById(R.id.copyClipboardButton).performClick();
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("remember the milk", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(app.getString(R.string.textCopied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shakingShowsTheNextNote() {
		for (int n = 0; n < 3; n++)
			newNote("note " + n, 0, 0, 0);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		NoteAlert na = Robolectric.buildActivity(NoteAlert.class, new Intent(app, NoteAlert.class)).setup().get();
		// The alert opened without an EXTRA_ID starts at note index 1.
		assertEquals(1, na.currentNoteIndex);
		// the platform hands the same values array with each reading; the fifth one starts a new shake
		SensorEvent e = SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[3]).build();
		for (int i = 0; i < 5; i++) {
			// The loop writes 0, 20, 0, 20 and 0 for i = 0 to 4 into the one shared array.
			e.values[0] = i % 2 * 20;
			shadowOf(sm).sendSensorEventToListeners(e);
		}
		// After the shake the index has moved by one, from 1 to 2.
		assertEquals(2, na.currentNoteIndex);
	}

	/** The screen is unlocked with BugMe enabled: the pop-up NotificationService shows. */
	private NoteAlert bugMePopUp() {
		// apply writes asynchronously, but the in-memory preferences show the value at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableBugMe", true).apply();
		// The test expects the created service to react to ACTION_USER_PRESENT by starting
		// NoteAlert.
		Robolectric.buildService(NotificationService.class).create();
		while (nextActivity() != null);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown = nextActivity();
		assertEquals(NoteAlert.class.getName(), shown.getComponent().getClassName());
		// This extra marks the alert as the BugMe pop-up rather than an alarm.
		assertTrue(shown.getBooleanExtra("EXTRA_LIKE_BUGME", false));
		return Robolectric.buildActivity(NoteAlert.class, shown).setup().get();
	}

	@Test
	public void aChatNoteWithoutTextIsAnnouncedOnUnlock() {
		BotherMeNoteInfo note = ChatScreensTest.chatNote("0123456789abcdef0123456789abcdef", null, true, System.currentTimeMillis());
		Robolectric.buildService(NotificationService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Chat-note notifications use the id 13372344 plus the note id; for example, note 3 gives
		// 13372347.
		assertNotNull(shadowOf(nm).getNotification(13372344 + (int) note.getId()));
	}

	@Test
	public void bugMeShowsNotesOnUnlockAndTheQuestionSetsTheMode() {
		long id = newNote("bug me", 0, 0, 0);
		// the per-note question: "off" for this note
		NoteAlert na = bugMePopUp();
		((ToggleButton) na.findViewById(R.id.toggleButton)).setChecked(false);
		na.onOKButtonClick(null);
		// Switching the question off and pressing OK stores BugMe mode 2 for the note. The counter
		// goes from 0 to 1.
		assertEquals(2, note(id).getBugMeMode());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("singleNoteDontBugMeCounter", 0));
	}

	@Test
	public void aBugMePopUpTappedAwayLeavesAnAlarmStillAhead() {
		long tomorrow = System.currentTimeMillis() + 86400000L;
		BotherMeNoteInfo info = note(newNote("tomorrow", 1, tomorrow, 0));
		// BugMe mode 1 is saved before the alarm is set, so the note shows in the pop-up.
		info.setBugMeMode(1);
		DataAdapter da = new DataAdapter();
		da.open(false);
		da.updateBotherMeNote(info);
		da.close();
		BootReceiver.setAlarm(app, info);
		// Tapping the picture dismisses the pop-up. The alarm for tomorrow must keep its type, its
		// time and its scheduled trigger.
		bugMePopUp().findViewById(R.id.noteImageView).performClick();
		assertEquals(1, note(info.getId()).getAlarmType());
		assertEquals(tomorrow, note(info.getId()).getAlarmTime());
		assertEquals(tomorrow, alarmFor(info.getId()).triggerAtTime);
	}

	@Test
	public void pinnedNoteIsShownOnTopOfTheScreen() {
		long id = newNote("pinned", 0, 0, 0);
		NoteManagerActivity nm = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		while (nextService() != null);
		nm.onAlwaysOnTopClick(rowButton(nm, R.id.iconAlwaysOnTop));
		// The pinned id is stored in NoteIdList, and a fresh instance reads it back.
		assertTrue(new NoteIdList(app).containsId(id));
		Intent overlay = nextService();
		assertEquals("com.misatix.android.bothermenotes.ACTION_OVERLAY", overlay.getAction());

		// Makes Settings.canDrawOverlays report true for the service.
		ShadowSettings.setCanDrawOverlays(true);
		Robolectric.buildService(NotificationService.class, overlay).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		int overlays = 0;
		// Counts the views whose window type is at or above FIRST_SYSTEM_WINDOW, the range of
		// system-level windows. Exactly one such window is expected.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
			if (((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW)
				overlays++;
		assertEquals(1, overlays);
	}

	@Test
	public void aPinFromAnOldVersionIsKept() {
		// the id moved over from the old single-pin key was lost on the next read
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("showBotherMeNoteAlways", 7).apply();
		// The first instance moves the old single-pin key over; the second checks that the moved
		// id is still there on a fresh read.
		new NoteIdList(app);
		assertTrue(new NoteIdList(app).containsId(7));
	}

	@Test
	public void statusNotificationShowsTheNewestNoteUnlessDisabled() throws Exception {
		newNote("older", 0, 0, 0);
		newNote("newest", 0, 0, 0);
		// Both notes exist, and the status text must come from the one created last.
		Intent update = updateServiceStarts();
		assertEquals("com.misatix.android.bothermenotes.ACTION_UPDATE", update.getAction());
		assertEquals("newest", update.getStringExtra("EXTRA_TICKER_TEXT"));
		Robolectric.buildService(NotificationService.class, update).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The status notification uses the fixed id 13372342.
		Notification n = shadowOf(nm).getNotification(13372342);
		assertEquals("newest", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disableNotifications", true).apply();
		// With notifications disabled nothing reaches NotificationService, so the helper returns
		// null after its full 20 s wait.
		assertNull(updateServiceStarts());
	}

	/** Runs UpdateService ACTION_UPDATE and returns what it starts at NotificationService. */
	private Intent updateServiceStarts() throws Exception {
		while (nextService() != null);
		// The action is the bare "ACTION_UPDATE", not the package-prefixed form used for the other
		// services.
		Robolectric.buildService(UpdateService.class, new Intent("ACTION_UPDATE")).create().startCommand(0, 1);
		// the update runs on a thread of its own
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			Intent i = nextService();
			if (i != null && i.getComponent().getClassName().equals(NotificationService.class.getName()))
				return i;
		}
		return null;
	}

	@Test
	public void rebootSetsTheAlarmsAgain() {
		long time = System.currentTimeMillis() + 3600000;
		long id = newNote("after reboot", 1, time, 0);
		newNote("no alarm", 0, 0, 0);
		// Calls the receiver directly with the boot broadcast.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		// Only the note with an alarm is scheduled again.
		assertEquals(1, set.size());
		assertEquals(time, set.get(0).triggerAtTime);
		// The data string has the form timer:<id>,<type>,<sound>, and the sound part is empty
		// here.
		assertEquals("timer:" + id + ",1,", shadowOf(set.get(0).operation).getSavedIntent().getDataString());
		assertEquals(NotificationService.class.getName(), nextService().getComponent().getClassName());
	}

	@Test
	public void anotherSoundReplacesTheAlarm() {
		long id = newNote("ring", 1, System.currentTimeMillis() + 3600000, 0);
		BootReceiver.setAlarm(app, note(id));
		NoteManagerActivity nm = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		nm.onAlarmClick(rowButton(nm, R.id.iconAlarm));
		Intent chooser = shadowOf(nm).getNextStartedActivityForResult().intent;
		// the same alarm, only another sound chosen
		shadowOf(nm).receiveResult(chooser, Activity.RESULT_OK, new Intent(chooser).putExtra("EXTRA_ALARM_SOUND", "content://media/internal/audio/media/7"));
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		// Still one alarm, so the new sound replaced the old alarm rather than adding a second
		// one.
		assertEquals(1, set.size());
		assertEquals("timer:" + id + ",1,content://media/internal/audio/media/7", shadowOf(set.get(0).operation).getSavedIntent().getDataString());
	}

	@Test
	public void movingANoteToTopTakesItsAlarmAlong() {
		long time = System.currentTimeMillis() + 3600000;
		long id = newNote("alarmed", 1, time, 0);
		newNote("top", 0, 0, 0);
		BootReceiver.setAlarm(app, note(id));
		NoteManagerActivity nm = Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
		nm.MoveNoteToTop(id);
		// Moving to top gives the note a new row id, taken here from the newest note.
		long newId = new DataAdapter().getLastBotherMeNote().getId();
		List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
		assertEquals(1, set.size());
		// The single alarm now carries the new id, so no alarm is left on the old one.
		assertEquals("timer:" + newId + ",1,", shadowOf(set.get(0).operation).getSavedIntent().getDataString());
	}
}
