/*
 * Runs the app's main screen: a list of notes read from the note database, where each row has a
 * collapsible bar of action buttons, and a side drawer that lists chats and fixed entry rows.
 * Child screens such as editors, the alarm chooser, contact and image pickers, the wallpaper
 * screen and other apps' flag replies all report back through onActivityResult, which branches on
 * the request code. Static fields such as isPaused, openSubrowId, alwaysOnTopIds, msg and
 * myHandler are shared by the broadcast receivers, posted runnables and background threads. The
 * isPaused guard makes the main bodies of onResume and onPause run once per cycle, even when they
 * are called directly. Sending a note over Bluetooth runs on ConnectThread, and export, import and
 * the importables check run as AsyncTasks.
 */
package com.misatix.android.bothermenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;

import com.misatix.android.bothermenotes.DataAdapter.BotherMeNoteInfo;

public class NoteManagerActivity extends ListActivity {
	/**
	 * Id of the note returned by getLastBotherMeNote, refreshed by each fillData call.
	 * onOpenSubRow sets the move-to-top icon only for rows with a different id, so the top row
	 * never shows that button. The value stays -1 until the first fillData call.
	 */
	private static long topNoteId = -1;

	/**
	 * Cursor that fillData hands to the list adapter. onPause closes and clears it, and fillData
	 * closes the adapter's previous cursor before it assigns a new one.
	 */
	private Cursor mNotesCursor = null;
	/**
	 * Id of the row whose button bar is open. -1 means none has been chosen yet, so newView claims
	 * the next row it inflates. -2, set when the user closes a row, means none is open and keeps
	 * newView from opening one on its own.
	 */
	private static long openSubrowId = -1;
	/**
	 * View that currently shows the open button bar. fillData clears it because rows are rebound
	 * and recycled after a reload, and bindView sets it again for the matching id.
	 */
	private static View openSubrowView;
	
	/**
	 * Set in the request-3127 branch of onActivityResult when another app's reply for the named
	 * flag file contains data. Each new round of requests resets all of them.
	 */
	private boolean mEnabledByOther = false;
	private boolean mStartedByOther = false;
	private boolean mExportedByOther = false;
	/**
	 * True when the drawer's enable row started the request round. When the last reply arrives,
	 * this decides whether direct communication is switched on, or App.mUseDirectCommunication is
	 * only recomputed.
	 */
	private boolean mSharedPrefsUserTriggered = false;
	/**
	 * While true, the next connectivity broadcast is consumed and the flag cleared. This keeps the
	 * broadcast that follows a request round from starting another round at once.
	 */
	private boolean mIgnoreStickyNetworkChangeBroadcasts = false;
	/**
	 * Number of other-app replies still expected. The first request's return value is doubled
	 * because the second request, for the Started flag, is taken to reach the same apps. If one
	 * other app answers, the value is 2 and two replies bring it to 0.
	 */
	private int mOpenRequests = 0;
	/**
	 * Set by CheckForImportablesTask, and by ExportNotesTask once it writes a note.
	 * onPrepareOptionsMenu reads both to show the export and import items.
	 */
	private static boolean exportIsPossible = false;
	private static boolean thereAreImportables = false;
	/**
	 * Note that a chosen or captured image should be attached to. The image branches pass it to
	 * CropImageActivity as EXTRA_ID and reset it. -1 means no EXTRA_ID is passed.
	 */
	private static long idOfNoteToAddImageTo = -1;
	/**
	 * Starts as true so that the first onResume runs its guarded body. It is static, so every
	 * instance of the activity shares it.
	 */
	static boolean isPaused = true;
	private DataAdapter mDataAdapter;
	BluetoothAdapter mBluetoothAdapter;
	/**
	 * Single listening Bluetooth thread shared by all instances. onResume and the Bluetooth state
	 * receiver create it only while it is null, and drop it again if its server socket could not
	 * be made.
	 */
	private static BluetoothAcceptThread mAcceptThread;
	private BluetoothDevice btDevice;
    private SharingManager shareMan;
    private BroadcastReceiver mBlueSearchReceiver = null;
    /**
     * The no-argument Handler binds to the looper of the thread that loads this class. Background
     * threads and receivers post their UI work through it.
     */
    static Handler myHandler = new Handler();
    /**
     * Text that toastFromExtern shows. It is read when the runnable runs, so a later assignment
     * before that run replaces the text.
     */
    static String msg = null;
    /**
     * Note whose alarm button was pressed. It is kept here across the calendar permission request
     * so that alarmThisNote can run from onRequestPermissionsResult.
     */
    DataAdapter.BotherMeNoteInfo noteToAlarm;
    /**
     * 32-character userid that onSelfieCheckNew uses. It is kept because that method may run again
     * after permission request 78946127.
     */
    String useridForNewSelfie;
    /**
     * Type and sound of the note's alarm as they were when the alarm chooser opened. alarmThisNote
     * stores them, and the request-1776 branch compares them with the new choice.
     */
    static int oldAlarmType;
    /**
     * True when the network was lost, and at start. The next connection, or the next finished
     * request round, then starts the contact sync and XMPP once and clears it.
     */
    static boolean mRestartXMPP = true;
    static String oldAlarmSound;
    /**
     * Time of the last automatic button-bar scroll. animateButtonRow uses it to scroll at most
     * once every 8 seconds.
     */
    static long lastScrollTime;
    /**
     * Ids of notes pinned to stay on top. onResume creates the list or reloads it from
     * preferences, and the pin icon, overlay service starts, moves and deletes all consult it.
     */
    static private NoteIdList alwaysOnTopIds = null;
    
    /**
     * Handles three app-internal actions that onResume registers for. The show and hide actions
     * toggle the title progress spinner, and a received Bluetooth note hides it and reloads the
     * list through fillFromExtern.
     */
    private BroadcastReceiver mBlueReceiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("NoteManagerActivity", "mBlueReceiveReceiver.onReceive(): " + action);
            if(action.equals("com.misatix.android.bothermenotes.EXTERNAL_PROGRESS_SHOW")) {
            	setProgressBarIndeterminateVisibility(true);
            } else if(action.equals("com.misatix.android.bothermenotes.EXTERNAL_PROGRESS_HIDE")) {
            	setProgressBarIndeterminateVisibility(false);
            } else if(action.equals("com.misatix.android.bothermenotes.BLUETOOTH_NOTE_RECEIVED")) {
            	setProgressBarIndeterminateVisibility(false);
            	myHandler.post(fillFromExtern);
            }
        }
    };
    
	/**
	 * Id of a newly created note. bugWithBugMe sets it, and when the editor returns without
	 * cancelling, an ACTION_ALERT with EXTRA_LIKE_BUGME is sent for it and it is reset to 0.
	 */
	static long askForBugMeId = 0;
	/**
	 * Shows msg as a long toast and shows it again on each timer tick, so the message stays on
	 * screen longer than one toast. Nothing is shown while msg is null.
	 */
	static Runnable toastFromExtern = new Runnable() {
        public void run() {
        	if(msg != null) {
        		final Toast toast = Toast.makeText(App.getContext(), msg, Toast.LENGTH_LONG);
        		toast.show();
        		// With a 4000 ms span and a 1000 ms step, onTick runs about once a second and
        		// onFinish runs once at the end. Each call re-shows the same toast.
        		new CountDownTimer(4000, 1000) {
        		    public void onTick(long millisUntilFinished) {toast.show();} //this will be called every second
        		    public void onFinish() {toast.show();}
        		}.start();
        	}
        }
    };

	/**
	 * These three values rate-limit contact sync and XMPP start. The sync runs only when more than
	 * mThresholdTime, 10000 ms, has passed since the last one. If the last sync was at 0, a call
	 * at 8000 is skipped and mRestartXMPP stays true, so a call at 12000 syncs.
	 */
	long mLastTimeofCall = 0;
	long mLastTimeofUpdate = 0;
	long mThresholdTime = 10000;
	
    /**
     * Handles two kinds of broadcast. A Bluetooth adapter state change restarts the accept thread,
     * and a connectivity change either starts a round of other-app flag requests or marks XMPP for
     * restart.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) { // bluetooth is switched on or off
				int bstate = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,BluetoothAdapter.ERROR);
				// While the adapter is turning off or on, the old listening socket is not used, so
				// the thread is interrupted and dropped.
				if((bstate == BluetoothAdapter.STATE_TURNING_OFF || bstate == BluetoothAdapter.STATE_TURNING_ON) && mAcceptThread != null && mAcceptThread.isAlive()) {
					mAcceptThread.interrupt();
					mAcceptThread = null;
				}
				// Once the adapter is on, a fresh accept thread is made. It starts only if its
				// server socket could be created.
				if(bstate == BluetoothAdapter.STATE_ON) {
					mAcceptThread = new BluetoothAcceptThread();
					if(mAcceptThread.mmServerSocket != null)
						mAcceptThread.start();
					else
						mAcceptThread = null;
				}
			} else {
				// Consumes exactly one broadcast after a request round, then lets later ones
				// through.
				if(mIgnoreStickyNetworkChangeBroadcasts) {
					mIgnoreStickyNetworkChangeBroadcasts = false;
				} else {
					ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					if(cm != null) {
						NetworkInfo ni = cm.getActiveNetworkInfo();
						if(ni!=null && ni.isConnected()) {
							// When connected, the categories are refreshed, all reply flags are
							// reset, and the other apps are asked for their Enabled and Started
							// flags.
							TemplateManager.actualizeCategories(context);
							mEnabledByOther = false;
							mStartedByOther = false;
							mExportedByOther = false;
							mSharedPrefsUserTriggered = false;
							mIgnoreStickyNetworkChangeBroadcasts = true;
							mOpenRequests = 2*(XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "NOSAPPSXMPPEnabled", false));
							XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "NOSAPPSXMPPStarted", false);
							// A count of 0 means no replies are pending, so the rate-limited sync
							// below runs right away without waiting for request 3127.
							if(mOpenRequests == 0) {
								//All immediate requests are leveled out. We did not yet get data from the SharedPreferences.
								//Use default until then.
								App.mUseDirectCommunication = true;
								if(mRestartXMPP) {
									mLastTimeofCall = System.currentTimeMillis();
									if(mLastTimeofCall - mLastTimeofUpdate > mThresholdTime) {
										mLastTimeofUpdate = System.currentTimeMillis();
										Log.d("NoteManagerActivity", "mNetworkStateReceiver: onReceive() -> XMPPTransfer.SyncContactsAndStartXmpp");
										XMPPTransfer.writeToLogFile("NoteManagerActivity mNetworkStateReceiver: onReceive() -> XMPPTransfer.SyncContactsAndStartXmpp\n");
										XMPPTransfer.SyncContactsAndStartXmpp(false);
										mRestartXMPP = false;
									}
								}
							}
						}
						else {
							// When the connection is lost, the next connection restarts XMPP, and
							// an unavailable presence is sent if a connection object still exists.
							// Send errors are only printed.
							mRestartXMPP = true;
							AbstractXMPPConnection theconn = App.XMPPGlobals.getXMPPConnection();
							if(theconn != null) {
								try {
									theconn.sendStanza( new Presence(Presence.Type.unavailable) );
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// The menu is rebuilt because onPrepareOptionsMenu checks the connection
						// for one of its items.
						invalidateOptionsMenu();
					}
				}
			}
		}
	};
	/**
	 * List adapter that fills each note row from the cursor: date, cleaned text, preview image,
	 * pin and alarm icons, and the open or closed button bar.
	 */
	private class BotherMeNoteCursorAdapter extends SimpleCursorAdapter {

		public BotherMeNoteCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Log.d("NoteManager$BNCA","bindView()");
			TextView dateText = (TextView) view.findViewById(R.id.noteManagerRowDate);
			TextView text = (TextView) view.findViewById(R.id.noteManagerRowText);
			ImageView image = (ImageView) view.findViewById(R.id.noteManagerRowImage);
			
			// Preview loading is posted to myHandler, so decoding or rendering the image runs
			// after bindView has returned instead of inside it.
			DataAdapter.BotherMeNoteInfo bmn = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);

			myHandler.post(new ImRunnable(image, bmn));
			dateText.setText(DateUtils.formatDateTime(context, bmn.getCreationTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
			String s = bmn.getText(); 
			if(s == null)
				s = "";
			text.setTextSize(18);
			// Each [emo_...] tag, then each colon emoji string from EmojiSupport, is replaced by
			// the single character with code point 9786, a smiley face. For example, "Hi
			// [emo_smile]" becomes "Hi" followed by one smiley.
			s = s.replaceAll("\\[emo_\\w*\\]", String.valueOf(Character.toChars(9786)));
			for(String colon : EmojiSupport.mEmoColonStrings)
				s = s.replaceAll(colon, String.valueOf(Character.toChars(9786)));
			text.setText(s);
			// The note is stored as the row's tag. The click handlers reach it by walking up from
			// the pressed button to this row.
			view.setTag(bmn);
			ImageView pin = (ImageView) view.findViewById(R.id.pin);
			pin.setVisibility(NoteManagerActivity.alwaysOnTopIds.containsId(bmn.getId()) ? View.VISIBLE : View.INVISIBLE);
			ImageView alarm = (ImageView) view.findViewById(R.id.alarmclock);
			// The alarm icon shows for any alarm type above 0. Its image is the snooze picture
			// once the alarm time has passed, and the alarm clock picture while it is still ahead.
			alarm.setVisibility( bmn.getAlarmType() > 0 ? View.VISIBLE : View.INVISIBLE );
			long rightNow = System.currentTimeMillis();
			if(bmn.getAlarmTime() < rightNow)
				alarm.setImageResource(R.drawable.snooze);
			else
				alarm.setImageResource(R.drawable.alarmclock);
			// Rows are recycled, so the button bar has to be opened or closed again on every bind
			// to match openSubrowId, whatever state the recycled view had before.
			if(openSubrowId == bmn.getId()) {
				onOpenSubRow(view);
				openSubrowView = view;
				animateButtonRow(view);
			}
			else
				onCloseSubRow(view);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.note_manager_subrow, parent, false);
			DataAdapter.BotherMeNoteInfo bmn= DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
			v.setTag(bmn);
			// When no row has been chosen yet (-1), the first row inflated becomes the open one. A
			// value of -2 blocks this.
			if(openSubrowId == -1 || openSubrowId == bmn.getId())
				openSubrowId = bmn.getId();
			return v;
		}

		/**
		 * Loads a note's preview into its row image. A saved preview file is used when it was
		 * modified within the last 24 hours, or when an expiration time is set and the file is
		 * newer than it. Otherwise the note is rendered again and saved. For example, a file
		 * written 30 hours ago for a note with expiration 0 is rendered again.
		 */
		class ImRunnable implements Runnable
		{
	        ImageView imageView;
	        DataAdapter.BotherMeNoteInfo info;

	        ImRunnable(ImageView iv, DataAdapter.BotherMeNoteInfo bmn)
	        {
	        	imageView = iv;
	        	info = bmn;
	        }

	        @Override
	        public void run()
	        {
	        	FileInputStream fi = null;
	        	Bitmap previewBitmap = null;
	        	String filename = DataAdapter.getPreviewFileName(info.getId());
	        	try
	        	{
	        		File previewFile = mDataAdapter.getFileStreamPath(filename);
	        		if(System.currentTimeMillis() - previewFile.lastModified() < 24L * 60L * 60L * 1000L
	        			|| (info.getExpirationTime() > 0L && previewFile.lastModified() > info.getExpirationTime()))
	        		{
	        			// less than a day old, or newer than the expiration time. Use it!
		        		fi = mDataAdapter.openFileInput(filename);
		        		previewBitmap = BitmapFactory.decodeStream(fi);
	        		}
	        	}
	        	catch (Throwable t)
	        	{
	        		// Any failure to find or decode the file is logged here, which leaves
	        		// previewBitmap null so the slower rendering path below runs.
	        		Log.w("NoteManager$BNCA", String.format("Preview file not found: \"%s\".", filename));
	        	}
	        	finally
	        	{
	        		if(fi != null)
	        		{
	        			try
	        			{
	        				fi.close();
	        			}
	        			catch (IOException e) {}
	        		}
	        	}

	            if(previewBitmap == null)
	            {
	            	Log.w("NoteManager$BNCA", String.format("Failed to load preview file: \"%s\", falling back to slow method.", filename));
	            	previewBitmap = DrawingHelpers.renderAndSaveNoteAndPreview(NoteManagerActivity.this, mDataAdapter, info);
	            }

	            // If rendering also failed, the generic sticky-note icon is shown.
	            if(previewBitmap != null)
	            	imageView.setImageBitmap(previewBitmap);
	            else
	            	imageView.setImageResource(R.drawable.sticky_note_icon);

	            // The references are cleared after one run, so the runnable does not keep the row
	            // view or note alive.
	            imageView = null;
	            info = null;
	        }
		}
	}

	/**
	 * Posted 100 ms after the window attaches. It opens the options menu once, then stores false
	 * so it never opens it again. While the activity is paused it does nothing.
	 */
	private Runnable autoMenu = new Runnable() {
		public void run() {
			if(isPaused)
				return;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
			boolean autoOpen = prefs.getBoolean("autoOpenMainOptions", true);
			if( autoOpen) {
				openOptionsMenu();  
				prefs.edit().putBoolean("autoOpenMainOptions", false).apply();
			}
		}
	};
	/**
	 * Marks the activity as paused so the guarded body of onResume runs again and reloads the list
	 * and drawer. The receivers that body registers are unregistered first, as onPause does.
	 */
	private Runnable fillFromExtern = new Runnable() {
        public void run() {
        	// When the activity is already paused, onPause has unregistered the receivers.
        	// Unregistering one that is not registered throws, and that is swallowed here.
        	if(!isPaused) {
        		try {
        			unregisterReceiver(mNetworkStateReceiver);
        			unregisterReceiver(mBlueReceiveReceiver);
        		} catch (RuntimeException e) {}
        	}
        	isPaused = true;
            onResume();
        }
    };
	
	// the following stuff for transfer via bluetooth
    boolean showIndeterminateProgress = false;
    /**
     * Reads showIndeterminateProgress when it runs, so ConnectThread sets the flag and then posts
     * this runnable to change the spinner on the handler's thread.
     */
    private Runnable progressFromExtern = new Runnable() {
        public void run() {
            NoteManagerActivity.this.setProgressBarIndeterminateVisibility(showIndeterminateProgress);
        }
    };
    
    /**
     * Writes the enabled flag and removes the disabled flag. If no phone number is registered yet,
     * the user is asked for one. Otherwise the app's launch intent is started and the process
     * exits, so the app starts again under the new setting.
     */
    void EnableDirectCommunication()
    {
		XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
		XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
		if(XMPPPhonenumber.ReadPhonenumber().equals(""))
			XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
		else
		{
			Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(restartIntent);
			System.exit(0);
		}
    }
    /**
     * Shown when a Bluetooth connection fails. On OK, a bond-state receiver is registered before
     * removeBond is called. Once the bond reaches NONE, createBond is called. Once it reaches
     * BONDING, the code waits 666 ms and starts a new ConnectThread to the device. Registering
     * first makes sure the first bond change is seen.
     */
    private Runnable askForBlueUnRePair = new Runnable() {
        public void run() {
        	AlertDialog.Builder rePairDialog = new AlertDialog.Builder(NoteManagerActivity.this)
            .setTitle(R.string.app_name)
            .setMessage(R.string.bluetoothRepair)
            .setNegativeButton(android.R.string.no, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            	@Override
                public void onClick(DialogInterface arg0, int arg1) {
            		try {
        				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        				filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        				filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        				mBlueSearchReceiver = new BroadcastReceiver() {
        		            @Override
        					public void onReceive(Context context, Intent intent) {
        		                String action = intent.getAction();
        		                Log.d("NoteManagerActivity", "onReceive(): " + action);
        		                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        		                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
        						if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        		                {
        							try {
        								if(bondState == BluetoothDevice.BOND_NONE)
        								{
        									// Both bond calls are looked up by name and invoked by
        									// reflection. Any failure is only logged.
        									Method m = btDevice.getClass().getMethod("createBond", (Class[]) null);
                							m.invoke(btDevice, (Object[]) null);
        								}
        								else if(bondState == BluetoothDevice.BOND_BONDING)
        								{
    										Thread.sleep(666);
        		                			ConnectThread cThread = new ConnectThread(device);
        		                			cThread.start();
        								}
        							} catch (Exception e) {
        								Log.d("NoteManagerActivity", "askForBlueUnRePair().onReceive(): " + e);
        							}
        		                }
        		            }
        		        };
        		        registerReceiver(mBlueSearchReceiver, filter);
        			
        				Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            			m.invoke(btDevice, (Object[]) null);
        				
                    } catch (Exception e1) {
                       	Log.d("NoteManagerActivity", "askForBlueUnRePair(): " + e1);
                       	// A failed service lookup gets a message saying the receiver needs the
                       	// app. Any other error shows its text.
                       	if("Service discovery failed".equals(e1.getMessage()))
                       		msg = getResources().getString(R.string.error) + ": " + getResources().getString(R.string.receiverNeedsApp);
                       	else
                       		msg = getResources().getString(R.string.error) + ": " + e1;
                   		myHandler.post(toastFromExtern);
                    }
                }
            });
        	rePairDialog.create().show();
        }
    };
    
    /**
     * Sends one note to a paired device over an insecure RFCOMM socket for a fixed service UUID.
     * The constructor makes the socket, run connects and sends, and cancel closes the socket.
     */
    class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final UUID MY_UUID = UUID.fromString("2617e950-1f67-11e2-81c1-0800200c9a66");
     
        @SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {
        	Log.d("NoteManagerActivity", "ConnectThread()");
            mmSocket = null;
        	btDevice = device;
            // On Android 12 and later, without BLUETOOTH_CONNECT, the permission is requested and
            // mmSocket stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(NoteManagerActivity.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            	requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 12345);
            else
				try {
					mmSocket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				} catch (IOException e) {
					Log.d("NoteManagerActivity", "createInsecureRfcommSocketToServiceRecord failed: " + e);
            		msg = getResources().getString(R.string.error) + ": " + e;
            		myHandler.post(toastFromExtern);
				}
        }
        
        /**
         * Sends the note in this order: its own version code as two bytes, high then low, then the
         * peer's two bytes are read. Then the note record follows, then each attached file as an
         * 8-byte length and its bytes, and finally one byte is read back before the streams close.
         * For version 300, the bytes 1 and 44 are written, and the peer rebuilds 1*256 + 44 = 300.
         */
        void SendBlueMessage()
        {
        	showIndeterminateProgress = true;
            myHandler.post(progressFromExtern);
        	OutputStream os;
			try {
				os = mmSocket.getOutputStream();
				InputStream is = mmSocket.getInputStream();
				int myVer = 0;
				try {
					myVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					Log.d("NoteManagerActivity", "getPackageInfo() failed");
				}
				os.write(myVer >> 8);
				os.write(myVer & 0xFF);
				int otherVer = (is.read() << 8) + is.read();
				// A newer peer only triggers a warning and the send goes on. An older peer with
				// version below 128 stops the send.
				if(myVer != otherVer) {
					if(myVer < otherVer) {
						msg = getResources().getString(R.string.transferToNewer);
			    		myHandler.post(toastFromExtern);
					} else if(otherVer < 128) {
						msg = getResources().getString(R.string.transferToOlder);
			    		myHandler.post(toastFromExtern);
			    		showIndeterminateProgress = false;
			            myHandler.post(progressFromExtern);
			            cancel();
			            return;
					}
				}
				
		    	DataAdapter dataAdapter = new DataAdapter();
		    	dataAdapter.open(false);
				DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(SharingManager.mNoteIdToSend);
				// The pending id is consumed here, so the same request cannot send it a second
				// time.
				SharingManager.mNoteIdToSend = 0;
				int hisAlarmType = info.getAlarmType();
				long hisAlarmTime = info.getAlarmTime();
				String alarmSound = info.getAlarmSound();
				// The alarm fields are cleared before writing, so the receiver does not get the
				// sender's alarm. They are put back afterwards, and the stored note also gets an
				// auto-delete time of 0.
				info.setAlarmType(0);
				info.setAlarmTime(0);
				info.setAlarmSound(null);
				info.setSentTime(System.currentTimeMillis());
				info.WriteToStream(os);
				Log.d("NoteManagerActivity", "BotherMeNoteInfo sent via bluetooth!");
				os.flush();
				info.setAlarmType(hisAlarmType);
				info.setAlarmTime(hisAlarmTime);
				info.setAlarmSound(alarmSound);
				info.setAutoDeleteTime(0);
				dataAdapter.updateBotherMeNote(info);
				dataAdapter.close();
				byte[] buffer = new byte[8192];
				if(info.hasDrawing()) {
					File drawingFile = mDataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(info.getId()));
					long mImageBytes = drawingFile.length();
					Log.d("NoteManagerActivity","drawing bytes to send: 8 + " + mImageBytes);
					// ByteBuffer writes in big-endian order by default, so the receiver reads the
					// length as a big-endian long, most significant byte first. A 1000-byte
					// drawing is sent as seven zero bytes, then 3, then 232, followed by the 1000
					// bytes.
					ByteBuffer fileLengthBuffer = ByteBuffer.allocate(8);
					fileLengthBuffer.putLong(mImageBytes);
					os.write(fileLengthBuffer.array());
					FileInputStream fi = mDataAdapter.openDrawingFileInput(info.getId());
					while(true) {
						int res = fi.read(buffer);
						if(res == -1)
							break;
						os.write(buffer, 0, res);
						os.flush();
					}
					fi.close();
					Log.d("NoteManagerActivity", "drawingdata sent via bluetooth!");
				}
				if(info.hasPhoto()) {
					File photoFile = mDataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(info.getId()));
					long mImageBytes = photoFile.length();
					Log.d("NoteManagerActivity","photo bytes to send: 8 + " + mImageBytes);
					ByteBuffer fileLengthBuffer = ByteBuffer.allocate(8);
					fileLengthBuffer.putLong(mImageBytes);
					os.write(fileLengthBuffer.array());
					FileInputStream fi = mDataAdapter.openPhotoFileInput(info.getId());
					while(true) {
						int res = fi.read(buffer);
						if(res == -1)
							break;
						os.write(buffer, 0, res);
						os.flush();
					}
					fi.close();
					Log.d("NoteManagerActivity", "photodata sent via bluetooth!");
				}
				// Blocks until the receiver sends one byte, which confirms it has read everything
				// before the streams close.
				is.read();
				is.close();
				os.close();
	    		msg = getResources().getString(R.string.saved);
	    		myHandler.post(toastFromExtern);
			} catch (IOException e) {
				Log.d("NoteManagerActivity", "IOException: " + e);
        		msg = getResources().getString(R.string.error) + ": " + e;
        		myHandler.post(toastFromExtern);
			}
    		showIndeterminateProgress = false;
            myHandler.post(progressFromExtern);
        }
     
        /**
         * On Android 12 and later without BLUETOOTH_SCAN, only the permission is requested.
         * Otherwise the thread connects, and on success sends and closes. On failure it offers to
         * re-pair through the UI thread.
         */
        @SuppressLint("NewApi")
		public void run() {
        	Log.d("NoteManagerActivity", "ConnectThread::run()");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(NoteManagerActivity.this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
            	requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN}, 23456);
            else {
            	// Cancel discovery because it will slow down the connection
            	if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
            		mBluetoothAdapter.cancelDiscovery();
            	try {
	                mmSocket.connect();
	            } catch (Exception e) {
	            	Log.d("NoteManagerActivity", "mmSocket.connect failed in ConnectThread::run: " + e);
	                // Unable to connect; offer to re-pair the devices
	                myHandler.post(askForBlueUnRePair);
	                return;
	            }
	            SendBlueMessage();
	            cancel();
            }
        }
     
        /**
         * Closes the socket and also drops the bond-state receiver that the re-pair dialog
         * registered. Errors are only logged, and mmSocket is always cleared.
         */
        public void cancel() {
            Log.d("NoteManagerActivity", "ConnectThread::cancel()");
            try {
                mmSocket.close();
		    	if(mBlueSearchReceiver != null) {
		    		unregisterReceiver(mBlueSearchReceiver);
		    		mBlueSearchReceiver = null;
		    	}
            } catch (Exception e) {
            	Log.d("NoteManagerActivity", "Exception: " + e);
            }
            mmSocket = null;
        }
    }
    // End of stuff for transfer via bluetooth..........
    
	void pickContact(int requestcode, boolean allowGroups)
	{
		// Create a new Intent to pick a contact
		Intent intent = new Intent(this, ContactPickerActivity.class);
		// The picker returns a "contact_data" array, which onActivityResult handles under the
		// given request code. allow_groups tells it whether chat groups may be chosen.
		intent.putExtra("allow_groups", allowGroups);
		startActivityForResult(intent, requestcode);
	}
	
	/**
	 * Deletes every note whose message group starts with the userid, walking the notes from last
	 * to first in sentTime order. If a delete fails, the drawer is not refilled. In every case the
	 * contact's field 15, which startChatWith reads as the chat PIN, is cleared.
	 */
	void deleteChat(String userid)
	{
    	DataAdapter dataAdapter = new DataAdapter();
    	dataAdapter.open(true);
    	Cursor mNotesCursor = dataAdapter.fetchAllBotherMeNotes(null, "sentTime");
	    boolean alldeleted = true;
		if (mNotesCursor != null) 
		{
			// If there are no notes, moveToLast returns false and the loop is skipped. Otherwise
			// it walks backwards until the cursor is before the first row.
			if(mNotesCursor.moveToLast())
			while (true) {
				if (mNotesCursor.isBeforeFirst())
					break;
				DataAdapter.BotherMeNoteInfo infoRecord = DataAdapter.createBotherMeNoteInfoFromCursor(mNotesCursor);
				if (infoRecord != null) {
					if (userid != null && infoRecord.getMsgGroup() != null && infoRecord.getMsgGroup().startsWith(userid))
						alldeleted &= DataAdapter.DeleteNote(infoRecord.getId());
				}
				mNotesCursor.moveToPrevious();
			}
			mNotesCursor.close();
		}
		dataAdapter.close();
		if(alldeleted)
			mDrawerHasActivateItem = ChatViewActivity.fillDrawer(this, mDrawerList, mGroupTitles);
		XMPPTransfer.updateXMPPContactInDBbyUserid(userid, "", 15);
	}
	/**
	 * Opens the chat with a user. If the contact has a PIN in field 15, a dialog asks for it
	 * first. A correct entry stores currentChatWith, finishes this screen and opens the chat. A
	 * wrong entry shows a retry toast.
	 */
	@SuppressLint("InlinedApi")
	void startChatWith(final String userid)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
		final Intent chatviewIntent = new Intent(NoteManagerActivity.this,ChatViewActivity.class);
		chatviewIntent.putExtra("EXTRA_CHAT_WITH", userid);  
		final String correctPIN = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
		if(correctPIN != null && correctPIN.length() != 0)
		{
			final EditText input = new EditText(NoteManagerActivity.this);
	    	final AlertDialog.Builder pinDialog = new AlertDialog.Builder(NoteManagerActivity.this)
	        .setTitle(getString(R.string.enterPinTitle))
	        .setMessage(getString(R.string.enterPinMessage))
	        .setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            	String enteredPIN = input.getText().toString();
	            	if(enteredPIN.length() == 4 && enteredPIN.equals(correctPIN))
	            	{
	            		prefs.edit().putString("currentChatWith",userid).apply();
	        			finish();
						startActivity(chatviewIntent);
	            	}
	            	else
	            		XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
	            	try {
	                    arg0.dismiss();
	                } catch(Exception e) {}
	            }
	        });
	    	input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	    	pinDialog.setView(input);
	    	final AlertDialog alert = pinDialog.create();
	    	input.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {
		            String enteredPIN = input.getText().toString();
		            // OK is enabled only while the entry equals the stored PIN and is 4 or 0
		            // characters long. With a non-empty PIN, this means a matching 4-digit entry.
		            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enteredPIN.equals(correctPIN) && (enteredPIN.length() == 4 || enteredPIN.length() == 0) );
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    public void onTextChanged(CharSequence s, int start, int before,int count) {}
			});
	    	alert.show();
		}
		else
		{
           	prefs.edit().putString("currentChatWith",userid).apply();
			finish();
			startActivity(chatviewIntent);
		}
	}
    /**
     * mGroupTitles holds one entry per drawer row, including the fixed rows.
     * mDrawerHasActivateItem is what fillDrawer returns, true when the extra enable row is shown
     * at position 0.
     */
    private ActionBarDrawerToggle mDrawerToggle = null;
    ArrayList<ChatGroup> mGroupTitles = new ArrayList<ChatGroup>();
    ListView mDrawerList = null;
    boolean mDrawerHasActivateItem = false;
    
	@SuppressLint({"NewApi", "WorldReadableFiles", "InflateParams"})
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters: an ACTION_EDITNOTE intent opens the editor first, then the window feature
		// is requested before setContentView, and then the drawer, the list and the Bluetooth
		// setup follow.
		super.onCreate(savedInstanceState);
		Log.d("NoteManagerActivity","onCreate()");
		mDataAdapter = new DataAdapter();
		
		Intent intent = getIntent();
		if(intent != null) {
			String action = intent.getAction();
			if(action != null) {
				if(action.equals("ACTION_EDITNOTE"))
				{
					Bundle extras = intent.getExtras();
					if(extras != null)
					{
						long id = extras.getLong("EXTRA_ID", -1);
						// EXTRA_ID -1 means open the most recent note. The editor opens only when
						// a positive id results.
						if(id == -1)
						{
					    	mDataAdapter.open(true);
							final DataAdapter.BotherMeNoteInfo last = mDataAdapter.getLastBotherMeNote();
							mDataAdapter.close();
							if(last != null)
								id = last.getId();
						}
						if(id > 0)
							onListItemClick(null, null, 0, id);
					}
				}
			}
		}

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // this must be called before setContentView
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
		if(App.mUseDirectCommunication)
		{
			XMPPTransfer.AskForMobileDataConnection(this, false);
			// A chat remembered in currentChatWith reopens directly, but only when it has no PIN.
			// Otherwise the normal list screen loads.
			String currentChatWith = prefs.getString("currentChatWith", null);
			if(currentChatWith != null)
			{
				String pin = XMPPTransfer.getStringFromContactDBbyUserid(currentChatWith, 15);
				if(pin == null || pin.length() == 0)
				{
					final Intent chatviewIntent = new Intent(NoteManagerActivity.this,ChatViewActivity.class);
					chatviewIntent.putExtra("EXTRA_CHAT_WITH", currentChatWith);
					finish();
					startActivity(chatviewIntent);
					return;
				}
			}
			if(XMPPPhonenumber.ReadPhonenumber().equals(""))
			{
				// The counter goes up on each creation while no phone number is set. The prompt
				// appears at counts 0, 5, 10 and so on, so on the 1st, 6th and 11th time.
				int nagAtMe = prefs.getInt("botherToRegisterCount", 0);
	        	prefs.edit().putInt("botherToRegisterCount", nagAtMe+1).apply();
				if((nagAtMe % 5) == 0) // bother only every 5th time
					XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
			}
		}
		try {
			PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		} catch (Exception e) {
			Log.d("NoteManagerActivity","onCreate().setDefaultValues() " + e);
		}
        setContentView(R.layout.note_manager);
        shareMan = new SharingManager(this);

    	DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setLongClickable(true);
        mDrawerList.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					// Rows past the fixed ones are chats; the fixed rows shift down by one while the
					// 'enable' row is shown. mGroupTitles is indexed by the drawer position,
					// so it must also hold entries for the fixed rows.
					int XMPPstate = mDrawerHasActivateItem ? 1 : 0;
					// With the enable row shown, positions 0 to 3 are fixed and chats start at 4.
					// Without it, chats start at 3.
					if(position > 2 + XMPPstate)
					{
						final IconContextMenu besMenu = new IconContextMenu(NoteManagerActivity.this);
						besMenu.addItem(R.string.delete, R.drawable.delete, 2377001);
						final ChatGroup currentChatGroup = mGroupTitles.get(position);
						if(currentChatGroup.partnerBlocked)
							besMenu.addItem(R.string.unblockUser, R.drawable.user_profile_checked, 2377003);
						else
							besMenu.addItem(R.string.blockUser, R.drawable.user_profile_blocked, 2377002);
						if(!currentChatGroup.isGroup)
						{
							// Only single partners get the add-to-contacts item, and only when
							// field 1's contact has no raw contact id.
							XMPPTransfer.XMPPContact targetDBContact = XMPPTransfer.getXMPPContactFromDB(currentChatGroup.partnerId, 1);
							long rawContactID = 0;
							if (targetDBContact != null)
								rawContactID = targetDBContact.rawContactID;
							if(rawContactID == 0)
								besMenu.addItem(R.string.addToContacts, R.drawable.invite_contacts, 2377004);
						}
	        			besMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() { 
	            			public void onClick(int menuId) {
	            				if(menuId == 2377001) // delete chat
								{
									AlertDialog.Builder deleteChatDialog;
									deleteChatDialog = new AlertDialog.Builder(NoteManagerActivity.this)
									.setTitle(R.string.app_name)
									.setMessage(R.string.delete_chat)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										@SuppressLint("NewApi")
										public void onClick(DialogInterface arg0, int arg1) {
											deleteChat(mGroupTitles.get(position).partnerId);
										}
									})
									.setNegativeButton(android.R.string.no, null);
									deleteChatDialog.create().show();
								}
	            				else if(menuId == 2377002) // block user
	            				{
	            					mGroupTitles.get(position).partnerBlocked= true;
	            					XMPPTransfer.updateXMPPContactInDBbyUserid(mGroupTitles.get(position).partnerId, true, 10);
	            					mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
	            				}
	            				else if(menuId == 2377003) // unblock user
	            				{
	            					mGroupTitles.get(position).partnerBlocked= false;
	            					XMPPTransfer.updateXMPPContactInDBbyUserid(mGroupTitles.get(position).partnerId, false, 10);
	            					mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
	            				}
	            				else if(menuId == 2377004) // add to contacts
	            				{
						            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						            intent.putExtra(ContactsContract.Intents.Insert.PHONE, XMPPTransfer.getStringFromContactDBbyUserid(currentChatGroup.partnerId, 3));
						            intent.putExtra(ContactsContract.Intents.Insert.NAME, currentChatGroup.displayName);
						            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						            startActivityForResult(intent, 63926);
	            				}
	            			}
	            		});
	        			besMenu.createMenu(mGroupTitles.get(position).displayName, 0).show();
						return true;
					}
					else if(position == XMPPstate)
					{
						final IconContextMenu besMenu = new IconContextMenu(NoteManagerActivity.this);
						besMenu.addItem(R.string.existingUser, R.drawable.send_direct_b, 2378001);
						besMenu.addItem(R.string.newGroup, R.drawable.send_multi, 2378002);
	        			besMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() { 
	            			public void onClick(int menuId) {
	            				if(menuId == 2378001) // existing user
	            					pickContact(1904, true);
	            				else if(menuId == 2378002) // new group
	            				{
	            					// The group name defaults to the living-group label plus the
	            					// next counter value. The counter is saved only if the final
	            					// name still starts with that label. The name is cleaned and
	            					// cut to 64 characters, the new id is an md5 of phone number,
	            					// time and a random number, and the group member screen opens
	            					// with request 1906.
	            					int livingGroupCounter = prefs.getInt("livingGroupCounter", 0) + 1;
		            				final EditText input = new EditText(NoteManagerActivity.this);
		            		    	input.setMaxLines(1);
		            		    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			            			input.setText(getString(R.string.livingGroup) + livingGroupCounter);
			            			input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		            		    	final int livingGroupCounterF = livingGroupCounter;
			            			final AlertDialog ad = new AlertDialog.Builder(NoteManagerActivity.this)
		            				.setTitle(getString(R.string.enterGroupName))
		            				.setNegativeButton(android.R.string.no, null)
		            				.setView(input)
		            				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		            				{
		            					public void onClick(DialogInterface dialog, int whichButton)
		            					{
		            						String newGroupDisplayName = input.getText().toString();
		            						newGroupDisplayName = XMPPTransfer.removeForbiddenChars(newGroupDisplayName);
		                					if(newGroupDisplayName.length() > 64)
		                						newGroupDisplayName = newGroupDisplayName.substring(0, 64);
		        			                Random randomGenerator = new Random(); 
		        			                String newGroupID = XMPPPhonenumber.md5((XMPPPhonenumber.ReadPhonenumber()+System.currentTimeMillis()+randomGenerator.nextInt(100000)).getBytes());
		        							XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(
		        				        			null, null, newGroupID, newGroupDisplayName, null, "android", "",
		        				        			false, "", "", "", true, 0));
		        							if(newGroupDisplayName.startsWith(getString(R.string.livingGroup)))
		        								prefs.edit().putInt("livingGroupCounter", livingGroupCounterF).apply();
	            				            prefs.edit().putString("currentChatWith",newGroupID).apply();
		            						Intent intent = new Intent(NoteManagerActivity.this,GroupMemberActivity.class);
		            						intent.putExtra("groupId", newGroupID);
		            						intent.putExtra("selectMembers", false);
		            	            		try {
		            	                        dialog.dismiss();
		            	                    } catch(Exception e) {}
		            						startActivityForResult(intent, 1906);
		            					}
		            				}).create();
		            			input.addTextChangedListener(new TextWatcher()
		            			{
		            			    public void afterTextChanged(Editable s)
		            			    {
		            			    	// OK stays disabled while the trimmed name is empty.
		            			    	ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().trim().length() > 0);
		            			    }
		            			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		            			    public void onTextChanged(CharSequence s, int start, int before,int count) {}
		            			});
		            			ad.show();
	            					
	            				}
	            			}
	            		});
	        			besMenu.createMenu(App.getContext().getResources().getString(R.string.newMessage), 0).show();
						return true;
					}
					return false;
        		}
        	}
		);
        // A tap on a drawer row runs one of the fixed actions by position, or opens a chat. With
        // the enable row shown, the positions are 0 enable, 1 new message, 2 selfie check and 3
        // restart this screen. Without it, each shifts down by one.
        mDrawerList.setOnItemClickListener(
    		new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				Intent intent = getIntent();
    				XMPPPhonenumber.ReadPhonenumber();
                	int XMPPstate = mDrawerHasActivateItem ? 1 : 0;
	                if(position==0 && XMPPstate == 1)
	                {
	    	        	mEnabledByOther = false;
	    	        	mStartedByOther = false;
	    	        	mExportedByOther = false;
	    	        	mSharedPrefsUserTriggered = true;
	    				mIgnoreStickyNetworkChangeBroadcasts = true;
	    				// Starts a user-triggered request round. If no other app has to be asked,
	    				// direct communication is enabled at once. Otherwise the request-3127
	    				// branch finishes the round.
	    				mOpenRequests = 2*(XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "NOSAPPSXMPPEnabled", false));
		    			XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "NOSAPPSXMPPStarted", false);
		    			if(mOpenRequests == 0)
		    				EnableDirectCommunication();
	                }
	                else if(position == (0+XMPPstate))
	                {
	                	// new user message
		            	if (!XMPPPhonenumber.ReadPhonenumberOrAskUser(false, true).equals(""))
		            	{
		                	pickContact(1904, true);
		            	}
	                }
	                else if(position == 1+XMPPstate)
	                {
	                	// pick a contact for a selfie check
		            	if (!XMPPPhonenumber.ReadPhonenumberOrAskUser(false, true).equals(""))
		            	{
		            		pickContact(1785, false);
		            	}
	                }
	                else if(position == 2+XMPPstate || position <= 1)
	                {
	                	// Restarts this screen with its own launch intent.
	                	finish();
	                	startActivity(intent);
	                }
	                else 
				        startChatWith(mGroupTitles.get(position).partnerId);
    			}
    		}
    	);
		// The drawer toggle rebuilds the options menu when the drawer opens or closes. syncState
		// is posted so it runs after the drawer layout is ready.
		mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.lines3, android.R.string.yes, android.R.string.cancel) {
	        @SuppressLint("NewApi")
			public void onDrawerClosed(View view) {
	        	invalidateOptionsMenu();
	        }
	        @SuppressLint("NewApi")
			public void onDrawerOpened(View drawerView) {
	            invalidateOptionsMenu();
	        }
		};
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});
    	drawerLayout.setDrawerListener(mDrawerToggle);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// A long press on a note row opens the long menu for the note in the row's tag. Returning
		// true consumes the press, so no click follows.
		getListView().setOnItemLongClickListener(
    		new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
	                if(null!=view && null!=view.getTag())
	                {
		                DataAdapter.BotherMeNoteInfo bmn = (DataAdapter.BotherMeNoteInfo) view.getTag();
			        	showEditLongMenu(bmn.getId());
	                }
					return true;
				}
    		}
		);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
		setProgressBarIndeterminateVisibility(false);
		if(App.mUseDirectCommunication)
		{
			App.XMPPGlobals.restartPhonenumberVerificationViaSMS(this);
			// Unless another notes app is running with no replies pending, the SD copy is checked
			// for importable notes. Otherwise that app is asked for its exported flag. Here only
			// one file is requested, so the count is not doubled.
			if(!XMPPTransfer.otherNOSNotesAppIsRunning() || mOpenRequests != 0)
				App.startAsyncTask(new CheckForImportablesTask());
			else
			{
		    	mEnabledByOther = false;
		    	mStartedByOther = false;
		    	mExportedByOther = false;
		    	mSharedPrefsUserTriggered = false;
				mIgnoreStickyNetworkChangeBroadcasts = true;
				mOpenRequests = XMPPTransfer.requestMisaTixSharedPreferences(NoteManagerActivity.this, "MISATIXNotesExported", false);
			}
		}
	}
    
	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		// The isPaused guard makes this body run once per pause, including the direct calls from
		// fillFromExtern and onActivityResult. Receivers registered here are unregistered in the
		// matching onPause, or by fillFromExtern before it calls again.
		if(isPaused)
		{
			isPaused = false;
			Log.d("NoteManagerActivity","onResume()");
			XMPPContactsObserver.tryUpdate();

			// The automatic invite runs once, after more than 3 save clicks, with a known phone
			// number and email, and when the note count mod 5 is not 1. For example, at count 6 it
			// is skipped and at count 7 it runs.
			if(!XMPPTransfer.getSharedPreferencesBoolean("AutoInvited"))
			{
	    		long numSaveBut = XMPPTransfer.getSharedPreferencesLong("NumSaveButtonClick");
	    		String phoneNumber = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
				String myEmail = XMPPTransfer.getSharedPreferencesString("MyXmppJid1");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				int noteCount = prefs.getInt("noteCreationCount", 0);
	    		if(numSaveBut > 3 && !phoneNumber.equals("") && !myEmail.equals("") && !((noteCount % 5) == 1))
	    		{
					XMPPTransfer.putSharedPreferencesBoolean("AutoInvited", true);
					ContactPickerActivity.InviteContacts(this);
	    		}
			}
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
        	// Pins can change while the screen is away, so an existing list is reloaded from
        	// preferences.
        	if(alwaysOnTopIds == null)
        		alwaysOnTopIds = new NoteIdList(this);
        	else
        		alwaysOnTopIds.retrieveFromPreferences(this);
        	boolean startNotificationService = false;
	        // Only when BugMe is off globally and nothing is pinned are the notes scanned for a
	        // reason to run the notification service. && binds tighter than ||, so the reason is
	        // either a due alarm or a note whose own BugMe mode is 1.
	        if(!prefs.getBoolean("enableBugMe", true) && alwaysOnTopIds.isEmpty()) {
	        		DataAdapter mDataAdapter = new DataAdapter();
	        		mDataAdapter.open(true);
	        		Cursor mNotesCursor = mDataAdapter.fetchAllBotherMeNotes();
	        		mNotesCursor.moveToFirst();
	        		long now = System.currentTimeMillis();
	        		while(!mNotesCursor.isAfterLast()) {
	        			DataAdapter.BotherMeNoteInfo bmn = DataAdapter.createBotherMeNoteInfoFromCursor(mNotesCursor);
	        			if(bmn != null) {
		        			if(bmn.getAlarmType() > 0 && bmn.getAlarmTime() <= now || bmn.getBugMeMode() == 1) // 1: BugMe enabled
		        			{
		        				startNotificationService = true;
		        				break;
		        			}
	        			}
	        			mNotesCursor.moveToNext();
	        		}
	        		mNotesCursor.close();
	        		mDataAdapter.close();
	        	}
	        Intent intent = null;
        	// Pinned notes start the service with the overlay action. Otherwise the service starts
        	// plainly only when the scan found a reason. Start failures are ignored.
        	if(!alwaysOnTopIds.isEmpty())
        		intent = new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY", null, this, NotificationService.class);
        	else if(startNotificationService)
        		intent = new Intent(this, NotificationService.class);
        	if(intent != null)
	        	try {startService(intent);} catch(Exception e) {}
			fillData();
			if(mDrawerList !=null && mGroupTitles != null)
				mDrawerHasActivateItem = ChatViewActivity.fillDrawer(this, mDrawerList, mGroupTitles);
	        if(mBluetoothAdapter != null && mAcceptThread == null)
	        {
	    		mAcceptThread = new BluetoothAcceptThread();
				if(mAcceptThread.mmServerSocket != null)
					mAcceptThread.start();
				else
					mAcceptThread = null;
	        }
	        
	    	// The receivers registered here are unregistered in the matching onPause, or by
	    	// fillFromExtern.
	    	final IntentFilter blueReceiveFilter = new IntentFilter("com.misatix.android.bothermenotes.EXTERNAL_PROGRESS_SHOW");
            blueReceiveFilter.addAction("com.misatix.android.bothermenotes.EXTERNAL_PROGRESS_HIDE");
            blueReceiveFilter.addAction("com.misatix.android.bothermenotes.BLUETOOTH_NOTE_RECEIVED");
            registerReceiver(mBlueReceiveReceiver, blueReceiveFilter);
	        final IntentFilter netStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	        netStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	        registerReceiver(mNetworkStateReceiver, netStateFilter);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The delay lets the window finish attaching before autoMenu tries to open the options
		// menu.
		myHandler.postDelayed(autoMenu, 100);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        // Discovery is cancelled on every pause. On Android 12 and later without BLUETOOTH_SCAN,
        // the permission is requested instead of cancelling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)!= PackageManager.PERMISSION_GRANTED) {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        		requestPermissions(new String[] {Manifest.permission.BLUETOOTH_SCAN}, 23456);
        }
        else 
        	if(mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())
        		mBluetoothAdapter.cancelDiscovery();

		setProgressBarIndeterminateVisibility(false);
		// ChangeNoteColor, ChangeSheetType and the settings item call onPause directly before
		// starting a child screen. The guard keeps the later system call from unregistering a
		// second time.
		if(!isPaused)
		{
			isPaused = true;
			Log.d("NoteManagerActivity","onPause()");
			try {
				unregisterReceiver(mNetworkStateReceiver);
				unregisterReceiver(mBlueReceiveReceiver);
			}catch (RuntimeException e) {
				Log.d("NoteManagerActivity","onPause():" + e);
			}
	    	if(mBlueSearchReceiver != null) {
	    		unregisterReceiver(mBlueSearchReceiver);
	    		mBlueSearchReceiver = null;
	    	}
			if(mNotesCursor != null)
			{
				mNotesCursor.close();
				mNotesCursor = null;
			}
        	// Pinned notes restart the overlay service so it stays visible while this screen is
        	// away.
        	if(!alwaysOnTopIds.isEmpty()) {
        		Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY", null, this, NotificationService.class);
        		try {startService(intent);} catch(Exception e) {}
        	}
        }
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("NoteManagerActivity","onDestroy()");
		// myHandler is static and outlives the activity, so pending runnables that refer to this
		// instance are removed.
		myHandler.removeCallbacks(toastFromExtern);
		myHandler.removeCallbacks(progressFromExtern);
		myHandler.removeCallbacks(fillFromExtern);
		myHandler.removeCallbacks(autoMenu);
    	// Before Android 8, the overlay service is started again on destroy while notes are
    	// pinned.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && alwaysOnTopIds != null && !alwaysOnTopIds.isEmpty()) {
    		Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY", null, this, NotificationService.class);
    		startService(intent);
    	}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d("NoteManagerActivity","onNewIntent()");
		if(intent!=null)
		{
	    	Uri uri = intent.getData();
	    	// A sign-in callback with this URI prefix is finished by SharingManager's task. A note
	    	// reload follows unless the intent asks this screen to close.
	    	if (uri != null && uri.toString().startsWith("bothermenotestwiauth://notes.example/sign-in-with-twitter.php")) 
				App.startAsyncTask(shareMan.new FinishTwitterTask(uri));
		}
		if(intent != null && intent.getBooleanExtra("EXTRA_KILLYOU", false))
			finish();
		else
			fillData();
	}

	/**
	 * Stores the partner as currentChatWith and opens the selfie check. A successful check comes
	 * back as request 1784, which opens the chat.
	 */
	void onSelfieCheckNew()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
       	prefs.edit().putString("currentChatWith",useridForNewSelfie).apply();

		Intent doSelfie = new Intent(this, SelfieCheckActivity.class);
		doSelfie.putExtra("EXTRA_CHAT_WITH", useridForNewSelfie);  
		startActivityForResult(doSelfie, 1784);
	}
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("NoteManagerActivity","onActivityResult("+requestCode+")");
		// Each case handles one request code. Codes not listed here go to SharingManager, and to
		// the superclass if it does not take them.
		switch (requestCode) 
		{
		// Results from the text, drawing and photo editors and from the crop screen. Anything but
		// a cancel shows a saved or error toast.
		case 0: // text and drawings
			if(resultCode != RESULT_CANCELED)
			{
				Toast.makeText(this, resultCode == RESULT_OK ? R.string.saved : R.string.error, Toast.LENGTH_LONG).show();
        		if(data!=null)
				{
        			long notedata_id = data.getLongExtra("EXTRA_ID", -1);
					String telNetCountry = App.eitherSimOrTowerIsInUSorUKorITorDE();
					long now = System.currentTimeMillis();
					// The promo dialog needs a country code from the phone network and must be
					// before a fixed cutoff time. The creation count must be a multiple of 5 and
					// below 50, and above the last count asked for. With count 10 and last asked
					// 5, it shows and stores 10. Ticking don't-ask-again stores -1, which blocks
					// it from then on.
					if(telNetCountry != null && now < 1450310399000L) {
				    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						int noteCreationCounter = prefs.getInt("noteCreationCount", 0);
						if((noteCreationCounter % 5) == 0 && noteCreationCounter < 50) {
				    		final int lastNoteAskedFor = prefs.getInt("lastNoteAskedFor", 0);
				    		if(lastNoteAskedFor < noteCreationCounter && lastNoteAskedFor >= 0) {
				    	    prefs.edit().putInt("lastNoteAskedFor", noteCreationCounter).apply();
							LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					        View layout = inflater.inflate(R.layout.competition_ad, (ViewGroup) findViewById(R.id.layout_root));
					        CheckBox mDontAskAgain;
					        
					        mDontAskAgain = (CheckBox) layout.findViewById(R.id.dontAskAgain);
					        mDontAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
								@Override
								public void onCheckedChanged(final CompoundButton b, final boolean checked) {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
						    	    prefs.edit().putInt("lastNoteAskedFor", checked ? -1 : lastNoteAskedFor).apply();
								}
							});
					        
			            	TextView adMsg = (TextView) layout.findViewById(R.id.winContent);
			            	// Italy, Britain and Germany get their own voucher amount and icon.
			            	// Every other code gets the default.
			            	String voucherAmount = getString(telNetCountry.equals("it") ? R.string.voucherAmount_it :
			            										telNetCountry.equals("gb") ? R.string.voucherAmount_gb :
			            										telNetCountry.equals("de") ? R.string.voucherAmount_de :
			            										R.string.voucherAmount);
			            	adMsg.setText(Html.fromHtml(String.format(getString(R.string.voucherNowMessage), voucherAmount)));
			            	adMsg.setMovementMethod(LinkMovementMethod.getInstance()); // make the link clickable.
							adMsg.setCompoundDrawablesWithIntrinsicBounds(0, 				
									telNetCountry.equals("it") ? R.drawable.win_voucher_it :
			            		telNetCountry.equals("gb") ? R.drawable.win_voucher_gb :
			            		telNetCountry.equals("de") ? R.drawable.win_voucher_de :
			            		R.drawable.win_voucher, 0, 0); // top icon only
							final long noteId = notedata_id;
							final AlertDialog co2contest = new AlertDialog.Builder(this)
								.setTitle(getString(R.string.voucherNowTitle))
								.setNegativeButton(android.R.string.no, null)
								.setPositiveButton(R.string.shareNote, new DialogInterface.OnClickListener() {
						    		public void onClick(DialogInterface dialog, int whichButton) {
										shareMan.showShareNoteMenu(noteId);
						    			try {
						    				dialog.dismiss();
					                    } catch(Exception e) {}
						    		}})
								.setView(layout).create();
							co2contest.show();
				    		}
						}
					}
					// The editor asked for the note to be pinned. The overlay service is started
					// only if the id is new to the pin list.
					if(data.getBooleanExtra("EXTRA_ALWAYS_ONTOP", false))
					{
						if(alwaysOnTopIds == null)
				    		alwaysOnTopIds = new NoteIdList(this);
						if(notedata_id >= 0 && !alwaysOnTopIds.containsId(notedata_id))
						{
							alwaysOnTopIds.addId(notedata_id);
					        Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY", null, NoteManagerActivity.this, NotificationService.class);
							startService(intent);
						}
						fillData();
					}
				}
				if(askForBugMeId > 0)
				{
			        Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, NoteManagerActivity.this, NotificationService.class);
			        intent.putExtra("EXTRA_ID", askForBugMeId);
			        intent.putExtra("EXTRA_LIKE_BUGME", true);
			    	startService(intent);
			        askForBugMeId = 0;
				}
			}
			break;
		// The settings item called onPause before opening settings, so this onResume runs its full
		// body again after the data adapter is reinitialised.
		case 1903: // settings
			mDataAdapter.reInit();
			onResume();
			break;
		case SharingManager.BLUETOOTH_ENABLE:
			shareMan.SendBluetoothNote();
			break;
		// ChangeSheetType called onPause, so onResume reloads here. Afterwards the update service
		// runs and the list refreshes if the note still exists.
		case 1769: // choose sheet
			Log.d("NoteManagerActivity","onActivityResult(CHOOSE_SHEET):" + resultCode);
			onResume();
    		if(data != null)
    		{
    	    	long noteId = data.getLongExtra("EXTRA_ID", -1);
    			if(noteId>=0)
    			{
    	        	DataAdapter dataAdapter = new DataAdapter();
    	        	dataAdapter.open(true);
    	        	DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(noteId);
    	        	dataAdapter.close();
    	    		if(info != null)
    	    		{
	    	    		Intent intent = new Intent("ACTION_UPDATE", null , this, UpdateService.class);
	    	    		startService(intent);
	    	        	fillData();
    	    		}
    			}
    		}
			break;
		// After a colour change, the note's preview and result images are rendered again before
		// the update service runs and the list reloads.
		case 1765: // choose color
			Log.d("NoteManagerActivity","onActivityResult(CHOOSE_COLOR):" + resultCode);
			onResume();
    		if(data != null)
    		{
    	    	long noteId = data.getLongExtra("EXTRA_ID", -1);
    			if(noteId>=0)
    			{
    				DataAdapter mDataAdapter = new DataAdapter();
            		mDataAdapter.open(true);
        	    	DataAdapter.BotherMeNoteInfo info = mDataAdapter.fetchBotherMeNote(noteId);
        			mDataAdapter.close();
        			DrawingHelpers.renderAndSaveNoteAndPreview(NoteManagerActivity.this, mDataAdapter, info);
        			
    	    		Intent intent = new Intent("ACTION_UPDATE", null , this, UpdateService.class);
    	    		startService(intent);
    	        	fillData();
    			}
    		}
			break;
		// Schedules the alarm the chooser returned. The alarm's data URI holds the id, type and
		// sound, so each combination is a separate PendingIntent for AlarmManager. Any old
		// calendar event is deleted, and a new one may be added.
		case 1776: // alarm chosen
			if(data != null)
			{
				int mWakeupType = data.getIntExtra("EXTRA_ALARM_TYPE", 0);		
				String mWakeupSound = data.getStringExtra("EXTRA_ALARM_SOUND");
				if(mWakeupSound == null)
					mWakeupSound = "";
				long id = data.getLongExtra("EXTRA_ID", -1);
				Intent sintent = new Intent("com.misatix.android.bothermenotes.WAKEUP_NOTE", null, this, BootReceiver.class);
				sintent.setData(Uri.parse("timer:"+id+","+mWakeupType+","+mWakeupSound));
				PendingIntent sender = PendingIntent.getBroadcast(App.getContext(), 0, sintent, PendingIntent.FLAG_IMMUTABLE);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.y HH:mm:ss", getResources().getConfiguration().locale); 
				Calendar wakeUp = new GregorianCalendar();
				long wakeUpTime = data.getLongExtra("EXTRA_ALARM_TIME", 0);
				int snoozeInterval = data.getIntExtra("EXTRA_SNOOZE_INTERVAL", 10);
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(false);
				DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(id);
				info.setAlarmType(mWakeupType);
				info.setAlarmTime(wakeUpTime);
				info.setAlarmSound(mWakeupSound);
				info.setSnoozeInterval(snoozeInterval);
				long eventId = info.getAlarmEventId();
				if(eventId > 0)
				{
					getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
					info.setAlarmEventId(0);
				}
				
				long now = System.currentTimeMillis();
				boolean wentOneSnoozeFurtherForImmediateExecutionOfAlarm = false;
				if(mWakeupType > 0)
				{ 
					// Frequency sits in the bits above the lowest three of the alarm type. For
					// example, type 17 gives 17 >> 3 = 2, which is weekly.
					int freq = mWakeupType>>3; //0=once,1=daily,2=weekly,3=monthly,4=bimonthly,5=quarter,6=halfyear,7=yearly
					if(wakeUpTime <= now)
					{
						if(freq == 0) {
							// Example: an alarm at 10:00 with a 10-minute snooze, and now 10:25.
							// The step is 600000 ms, and (1500000 + 599999) / 600000 = 3 steps, so
							// the alarm moves to 10:30, which is never before now.
							if(snoozeInterval > 0) {
								// the next instance is put whole snooze intervals further into the future
								long step = snoozeInterval*60*1000;
								wakeUpTime = wakeUpTime + step * ((now - wakeUpTime + step - 1) / step);
								wentOneSnoozeFurtherForImmediateExecutionOfAlarm = true;
							} else
								wakeUpTime = now + 3000; // put into the near future which means right when the AlarmManager will execute it
						} else {
							// add days/weeks/months/years onto wakeUpTime until it is no longer <= now.
							Calendar wUps = new GregorianCalendar();
							wUps.setTimeInMillis(wakeUpTime);
							// Per frequency, f gives how many units to add per round and inc gives
							// the Calendar field. Bimonthly adds 2 months per round. The total i
							// is always added to the original time, so a day clamped in a short
							// month is not carried forward: January 31 plus 2 months gives March
							// 31.
							int[] f = {0,1,1,1,2,3,6,1};
							int[] inc = {0,Calendar.DATE,Calendar.WEEK_OF_YEAR,Calendar.MONTH,Calendar.MONTH,Calendar.MONTH,Calendar.MONTH,Calendar.YEAR};
							int i = 0;
							while(wUps.getTimeInMillis() <= now) {
								i += f[freq];
								wUps.setTimeInMillis(wakeUpTime);
								wUps.add(inc[freq], i);
							}
							wakeUpTime = wUps.getTimeInMillis();
						}
					}
					wakeUp.setTimeInMillis(wakeUpTime);
					msg = getResources().getString(R.string.set_alarm_toast) + " " + formatter.format(wakeUp.getTime());
					Log.d("NoteManagerActivity", msg);
					// Only a time still in the future is handed to AlarmManager. The toast runs
					// either way.
					if(wakeUpTime > now)
						am.set(AlarmManager.RTC_WAKEUP, wakeUpTime, sender); // now for continuous alarms it sets the next alarm.
					myHandler.post(toastFromExtern);
					boolean addToCalendar = data.getBooleanExtra("EXTRA_ALARM_CALENDAR", false);
					// No calendar event is written when the snooze rounding moved the time. Events
					// use calendar 1, a repeat rule matching the frequency, and the device time
					// zone.
					if(!wentOneSnoozeFurtherForImmediateExecutionOfAlarm && addToCalendar)
					{
						String desc = "BotherMe Note:\n";
						if(info.getText() != null && info.getText().length() > 0)
							desc = desc + info.getText() + "\n";
						desc = desc + getResources().getString(R.string.creation_date) + " " + DateUtils.formatDateTime(this, info.getCreationTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
					    ContentResolver cr = getContentResolver();
					    ContentValues values = new ContentValues();
					    values.put(CalendarContract.Events.DTSTART, wakeUp.getTimeInMillis());
					    values.put(CalendarContract.Events.DTEND, wakeUp.getTimeInMillis());
					    values.put(CalendarContract.Events.TITLE, "BotherMe&U alarm");
					    values.put(CalendarContract.Events.DESCRIPTION, desc);
					    values.put(CalendarContract.Events.CALENDAR_ID, 1);
					    if(freq != 0)
					    	switch(freq) {
							case 1: // daily
							values.put(CalendarContract.Events.RRULE, "FREQ=DAILY");
							break;
							case 2: // weekly
							values.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY");
							break;
							case 3: // monthly
							values.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY");
							break;
							case 4: // bimonthly
							values.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY;INTERVAL=2");
							break;
							case 5: // quarter
							values.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY;INTERVAL=3");
							break;
							case 6: // halfyear
							values.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY;INTERVAL=6");
							break;
							case 7: // yearly
							values.put(CalendarContract.Events.RRULE, "FREQ=YEARLY");
							break;
							default:
								break;
					    	}

					    values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
					    try {
					        // The new event's id is the last path segment of the returned URI. It
					        // is stored so later changes or a delete can remove the event. Insert
					        // errors leave the id at 0.
					        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
							info.setAlarmEventId(Long.parseLong(uri.getLastPathSegment()));
					    } catch(IllegalArgumentException e) {
					    } catch(SecurityException e) {}
					}
				}
				dataAdapter.updateBotherMeNote(info);
				dataAdapter.close();
				// oldAlarmType and oldAlarmSound were stored by alarmThisNote. When the type or
				// the sound changes, the alarm scheduled under the old URI is not replaced by the
				// new one, so it is cancelled here.
				if(oldAlarmType > 0 && (oldAlarmType != mWakeupType || !mWakeupSound.equals(oldAlarmSound))) {
					sintent = new Intent("com.misatix.android.bothermenotes.WAKEUP_NOTE", null, this, BootReceiver.class);
					sintent.setData(Uri.parse("timer:"+id+","+oldAlarmType+","+oldAlarmSound));
					sender = PendingIntent.getBroadcast(App.getContext(), 0, sintent, PendingIntent.FLAG_IMMUTABLE);
					am.cancel(sender);
				}
			}
			break;
		// The chat opens through startChatWith, so a PIN-protected partner still has to enter the
		// PIN.
		case 1784: // selfie check done
			if(resultCode == RESULT_OK)
				startChatWith(PreferenceManager.getDefaultSharedPreferences(this).getString("currentChatWith", null));
			break;
		case 1785: // contact picked for a selfie check
			if(resultCode == RESULT_OK)
			{
				// A first entry of exactly 32 characters is taken as a userid. More than 3 entries
				// mean a contact to invite. Anything else means the contact's data URI is queried
				// for number, name and raw contact id.
				String[] sendToPhonenumbers = data.getStringArrayExtra("contact_data");
		    	if(sendToPhonenumbers.length > 0 && sendToPhonenumbers[0].length() == 32 ) // not a phonenumber, but a hashed userid
		    	{
		    		useridForNewSelfie = sendToPhonenumbers[0];
	            	onSelfieCheckNew();
		    	}
		    	else
		    	{
		        	if(sendToPhonenumbers.length > 3)
		        		ContactPickerActivity.InviteContact(NoteManagerActivity.this, sendToPhonenumbers[1], sendToPhonenumbers[2], sendToPhonenumbers[3]); // DisplayName, Normalized Phonenumber, EMails separated with ","
		        	else
		        	{
			            // Get the URI that points to the selected contact
			            Uri contactUri = data.getData();
			            // phone number, display name and raw contact id of the selected contact
			            String[] projection = {
			            		ContactsContract.CommonDataKinds.Phone.NUMBER, 
			            		ContactsContract.Contacts.DISPLAY_NAME, 
			            		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
			            };
			            Cursor cursor = getContentResolver()
			                    .query(contactUri, projection, null, null, null);
			            if (cursor != null) {
			            	if(cursor.getCount() == 0) {
			            		XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
			            	} else {
					            cursor.moveToFirst();
					            String phoneNo = XMPPTransfer.NormalizePhonenumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
	
					            if (!phoneNo.equals("")) {
					            	String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(phoneNo, 1);
					            	// A number that maps to a 32-character userid starts the
					            	// selfie check. Any other number leads to an invitation with
					            	// the contact's name, number and email.
					            	if(userid.length() == 32 )
					            	{
					            		useridForNewSelfie = userid;
						            	onSelfieCheckNew();
						            	cursor.close();
						            	return;
					            	}
					            }
					            ContactPickerActivity.InviteContact(NoteManagerActivity.this,
					            		cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
					            		phoneNo,
					            		XMPPTransfer.getEmailFromSystemContacts(null, Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)))));
			            	}
				            cursor.close();
			            }
		        	}
		    	}
			}
			break;
		// A contact picked to receive the note in SharingManager.mNoteIdToSend. A known userid
		// sends it over XMPP through SendNoteAndUpdate, and an unknown contact is invited instead.
		// Query errors are logged.
		case 1779: // contact picked for sending a note
			if(resultCode == RESULT_OK) {
				String[] sendToPhonenumbers = data.getStringArrayExtra("contact_data");
		    	if(sendToPhonenumbers.length > 0 && sendToPhonenumbers[0] != null && sendToPhonenumbers[0].length() == 32 ) // not a phonenumber, but a hashed userid. Send XMPP note.
		    		SendNoteAndUpdate(sendToPhonenumbers[0]);
		    	else
		    	{
		        	if(sendToPhonenumbers.length > 3)
		        		ContactPickerActivity.InviteContact(NoteManagerActivity.this,sendToPhonenumbers[1],sendToPhonenumbers[2],sendToPhonenumbers[3]); // DisplayName, Normalized Phonenumber, EMails separated with ","
		        	else
		        	{
			            // Get the URI that points to the selected contact
			            Uri contactUri = data.getData();
			            // phone number, display name and raw contact id of the selected contact
			            String[] projection = {
			            		ContactsContract.CommonDataKinds.Phone.NUMBER, 
			            		ContactsContract.Contacts.DISPLAY_NAME, 
			            		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
			            };
			            Cursor cursor = getContentResolver()
			                    .query(contactUri, projection, null, null, null);
			            if (cursor != null) {
			            	if(cursor.getCount() == 0) {
			            		XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
			            	} else {
					            cursor.moveToFirst();
					            int indexPhoneNumberPropertyName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

			                    try {
				                    String phoneNo = XMPPTransfer.NormalizePhonenumber(cursor.getString(indexPhoneNumberPropertyName));
						            XMPPTransfer.writeToLogFile("NoteManagerActivity CONTACT_PICKER_FOR_XMPP_RESULT: sendToPhonenumber=" + phoneNo + "\n");
					
						            if (!phoneNo.equals("")) {
						            	String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(phoneNo, 1);
						            	XMPPTransfer.writeToLogFile("NoteManagerActivity CONTACT_PICKER_FOR_XMPP_RESULT: userid=" + userid + "\n");
						            	if(userid.length() == 32 ) // Send XMPP note.
						            		SendNoteAndUpdate(userid);
							        	else
								        	ContactPickerActivity.InviteContact(NoteManagerActivity.this,
								        			cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
								        			phoneNo,
								        			XMPPTransfer.getEmailFromSystemContacts(null, Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)))));
						            }
					            } catch (Exception e) {
					            	Log.d("NoteManagerActivity", "onActivityResult(): " + e);
					            }
			            	}
				            cursor.close();
			            }
		        	}
		    	}
			}
			break;
		// After the members of a new group are chosen, this screen closes and the chat for
		// currentChatWith opens.
		case 1906: // group members chosen
			if(resultCode == RESULT_OK)
			{
				String currentChatWith = PreferenceManager.getDefaultSharedPreferences(this).getString("currentChatWith", null);
				Intent chatviewIntent = new Intent(NoteManagerActivity.this,ChatViewActivity.class);
				chatviewIntent.putExtra("EXTRA_CHAT_WITH", currentChatWith);
				finish();
				startActivity(chatviewIntent);
				break;
			}
			break;
		// One reply from another app about a shared flag file. Reading any byte means that app has
		// the named flag set. When the last pending reply arrives, the round is finished here.
		case 3127: // shared preferences of other apps
			mOpenRequests--;
			if(resultCode == RESULT_OK && data != null)
	        {
	            Uri contentUri = data.getData();
				byte[] intAsBytes = new byte[32];
				InputStream inputStream = null;
				try {
					inputStream = App.getContext().getContentResolver().openInputStream(contentUri);
					if(inputStream != null && inputStream.read(intAsBytes) > 0)
					{
						if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPEnabled"))
							mEnabledByOther = true;
						else if(data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPStarted"))
							mStartedByOther= true;
						else if(data.getStringExtra("REQUESTED_FILE").equals("MISATIXNotesExported"))
							mExportedByOther= true;
					}
				} catch (Exception e) {
					Log.d("NoteManagerActivity", "onActivityResult(): " + e);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {}
					}
				}
			}
			if(mOpenRequests == 0) {
				if(mSharedPrefsUserTriggered) {
					// In a user-triggered round, chat notes another app exported are imported
					// first. Direct communication is enabled only if no installed notes app still
					// has it enabled or started. Otherwise the user is told to turn it off there.
					boolean readNosImport = mExportedByOther || XMPPTransfer.readMisaTixSharedPreferences("MISATIXNotesExported");
					if(readNosImport)
					{
						XMPPTransfer.deleteMisaTixSharedPreferences("MISATIXNotesExported");
				    	App.startAsyncTask(new ImportNotesTask(true));
					}
					if(XMPPTransfer.otherNOSNotesAppIsInstalled() && (mEnabledByOther || mStartedByOther))
						XMPPAlertActivity.ShowAlert(App.getContext().getResources().getString(R.string.disableXMPPinOtherApps));
					else
						EnableDirectCommunication();
				} else {
					boolean readNosDisable = XMPPTransfer.readMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
			    	// Otherwise direct communication is used only if no other app enabled or
			    	// started it and it was not disabled here. For example, a non-empty Started
			    	// reply turns it off.
			    	App.mUseDirectCommunication = !mStartedByOther && !mEnabledByOther && !readNosDisable;
					if(mRestartXMPP && App.mUseDirectCommunication) {
						mLastTimeofCall = System.currentTimeMillis();
						if(mLastTimeofCall - mLastTimeofUpdate > mThresholdTime) {
							mLastTimeofUpdate = System.currentTimeMillis();
							Log.d("NoteManagerActivity", "mNetworkStateReceiver: onReceive() -> XMPPTransfer.SyncContactsAndStartXmpp");
							XMPPTransfer.writeToLogFile("NoteManagerActivity mNetworkStateReceiver: onReceive() -> XMPPTransfer.SyncContactsAndStartXmpp\n");
							XMPPTransfer.SyncContactsAndStartXmpp(false);
							mRestartXMPP = false;
						}
					}
				}
			}
			break;
		// Mode 1 uses the chosen note's id, other modes pass -1. Mode 0 also passes -1 tiles,
		// which makes SetWallpaperTask clear the wallpaper.
		case 1778: // set wallpaper
			if(resultCode == RESULT_OK) {
				final Bundle bb = data.getExtras();
	        	final int wmode = bb.getInt("EXTRA_WALLPAPER_MODE", 0);
				final long wid = bb.getLong("EXTRA_ID", 0);
				final int alpha = bb.getInt("EXTRA_ALPHA", 128);
				final int tiles = bb.getInt("EXTRA_TILES", 1);		
				App.startAsyncTask(new SetWallpaperTask(wmode == 1 ? wid : -1, alpha, wmode == 0 ? -1 : tiles));
			}
			break;
		// Contact picked for a new chat. It is resolved like the other contact results: a known
		// userid opens the chat, an unknown one is invited.
		case 1904: // contact picked for a new chat
			if(resultCode == RESULT_OK)
			{
				String[] sendToPhonenumbers = data.getStringArrayExtra("contact_data");
		    	if(sendToPhonenumbers.length > 0 && sendToPhonenumbers[0] != null && sendToPhonenumbers[0].length() == 32 ) // not a phonenumber, but a hashed userid
		    		startChatWith(sendToPhonenumbers[0]);
				else if(sendToPhonenumbers.length > 3)
	        		ContactPickerActivity.InviteContact(NoteManagerActivity.this,sendToPhonenumbers[1],sendToPhonenumbers[2],sendToPhonenumbers[3]); // DisplayName, Normalized Phonenumber, EMails separated with ","
	        	else
	        	{
				    // Get the URI that points to the selected contact
				    Uri contactUri = data.getData();
				    // phone number, display name and raw contact id of the selected contact
				    String[] projection = {
				    		ContactsContract.CommonDataKinds.Phone.NUMBER, 
				    		ContactsContract.Contacts.DISPLAY_NAME, 
				    		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
				    };
				    Cursor cursor = getContentResolver()
				            .query(contactUri, projection, null, null, null);
				    if (cursor != null) {
				    	if(cursor.getCount() == 0) {
				    		XMPPAlertActivity.ShowToast(App.getContext().getResources().getString(R.string.chooseValidContact));
				    	} else {
		                    cursor.moveToFirst();
		                    String phoneNo = XMPPTransfer.NormalizePhonenumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

		                    if (!phoneNo.equals("")) {
				            	String userid = XMPPTransfer.getStringFromContactDBbyPhonenumber(phoneNo, 1);
				            	if(userid.length() == 32 )
				            	{
				            		startChatWith(userid);
				            		cursor.close();
				            		return;
				            	}
		                    }
		                    ContactPickerActivity.InviteContact(NoteManagerActivity.this,
		                    		cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)),
		                    		phoneNo,
		                    		XMPPTransfer.getEmailFromSystemContacts(null, Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)))));
				    	}
		                cursor.close();
				    }
	        	}
			}
			break;
		// The file path from the DATA column goes to the crop screen, with the target note if one
		// was set. The crop screen is started with request 0, so its result is handled like an
		// editor result. A missing column passes a null path.
		case 1901: { // image chosen
		    if (resultCode == RESULT_OK && data != null && data.getData() != null) {
		        Uri uri = data.getData();
		        String[] filePathColumn = {MediaStore.Images.Media.DATA};
		        ContentResolver resolver = getContentResolver();
		        if (resolver == null) {
		            Log.d("NoteManagerActivity", "Error getting getContentResolver for: " + uri);
		            return;
		        }
		        else {
			        Cursor cursor = resolver.query(uri, filePathColumn, null, null, null);
			        if (cursor == null)
			        {
			            Log.d("NoteManagerActivity", "Error getting image: " + uri);
			            return;
			        }
			        else {
			            String absoluteFilePath = null;
			            cursor.moveToFirst();
			            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			            if (columnIndex != -1)
			            {
				            try {
					            absoluteFilePath = cursor.getString(columnIndex);
				            } catch (CursorIndexOutOfBoundsException e) {
					            Log.d("NoteManagerActivity", "Error getting image: " + uri);
					            return;
				            }
			            }
			            cursor.close();
						
			            Intent intent = new Intent(NoteManagerActivity.this, CropImageActivity.class);
	            		intent.putExtra("EXTRA_IMAGE_PATH", absoluteFilePath);
	            		if(idOfNoteToAddImageTo != -1)
	            		{
	            			intent.putExtra("EXTRA_ID", idOfNoteToAddImageTo);
	            			idOfNoteToAddImageTo = -1;
	            		}
		        		startActivityForResult(intent, 0);
			        }
		        }
		    }
		    break;
		}
		// The photo was written to App.mCameraTempUri, which actuallyShootPicture created. Its
		// file path goes to the crop screen. On cancel, only the target note is reset.
		case 1902: { // Camera
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(NoteManagerActivity.this,
						CropImageActivity.class);
				String[] filePathColumn = { MediaStore.MediaColumns.DATA };
				if (App.mCameraTempUri != null) {
					Cursor cursor = getContentResolver().query(App.mCameraTempUri, filePathColumn, null, null, null);
					if (cursor != null) {
						String imagePath = null;
						if (cursor.moveToFirst())
							imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
						cursor.close();
						intent.putExtra("EXTRA_IMAGE_PATH",imagePath);
						if (idOfNoteToAddImageTo != -1) {
							intent.putExtra("EXTRA_ID",
									idOfNoteToAddImageTo);
							idOfNoteToAddImageTo = -1;
						}

						startActivityForResult(intent, 0);
					}
				}
			} else {
				idOfNoteToAddImageTo = -1;
			}
			break;
		}
		default:
			if(shareMan.onActivityResult(requestCode, resultCode, data))
				break;
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * At most once every 8 seconds, scrolls the row's button bar fully right, then back left after
	 * 666 ms. This shows that more buttons exist. Each run adds to a stored counter.
	 */
	void animateButtonRow(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		int scrollCount = prefs.getInt("autoButtonbarScrollcount", 0);
		long now = System.currentTimeMillis();
		if(now > lastScrollTime + 8000) {
			lastScrollTime = now;
	        prefs.edit().putInt("autoButtonbarScrollcount", scrollCount + 1).apply();
			final HorizontalScrollView scroll = (HorizontalScrollView) view.findViewById(R.id.line2scroll);
			scroll.post(new Runnable() {
				@Override
				public void run() {
					scroll.fullScroll(View.FOCUS_RIGHT);
					scroll.postDelayed(new Runnable() { public void run() { scroll.fullScroll(View.FOCUS_LEFT); } }, 666);
				}
			});
		}
	}
	
	/**
	 * Shows the icons and padding of an open button bar. The non-zero bottom padding on the delete
	 * icon is what onToggleSubRow reads as open.
	 */
	@SuppressLint("NewApi")
	public void onOpenSubRow(View view)
	{
		ImageView openSubrowImageView = (ImageView) view.findViewById(R.id.toggleSubRow);
		openSubrowImageView.setImageResource(R.drawable.up);
		BotherMeNoteInfo bmn = (BotherMeNoteInfo) ((View) openSubrowImageView.getParent().getParent()).getTag();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ImageView iconDelete = (ImageView) view.findViewById(R.id.iconDelete);
		iconDelete.setImageResource(R.drawable.delete);
		iconDelete.setPadding(8, 0, 8, 8);

		ImageView iconEdit = (ImageView) view.findViewById(R.id.iconEdit);
		iconEdit.setImageResource(R.drawable.edit);
		iconEdit.setPadding(8, 0, 8, 8);
		
		if(App.mUseDirectCommunication)
		{
			ImageView iconSendDirect = (ImageView) view.findViewById(R.id.iconSendDirect);
			iconSendDirect.setImageResource(R.drawable.newnote);
			iconSendDirect.setPadding(8, 0, 8, 8);
		}

		ImageView iconBugMe = (ImageView) view.findViewById(R.id.iconBugMe);
		// 0: not set, 1: enabled, 2: disabled
		if(bmn.getBugMeMode() != 2 &&
				(bmn.getBugMeMode() != 0 ||
						prefs.getBoolean("enableBugMe", true) ) )
			iconBugMe.setImageResource(R.drawable.bugme);
		else
			iconBugMe.setImageResource(R.drawable.bugme_off);
		iconBugMe.setPadding(8, 0, 8, 8);

        ImageView iconTwitFaceBlueMail = (ImageView) view.findViewById(R.id.iconTwitFaceBlueMail);
        iconTwitFaceBlueMail.setImageResource(R.drawable.twi_fac_blue_em);
        iconTwitFaceBlueMail.setPadding(8, 0, 8, 8);

    	DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		ImageView iconAlwaysOnTop = (ImageView) view.findViewById(R.id.iconAlwaysOnTop);
		iconAlwaysOnTop.setImageResource(R.drawable.alwaysontop);
		iconAlwaysOnTop.setPadding(8, 0, 8, 8);

		ImageView iconAlarm = (ImageView) view.findViewById(R.id.iconAlarm);
		iconAlarm.setImageResource(R.drawable.alarmclock);
		iconAlarm.setPadding(8, 0, 8, 8);

		// The move-to-top icon is set only for notes that are not already on top.
		if(bmn.getId() != topNoteId)
		{
			ImageView iconTop = (ImageView) view.findViewById(R.id.iconTop);
			iconTop.setImageResource(R.drawable.top);
			iconTop.setPadding(8, 0, 8, 8);
		}
		
		animateButtonRow(view);
	}
	
	/**
	 * Clears every icon and sets the padding to 0. The zero bottom padding on the delete icon
	 * marks the bar as closed.
	 */
	public void onCloseSubRow(View view)
	{
		ImageView openSubrowImageView = (ImageView) view.findViewById(R.id.toggleSubRow);
		openSubrowImageView.setImageResource(R.drawable.down);

		ImageView iconDelete = (ImageView) view.findViewById(R.id.iconDelete);
		iconDelete.setImageBitmap(null);
		iconDelete.setPadding(0, 0, 0, 0);

		ImageView iconEdit = (ImageView) view.findViewById(R.id.iconEdit);
		iconEdit.setImageBitmap(null);
		iconEdit.setPadding(0, 0, 0, 0);

		ImageView iconSendDirect = (ImageView) view.findViewById(R.id.iconSendDirect);
		iconSendDirect.setImageBitmap(null);
		iconSendDirect.setPadding(0, 0, 0, 0);
		
		ImageView iconBugMe = (ImageView) view.findViewById(R.id.iconBugMe);
		iconBugMe.setImageBitmap(null);
		iconBugMe.setPadding(0, 0, 0, 0);

        ImageView iconTwitFaceBlueMail = (ImageView) view.findViewById(R.id.iconTwitFaceBlueMail);
		iconTwitFaceBlueMail.setImageBitmap(null);
		iconTwitFaceBlueMail.setPadding(0, 0, 0, 0);
		
		ImageView iconAlwaysOnTop = (ImageView) view.findViewById(R.id.iconAlwaysOnTop);
		iconAlwaysOnTop.setImageBitmap(null);
		iconAlwaysOnTop.setPadding(0, 0, 0, 0);
		
		ImageView iconAlarm = (ImageView) view.findViewById(R.id.iconAlarm);
		iconAlarm.setImageBitmap(null);
		iconAlarm.setPadding(0, 0, 0, 0);
		
		ImageView iconTop = (ImageView) view.findViewById(R.id.iconTop);
		iconTop.setImageBitmap(null);
		iconTop.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * The pressed toggle's grandparent is the row. Another open row is closed first. This row then
	 * opens if it looks closed and is not the open view. Otherwise it closes, and -2 stops newView
	 * from opening another row.
	 */
	public void onToggleSubRow(View view)
	{
		Log.d("NoteManagerActivity","onToggleSubRow()");
		View parent = (View) (view.getParent().getParent());
        if(null != openSubrowView && !openSubrowView.equals(parent))
			onCloseSubRow(openSubrowView);
        
        ImageView iconDeleteImageView = (ImageView) parent.findViewById(R.id.iconDelete);
        
		if(iconDeleteImageView.getPaddingBottom() <= 0 &&
			(null == openSubrowView || !openSubrowView.equals(parent)))
		{
			BotherMeNoteInfo bmn = (BotherMeNoteInfo) ((View) (view.getParent().getParent())).getTag();
			openSubrowId = bmn.getId();
			openSubrowView = parent;
			onOpenSubRow(parent);
		}
		else
		{
			openSubrowId = -2;
			openSubrowView = null;
			onCloseSubRow(parent);
		}
	}

	public void onDeleteClick(View view)
	{
    	Log.d("NoteManagerActivity","onDeleteClick()");
    	// The button sits three levels below the row that carries the note tag.
    	confirmDelete((BotherMeNoteInfo) ((View) (view.getParent().getParent().getParent())).getTag());
	}

	/**
	 * Asks, then unpins and deletes the note with its calendar event, resets or regenerates the
	 * wallpaper and refreshes list and widgets. The Delete button and the long-press menu use it.
	 */
	void confirmDelete(final BotherMeNoteInfo bmn)
	{
		AlertDialog.Builder deleteNoteDialog;
		deleteNoteDialog = new AlertDialog.Builder(NoteManagerActivity.this)
		.setTitle(R.string.app_name)
		.setMessage(R.string.delete_note)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface arg0, int arg1) {
				// Resetting to -1 lets newView open another row after the reload.
				if(openSubrowId == bmn.getId())
				{
					openSubrowId = -1;
					openSubrowView = null;
				}
				if(alwaysOnTopIds.containsId(bmn.getId()))
				{
					alwaysOnTopIds.removeId(bmn.getId());
			        Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY", null, NoteManagerActivity.this, NotificationService.class);
			        intent.putExtra("EXTRA_REMOVE_OVERLAY", true);
			    	startService(intent);
				}
				// The cached widget image file is deleted so the update service builds it again.
				mDataAdapter.getFileStreamPath("BotherMeNote.png").delete();
	    		Intent intent = new Intent("ACTION_UPDATE", null , NoteManagerActivity.this, UpdateService.class);
	    		startService(intent);
	    		long eventId = bmn.getAlarmEventId();
				if(eventId > 0)
				{
					getContentResolver().delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
					bmn.setAlarmEventId(0);
				}
				DrawingHelpers.checkWallpaperCompetence();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
                long wid = prefs.getLong("wallpaperId",-1);
                int alpha = prefs.getInt("wallpaperAlpha", 128);
                int tiles = prefs.getInt("wallpaperTiles", 0);
                boolean needNewWallpaper = false;
				// If the deleted note was the wallpaper note, the stored wallpaper id is cleared
				// and tiles set to 0. A wallpaper with more than one tile is also built again
				// after a successful delete.
				if(wid == bmn.getId())
				{
					needNewWallpaper = true;
					tiles = 0;
		            prefs.edit().putLong("wallpaperId", -1).putInt("wallpaperTiles", tiles).apply();
				}
				boolean deleted = DataAdapter.DeleteNote(bmn.getId());
				if(deleted)
				{
					if(tiles > 1)
						needNewWallpaper = true;
					if(needNewWallpaper)
						DrawingHelpers.generateWallpaper(NoteManagerActivity.this, wid, alpha, tiles);
					// The reload is posted so it runs after the dialog click has returned.
					myHandler.post(fillFromExtern);
    		        intent = new Intent("ACTION_UPDATE", null, NoteManagerActivity.this, UpdateService.class);
    		        startService(intent);
				}
			}
    		})
    	.setNegativeButton(android.R.string.no, null);
    	deleteNoteDialog.create().show();
	}
	
	/**
	 * Builds the edit menu for the row's note. The options depend on whether the note has a photo.
	 * Image actions remember the note in idOfNoteToAddImageTo before opening the picker or camera.
	 */
	public void onEditClick(View view)
	{
    	Log.d("NoteManagerActivity","onEditClick()");
		final BotherMeNoteInfo bmn = (BotherMeNoteInfo) ((View) (view.getParent().getParent().getParent())).getTag();
		final long noteId = bmn.getId();
    	final IconContextMenu besMenu = new IconContextMenu(NoteManagerActivity.this);
    	besMenu.addItem(R.string.changeSheet, R.drawable.sheet, 2371003);
    	boolean hasMask = TemplateManager.getMaskBitmap(NoteManagerActivity.this, bmn.getSheetType()) != null;
		// Colour change is offered only when the hue value is not 360.
		if((!bmn.hasPhoto() 	// notes with photo don't have solid colors except those with transparency
			|| bmn.hasScaledPhoto()	// transparent notes are recolorable
			|| hasMask) 			// masked sheets are transparent, too
		   && bmn.getHueValue() != 360)
			besMenu.addItem(R.string.changeColor, R.drawable.color, 2371002);
		besMenu.addItem(R.string.createTextNote, R.drawable.type, 2371004);
		besMenu.addItem(R.string.createDrawing, R.drawable.draw, 2371005);
		if(bmn.hasPhoto())
			besMenu.addItem(R.string.chooseImage, R.drawable.imageedit, 2371010);
		else {

	    	besMenu.addItem(R.string.createPhoto, R.drawable.camera, 2371009);
			besMenu.addItem(R.string.chooseImage, R.drawable.image, 2371008);
		}
		besMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() { 
			public void onClick(int menuId) {
				if(menuId == 2371003) // change sheet
					ChangeSheetType(noteId);
				else if(menuId == 2371002) // change color
					ChangeNoteColor(noteId);
				else if(menuId == 2371004) // text note
				{
					Intent intent = new Intent(NoteManagerActivity.this, TextNoteActivity.class);
					intent.putExtra("EXTRA_ID", noteId);
					startActivityForResult(intent, 0);
				}
				else if(menuId == 2371005) // drawing
				{
					Intent intent = new Intent(NoteManagerActivity.this, DrawNoteActivity.class);
					intent.putExtra("EXTRA_ID", noteId);
					startActivityForResult(intent, 0);
				}
				else if(menuId == 2371010) // edit image
				{
					Intent intent = new Intent(NoteManagerActivity.this, PhotoNoteActivity.class);
					intent.putExtra("EXTRA_ID", noteId);
					startActivityForResult(intent, 0);
				}
				else if(menuId == 2371008) // choose image
				{
					idOfNoteToAddImageTo = bmn.getId();
					onChooseImageButtonClick(view);
				}
				else if(menuId == 2371009) // take photo
				{
					idOfNoteToAddImageTo = bmn.getId();
					onShootNoteButtonClick(view);
				}
			}
		});
		besMenu.createMenu("", 0).show();
	}
	
	public void onTopClick(View view)
	{
    	Log.d("NoteManagerActivity","onTopClick()");
		final BotherMeNoteInfo bmn = (BotherMeNoteInfo) ((View) (view.getParent().getParent().getParent())).getTag();
		MoveNoteToTop(bmn.getId());
	}
	
	public void onAlarmClick(View view)
	{
		Log.d("NoteManagerActivity","onAlarmClick()");
		// Permission to write the calendar is asked for first on Android 6 and later. The grant
		// calls alarmThisNote through onRequestPermissionsResult.
		noteToAlarm = (DataAdapter.BotherMeNoteInfo) ((View) (view.getParent().getParent().getParent())).getTag();
		if(noteToAlarm != null)
		{
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
	        	requestPermissions(new String[] {Manifest.permission.WRITE_CALENDAR}, 78946128);
	        else
	        	alarmThisNote();
		}
	}
	
	/**
	 * Opens the alarm chooser with the note's current alarm settings, and stores the old type and
	 * sound so request 1776 can cancel a superseded alarm.
	 */
	public void alarmThisNote() {
		if(noteToAlarm != null)
		{
			Intent intent = new Intent(NoteManagerActivity.this, ChooseAlarmActivity.class);
			intent.putExtra("EXTRA_ID", noteToAlarm.getId());
			intent.putExtra("EXTRA_ALARM_TYPE", noteToAlarm.getAlarmType());
			intent.putExtra("EXTRA_ALARM_TIME", noteToAlarm.getAlarmTime());
			intent.putExtra("EXTRA_ALARM_SOUND", noteToAlarm.getAlarmSound());
			intent.putExtra("EXTRA_SNOOZE_INTERVAL", noteToAlarm.getSnoozeInterval());
			oldAlarmType = noteToAlarm.getAlarmType();
			oldAlarmSound = noteToAlarm.getAlarmSound();
			startActivityForResult(intent, 1776);
		}
	}
	
	public void onSendDirectClick(View view)
	{
		Log.d("NoteManagerActivity","onSendDirectClick()");
    	// The note id waits in SharingManager.mNoteIdToSend until a contact is picked under
    	// request 1779.
    	SharingManager.mNoteIdToSend = ((DataAdapter.BotherMeNoteInfo) ((View) (view.getParent().getParent().getParent())).getTag()).getId();
    	StartContactPickerAndSendNote();
	}
	
	public void onBugMeClick(View view)
	{
		Log.d("NoteManagerActivity","onBugMeClick()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NoteManagerActivity.this);
		BotherMeNoteInfo bmn = (BotherMeNoteInfo) ((View) (view.getParent().getParent().getParent())).getTag();
		// Mode 0 is first resolved through the global setting to 1 or 2. Then 3 - mode swaps 1 and
		// 2: 1 becomes 2 and 2 becomes 1.
		int bugme = bmn.getBugMeMode();
		if(bugme == 0) // not set
		{
			if(prefs.getBoolean("enableBugMe", true))
				bugme = 1; // enabled
			else
				bugme = 2; // disabled
		}
		bugme = 3 - bugme; // toggle between enabled and disabled
		bmn.setBugMeMode(bugme);
		DataAdapter mDataAdapter = new DataAdapter();
        mDataAdapter.open(false);
        mDataAdapter.updateBotherMeNote(bmn);
        mDataAdapter.close();
        if(bugme == 1)
        {
           	prefs.edit().putBoolean("someSingleBugMe", true).apply();
        }
		// Only the first toggle sends the enforcing alert and sets the counter to 1. bugWithBugMe
		// later acts only when the counter is 2.
		if(prefs.getInt("singleNoteDontBugMeCounter", 0) == 0)
		{
	        Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, this, NotificationService.class);
	        intent.putExtra("EXTRA_ID", bmn.getId());
	        intent.putExtra("EXTRA_ENFORCE_BUGME", true);
		    startService(intent);
	        prefs.edit().putInt("singleNoteDontBugMeCounter", 1).apply();
		}
        
        if(null != openSubrowView)
			onOpenSubRow(openSubrowView);
	}
	
	public void onTwitFaceBlueMailClick(View view)
	{
		Log.d("NoteManagerActivity","onTwitFaceBlueMailClick()");
		// The share button sits at another depth, so the code climbs until the parent is the
		// ListView, which makes the view the row with the note tag.
		while(!(view.getParent() instanceof ListView))
			view = (View) view.getParent(); // go up until the row containing the view is found
		BotherMeNoteInfo bmn = (BotherMeNoteInfo) view.getTag();
    	shareMan.showShareNoteMenu(bmn.getId());
	}
	
	public void onAlwaysOnTopClick(View view)
	{
		Log.d("NoteManagerActivity","onAlwaysOnTopClick()");
		BotherMeNoteInfo bmn = (BotherMeNoteInfo) ((View) (view.getParent().getParent().getParent())).getTag();
		long noteId = bmn.getId();
		Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY", null, this, NotificationService.class);
		// The id is toggled in the pin list. The remove extra is set only when unpinning, then the
		// service starts and the list reloads.
		if(alwaysOnTopIds.containsId(noteId)) {
			alwaysOnTopIds.removeId(noteId);
			intent.putExtra("EXTRA_REMOVE_OVERLAY", true);
		} else
			alwaysOnTopIds.addId(noteId);
		startService(intent);
    	fillData();
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
		// onCreate calls this with a null list, so the superclass call is skipped then.
		if(l!=null)
			super.onListItemClick(l, v, position, id);

        Log.d("NoteManagerActivity","onListItemClick(" + id + ")");
    	DataAdapter dataAdapter = new DataAdapter();
    	dataAdapter.open(true);
    	DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(id);
    	dataAdapter.close();
    	if(info != null)
    	{
    		Class<?> nextclass;
    		// Notes with a drawing, or without text, open in the drawing editor. All others open
    		// in the text editor.
    		if(info.hasDrawing() || info.getText() == null || info.getText().length() == 0)
    			nextclass = DrawNoteActivity.class;
    		else
    			nextclass = TextNoteActivity.class;
			final Intent intent = new Intent(this, nextclass);
			intent.putExtra("EXTRA_ID", id);
			startActivityForResult(intent, 0);
    	}
    }
    
	void showEditLongMenu(final long noteId)
	{
    	final IconContextMenu besMenu = new IconContextMenu(NoteManagerActivity.this);
    	besMenu.addItem(R.string.delete, R.drawable.delete, 2371001);
    	besMenu.addItem(R.string.changeColor, R.drawable.color, 2371002);
    	besMenu.addItem(R.string.changeSheet, R.drawable.sheet, 2371003);
    	besMenu.addItem(R.string.createTextNote, R.drawable.type, 2371004);
    	besMenu.addItem(R.string.createDrawing, R.drawable.draw, 2371005);
    	besMenu.addItem(R.string.shareNote, R.drawable.share, 2371006);
		besMenu.addItem(R.string.moveToTop, R.drawable.top, 2371007);
    	besMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() { 
			public void onClick(int menuId) {
				if(menuId == 2371001) // delete
				{
					DataAdapter.BotherMeNoteInfo bmn = TextNoteActivity.fetchNote(noteId);
					if(bmn != null)
						confirmDelete(bmn);
				}
				else if(menuId == 2371002) // change color
					ChangeNoteColor(noteId);
				else if(menuId == 2371003) // change sheet
					ChangeSheetType(noteId);
				else if(menuId == 2371004) // text note
				{
					Intent intent = new Intent(NoteManagerActivity.this, TextNoteActivity.class);
					intent.putExtra("EXTRA_ID", noteId);
					startActivityForResult(intent, 0);
				}
				else if(menuId == 2371005) // drawing
				{
					Intent intent = new Intent(NoteManagerActivity.this, DrawNoteActivity.class);
					intent.putExtra("EXTRA_ID", noteId);
					startActivityForResult(intent, 0);
				}
				else if(menuId == 2371007) // move to top
					MoveNoteToTop(noteId);
				else if(menuId == 2371006) // share
					shareMan.showShareNoteMenu(noteId);
			}
		});
    	besMenu.createMenu("", 0).show();
	}
	
    /**
     * Makes a new row from a note, with the alarm cleared, BugMe disabled and a new ident. The
     * ident is an md5 of phone number, time and a random number. Then the note's files are copied.
     * The first missing file stops the remaining copies, and the copy is returned either way.
     * Returns null if the original is missing.
     */
    @SuppressLint("NewApi")
	static public DataAdapter.BotherMeNoteInfo getNewCopyOfNote(long origId) 
    {
		DataAdapter dataAdapter = new DataAdapter();
    	dataAdapter.open(false);
    	DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(origId);
    	if(info != null)
    	{
	    	info.setAlarmType(0);
	    	info.setAlarmTime(0);
	    	info.setAlarmSound(null);
	    	info.setBugMeMode(2); // disabled
			TelephonyManager mTelephonyMgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	        Random randomGenerator = new Random(); 
			String newident = XMPPPhonenumber.md5((XMPPPhonenumber.ReadPhonenumber()+System.currentTimeMillis()+randomGenerator.nextInt(100000)).getBytes());
			info.setIdent(newident);	    	
	    	long id = dataAdapter.createBotherMeNote(info);
	    	dataAdapter.close();
			try {
				if(info.hasDrawing())
					SettingsActivity.copyFile(dataAdapter.openDrawingFileInput(origId),dataAdapter.openDrawingFileOutput(id));
    			if(info.hasPhoto())
    				SettingsActivity.copyFile(dataAdapter.openPhotoFileInput(origId),dataAdapter.openPhotoFileOutput(id));
				SettingsActivity.copyFile(dataAdapter.openPreviewFileInput(origId),dataAdapter.openPreviewFileOutput(id));
				SettingsActivity.copyFile(dataAdapter.openSheetFileInput(origId),dataAdapter.openSheetFileOutput(id));
				SettingsActivity.copyFile(dataAdapter.openResultFileInput(origId),dataAdapter.openResultFileOutput(id));
			} catch (FileNotFoundException e) {
				Log.d("NoteManagerActivity", "FileNotFoundException: " + e.getMessage());
			}
    	} else
    		dataAdapter.close();
		return info;
    }
    
	public void ChangeNoteColor(final long noteId)
	{
		DataAdapter mDataAdapter = new DataAdapter();
		mDataAdapter.open(true);
    	final DataAdapter.BotherMeNoteInfo info = mDataAdapter.fetchBotherMeNote(noteId);
		mDataAdapter.close();
		if(info != null)
		{
			final Intent intent = new Intent(NoteManagerActivity.this, ChooseSheetColorActivity.class);
			intent.putExtra("EXTRA_ID", noteId);
			intent.putExtra("EXTRA_HUE", info.getHueValue());
			intent.putExtra("EXTRA_SOLID_COLORS", info.hasSolidColor());
			intent.putExtra("EXTRA_TARGET_SATURATION", info.getTargetSaturation());
			// The direct onPause call lets the onResume in the request-1765 branch run its full
			// body.
			onPause();
			startActivityForResult(intent, 1765);
		}
	}
	
	/**
	 * Moves a note to the top by creating a new row from it and deleting the old row. This assumes
	 * the newest row is the top. The alarm, files, open-row id, pin, wallpaper id and widget ids
	 * are all carried over to the new id.
	 */
	@SuppressLint("NewApi")
	public void MoveNoteToTop(long noteId)
	{
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		DataAdapter.BotherMeNoteInfo top = dataAdapter.getLastBotherMeNote();
		if(top.getId() != noteId) // not already top
		{
			final DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(noteId);
			if(info != null)
			{
				long id = dataAdapter.createBotherMeNote(info);
				dataAdapter.deleteBotherMeNote(noteId);
				BootReceiver.moveAlarm(this, noteId, info);
				try {
					// Each file is copied to the new id. The old file is deleted only when its
					// copy succeeded.
					if(info.hasDrawing()) {
						if(SettingsActivity.copyFile(dataAdapter.openDrawingFileInput(noteId),dataAdapter.openDrawingFileOutput(id)))
							dataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(noteId)).delete();
					}
					if(info.hasPhoto()) {
						if(SettingsActivity.copyFile(dataAdapter.openPhotoFileInput(noteId),dataAdapter.openPhotoFileOutput(id)))
							dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(noteId)).delete();
					}
					if(SettingsActivity.copyFile(dataAdapter.openPreviewFileInput(noteId),dataAdapter.openPreviewFileOutput(id)))
						dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(noteId)).delete();
					if(SettingsActivity.copyFile(dataAdapter.openSheetFileInput(noteId),dataAdapter.openSheetFileOutput(id)))
						dataAdapter.getFileStreamPath(DataAdapter.getSheetFileName(noteId)).delete();
					if(SettingsActivity.copyFile(dataAdapter.openResultFileInput(noteId),dataAdapter.openResultFileOutput(id)))
						dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(noteId)).delete();
				} catch (FileNotFoundException e) {
					Log.d("NoteManagerActivity", "FileNotFoundException: " + e.getMessage());
				}
				openSubrowId = id;
				if(alwaysOnTopIds.containsId(noteId))
				{
					alwaysOnTopIds.removeId(noteId);
					alwaysOnTopIds.addId(id);
					Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY", null, this, NotificationService.class);
					intent.putExtra("EXTRA_REMOVE_OVERLAY", true);
					startService(intent);
				}
				DrawingHelpers.checkWallpaperCompetence();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        		long currentWallPaperId = prefs.getLong("wallpaperId",-1);
        		if(currentWallPaperId == noteId)
               		prefs.edit().putLong("wallpaperId", id).apply();
        		currentWallPaperId = prefs.getLong("wallpaperId",-1);
				final int alpha = prefs.getInt("wallpaperAlpha", 128);
				int tiles = prefs.getInt("wallpaperTiles", 0);
				// The wallpaper is built again only when tiles are in use and the wallpaper is
				// this note or has no id.
				if(tiles > 0 && (currentWallPaperId == id || currentWallPaperId == -1))
					App.startAsyncTask(new SetWallpaperTask(currentWallPaperId, alpha, tiles));
				AppWidgetManager widMan = AppWidgetManager.getInstance(this);
				ComponentName provider = new ComponentName(getPackageName(), AppWidget.class.getName());
				int[] widgetIds = widMan.getAppWidgetIds(provider);
				// Every widget that shows the note is updated.
				for(int widId : widgetIds)
					if(prefs.getLong("widget"+widId, 0) == noteId) {
	                	prefs.edit().putLong("widget"+widId, id).apply();
					}
    			provider = new ComponentName(getPackageName(), AppWidget2.class.getName());
				widgetIds = widMan.getAppWidgetIds(provider);
				for(int widId : widgetIds)
					if(prefs.getLong("widget"+widId, 0) == noteId) {
	                	prefs.edit().putLong("widget"+widId, id).apply();
					}
			}
		}
		dataAdapter.close();
		
		dataAdapter.getFileStreamPath("BotherMeNote.png").delete();
        Intent intent = new Intent("ACTION_UPDATE", null , NoteManagerActivity.this, UpdateService.class);
        startService(intent);
		
		fillData();
	}
	
	public void StartContactPickerAndSendNote()
	{
		// With no registered contacts, contacts are invited instead of opening the picker.
		if(XMPPTransfer.getNumberOfRegisteredContacts() == 0)
			ContactPickerActivity.InviteContacts(NoteManagerActivity.this);
		else
			pickContact(1779, true);
	}
	
    /**
     * Sends a copy of the note waiting in SharingManager.mNoteIdToSend. Returns false when none is
     * waiting or the copy fails. The copy gets send state 4, and the waiting id is cleared.
     */
    public static boolean SendNoteViaXmpp(String userid)
    {
    	if(SharingManager.mNoteIdToSend == 0)
    		return false;
    	String xmppPhoneNumber = XMPPPhonenumber.ReadPhonenumberOrAskUser(false, false);
	    DataAdapter.BotherMeNoteInfo newNote = getNewCopyOfNote(SharingManager.mNoteIdToSend);
	    if(newNote == null)
	    	return false;

    	DataAdapter dataAdapter = new DataAdapter();
    	dataAdapter.open(false);
    	newNote.setSendState(4);
    	dataAdapter.updateBotherMeNote(newNote);
    	dataAdapter.close();
    	SharingManager.mNoteIdToSend = 0;
    	
    	// Without a registered phone number, the copy's id and receiver are stored so the send can
    	// happen after registration.
    	if(xmppPhoneNumber.equals(""))
    	{
    		// not registered yet: remember the note and the receiver
    		XMPPPhonenumber.SetNodeId(newNote.getId());
    		App.XMPPGlobals.setSendToUserid(userid);
    		return true;
    	}
    	
    	newNote.setMsgGroup(userid);
		XMPPTransfer.writeToLogFile("NoteManager.SendNoteViaXmpp: getMsgGroup()="+newNote.getMsgGroup()+"\n");
    	newNote.setMsgTo(userid);
    	newNote.setSentTime(System.currentTimeMillis());
    	
    	dataAdapter.open(false);
    	dataAdapter.updateBotherMeNote(newNote);
    	dataAdapter.close();
		XMPPTransfer xmppTransfer = new XMPPTransfer(XMPPPhonenumber.ReadPhonenumber(), false);
		// Field 19 marks a group, so the note goes to each member's userid. Otherwise it goes to
		// the single user.
		boolean isGroup = XMPPTransfer.getBoolFromContactDBbyUserid(userid, 19);
		if(isGroup)
		{
			XMPPTransfer.GroupMember[] usersInGroup = xmppTransfer.getChatGroupUsers(userid);
			List<String> useridsInGroup = new ArrayList<String>();
			for(XMPPTransfer.GroupMember member : usersInGroup)
				useridsInGroup.add(member.userid);
			Log.d("NoteManagerActivity", "SendNoteViaXmpp(): xmppTransfer.SendGroupNote");
			xmppTransfer.SendGroupNote(newNote, userid, useridsInGroup.toArray(new String[useridsInGroup.size()]));
		} else {
			Log.d("NoteManagerActivity", "SendNoteViaXmpp(): xmppTransfer.SendNote");
			xmppTransfer.SendNote(newNote, userid);
		}
		return true;
    }
    
    /**
     * Refills the drawer and the list only when a note was actually sent or stored for later.
     */
    boolean SendNoteAndUpdate(String userid)
    {
    	boolean res = SendNoteViaXmpp(userid);
    	if(res) {
    		if(mDrawerList !=null && mGroupTitles != null)
				mDrawerHasActivateItem = ChatViewActivity.fillDrawer(this, mDrawerList, mGroupTitles);
    		fillData();
    	}
    	return res;
    }
    
	public void ChangeSheetType(long noteId)
	{
		DataAdapter mDataAdapter = new DataAdapter();
		mDataAdapter.open(true);
    	DataAdapter.BotherMeNoteInfo info = mDataAdapter.fetchBotherMeNote(noteId);
		mDataAdapter.close();
		if(info != null)
		{
			Intent intent = new Intent(NoteManagerActivity.this, ChooseSheetActivity.class);
			intent.putExtra("EXTRA_ID", noteId);
			intent.putExtra("EXTRA_SHEET", info.getSheetType());
			// The direct onPause call lets the onResume in the request-1769 branch run its full
			// body.
			onPause();
			startActivityForResult(intent, 1769);
		}
	}
	
	/**
	 * Sets or changes a chat's 4-digit PIN, stored in field 15. Any entry that is not 4 digits
	 * clears the PIN. The padlock icon and drawer are updated either way.
	 */
	@SuppressLint("InlinedApi")
	public void onChatAccess(View v) {
		final ChatGroupAdapter.ViewHolder holder = (ChatGroupAdapter.ViewHolder) ((View) (v.getParent())).getTag();
		final String correctPIN = XMPPTransfer.getStringFromContactDBbyUserid(holder.partnerId, 15);
		if(correctPIN != null && correctPIN.length() > 0)
		{
			final LinearLayout ll = new LinearLayout(NoteManagerActivity.this);
			ll.setOrientation(LinearLayout.VERTICAL);
			final EditText oldpin = new EditText(NoteManagerActivity.this);
			ll.addView(oldpin);
			final EditText newpin = new EditText(NoteManagerActivity.this);
			ll.addView(newpin);
	    	final AlertDialog.Builder pinDialog = new AlertDialog.Builder(NoteManagerActivity.this)
	        .setTitle(getString(R.string.changePinTitle))
	        .setMessage(getString(R.string.changePinMessage))
	        .setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            	String enteredPIN = newpin.getText().toString();
	            	if(enteredPIN.length() == 4)
	            	{
	            		holder.chatAccess.setImageResource(R.drawable.padlock_closed);
	            		XMPPTransfer.updateXMPPContactInDBbyUserid(holder.partnerId, enteredPIN, 15);
	            	}
	            	else
	            	{
	            		holder.chatAccess.setImageResource(R.drawable.padlock_opened);
	            		XMPPTransfer.updateXMPPContactInDBbyUserid(holder.partnerId, "", 15);
	            	}
					mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
					try {
	                    arg0.dismiss();
	                } catch(Exception e) {}
	            }

	        });
			oldpin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			newpin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	    	pinDialog.setView(ll);
	    	final AlertDialog alert = pinDialog.create();
	    	TextWatcher tw = new TextWatcher() {
			    public void afterTextChanged(Editable s) {
		            String enteredNewPIN = newpin.getText().toString();
		            String enteredOldPIN = oldpin.getText().toString();
		            // With a PIN already set, OK needs the old PIN typed correctly and a new entry
		            // of 4 or 0 digits. Entering 0 digits removes the PIN.
		            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enteredOldPIN.equals(correctPIN) && (enteredNewPIN.length() == 4 || enteredNewPIN.length() == 0) );
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    public void onTextChanged(CharSequence s, int start, int before,int count) {}
			};
			oldpin.addTextChangedListener(tw);
	    	newpin.addTextChangedListener(tw);
	    	alert.show();
            // The button exists only after show, so it is disabled here until the watcher enables
            // it.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		} else {
			final EditText inputpin = new EditText(NoteManagerActivity.this);
	    	final AlertDialog.Builder pinDialog = new AlertDialog.Builder(NoteManagerActivity.this)
	        .setTitle(getString(R.string.setPinTitle))
	        .setMessage(getString(R.string.setPinMessage))
	        .setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface arg0, int arg1) {
	            	String enteredPIN = inputpin.getText().toString();
	            	if(enteredPIN.length() == 4)
	            	{
	            		holder.chatAccess.setImageResource(R.drawable.padlock_closed);
	            		XMPPTransfer.updateXMPPContactInDBbyUserid(holder.partnerId, enteredPIN, 15);
	            	}
	            	else
	            	{
	            		holder.chatAccess.setImageResource(R.drawable.padlock_opened);
	            		XMPPTransfer.updateXMPPContactInDBbyUserid(holder.partnerId, "", 15);
	            	}
					mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
					try {
	                    arg0.dismiss();
	                } catch(Exception e) {}
	            }

	        });
			inputpin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	    	pinDialog.setView(inputpin);
	    	final AlertDialog alert = pinDialog.create();
	    	inputpin.addTextChangedListener(new TextWatcher() {
			    public void afterTextChanged(Editable s) {
		            String enteredPIN = inputpin.getText().toString();
		            alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enteredPIN.length() == 4 || enteredPIN.length() == 0);
			    }
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			    public void onTextChanged(CharSequence s, int start, int before,int count) {}
			});
	    	alert.show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Log.d("NoteManagerActivity", "onContextItemSelected()");
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d("NoteManagerActivity", "onCreateOptionsMenu()");
		MenuInflater inflater = getMenuInflater();
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " "
					+ getResources().getString(R.string.update);
			// index is the menu size before adding, which is where getItem finds the item just
			// added to set its icon.
			int index = menu.size();
			menu.add(Menu.NONE, 1800, 0,
					version);
			menu.getItem(index).setIcon(R.drawable.update);
			++index;
			if (App.mUseDirectCommunication) {
				menu.add(
						Menu.NONE,
						1803,
						0,
						getResources().getString(
								R.string.inviteContacts));
				menu.getItem(index).setIcon(R.drawable.invite_contacts);
				menu.add(Menu.NONE, 1802,
						1, getResources()
								.getString(R.string.syncContacts));
				menu.getItem(index + 1).setIcon(R.drawable.sync);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		inflater.inflate(R.menu.settings, menu);
		// Wallpaper is offered only on supported home screens, and the new-chat item only while
		// direct communication is in use.
		if (!DetectHomeScreen.hasSupportedHome()) {
			menu.removeItem(R.id.menu_setWallPaper);
		}
		if (!App.mUseDirectCommunication) {
			menu.removeItem(R.id.menu_newNote);
		}
		return true;
	}
    
	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		DataAdapter.BotherMeNoteInfo mLastNote = null;
		boolean enableExport = false;
		// Opens the database on each menu preparation to find out whether any note exists. Upload
		// and export need at least one.
		if(mDataAdapter != null)
		{
			mDataAdapter.open(true);
			mLastNote = mDataAdapter.getLastBotherMeNote();
			mDataAdapter.close();
			enableExport = mLastNote != null;
		}
		menu.findItem(R.id.menu_upload).setVisible(enableExport);
        // Export and import are changed only when storage permission is granted or not needed.
        // Otherwise they keep their state from the inflated menu.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			menu.findItem(R.id.menu_export).setVisible(exportIsPossible && enableExport);
			menu.findItem(R.id.menu_import).setVisible(thereAreImportables);
		}
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// This item needs an active connection that is not roaming, and a phone in one of the
		// checked regions.
		boolean dataConnectionOk = (ni!=null && ni.isConnected() && !ni.isRoaming());
		menu.findItem(R.id.menu_1800flowers).setVisible(
				App.eitherSimOrTowerIsInUSorCanada() && dataConnectionOk);
		return super.onPrepareOptionsMenu (menu);
	}
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuId= item.getItemId();

		Log.d("NoteManagerActivity", "onOptionsItemSelected()");
		
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
	    if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
		    return true;
		}
		
		if(menuId == R.id.menu_nosapp_website) {
			startActivity(new Intent(this, WebViewerActivity.class));
			return true;
		} else if(menuId == R.id.menu_privacy_policy) {
			Intent intent = new Intent(this, WebViewerActivity.class);
			intent.putExtra("EXTRA_SHOW_PRIVACY_POLICY", true);
			startActivity(intent);
			return true;
		} else if(menuId == R.id.menu_settings) {
			// onPause is called first so that the onResume for request 1903 runs its full body.
			onPause();
			startActivityForResult(new Intent(this, SettingsActivity.class), 1903);
			return true;
		} else if(menuId == R.id.menu_1800flowers) {
			WebViewerActivity.countClick("x_botherme");
			Intent intent = new Intent(this, WebViewerActivity.class);
			intent.putExtra("EXTRA_SHOW_1800FLOWERS", true);
			startActivity(intent);
			return true;
		} else if(menuId == R.id.menu_upload) {
			Intent intent = new Intent(NoteManagerActivity.this, ChooseSheetActivity.class);
			intent.putExtra("EXTRA_SHOW_UPLOAD_ONLY", true);
        	startActivityForResult(intent, 1769);
			return true;
		} else if(menuId == R.id.menu_export) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	        	requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946124);
	        else
				App.startAsyncTask(new ExportNotesTask());
			return true;
		} else if(menuId == R.id.menu_import) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	        	requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946132);
	        else
				App.startAsyncTask(new ImportNotesTask(false));
			return true;
		} else if(menuId == R.id.menu_shareApp) {
			shareMan.showShareAppMenu();
			return true;
		} else if(menuId == 1800) { // app update
			// Opens the app's store listing. If nothing handles that URI, the web page of the
			// listing opens instead.
			Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse("market://details?id=com.misatix.android.bothermenotes"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			try {
		    	startActivity(intent);
	        } catch(Exception e) {
	        	startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.misatix.android.bothermenotes")));
	        }
			return true;
		} else if(menuId == 1802) { // sync contacts
			Log.d("NoteManagerActivity",
					"onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts");
			XMPPTransfer.writeToLogFile("NoteManagerActivity onOptionsItemSelected(MENU_SYNC_CONTACTS_ENTRY): XMPPTransfer.SyncContacts\n");
			XMPPTransfer.SyncContacts(true, false);
			return true;
		} else if(menuId == 1803) { // invite contacts
			ContactPickerActivity.InviteContacts(NoteManagerActivity.this);
			return true;
		} else if(menuId == R.id.menu_setWallPaper) {
			Intent intent = new Intent(this, WallpaperActivity.class);
			startActivityForResult(intent, 1778);
			return true;
		}  else if(menuId == R.id.menu_newNote) {
        	if (!XMPPPhonenumber.ReadPhonenumberOrAskUser(false, true).equals(""))
        		pickContact(1904, true);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


    /**
     * Reloads the list: clears the open row view, closes the adapter's previous cursor, fetches
     * the sorted notes, updates topNoteId, and creates the adapter or swaps its cursor. An empty
     * list shows the example note image.
     */
    @SuppressLint("InlineApi")
	private void fillData()
    {
		openSubrowView = null;
    	SimpleCursorAdapter notesListAdapter = (SimpleCursorAdapter) getListAdapter();
    	if(notesListAdapter != null)
    	{
        	Cursor oldC = notesListAdapter.getCursor();
        	if(oldC!= null)
        		oldC.close();
    	}
    	DataAdapter mDataAdapter = new DataAdapter();
    	mDataAdapter.open(true);
        mNotesCursor = mDataAdapter.fetchAllBotherMeNotesSorted();
        BotherMeNoteInfo top = mDataAdapter.getLastBotherMeNote();
        if(top != null)
        	topNoteId = top.getId();

        if(notesListAdapter == null)
        {
            // Create an array to specify the fields we want to display in the list (only NOTE)
            String[] from = new String[] { "text" };

            // and an array of the fields we want to bind those fields to (in this case just note)
            int[] to = new int[] { R.id.noteManagerRowText  };

            // Now create a simple cursor adapter and set it to display
            setListAdapter(new BotherMeNoteCursorAdapter(this, R.layout.note_manager_subrow, mNotesCursor, from, to));
        }
        else
        {
    		notesListAdapter.changeCursor(mNotesCursor);
    		notesListAdapter.notifyDataSetChanged();
        }
		// tell user
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ImageView examplenote = (ImageView) findViewById(R.id.examplenote);
        if(examplenote != null)
        {
            if(getListAdapter().getCount() == 0)
    			examplenote.setImageResource(R.drawable.note);
        	examplenote.setVisibility(getListAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
            // Once any note is listed, createdInitialNote is stored as true.
            if(getListAdapter().getCount() > 0)
    			prefs.edit().putBoolean("createdInitialNote", true).apply();
        }
    	mDataAdapter.close();

    	// Scrolls to the first row, which holds the newest note.
    	setSelection(0); // let's keep the last created/modified note in focus
    }

	/**
	 * Back-off periods in milliseconds, indexed by bugMeDisableLevel: 3 days, 1 week, 1 month, 6
	 * months, then 100 and 101 years.
	 */
	public static final long[] disabledBugMeInterval = 	{ 3L*24L*3600L*1000L, 	// 3d
	 													7L*24L*3600L*1000L, 	// 1w
	 													30L*24L*3600L*1000L, 	// 1m
	 													180L*24L*3600L*1000L, 	// 6m
	 													100L*365L*24L*3600L*1000L, // 100y
	 													101L*365L*24L*3600L*1000L }; // 101y
	/**
	 * When BugMe was disabled once and the period for the current level has passed, the counter is
	 * set to 2. At level 0 and 4 days after disabling, 4 days exceeds 3, so the counter becomes 2.
	 * With the counter at 2, the new note is queued for the BugMe prompt.
	 */
	public void bugWithBugMe(long newNoteID)
	{
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long nowTime = System.currentTimeMillis();
		long disabledTime = prefs.getLong("lastBugMeDisableTime", 0);
		int bugMeDisableLevel = prefs.getInt("bugMeDisableLevel", 0);
    	if(disabledTime > 0 && nowTime - disabledTime > disabledBugMeInterval[bugMeDisableLevel])
    	{
           	prefs.edit().putInt("singleNoteDontBugMeCounter", 2).apply();
		}

		if((prefs.getBoolean("enableBugMe", true) || disabledTime > 0) && prefs.getInt("singleNoteDontBugMeCounter", 0) == 2)
        	askForBugMeId = newNoteID;
	}
	
	/**
	 * Creates a note with the default sheet and a time seven days ahead, and counts the creation.
	 * It renders the sheet image to the note's sheet file and opens the text editor. With an empty
	 * list, the editor is asked to offer a sheet choice.
	 */
	public void onTextNoteButtonClick(View view)  throws IOException
	{
    	Log.d("NoteManagerActivity","onTextNoteButtonClick()");
        Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.DAY_OF_YEAR, 7);
	    long then = cal.getTimeInMillis();
	    long now = System.currentTimeMillis();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int ds = prefs.getInt("defaultSheetType", 0);
		BotherMeNoteInfo info = new BotherMeNoteInfo(0, now, then, ds);
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        long id = dataAdapter.createBotherMeNote(info);
        dataAdapter.close();
        
        int oldCN = prefs.getInt("noteCreationCount", 0);
       	prefs.edit().putInt("noteCreationCount", oldCN+1).apply();
        bugWithBugMe(id);
        
        // Render the note sheet and save it
		int sheetType = info.getSheetType();
		Bitmap out = DrawingHelpers.getSheetBitmap(dataAdapter, TemplateManager.getSheetBitmap(this, sheetType), TemplateManager.getMaskBitmap(this, sheetType), info);
        FileOutputStream fos = null;
        try {
        	fos = dataAdapter.openSheetFileOutput(id);
        	// Use the compress method on the BitMap object to write image to the OutputStream
        	out.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        catch (Exception e) {
        	Log.d("NoteManagerActivity", "onTextBotherMeNoteButtonClick(): " + e);
        }
        finally {
        	if(fos != null)
        		try { fos.close(); } catch (IOException e) {}
        }
	
    	Intent intent = new Intent(NoteManagerActivity.this, TextNoteActivity.class);
		intent.putExtra("EXTRA_ID", id);
		if(getListAdapter() == null || getListAdapter().getCount() == 0)
			intent.putExtra("EXTRA_ASK_SHEET", true);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Same as the text note start but opens the drawing editor, without rendering the sheet first.
	 */
	public void onDrawNoteButtonClick(View view)  throws IOException
	{
    	Log.d("NoteManagerActivity","onDrawNoteButtonClick()");
	    Calendar cal = Calendar.getInstance();
	    cal.add(Calendar.DAY_OF_YEAR, 7);
	    long then = cal.getTimeInMillis();
	    long now = System.currentTimeMillis();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int ds = prefs.getInt("defaultSheetType", 0);
		BotherMeNoteInfo info = new BotherMeNoteInfo(0, now, then, ds);
        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(false);
        long id = dataAdapter.createBotherMeNote(info);
        dataAdapter.close();
        int oldCN = prefs.getInt("noteCreationCount", 0);
       	prefs.edit().putInt("noteCreationCount", oldCN + 1).apply();
        bugWithBugMe(id);
        
    	Intent intent = new Intent(NoteManagerActivity.this, DrawNoteActivity.class);
		intent.putExtra("EXTRA_ID", id);
		if(getListAdapter().getCount() == 0)
			intent.putExtra("EXTRA_ASK_SHEET", true);
		startActivityForResult(intent, 0);
	}
	
	@SuppressLint("NewApi")
	public void onShootNoteButtonClick(View view)
	{
    	Log.d("NoteManagerActivity","onShootNoteButtonClick()");
        // Both requests use code 78946123, so each grant calls this method again, which then asks
        // for the next missing permission or takes the picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        	requestPermissions(new String[] {Manifest.permission.CAMERA}, 78946123);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        	requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946123);
        else
			try {
				actuallyShootPicture();
			} catch (IOException e1) {
				Log.d("NoteManagerActivity", "ohoh");
			}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Only the first result is checked. A grant re-runs the action that asked for the
	    // permission, chosen by request code.
	    if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        switch (requestCode) {
	        case 78946123: // photo note - shootNote
	        	onShootNoteButtonClick(null);
	        	break;
	        case 78946124: // export notes
	        	App.startAsyncTask(new ExportNotesTask());
	        	break;
	        case 78946125: // photo note - chooseImage
	        	onChooseImageButtonClick(null);
	        	break;
	        case 78946127: // selfie
	        	onSelfieCheckNew();
	        	break;
	        case 78946128: // note alarm
	        	alarmThisNote();
	        	break;
	        case 78946132: // import notes
	        	App.startAsyncTask(new ImportNotesTask(false));
	        	break;
	        default:
	        	break;
	        }
	    }
	}

    /**
     * Makes sure the photo folder exists and removes an old photo file. It then inserts an empty
     * image entry into MediaStore and has the camera write to it. The entry's URI is kept in
     * App.mCameraTempUri for request 1902. Any failure disables the shoot button.
     */
    public void actuallyShootPicture()  throws IOException
    {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File f=new File(DataAdapter.getBestSdcard()+File.separator+"bothermenotes");
        if (!f.exists()) {
		    f.mkdir();
        }
        File file = new File(DataAdapter.getBestSdcard()+File.separator+"bothermenotes"+File.separator+"photo.jpg");
        if (file.exists()) {
		    file.delete();
        }
        try {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            App.mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

	        if (App.mCameraTempUri != null) {
	            capture.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
	            capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	    		startActivityForResult(capture, 1902);
	        }
        }
        catch (Exception e) {
        	Log.d("NoteManagerActivity", "onShootNoteButtonClick(): " + e);
        	View shootNoteButton = findViewById(R.id.shootNoteButton);
            if(shootNoteButton != null)
            	shootNoteButton.setEnabled(false);
        }
	}

    @SuppressLint("NewApi")
	public void onChooseImageButtonClick(View view)
	{
    	Log.d("NoteManagerActivity","onChooseImageButtonClick()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        	requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946125);
        else {
	    	Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    	intent.setType("image/*");
	    	try { 
	    		startActivityForResult(intent, 1901);
	        }
	        catch (Exception e) {
	        	Log.d("NoteManagerActivity", "onChooseImageButtonClick(): " + e);
	        }
        }
	}
	
    public void onCopyrightTextViewClick(View view)
	{
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setDataAndType(Uri.parse(getResources().getString(R.string.nosltd_url)), "text/html");
    	try {
    		startActivity(i);
        }
        catch (Exception e) {
        	Log.d("NoteManagerActivity", "onCopyrightTextViewClick(): " + e);
        }
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
    	// The current activity name is recorded, and on Android 6 and later the accounts
    	// permission is requested if missing.
    	App.setCurrentActivity(getLocalClassName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
        	requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, 78946130);
        }
    }

    /**
     * Sets or clears the wallpaper in the background behind a progress dialog. Fewer than 1 tile
     * clears it, and any other value builds it from the note.
     */
    private class SetWallpaperTask extends AsyncTask<Void, Long, Boolean> {
		long wallpaperId;
		int tiles;
		int alpha;
		private ProgressDialog progressDialog;

        public SetWallpaperTask(long wid, int alpha, int tiles) {
        	this.wallpaperId = wid;
        	this.alpha = alpha;
        	this.tiles = tiles;
        }

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(NoteManagerActivity.this, null, getResources().getString(R.string.saving), true);
		}
	
	    @SuppressLint("ServiceCast")
		@Override
		protected Boolean doInBackground(final Void ... args) {
	    	Log.d("SetWallpaperTask","doInBackground()");
	    	if(tiles < 1)
	    	{
		        WallpaperManager wpm = (WallpaperManager) NoteManagerActivity.this.getSystemService(Context.WALLPAPER_SERVICE);
				try {
					wpm.clear();
				} catch (IOException e) {
				}
	    	}
	    	else
	    		DrawingHelpers.generateWallpaper(NoteManagerActivity.this, wallpaperId, alpha, tiles);
	        return true;
		}
	
		@Override
		protected void onPostExecute(final Boolean success) {
			Log.d("SetWallpaperTask","onPostExecute()");
            try {
                progressDialog.dismiss();
                progressDialog  = null;
            } catch(Exception e) {
            }
		}
    }

	/**
	 * Copies notes from the SD-card database into the local one, skipping any whose ident is
	 * already present. In chat-only mode only notes with both sender and receiver are taken, and
	 * each is removed from the SD copy after import.
	 */
	private class ImportNotesTask extends AsyncTask<Void, Long, Boolean>
	{
		private ProgressDialog mProgressDialog = new ProgressDialog(NoteManagerActivity.this);
		private boolean mImportOnlyChatNotes = false;
		private int mNotesImported = 0;

		public ImportNotesTask(Boolean chatNotesOnly) {
			mImportOnlyChatNotes = chatNotesOnly;
		}

		@Override
		protected void onPreExecute()
		{
			mProgressDialog.setMessage(App.getContext().getResources().getString(R.string.pleaseWait));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Boolean doInBackground(Void ... args)
		{
			Log.d("ImportNotesTask", "doInBackground()");
			DataAdapter mDataAdapterOnSD = new DataAdapter(true);
			// The SD database is opened with open(true) unless in chat-only mode, because only
			// that mode deletes from it.
			mDataAdapterOnSD.open(!mImportOnlyChatNotes);
			DataAdapter mDataAdapter = new DataAdapter();
			mDataAdapter.open(false); // this may open the Db read/writable
	    	List<String> alreadyImported = new ArrayList<String>();
	    	Cursor c = mDataAdapter.fetchAllBotherMeNotes();
	    	long noteId;
			if(c != null)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					DataAdapter.BotherMeNoteInfo bmi = DataAdapter.createBotherMeNoteInfoFromCursor(c);
					alreadyImported.add(bmi.getIdent());
				}
				c.close();
			}

			try {
				c = mDataAdapterOnSD.fetchAllBotherMeNotes();
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					BotherMeNoteInfo bmi = DataAdapter.createBotherMeNoteInfoFromCursor(c);
					boolean isChatNote = bmi != null && bmi.getMsgTo() != null && bmi.getMsgFrom() != null;
					if(bmi == null || mImportOnlyChatNotes && !isChatNote)
					{
						Log.d("ImportNotesTask", "import error: no new note created");
					}
					else
					{
						String ident = bmi.getIdent();
						boolean alreadyThere = false;
						// Imported idents are also added to the list, so a note that appears twice
						// on the SD copy is imported once.
						for(int i = 0; i < alreadyImported.size(); i++)
						{
							if (alreadyImported.get(i).equals(ident))
							{
								alreadyThere = true;
							}
						}
						if(!alreadyThere)
						{
							alreadyImported.add(ident);
							++mNotesImported;
							noteId = bmi.getId();
							long id = mDataAdapter.createBotherMeNote(bmi);
							String senderId = bmi.getMsgFrom();
							// An unknown sender of a received note with a non-empty nickname
							// becomes a contact, with its JID as the first of five email slots.
							if(senderId != null && bmi.getReceiveTime() > 0)
							{
								String personSendingNotes = XMPPTransfer.getStringFromContactDBbyUserid(senderId, 2);
								if(personSendingNotes == null || personSendingNotes.length() < 1)
								{
									String nick = bmi.getMsgSenderName();
									if(nick.length() > 0)
									{
										String[] emailAddresses = new String[5];
										Arrays.fill(emailAddresses, "");
										emailAddresses[0] = bmi.getMsgSenderJid();
										XMPPTransfer.addXMPPContactToDB(new XMPPTransfer.XMPPContact(
												"", "", senderId, nick, emailAddresses, "", "",
				    						    false, "", "", "", false, 0));
									}
								}
							}
							try {
								if(bmi.hasDrawing())
								{
									// In chat-only mode, each SD file is deleted once its copy
									// succeeds.
									if(SettingsActivity.copyFile(mDataAdapterOnSD.openDrawingFileInput(noteId),mDataAdapter.openDrawingFileOutput(id)) && mImportOnlyChatNotes)
										mDataAdapterOnSD.getFileStreamPath(DataAdapter.getDrawingFileName(noteId)).delete();
								}
		    				} catch (FileNotFoundException e) {
		    					Log.d("ImportNotesTask", "FileNotFoundException: " + e);
							}
							try {
								if(bmi.hasPhoto()) { 
									if(SettingsActivity.copyFile(mDataAdapterOnSD.openPhotoFileInput(noteId),mDataAdapter.openPhotoFileOutput(id)) && mImportOnlyChatNotes)
										mDataAdapterOnSD.getFileStreamPath(DataAdapter.getPhotoFileName(noteId)).delete();
								}
		    				} catch (FileNotFoundException e) {
		    					Log.d("ImportNotesTask", "FileNotFoundException: " + e);
							}
							try {
								if(SettingsActivity.copyFile(mDataAdapterOnSD.openPreviewFileInput(noteId),mDataAdapter.openPreviewFileOutput(id)) && mImportOnlyChatNotes)
									mDataAdapterOnSD.getFileStreamPath(DataAdapter.getPreviewFileName(noteId)).delete();
		    				} catch (FileNotFoundException e) {
							}
							try {
								if(SettingsActivity.copyFile(mDataAdapterOnSD.openSheetFileInput(noteId),mDataAdapter.openSheetFileOutput(id)) && mImportOnlyChatNotes)
									mDataAdapterOnSD.getFileStreamPath(DataAdapter.getSheetFileName(noteId)).delete();
			    			} catch (FileNotFoundException e) {
							}
							try {
								if(SettingsActivity.copyFile(mDataAdapterOnSD.openResultFileInput(noteId),mDataAdapter.openResultFileOutput(id)) && mImportOnlyChatNotes)
									mDataAdapterOnSD.getFileStreamPath(DataAdapter.getResultFileName(noteId)).delete();
		    				} catch (FileNotFoundException e) {
		    				}
							if(mImportOnlyChatNotes) mDataAdapterOnSD.deleteBotherMeNote(noteId);
						}
					}
				}
				c.close();
			}catch (Exception e) {
				Log.d("ImportNotesTask","ImportNotesTask.doInBackground():" + e);
			}
			
			mDataAdapter.close();
			mDataAdapterOnSD.close();
			
			return Boolean.TRUE;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean result)
		{
        	Log.d("ImportNotesTask","onPostExecute()");
			if(mProgressDialog != null)
	        {
	            try {
	                mProgressDialog.dismiss();
	                mProgressDialog  = null;
	            } catch(Exception e) {
	            }
	        }

			// The list and drawer are reloaded only when at least one note was imported.
			if(mNotesImported > 0)
			{
		        Toast.makeText(NoteManagerActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
			    //Re-open the cursor on the note list:
	        	fillData();
	            if(mDrawerList !=null && mGroupTitles != null)
					mDrawerHasActivateItem = ChatViewActivity.fillDrawer(NoteManagerActivity.this, mDrawerList, mGroupTitles);
			}
		}
	}

	/**
	 * Replaces the SD-card database with the local notes and their files. Received notes with an
	 * auto-delete time are left out. Any error returns false and closes both adapters.
	 */
	@SuppressLint("NewApi")
	private class ExportNotesTask extends AsyncTask<Void, Long, Boolean>
	{
		private ProgressDialog mProgressDialog = new ProgressDialog(NoteManagerActivity.this);

		@Override
		protected void onPreExecute()
		{
			mProgressDialog.setMessage(App.getContext().getResources().getString(R.string.pleaseWait));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void ... args)
		{
			Log.d("ExportNotesTask", "doInBackground()");
			DataAdapter mDataAdapter = new DataAdapter();
			mDataAdapter.open(true);
			DataAdapter mDataAdapterOnSD = new DataAdapter(true);
			Cursor c = null;
			try {
				mDataAdapterOnSD.open(false); // this way the DB gets created
				mDataAdapterOnSD.deleteAll();
		    	c = mDataAdapter.fetchAllBotherMeNotes();
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
			    	BotherMeNoteInfo bmi = DataAdapter.createBotherMeNoteInfoFromCursor(c);
			    	if(bmi != null)
			    	{
			    		// A note is exported when it has no auto-delete time or was never
			    		// received.
			    		if(bmi.getAutoDeleteTime() == 0 || bmi.getReceiveTime() == 0)
			    		{
							long noteId = bmi.getId();
							long id = mDataAdapterOnSD.createBotherMeNote(bmi);
							try {
				    			if(bmi.hasDrawing())
				    				SettingsActivity.copyFile(mDataAdapter.openDrawingFileInput(noteId),mDataAdapterOnSD.openDrawingFileOutput(id));
				    			if(bmi.hasPhoto()) 
				    				SettingsActivity.copyFile(mDataAdapter.openPhotoFileInput(noteId),mDataAdapterOnSD.openPhotoFileOutput(id));
					    		thereAreImportables = true;
					    		SettingsActivity.copyFile(mDataAdapter.openPreviewFileInput(noteId),mDataAdapterOnSD.openPreviewFileOutput(id));
								SettingsActivity.copyFile(mDataAdapter.openSheetFileInput(noteId),mDataAdapterOnSD.openSheetFileOutput(id));
					    		SettingsActivity.copyFile(mDataAdapter.openResultFileInput(noteId),mDataAdapterOnSD.openResultFileOutput(id));
			    			} catch (FileNotFoundException e) {
			    				Log.d("ExportNotesTask", "FileNotFoundException: " + e);
							}
			    		}
			    	} else
			    		Log.d("ExportNotesTask", "export error: no new note created");
				}
		    	c.close();
		    	mDataAdapterOnSD.close();
			} catch (Exception e) {
				Log.d("ExportNotesTask", "export failed: " + e);
				if(c != null)
					c.close();
				mDataAdapterOnSD.close();
				mDataAdapter.close();
				return Boolean.FALSE;
			}
			
			mDataAdapter.close();
			
			return Boolean.TRUE;
		}

		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(Boolean result)
		{
        	Log.d("ExportNotesTask","onPostExecute()");
			if(mProgressDialog != null)
			{
	            try {
	                mProgressDialog.dismiss();
	                mProgressDialog  = null;
	            } catch(Exception e) {
	            }
			}
	        
           	// The menu is rebuilt so that the import item reflects thereAreImportables.
           	NoteManagerActivity.this.invalidateOptionsMenu();

    		if(result)
		        Toast.makeText(NoteManagerActivity.this, getResources().getString(R.string.saved), Toast.LENGTH_LONG).show();
		   	
        	fillData();
		}
	}
    
	/**
	 * Sets exportIsPossible from whether the SD adapter stores on the SD card. If so,
	 * thereAreImportables is false only when the SD database is empty or cannot be opened.
	 */
	private class CheckForImportablesTask extends AsyncTask<Void, Long, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void ... args)
		{
			Log.d("CheckForImportablesTask", "doInBackground()");
			DataAdapter mDataAdapterOnSD = new DataAdapter(true);
			exportIsPossible = mDataAdapterOnSD.storesOnSD();
			if(exportIsPossible)
			{
				try {
					mDataAdapterOnSD.open(true);
					try {
						Cursor c1 = mDataAdapterOnSD.fetchAllBotherMeNotes();
						thereAreImportables = !c1.isAfterLast();
						c1.close();
					} catch (Exception e) {
						Log.d("CheckForImportablesTask", "CheckForImportablesTask: " + e);
					}
					mDataAdapterOnSD.close();
				} catch (Exception e) {
					thereAreImportables = false;
					Log.d("CheckForImportablesTask", "CheckForImportablesTask: " + e);
				}
			}
			
			return Boolean.TRUE;
		}
	}

}
