/*
 * Runs the settings screen for note alerts, direct communication with a companion app, the profile
 * picture and the storage location of note data. onCreate loads the preferences and enables or
 * disables them from stored state and intent extras. onPreferenceTreeClick and onPreferenceChange
 * react to clicks and toggles. Several flows (gallery, camera, contact picker, phone number hint,
 * queries to other apps, permissions) are started with request codes and finished in
 * onActivityResult or onRequestPermissionsResult. Moving notes between storage locations runs in
 * MoveNotesTask, which replaces mOldDataAdapter with its new adapter when done. While direct
 * communication is on, a polling thread started in onResume watches global values and restarts or
 * finishes the activity when they change.
 */
package com.misatix.android.bothermenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The activity is its own listener for preference changes and for the GoogleApiClient connection
 * events, so apiClient can be built with this in onStart.
 */
public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    /**
     * Static and set in onCreate from the "enter_phonenumber" preference; the polling thread, the
     * click handler and the hint picker result all call show() or setDialogMessage() on it.
     */
    static XMPPEnterPhonenumberPref mPhonenumberPref;
    private Thread mUpdateSettingsThread = null;
    /**
     * Loop condition of the polling thread; the thread clears it itself when it sees
     * mOnPauseCalled or when it restarts the activity, and updateSettingsThread sets it again.
     */
    private boolean mRunUpdateSettingsThread = true;
    /**
     * Set in onPause and cleared when updateSettingsThread starts a new thread, so the loop ends
     * on the pass after the activity pauses.
     */
    private boolean mOnPauseCalled = false;
    /**
     * Summaries captured when the polling thread starts; a later difference from these values is
     * what makes the thread react.
     */
    private String mPhonenumberPrefSummary = "";
    private String mEnterNamePrefSummary = "";
    /**
     * Both flags come from the intent extras in onCreate and decide, once the phone number
     * changes, whether the polling thread finishes, restarts, or opens the contact picker.
     */
    private boolean wasOnlyStartedToEnterPhoneNumber = false;
	private boolean wasOnlyStartedToEnterPhoneNumberAndStartNewChat = false;
	/**
	 * Set from the answers to request code 3127 when the other app reports that the matching
	 * shared file has content; both are reset before new requests are sent.
	 */
	private boolean mEnabledByOther = false;
	private boolean mStartedByOther = false;
	/**
	 * Answers still expected under request code 3127. It is set to twice the count returned by
	 * requestMisaTixSharedPreferences because the same request is made for two files; for example
	 * a return of 3 waits for 6 answers. Each answer decrements it and EnableDirectCommunication
	 * runs at zero.
	 */
	private int mOpenRequests = 0;
    /**
     * Adapter for the current storage location; created but not opened in onCreate, opened by
     * onPreferenceChange before MoveNotesTask reads from it, and replaced by the task's new
     * adapter when the move ends.
     */
    DataAdapter mOldDataAdapter;
	/**
	 * Set true in onCreate. A click on the number preference while a number is already known opens
	 * the dialog only if this is set, and clears it; the hint picker result clears it too.
	 */
	public static boolean inhibitNumberPref = false;
	/**
	 * Built once in the first onStart, connected on every start and disconnected in onStop; the
	 * hint picker intent is taken from it.
	 */
	private GoogleApiClient apiClient;
	/**
	 * Set while the hint picker is open so that repeated clicks do not start it again. It is
	 * cleared in onStop, when the picker's result arrives and when the picker fails to start.
	 */
	public boolean resolveHintRunning = false;
	
	@SuppressWarnings("deprecation")
	void changeAllBugMeModes(int newBugMeMode) {
		DataAdapter dr = new DataAdapter();
        dr.open(false);
        Cursor cursor = dr.fetchAllBotherMeNotesSorted();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
        // runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	DataAdapter.BotherMeNoteInfo bwi = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
        	if (bwi != null) {
        		if (bwi.getBugMeMode() != newBugMeMode) {
        			bwi.setBugMeMode(newBugMeMode);
        			dr.updateBotherMeNote(bwi);
        		}
        	}
        	cursor.moveToNext();
        }
        cursor.close();
        dr.close();
	}
	
	@SuppressLint("NewApi")
	void updateIcons() {
		final int currentAPIVersion = Build.VERSION.SDK_INT;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean enableBugMe = prefs.getBoolean("enableBugMe", true);
    	boolean someSingleBugMe = prefs.getBoolean("someSingleBugMe", false);
    	boolean showBotherMeNoteOnScreenOn = prefs.getBoolean("showBotherMeNoteOnScreenOn", false);
    	boolean showBotherMeNoteOnUnlock = prefs.getBoolean("showBotherMeNoteOnUnlock", true);
    	CheckBoxPreference enableBugMePref = (CheckBoxPreference) findPreference("enableBugMe");
    	CheckBoxPreference showBotherMeNoteOnScreenOnPref = (CheckBoxPreference) findPreference("showBotherMeNoteOnScreenOn");
    	CheckBoxPreference showBotherMeNoteOnUnlockPref = (CheckBoxPreference) findPreference("showBotherMeNoteOnUnlock");
    	// Three states: colored when alerts are on globally, grey when off globally but
    	// someSingleBugMe is set, and the off icon when both are false.
    	enableBugMePref.setIcon(enableBugMe ? R.drawable.bugme : (someSingleBugMe ? R.drawable.bugme_grey : R.drawable.bugme_off));
    	showBotherMeNoteOnScreenOnPref.setIcon(showBotherMeNoteOnScreenOn ? R.drawable.bugme1 : R.drawable.bugme1_grey);
    	showBotherMeNoteOnUnlockPref.setIcon(showBotherMeNoteOnUnlock ? R.drawable.bugme2 : R.drawable.bugme2_grey);

    	CheckBoxPreference profilePicPref = (CheckBoxPreference) findPreference("profile_pic");
    	String bothermenotesDirectory = DataAdapter.getBestSdcard() + File.separator + "bothermenotes";
	    String profileImg = XMPPTransfer.getSharedPreferencesString("ProfileImage");
	    Bitmap bm = null;
	    // An empty stored name means no profile image, so bm stays null and the default user icon
	    // is used.
	    if (profileImg.length() > 0) {
    		// On API 23 and later without read permission, a request is sent under code 78946126,
    		// whose grant calls updateIcons again; decoding below is attempted in the same call
    		// either way.
    		if (currentAPIVersion >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    	requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 78946126);
	    	}
		    bm = BitmapFactory.decodeFile(bothermenotesDirectory + File.separator + profileImg);
		    BitmapDrawable d = new BitmapDrawable(getResources(), bm);
		    if (bm != null) {
		    	profilePicPref.setIcon(d);
		    }
	    }
	    if (bm == null) {
	    	profilePicPref.setIcon(R.drawable.user_profile);
	    }
	    // The checkbox only mirrors whether a picture could be decoded; this also undoes the
	    // toggle a click on it makes.
	    profilePicPref.setChecked(bm != null);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Log.d("SettingsActivity", "onCreate");
        addPreferencesFromResource(R.xml.settings);
        
        // Passes a long press on a list row to the adapter item when that item implements
        // View.OnLongClickListener; for any other row false is returned so the press is not
        // consumed.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = ((ListView) parent).getAdapter().getItem(position);
                if ((o != null) && (o instanceof View.OnLongClickListener)) {
                	return ((View.OnLongClickListener)o).onLongClick(view);
                }
                return false;
            }
        });
	    
        // Only created here; it is opened when a move or export starts.
        mOldDataAdapter = new DataAdapter();
        updateIcons();

    	final CheckBoxPreference storeDataOnSDPref = (CheckBoxPreference) findPreference("storeDataOnSD");
    	storeDataOnSDPref.setOnPreferenceChangeListener(this);
    	// The move to external storage is offered only if the app's files, plus 10% for headroom,
    	// fit in the free space. Example: 50 MB of files need more than 55 MB free. When no
    	// external card exists getFreeSpaceOnSD returns 0, so any non-empty directory disables it;
    	// an empty one (size 0) leaves it enabled.
    	File filesDir = new File(App.getContext().getFilesDir().getPath());
    	long size = getDirectorySize(filesDir);
    	if (size + (size / 10) > getFreeSpaceOnSD()) {
    		storeDataOnSDPref.setEnabled(false);
    	}
    	
    	CheckBoxPreference enableDirectCommunicationPref = (CheckBoxPreference) findPreference("enableDirectCommunication");
    	mPhonenumberPref = (XMPPEnterPhonenumberPref)findPreference("enter_phonenumber");
		inhibitNumberPref = true;
		resolveHintRunning = false;
    	Preference unregisterPhonenumberPref = (XMPPUnregisterPhonenumberPref)findPreference("unregister_phonenumber");
        Preference phoneNumberPWPref = (XMPPPhonenumberPWPref)findPreference("phonenumber_pw");
        Preference enterNamePref = (XMPPEnterNamePref)findPreference("enter_name");
        Preference turnOnMobileDataConnectionPref = (CheckBoxPreference) findPreference("turnOnMobileDataConnection");
        Preference encryptNotesPref = (CheckBoxPreference) findPreference("encryptNotes");
        
    	// With the other app installed, the direct communication checkbox stays and
    	// App.mUseDirectCommunication decides whether the related preferences are enabled. Without
    	// it, the checkbox is removed from its group, the shared enabled marker is written and all
    	// related preferences are enabled.
    	if (XMPPTransfer.otherNOSNotesAppIsInstalled()) {
        	enableDirectCommunicationPref.setOnPreferenceChangeListener(this);
        	if (App.mUseDirectCommunication) {
            	XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
            	XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
            	enableDirectCommunicationPref.setChecked(true);
            	mPhonenumberPref.setEnabled(true);
            	phoneNumberPWPref.setEnabled(true);
            	unregisterPhonenumberPref.setEnabled(true);
            	enterNamePref.setEnabled(true);
            	turnOnMobileDataConnectionPref.setEnabled(true);
                encryptNotesPref.setEnabled(true);
        	} else {
            	enableDirectCommunicationPref.setChecked(false);
            	mPhonenumberPref.setEnabled(false);
            	phoneNumberPWPref.setEnabled(false);
            	unregisterPhonenumberPref.setEnabled(false);
            	enterNamePref.setEnabled(false);
            	turnOnMobileDataConnectionPref.setEnabled(false);
            	encryptNotesPref.setEnabled(false);
        	}
    	} else {
        	XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
        	XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
        	((PreferenceGroup) findPreference("directCommunication")).removePreference(enableDirectCommunicationPref);
        	mPhonenumberPref.setEnabled(true);
        	phoneNumberPWPref.setEnabled(true);
        	unregisterPhonenumberPref.setEnabled(true);
        	enterNamePref.setEnabled(true);
        	turnOnMobileDataConnectionPref.setEnabled(true);
        	encryptNotesPref.setEnabled(true);
    	}
    	// An empty own number disables everything except the number entry. The password preference
    	// also needs a number starting with "555" and a non-empty stored "XmppPhoneNrPW", and a
    	// running SMS verification disables number entry, password and unregister.
    	String myPhonenumber = XMPPPhonenumber.ReadPhonenumber();
    	if (myPhonenumber.equals("")) {
        	phoneNumberPWPref.setEnabled(false);
        	unregisterPhonenumberPref.setEnabled(false);
        	enterNamePref.setEnabled(false);
        	turnOnMobileDataConnectionPref.setEnabled(false);
        	encryptNotesPref.setEnabled(false);
    	} else {
        	mPhonenumberPref.setEnabled(true);
    	}
    	if (!myPhonenumber.startsWith("555")) {
        	phoneNumberPWPref.setEnabled(false);
    	}
    	if (XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW").equals("")) {
        	phoneNumberPWPref.setEnabled(false);
    	}
    	if (App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning) {
    		mPhonenumberPref.setEnabled(false);
    		phoneNumberPWPref.setEnabled(false);
    		unregisterPhonenumberPref.setEnabled(false);
    	}
    	// Change listeners for these two checkboxes are attached only while direct communication
    	// is in use; onPreferenceChange then writes their values into the default preferences
    	// itself.
    	if (App.mUseDirectCommunication) {
    		turnOnMobileDataConnectionPref.setOnPreferenceChangeListener(this);
    		encryptNotesPref.setOnPreferenceChangeListener(this);
    	}
	    
    	getActionBar().setDisplayHomeAsUpEnabled(true);

		// The "enterPhoneNumber" extra means the screen was opened only to enter a number: the
		// dialog opens at once. The extras are removed from the intent so a later restart through
		// getIntent() carries them only if the polling thread adds them again.
		Bundle extras = this.getIntent().getExtras();
		wasOnlyStartedToEnterPhoneNumber = false;
		if (extras != null && extras.getBoolean("enterPhoneNumber", false)) {
			this.wasOnlyStartedToEnterPhoneNumber = true;
			this.getIntent().removeExtra("enterPhoneNumber");
			if (extras.getBoolean("newChat", false)) {
				this.wasOnlyStartedToEnterPhoneNumberAndStartNewChat = true;
				this.getIntent().removeExtra("newChat");
			}
			mPhonenumberPref.show();
		} else if (savedInstanceState != null) {
			new XMPPPhonenumber(this);
			XMPPPhonenumber.mMyPhonenumber = savedInstanceState.getString("mMyPhonenumber");
			XMPPPhonenumber.mServerResponse = savedInstanceState.getString("mServerResponse");
			XMPPPhonenumber.authorizationPWFromUser1 = savedInstanceState.getString("authorizationPWFromUser1");
			XMPPPhonenumber.authorizationPWFromUser2 = savedInstanceState.getString("authorizationPWFromUser2");
		}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		App.setCurrentActivity(this.getLocalClassName());
		if (apiClient == null) {
			apiClient = new GoogleApiClient.Builder(this)
					.addApi(Auth.CREDENTIALS_API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		apiClient.connect();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("SettingsActivity", "onSaveInstanceState()");
		try {
			if (XMPPPhonenumber.authorizationPWFromUser1 != null) {
				outState.putString("mMyPhonenumber", XMPPPhonenumber.mMyPhonenumber);
				outState.putString("mServerResponse", XMPPPhonenumber.mServerResponse);
				outState.putString("authorizationPWFromUser1", XMPPPhonenumber.authorizationPWFromUser1);
				outState.putString("authorizationPWFromUser2", XMPPPhonenumber.authorizationPWFromUser2);
			}
			if (XMPPPhonenumber.mAlert != null) {
				XMPPPhonenumber.mAlert.dismiss();
				XMPPPhonenumber.mAlert = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();
        
        Log.d("SettingsActivity", "onPause");
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        Intent myIntent = new Intent(this, NotificationService.class);
        if (!prefs.getBoolean("enableBugMe", true) && !prefs.getBoolean("someSingleBugMe", false)) {
        	if (prefs.getBoolean("disableNotifications", false)) {
        		this.stopService(myIntent);
        	}
        } else {
        	this.startService(myIntent);
        }
        
        mOnPauseCalled = true;
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        Log.d("SettingsActivity", "onResume");
        
        XMPPPhonenumber pn = new XMPPPhonenumber(this);
        if (XMPPPhonenumber.authorizationPWFromUser1 != null) {
            pn.ShowPasswordDialog();
        }
        	
		if (App.mUseDirectCommunication) {
			updateSettingsThread();
		}
    }

	@Override
	public void onStop() {
		super.onStop();
		Log.d("SettingsActivity", "onStop");
		apiClient.disconnect();
		this.resolveHintRunning = false;
	}

	/**
	 * Copies the whole source file through its channel, from offset 0 to its size. An IOException
	 * is logged, not thrown, and false is returned, so a caller keeps the source.
	 */
	public static boolean copyFile(FileInputStream fromFile, FileOutputStream toFile) {
        FileChannel fromChannel = fromFile.getChannel();
        FileChannel toChannel = toFile.getChannel();
        try {
        	fromChannel.transferTo(0, fromChannel.size(), toChannel);
        	return true;
        } catch (IOException e) {
    		Log.d("SettingsActivity", "copyFile(): IOException: " + e);
    		return false;
        } finally {
        	// Closing a stream's channel also closes the stream; errors while closing are ignored
        	// so the copy result stands.
        	try {
	            fromChannel.close();
	            toChannel.close();
        	} catch (IOException e) {
        	}
        }
	}
	
	/**
	 * Opens the gallery for an image; the result comes back under request code 1901. It runs
	 * directly, or from onRequestPermissionsResult after storage permission is granted under
	 * 78946125.
	 */
	void actuallyPickImage() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		try {
	       startActivityForResult(photoPickerIntent, 1901);
		} catch (Exception e) {
			Log.d("SettingsActivity", "onChooseImageButtonClick(): " + e);
		}
	}
	
	/**
	 * Creates an empty JPEG entry in MediaStore and hands its uri to the camera as output, with
	 * read and write grants. The uri is kept in App.mCameraTempUri so onActivityResult (1905) can
	 * read the file path back. No camera is started if the insert returns null.
	 */
	void actuallyShootPicture() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String bestSdCard = DataAdapter.getBestSdcard();
		String path = bestSdCard + File.separator + "bothermenotes";
		File cachePhotoDirectory = new File(path);
		if (!cachePhotoDirectory.exists()) {
			// mkdir creates only this last directory level; the card root must already exist.
			cachePhotoDirectory.mkdir();
		}
		ContentValues values = new ContentValues(1);
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		App.mCameraTempUri = SettingsActivity.this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if (App.mCameraTempUri != null) {
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, App.mCameraTempUri);
			try {
			   startActivityForResult(takePictureIntent, 1905);
			} catch (Exception e) {
				Log.d("SettingsActivity", "TAKE_PROFILE_PIC: " + e);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		long now = System.currentTimeMillis();
		boolean doActivityRestart = false;
    	final int currentAPIVersion = Build.VERSION.SDK_INT;
		// Checked means notifications were just disabled, so all shown ones are cancelled;
		// unchecked asks UpdateService to rebuild them.
		if (preference.getKey().equals("disableNotifications")) {
			if (((CheckBoxPreference) preference).isChecked()) {
	            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	            nm.cancelAll();
			} else {
				Intent intent = new Intent("ACTION_UPDATE", null, this, UpdateService.class);
				this.startService(intent);
			}
		} else if (preference.getKey().equals("showBotherMeNoteOnScreenOn")) {
			// The screen-on and unlock options are kept opposite. If after the click both have the
			// same value, the other one is flipped and the activity restarts to show it. Example:
			// unlock true, screen-on just turned true, so unlock becomes false.
			if (prefs.getBoolean("showBotherMeNoteOnUnlock", true) == prefs.getBoolean("showBotherMeNoteOnScreenOn", false)) {
				prefs.edit().putBoolean("showBotherMeNoteOnUnlock", !prefs.getBoolean("showBotherMeNoteOnScreenOn", false)).apply();
				doActivityRestart = true;
			}
			// Forgets the last disable time and makes NotificationService register its receivers
			// again for the new trigger.
			prefs.edit().remove("lastBugMeDisableTime").apply();
			Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, this, NotificationService.class);
			intent.putExtra("EXTRA_REREGISTER_RECEIVERS", true);
			this.startService(intent);
		} else if (preference.getKey().equals("showBotherMeNoteOnUnlock")) {
			if (prefs.getBoolean("showBotherMeNoteOnScreenOn", false) == prefs.getBoolean("showBotherMeNoteOnUnlock", true)) {
				prefs.edit().putBoolean("showBotherMeNoteOnScreenOn", !prefs.getBoolean("showBotherMeNoteOnUnlock", true)).apply();
				doActivityRestart = true;
			}
			prefs.edit().remove("lastBugMeDisableTime").apply();
			Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, this, NotificationService.class);
			intent.putExtra("EXTRA_REREGISTER_RECEIVERS", true);
			this.startService(intent);
		} else if (preference.getKey().equals("enableBugMe")) {
			// Mode 1 is written to every note when alerts were just enabled and mode 2 when
			// disabled.
			changeAllBugMeModes(prefs.getBoolean("enableBugMe", true) ? 1 : 2);
			if (prefs.getBoolean("changeAllBugMeModes", true)) {
				int bugMeDisableLevel = prefs.getInt("bugMeDisableLevel", 0);
				long lastBugmeDisableTime = prefs.getLong("lastBugMeDisableTime", 0);
				// The disable level rises by one, capped at 4, when an earlier toggle is recorded
				// and more than disabledBugMeInterval[level] milliseconds have passed since it, so
				// the array is read at indices 0 to 4. Example: level 0, last toggle at t, now
				// later than t plus interval[0], so level becomes 1.
				if ((lastBugmeDisableTime > 0) && (now > lastBugmeDisableTime + NoteManagerActivity.disabledBugMeInterval[bugMeDisableLevel])) {
					if (bugMeDisableLevel < 4) {
						prefs.edit().putInt("bugMeDisableLevel", bugMeDisableLevel + 1).apply();
					}
				}
				// The toggle time is recorded and someSingleBugMe cleared, since all notes now
				// share one mode.
				prefs.edit().putLong("lastBugMeDisableTime", now).putBoolean("someSingleBugMe", false).apply();
			}
			if (prefs.getBoolean("enableBugMe", true)) {
				App.getContext().startService(new Intent(App.getContext(), NotificationService.class));
			}
		} else if (preference.getKey().equals("profile_pic")) {
			// A two-item menu: photo asks for camera and storage permission (78946123) and image
			// choice for storage permission (78946125); each action runs at once when already
			// allowed or on API below 23.
			IconContextMenu iconContextMenu = new IconContextMenu(this);
			iconContextMenu.addItem(R.string.createPhoto, R.drawable.camera, 2391001);
			iconContextMenu.addItem(R.string.chooseImage, R.drawable.imageedit, 2391002);
			iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					if (menuId == 2391002) {
						if (currentAPIVersion >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					    	requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946125);
						} else {
							actuallyPickImage();
						}
					} else if (menuId == 2391001) {
						if (currentAPIVersion >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
					    	requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 78946123);
						} else {
							actuallyShootPicture();
						}
					}
				}
			});
			iconContextMenu.createMenu(getString(R.string.yourProfilePic), 0).show();
			// Runs right after the menu is shown, before any choice, to undo the checkbox toggle;
			// the new picture is shown later by handleNewProfileImage.
			updateIcons();
			return false;
		}
		// A separate if: for the phone number entry the icons are not refreshed and true is
		// returned, except when the hint picker fails to start.
		if (preference.getKey().equals("enter_phonenumber")) {
			String line1Number = App.XMPPGlobals.getLine1Number();
			String xmppPhonenumber = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
			String xmppPhonenumberAdditional = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrAdd");
			// While the hint picker is open, further clicks are swallowed.
			if (this.resolveHintRunning) {
				return true;
			}
			// A number counts as known if the line number is set, or a stored main or additional
			// number is non-empty and does not start with "555"; only then is the number dialog
			// opened directly. Otherwise the Credentials hint picker is asked for a number.
			if ((line1Number.length() != 0) || (((xmppPhonenumber.length() != 0) && !xmppPhonenumber.startsWith("555")) || ((xmppPhonenumberAdditional.length() != 0) && !xmppPhonenumberAdditional.startsWith("555")))) {
				if (inhibitNumberPref) {
					inhibitNumberPref = false;
					mPhonenumberPref.show();
				}
			} else {
				this.resolveHintRunning = true;
				HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();
				PendingIntent hintIntent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);
				try {
					// The result arrives in onActivityResult under request code 24603. On failure
					// the running flag is cleared again.
					startIntentSenderForResult(hintIntent.getIntentSender(), 24603, null, 0, 0, 0);
				} catch (Exception e) {
					Log.e("SettingsActivity", "startIntentSenderForResult");
					this.resolveHintRunning = false;
					return false;
				}
			}
			return true;
		} else {
			this.updateIcons();
			if (doActivityRestart) {
				Intent intent = getIntent();
				finish(); 
				startActivity(intent);
			}
		}
		return false;
	}

	/**
	 * If the other app is installed and reported direct communication enabled or started, only an
	 * alert is shown. Otherwise the shared enabled marker is set, the app's launch intent is
	 * started with CLEAR_TOP and the process ends at once with System.exit(0).
	 */
	void EnableDirectCommunication() {
		if (XMPPTransfer.otherNOSNotesAppIsInstalled() && (mEnabledByOther || mStartedByOther)) {
			String message = App.getContext().getResources().getString(R.string.disableXMPPinOtherApps);
			XMPPAlertActivity.ShowAlert(message);
		} else {
	    	XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
	    	XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
			Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			System.exit(0);
		}
	}
	
	@SuppressLint("WorldReadableFiles")
	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("enableDirectCommunication")) {
        	if ((Boolean) newValue == true) {
        		mEnabledByOther = false;
        		mStartedByOther = false;
        		// Asks the other apps whether they have direct communication enabled or started.
        		// With no answer pending the mode is enabled at once and the change accepted;
        		// otherwise false keeps the checkbox unchecked until the answers arrive under
        		// 3127.
        		mOpenRequests = 2*XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPEnabled", false);
        		XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPStarted", false);
        		if (mOpenRequests == 0) {
        			EnableDirectCommunication();
        			return true;
        		}
        		return false;
    		} else {
    			// Turning it off closes the connection on a new thread, so the UI thread does not
    			// wait for it, then writes the disabled marker, removes the enabled and started
    			// markers and disables the related preferences.
    			new Thread() {
    				@Override
    				public void run() {
    		        	XMPPTransfer.CloseConnection();
    				}
    			}.start();
    			App.mUseDirectCommunication = false;
    	    	XMPPTransfer.writeMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
    	    	XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPEnabled");
    	    	XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPStarted");
    	    	Preference unregisterPhonenumberPref = (XMPPUnregisterPhonenumberPref)findPreference("unregister_phonenumber");
    	        Preference phoneNumberPWPref = (XMPPPhonenumberPWPref)findPreference("phonenumber_pw");
    	        Preference enterNamePref = (XMPPEnterNamePref)findPreference("enter_name");
    	        Preference turnOnMobileDataConnectionPref = (CheckBoxPreference) findPreference("turnOnMobileDataConnection");
    	        Preference encryptNotesPref = (CheckBoxPreference) findPreference("encryptNotes");
    	        mPhonenumberPref.setEnabled(false);
    	        phoneNumberPWPref.setEnabled(false);
    	    	unregisterPhonenumberPref.setEnabled(false);
    	    	enterNamePref.setEnabled(false);
    	    	turnOnMobileDataConnectionPref.setEnabled(false);
    	    	encryptNotesPref.setEnabled(false);
    			// If the other app is running, chat notes are exported: the old adapter is opened
    			// and MoveNotesTask runs with a null preference, which selects export mode.
    			if (XMPPTransfer.otherNOSNotesAppIsRunning()) {
    			    mOldDataAdapter.open(false);
    				App.startAsyncTask(new MoveNotesTask(null));
    			}
    			return true;
    		}
        } else if (preference.getKey().equals("turnOnMobileDataConnection")) {
        	boolean result = (Boolean) newValue;
        	PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("turnOnMobileDataConnection", result).apply();
        	return true;
        } else if (preference.getKey().equals("encryptNotes")) {
        	boolean result = (Boolean) newValue;
        	PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("encryptNotes", result).apply();
        	return true;
        } else {
        	mOldDataAdapter.open(false);
        	preference.getEditor().putBoolean("storeDataOnSD", (Boolean) newValue).apply();
        	new DataAdapter();
            
            if (DataAdapter.externalSdcard != null) {
        		// actually move notes
        		App.startAsyncTask(new MoveNotesTask(preference));
            	
            	return true;
            } else {
            	// Without an external card the flag is set back to false, the option disabled and
            	// the old adapter closed; returning false keeps the checkbox unchanged.
            	preference.getEditor().putBoolean("storeDataOnSD", false).apply();
            	preference.setEnabled(false);
                mOldDataAdapter.close();
        		return false;
			}
		}
	}
	
	@SuppressLint("NewApi")
	public final long getFreeSpaceOnSD() {
		String sdCardDirectory = DataAdapter.getExternalSdcard();
		if (sdCardDirectory == null) {
    		return 0;
    	}
        File sdCardPath = new File(sdCardDirectory);
        if (!sdCardPath.exists()) {
            return 0;
        }
        long sizeAvailable = 0;
        try {
        	StatFs fs = new StatFs(sdCardDirectory);
        	sizeAvailable = fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
		} catch (IllegalArgumentException e) {
    		Log.d("SettingsActivity", "getFreeSpaceOnSD(): " + e);
		}
		return sizeAvailable;
    }
	
	@SuppressLint("NewApi")
	public long getDirectorySize(File dir) {
		StatFs fs = new StatFs(dir.getAbsolutePath());
		return getDirectorySize(dir, fs.getBlockSizeLong());
	}

	/**
	 * Estimates disk use by giving each file length/blockSize + 1 whole blocks, adding the
	 * directory's own length and recursing into subdirectories. With 4096-byte blocks: 5000 bytes
	 * count 8192, exactly 4096 bytes also 8192, and an empty file 4096. A directory that cannot be
	 * listed (listFiles returns null) counts 0.
	 */
	public long getDirectorySize(File dir, long blockSize) {
		long count = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			count = dir.length();
			for (File file : files) {
				if (file.isDirectory()) {
					count += getDirectorySize(file, blockSize);
				} else {
			        long fileBlockCount = file.length() / blockSize + 1;
					count += fileBlockCount * blockSize;
				}
			}
			return count;
		} else {
			return 0;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("SettingsActivity", "onConnectionFailed");
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.e("SettingsActivity", "onConnected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.e("SettingsActivity", "onConnectionSuspended");
	}

	/**
	 * Copies notes from mOldDataAdapter to a new adapter in one of two modes. Move mode takes
	 * every note. Export mode takes only chat notes (non-null message group) into an adapter built
	 * with true, first deleting entries with the same ident there. Files, overlay list, wallpaper
	 * and widget ids follow each note's new id. A progress dialog that cannot be cancelled stays
	 * up while it runs.
	 */
	private class MoveNotesTask extends AsyncTask<Void, Long, Boolean> {

		private boolean mMoveToSD = false;
		private boolean mExportAndDeleteChatNotes = false;
		private ProgressDialog mProgressDialog = null;
		private Preference mPreference;
		
		/**
		 * A non-null preference selects move mode. Export mode writes MISATIXNotesExported here,
		 * before the task runs.
		 */
		public MoveNotesTask(Preference preference) {
			this.mProgressDialog = new ProgressDialog(SettingsActivity.this);
			this.mPreference = preference;
			if (preference != null) {
				this.mMoveToSD = true;
			} else {
				this.mExportAndDeleteChatNotes = true;
		    	XMPPTransfer.writeMisaTixSharedPreferences("MISATIXNotesExported");
			}
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(App.getContext().getResources().getString(R.string.pleaseWait));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			if (mPreference != null) {
				mPreference.setEnabled(false);
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				} catch (Exception e) {
				}
			}
			if (mPreference != null) {
				mPreference.setEnabled(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
    		Log.d("MoveNotesTask", "doInBackground()");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			DataAdapter newDataAdapter = new DataAdapter(mExportAndDeleteChatNotes);
			try {
				newDataAdapter.open(false);
			} catch (Exception e) {
				return false;
			}
            Cursor cursor = mOldDataAdapter.fetchAllBotherMeNotes();
        	cursor.moveToFirst();
        	// Stays true only if no note remains at the old location: export mode clears it on any
        	// non-chat note, and the recount after the loop clears it if rows remain.
        	boolean deleteAll = true;
        	while (!cursor.isAfterLast()) {
        		DataAdapter.BotherMeNoteInfo bwi = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
        		if (bwi != null) {
        			boolean isChatNote = (bwi.getMsgGroup() != null);
        			if (mExportAndDeleteChatNotes && !isChatNote) {
        				deleteAll = false;
        			}
            		// Notes outside the chosen set stay in the old database untouched.
            		if (mMoveToSD || (this.mExportAndDeleteChatNotes && isChatNote)) {
            			long oldId = bwi.getId();

        				if (mExportAndDeleteChatNotes) {
        					newDataAdapter.deleteBotherMeNotesWithThisIdent(bwi.getIdent());
        				}
        				long newId = newDataAdapter.createBotherMeNote(bwi);
        				// Only in move mode is the note's alarm re-registered from its old id to
        				// the moved note.
        				if (mMoveToSD)
        					BootReceiver.moveAlarm(SettingsActivity.this, oldId, bwi);

        				// The old row is deleted right after the new one is created. Its files are
        				// then copied and, once copied, deleted by oldId.
        				mOldDataAdapter.deleteBotherMeNote(oldId);
                		try {
    						// Drawing and photo files are copied only when the note says it has
    						// one. Preview, sheet and result are always tried, and a missing file
    						// ends that attempt with FileNotFoundException. A source file is
    						// deleted only after its copy succeeded.
    						if (bwi.hasDrawing()) {
    							if (copyFile(mOldDataAdapter.openDrawingFileInput(oldId), newDataAdapter.openDrawingFileOutput(newId)))
    								mOldDataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(oldId)).delete();
    						}
						} catch (FileNotFoundException e) {
	                		Log.d("MoveNotesTask", "FileNotFoundException: " + e);
						}
                		try {
    		   				if (bwi.hasPhoto()) {
    		   					if (copyFile(mOldDataAdapter.openPhotoFileInput(oldId), newDataAdapter.openPhotoFileOutput(newId)))
    		   						mOldDataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(oldId)).delete();
    		   				}
	    				} catch (FileNotFoundException e) {
	                		Log.d("MoveNotesTask", "FileNotFoundException: " + e);
	    				}
        				try {
							if (copyFile(mOldDataAdapter.openPreviewFileInput(oldId), newDataAdapter.openPreviewFileOutput(newId)))
								mOldDataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(oldId)).delete();
        				} catch (FileNotFoundException e) {
        				}
                		try {
    						if (copyFile(mOldDataAdapter.openSheetFileInput(oldId), newDataAdapter.openSheetFileOutput(newId)))
    							mOldDataAdapter.getFileStreamPath(DataAdapter.getSheetFileName(oldId)).delete();
        				} catch (FileNotFoundException e) {
        				}
        				try {
    						if (copyFile(mOldDataAdapter.openResultFileInput(oldId), newDataAdapter.openResultFileOutput(newId)))
    							mOldDataAdapter.getFileStreamPath(DataAdapter.getResultFileName(oldId)).delete();
        				} catch (FileNotFoundException e) {
        				}
                		// If the old id is in the stored overlay list it is replaced by the new id
                		// and NotificationService is asked to remove the overlay.
                		NoteIdList aidl = new NoteIdList(SettingsActivity.this);
                		aidl.retrieveFromPreferences(SettingsActivity.this);
                		if (aidl.containsId(oldId)) {
                			aidl.removeId(oldId);
                			aidl.addId(newId);
                			Intent intent = new Intent("com.misatix.android.bothermenotes.ACTION_OVERLAY", null, SettingsActivity.this, NotificationService.class);
                	        intent.putExtra("EXTRA_REMOVE_OVERLAY", true);
                			SettingsActivity.this.startService(intent);
                		}
                		// The wallpaper note id follows the move.
                		if (prefs.getLong("wallpaperId", -1) == oldId) {
                			prefs.edit().putLong("wallpaperId", newId).apply();
                		}
                		// widgets showing the moved note get the new id stored negated for now
                		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SettingsActivity.this);
                		// The new id is stored negated so that a later note whose old id equals
                		// this new id cannot match the same widget again.
                		for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(SettingsActivity.this.getPackageName(), AppWidget.class.getName()))) {
                			if (prefs.getLong("widget" + widgetId, 0) == oldId) {
                    			prefs.edit().putLong("widget" + widgetId, -newId).apply();
                			}
                		}
                		// Same remapping for the second widget kind.
                		for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(SettingsActivity.this.getPackageName(), AppWidget2.class.getName()))) {
                			if (prefs.getLong("widget" + widgetId, 0) == oldId) {
                    			prefs.edit().putLong("widget" + widgetId, -newId).apply();
                			}
                		}
            		} else {
                		Log.d("MoveNotesTask", "dramatic error while moving: no new note created");
            		}
        		}
            	cursor.moveToNext();
        	}
        	cursor.close();
        	newDataAdapter.close();
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SettingsActivity.this);
    		// Turns negated ids back into positive ones.
    		for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(SettingsActivity.this.getPackageName(), AppWidget.class.getName()))) {
    			long id = prefs.getLong("widget" + widgetId, 0);
    			if (id < 0) {
        			prefs.edit().putLong("widget" + widgetId, -id).apply();
    			}
    		}
    		for (int widgetId : appWidgetManager.getAppWidgetIds(new ComponentName(SettingsActivity.this.getPackageName(), AppWidget2.class.getName()))) {
    			long id = prefs.getLong("widget" + widgetId, 0);
    			if (id < 0) {
        			prefs.edit().putLong("widget" + widgetId, -id).apply();
    			}
    		}
        	// Only in move mode are notifications rebuilt through UpdateService and the old
        	// "BotherMeNote.png" deleted.
        	if (!mExportAndDeleteChatNotes) {
	        	Intent intent = new Intent("ACTION_UPDATE", null, SettingsActivity.this, UpdateService.class);
	    		SettingsActivity.this.startService(intent);
	    		mOldDataAdapter.getFileStreamPath("BotherMeNote.png").delete();
        	}
        	// Recounts the old database after the loop, so any row left behind keeps data.db.
        	cursor = mOldDataAdapter.fetchAllBotherMeNotes();
        	if (cursor.getCount() > 0) {
        		deleteAll = false;
        	}
        	cursor.close();
        	// The DatabaseContext is built from the old adapter before it is closed and resolves
        	// data.db at the old location, which is deleted only when every note left it.
        	DatabaseContext dc = new DatabaseContext(SettingsActivity.this, SettingsActivity.this.mOldDataAdapter);
    		mOldDataAdapter.close();
        	if (deleteAll) {
        		dc.getDatabasePath("data.db").delete();
        	}
    		// From here on the new location counts as the current one for later moves.
    		SettingsActivity.this.mOldDataAdapter = newDataAdapter; 
        	return true;
		}
	}

	/**
	 * Captures the two summaries and starts a thread that checks global state every 500 ms until
	 * onPause or until it has restarted the activity. A changed name summary restarts the screen;
	 * a new phone number summary updates the number dialog and ends or restarts the screen; a
	 * default number reopens the screen with the number dialog.
	 */
	private void updateSettingsThread() {
		this.mOnPauseCalled = false;
		this.mRunUpdateSettingsThread = true;
		this.mPhonenumberPrefSummary = (String)(mPhonenumberPref.getSummary());
		this.mEnterNamePrefSummary = (String)(((XMPPEnterNamePref)findPreference("enter_name")).getSummary());
		this.mUpdateSettingsThread = new Thread() {
			@Override
			public void run() {
		    	XMPPEnterNamePref enterNamePref = (XMPPEnterNamePref) findPreference("enter_name");
		    	
				while (mRunUpdateSettingsThread) {
					// The loop ends after this pass, so the checks still run once after onPause.
					if (mOnPauseCalled) {
						mRunUpdateSettingsThread = false;
					}
					
					String newEnterNamePrefSummary = (String)(enterNamePref.getSummary());
		        	if (!mEnterNamePrefSummary.equals(newEnterNamePrefSummary)) {
		        		mRunUpdateSettingsThread = false;
		        		Intent intent = getIntent();
		        		finish(); 
						startActivity(intent);
		        	}
		        	
					String phonenumberForSettingsSummary = App.XMPPGlobals.getPhonenumberForSettingsSummary();
					// Reacts only to a non-empty summary that does not match the number captured
					// at start. The value "deleted" puts the prompt text back into the dialog, and
					// clearing the global value makes each change act once.
					if ( !phonenumberForSettingsSummary.equals("") 
							&& !XMPPTransfer.PhonenumbersMatch(phonenumberForSettingsSummary, mPhonenumberPrefSummary) ) {
						if (!phonenumberForSettingsSummary.equals("deleted")) {
							mPhonenumberPref.setDialogMessage(phonenumberForSettingsSummary);
						} else {
							mPhonenumberPref.setDialogMessage(App.getContext().getResources().getString(R.string.enterPhonenumberSummary));
						}
						App.XMPPGlobals.setPhonenumberForSettingsSummary("");
	    				
						mRunUpdateSettingsThread = false;
		        		Intent intent = getIntent();
						// Opened normally: finish and restart. Opened only to enter a number:
						// finish without restart. Opened to enter a number for a new chat: stay
						// open and start the contact picker (1904), whose result starts the chat
						// or finishes.
						if (!wasOnlyStartedToEnterPhoneNumberAndStartNewChat) {
			        		finish();
						}
		        		if (!wasOnlyStartedToEnterPhoneNumber) {
		        			startActivity(intent);
						} else if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat) {
							if (!phonenumberForSettingsSummary.equals("")) {
								Intent intent2 = new Intent(SettingsActivity.this, ContactPickerActivity.class);
								startActivityForResult(intent2, 1904);
							}
						}
					}
		        	
					// A non-empty default number moves to the second slot and the first is cleared
					// so it acts once; the restart carries "enterPhoneNumber", and "newChat" if
					// set, so onCreate opens the number dialog.
					String defaultPhonenumber = App.XMPPGlobals.getDefaultPhonenumber();
					if (!defaultPhonenumber.equals("")) {
						App.XMPPGlobals.setDefaultPhonenumber("");
						App.XMPPGlobals.setDefaultPhonenumber2(defaultPhonenumber);
		        		mRunUpdateSettingsThread = false;
		        		Intent intent = getIntent();
						intent.putExtra("enterPhoneNumber", true);
						if (wasOnlyStartedToEnterPhoneNumberAndStartNewChat) {
							intent.putExtra("newChat", true);
						}
						finish();
						startActivity(intent);
					}
					
					// Sleeps only when another pass follows, so a stop decided in this pass takes
					// effect at once.
					if (mRunUpdateSettingsThread) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				if (mUpdateSettingsThread != null) {
					mUpdateSettingsThread.interrupt();
					mUpdateSettingsThread = null;
				}
			}
		};
		this.mUpdateSettingsThread.start();
	}

	@SuppressLint("InlinedApi")
	void startChatWith(String userid) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final Intent intent = new Intent(this, ChatViewActivity.class);
		intent.putExtra("EXTRA_CHAT_WITH", userid);
		final String correctPin = XMPPTransfer.getStringFromContactDBbyUserid(userid, 15);
		if ((correctPin != null) && (correctPin.length() != 0)) {
            final EditText input = new EditText(this);
			String title = getString(R.string.enterPinTitle);
			String message = getString(R.string.enterPinMessage);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
	                .setTitle(title)
	                .setMessage(message)
                	.setNegativeButton(android.R.string.cancel, null)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        		@Override
						public void onClick(DialogInterface dialog, int whichButton) {
		        			String pin = input.getText().toString();
		        			if (pin.length() == 4 && pin.equals(correctPin)) {
		        				prefs.edit().putString("currentChatWith", userid).apply();
		        				finish();
		        		        startActivity(intent);
		        			} else {
		        				XMPPAlertActivity.ShowToast(getString(R.string.wrongPINRetry));
		        			}
		        			try {
		        				dialog.dismiss();
		        			} catch (Exception e) {
		        			}
		                }
	                });
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	        builder.setView(input);
	        final AlertDialog alert = builder.create();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
        			String pin = input.getText().toString();
        			// OK is enabled only while the typed text equals the stored PIN and is 4
        			// characters long, since a non-empty PIN never equals an empty text.
        			alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(pin.equals(correctPin) && ((pin.length() == 4) || (pin.length() == 0)));
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
	        alert.show();
		} else {
			prefs.edit().putString("currentChatWith", userid).apply();
			finish();
			startActivity(intent);
		}
	}
	
    @SuppressWarnings("deprecation")
	@SuppressLint({"InlinedApi", "NewApi"})
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("SettingsActivity", "onActivityResult("+requestCode+")");
	    if (requestCode == 1901) {
	        if (resultCode == Activity.RESULT_OK) {
	            if (data != null && data.getData() != null) {
		            // The picked uri is turned into a file path through the DATA column; if that
		            // column is absent imgFilename stays null and is still passed to
		            // App.decodeFile.
		            Uri uri = data.getData();
		            String[] filePathColumn = new String[] {MediaStore.Images.Media.DATA};
		            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
					String imgFilename = null;
		            if (cursor == null) {
		            	Log.d("SettingsActivity", "Error getting image: " + uri);
		            } else {
			            cursor.moveToFirst();
			            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex != -1) {
							try {
								imgFilename = cursor.getString(columnIndex);
							} catch (CursorIndexOutOfBoundsException e) {
				            	Log.d("SettingsActivity", "Error getting image: " + uri);
				            	cursor.close();
								return;
							}
						}
			            cursor.close();
			            Bitmap bm = App.decodeFile(imgFilename, 96);
			            handleNewProfileImage(bm);
		            }
	            }
	        }       
	    } else if (requestCode == 3127) {
	    	// answers of the other NOS apps about their direct communication state
	    	mOpenRequests--;
	    	// Every answer counts down, even a failed or empty one. A first read of more than 0
	    	// bytes from the returned uri sets the flag named by REQUESTED_FILE. Example: 2
	    	// pending, the enabled answer has data and the started one none, so after the second
	    	// one the count is 0 and EnableDirectCommunication shows the alert.
	    	if (resultCode == Activity.RESULT_OK && data != null) {
	    		Uri uri = data.getData();
	    		byte[] buffer = new byte[32];
	    		InputStream inputStream = null;
	    		try {
	    			inputStream = App.getContext().getContentResolver().openInputStream(uri);
	    			if (inputStream != null && inputStream.read(buffer) > 0) {
	    				String requestedFile = data.getStringExtra("REQUESTED_FILE");
	    				if (requestedFile.equals("NOSAPPSXMPPEnabled")) {
	    					mEnabledByOther = true;
	    				} else if (requestedFile.equals("NOSAPPSXMPPStarted")) {
	    					mStartedByOther = true;
	    				}
	    			}
	    		} catch (Exception e) {
	    			Log.d("SettingsActivity", "onActivityResult(): " + e);
	    		} finally {
	    			if (inputStream != null) {
	    				try {
	    					inputStream.close();
	    				} catch (IOException e) {
	    				}
	    			}
	    		}
	    	}
	    	if (mOpenRequests == 0) {
	    		EnableDirectCommunication();
	    	}
	    } else if (requestCode == 1904) {
			// A first entry of length 32 is used as a user id to start a chat; more than 3 entries
			// invite with name, number and e-mail at indices 1 to 3; otherwise the contact uri is
			// looked up. The activity finishes unless a chat or an invite was started.
			boolean finish = true;
			if (resultCode == Activity.RESULT_OK) {
				String[] contactData = data.getStringArrayExtra("contact_data");
				if ((contactData.length > 0) && (contactData[0].length() == 32)) {
					startChatWith(contactData[0]);
					finish = false;
				} else if (contactData.length > 3) {
					ContactPickerActivity.InviteContact(this, contactData[1], contactData[2], contactData[3]);
					finish = false;
				} else {
					Uri contactUri = data.getData();
					Cursor c;
					String[] CONTACT_NUMBER_PROJECTION = new String[] {
							Phone.NUMBER,
							Phone.DISPLAY_NAME,
							Phone.RAW_CONTACT_ID,
					};
					c = getContentResolver().query(contactUri, CONTACT_NUMBER_PROJECTION, null, null, null);
					if (c != null) {
						if (c.getCount() == 0) {
				            String message = App.getContext().getResources().getString(R.string.chooseValidContact);
				            XMPPAlertActivity.ShowToast(message);
						} else {
							c.moveToFirst();
							// The normalized number is mapped to an ident through the contact
							// database; an ident of length 32 starts a chat, otherwise the contact
							// is invited with its system e-mail.
							String phonenumber = XMPPTransfer.NormalizePhonenumber(c.getString(c.getColumnIndex(Phone.NUMBER)));
							if (!phonenumber.equals("")) {
								String ident = XMPPTransfer.getStringFromContactDBbyPhonenumber(phonenumber, 1);
								if (ident.length() == 32) {
									startChatWith(ident);
									finish = false;
								}
							}
							if (finish) {
								ContactPickerActivity.InviteContact(this, c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)), phonenumber, XMPPTransfer.getEmailFromSystemContacts(null, Integer.parseInt(c.getString(c.getColumnIndex(Phone.RAW_CONTACT_ID)))));
							}
						}
						c.close();
					}
				}					
			}
			if (finish)
				this.finish();
	    } else if (requestCode == 24603) {
			if (resultCode == Activity.RESULT_OK) {
				Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
				App.XMPPGlobals.setLine1Number(XMPPTransfer.NormalizePhonenumber(credential.getId()));
			}
			inhibitNumberPref = false;
			this.resolveHintRunning = false;
			mPhonenumberPref.show();
	    } else if (requestCode == 1905) {
			// Reads the captured file's path from the temp uri, decodes it and rotates it by the
			// EXIF orientation (90, 180 or 270). Any other non-normal code, including -1 when the
			// tag is missing, makes an unrotated copy through an identity matrix. If EXIF cannot
			// be read newBm stays null and nothing changes.
			if (resultCode == Activity.RESULT_OK) {
				String imgFilename = null;
		        String[] filePathColumn = new String[] {MediaStore.Images.Media.DATA};
				if (App.mCameraTempUri != null) {
					Cursor cursor = this.getContentResolver().query(App.mCameraTempUri, filePathColumn, null, null, null);
					if (cursor != null) {
				        if (cursor.moveToFirst()) {
				        	imgFilename = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
				        }
				        cursor.close();
						
						Bitmap bm = App.decodeFile(imgFilename, 96);
						Bitmap newBm = null;
						if (bm != null) {
					 		try {
					 			ExifInterface exif = new ExifInterface(imgFilename);
					 			int rotationCode = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
					 			boolean rotated = false;
					 			if (rotationCode != ExifInterface.ORIENTATION_NORMAL) {
			                        Matrix matrix = new Matrix();
			                        if (rotationCode == ExifInterface.ORIENTATION_ROTATE_90) {
			                            matrix.postRotate(90);
			                        } else if (rotationCode == ExifInterface.ORIENTATION_ROTATE_180) {
			                        	matrix.postRotate(180);
			                        } else if (rotationCode == ExifInterface.ORIENTATION_ROTATE_270) {
			                        	matrix.postRotate(270);
			                        }
			                        newBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			                        rotated = true;
					 			}
					 			if (!rotated) {
					 				newBm = bm;
					 			}
							} catch (IOException ex) {
								Log.d("SettingsActivity", "doInBackground(): " + ex);
							}
					 		handleNewProfileImage(newBm);
					 	}
					}
				}
			}       
	    } else {
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	@SuppressWarnings("deprecation")
	public void handleNewProfileImage(Bitmap bm) {
		if (bm != null) {
			if (bm.getWidth() > bm.getHeight()) {
				// Centered crop; example 400x300 starts at x = 200 - 150 = 50 and keeps a 300x300
				// square. A square image is kept as is.
				bm = Bitmap.createBitmap(bm, (bm.getWidth() / 2) - (bm.getHeight() / 2), 0, bm.getHeight(), bm.getHeight());
			} else if (bm.getWidth() < bm.getHeight()) {
				bm = Bitmap.createBitmap(bm, 0, (bm.getHeight() / 2) - (bm.getWidth() / 2), bm.getWidth(), bm.getWidth());
			}
		}
		if (bm != null) {
		    String bothermenotesDirectory = DataAdapter.getBestSdcard() + File.separator + "bothermenotes";
		    String oldProfileImgPath = XMPPTransfer.getSharedPreferencesString("ProfileImage");
		    String oldProfileImg = bothermenotesDirectory + File.separator + oldProfileImgPath;
		    // The old file is deleted before the new one is written, so a failed write leaves no
		    // profile file on disk although the name is kept.
		    if (oldProfileImgPath.length() > 0) {
		    	File oldProfileImgFile = new File(oldProfileImg);
		    	if (oldProfileImgFile.exists()) {
			    	oldProfileImgFile.delete();
		    	}
		    }

		    String profileImgFilename = "me_" + (System.currentTimeMillis() / 1000) + ".jpg";
		    String profileImgPath = bothermenotesDirectory + File.separator + profileImgFilename;
		    File file = new File(profileImgPath);
			try {
			    FileOutputStream fos = new FileOutputStream(file);
			    bm.setDensity(DisplayMetrics.DENSITY_HIGH);
	            bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
	            fos.flush();
	            fos.close();
	            XMPPTransfer.putSharedPreferencesString("ProfileImage", profileImgFilename);
	            String tempProfileImgPath = bothermenotesDirectory + File.separator + "me_temp.jpg";
	            File tempFile = new File(tempProfileImgPath);
	            if (tempFile.exists()) {
	            	tempFile.delete();
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
						
	    	// Length read from disk; if the write failed the file is missing or empty, size is 0
	    	// and nothing is sent.
	    	int size = (int) file.length();
	    	if (size > 0) {
	            byte[] bytes = new byte[size];
	            BufferedInputStream buf = null;
	            try {
	                buf = new BufferedInputStream(new FileInputStream(file));
	                buf.read(bytes, 0, bytes.length);
	                buf.close();
	            } catch (FileNotFoundException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            if (size > 0) {
		            final ByteBuffer toSend = ByteBuffer.wrap(bytes);
		            if (toSend.capacity() > 0) {
		            	(new Thread(new Runnable() {
			    			@Override
							public void run() {
			    	            XMPPTransfer.sendMyProfileImageToNOS(toSend);
							}		            		
		            	})).start();
		            }
	            }
	    	}
			updateIcons();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 0) {
			return;
		}
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		switch(requestCode) {
			case 78946123:
				actuallyShootPicture();
				break;
			case 78946125:
				actuallyPickImage();
				break;
			case 78946126:
				updateIcons();
				break;
		}
	}
}
