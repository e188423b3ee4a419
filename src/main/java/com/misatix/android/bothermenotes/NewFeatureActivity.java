/*
 * Runs a staged startup gate before the note list opens: an update prompt near a fixed cutoff,
 * crash logging and crash-log upload, a collection of shared-preference replies from other apps,
 * acceptance of the privacy policy and license, the contacts and overlay permission steps, and
 * finally a feature screen or the main activity. Each stage ends by calling the next
 * continueStartup method, either directly or from a dialog button, onRequestPermissionsResult or
 * onActivityResult, so the chain can wait while the user or another activity answers. mStage
 * records the current stage. When a dialog is open, onPause copies it into mStageToRestore and
 * onResume reruns that stage. mOpenRequests counts the outstanding replies with request code 3127,
 * and stage 1 starts only when that count reaches zero.
 */
package com.misatix.android.bothermenotes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

/**
 * NewApi is suppressed for the whole class; the permission-check, permission-request and overlay
 * calls below sit behind Build.VERSION.SDK_INT checks against M.
 */
@SuppressLint("NewApi")
public class NewFeatureActivity extends Activity {

	/**
	 * Default uncaught-exception handler captured the first time it is still null; being static,
	 * it outlives this instance, and later installs do not overwrite it with the logger itself.
	 */
	private static Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * Stage that currently shows UI: 0 before the policy stage, 1 during policy and license, 3
	 * during the overlay screen or the feature screen, 99 once startMain has run.
	 */
	private int mStage = 0;
    /**
     * Set by onPause only when a dialog was dismissed; onResume reruns stage 1 or 3 from it and
     * then resets it to 0.
     */
    private int mStageToRestore = 0;
	/**
	 * Set by onResume before the policy dialog is rebuilt, so the first Back press in that dialog
	 * is swallowed instead of finishing the activity.
	 */
	private boolean mIgnoreNextKeyBack = false;
    /**
     * Set from replies naming NOSAPPSXMPPEnabled or NOSAPPSXMPPStarted; either one, together with
     * another notes app being installed, turns direct communication off.
     */
    private boolean mEnabledByOther = false;
    private boolean mStartedByOther = false;
    /**
     * Replies still expected with request code 3127; set in continueStartup0 and decremented once
     * per result in onActivityResult.
     */
    private int mOpenRequests = 0;
    /**
     * Set by the OK button; read when the last 3127 reply arrives, to decide whether the alert
     * about disabling XMPP in other apps is shown.
     */
    private boolean mSharedPrefsUserTriggered = false;
	/**
	 * Dialog of the policy stage that is open now, or null; onPause and onSaveInstanceState use
	 * null to mean there is nothing to restore.
	 */
	AlertDialog alert;

    /**
     * True when a rationale was pending for a missing permission or the user took more than 240 ms
     * to answer; a denial then counts as deliberate and no settings dialog is offered.
     */
    boolean userIsAware;
    /**
     * Set when the app-details settings screen returns with code 5712; the next
     * myRequestPermissions call then shows a toast instead of asking again, and clears the flag.
     */
    boolean backFromSystemSettings;
    /**
     * Wall-clock milliseconds of the last requestPermissions call, used to time how quickly the
     * answer came back.
     */
    long permissionRequestTime;

	/**
	 * The update prompt appears when fewer than 7 days remain before the cutoff; otherwise startup
	 * goes straight to continueStartup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("NewFeatureActivity", "onCreate()");

        final long now = System.currentTimeMillis() / 1000;
        // Whole days until the cutoff in epoch seconds, floored, and clamped to 0 once the cutoff
        // has passed; for example 10 days and 5 hours before it gives (864000 + 18000) / 86400 =
        // 10.
        final int daysLeft = (1720092295 < now) ? 0 : (int)((1720092295 - now) / 24L / 60L / 60L);
        // From 1 to 6 days left the user may decline and continue; at 0 the back key and both
        // buttons finish the activity, the positive one after opening the store.
        if (daysLeft < 7) {
            new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
                .setMessage(R.string.requestUpdate)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        // Back closes the activity only once the cutoff is reached. Before that
                        // its release takes the dialog's "no" choice, which continues startup.
                        if (keyCode == KeyEvent.KEYCODE_BACK && daysLeft <= 0) {
                            NewFeatureActivity.this.finish();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            ((AlertDialog) arg0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                            return true;
                        }

                        return false;
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @SuppressLint("InlinedApi")
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.misatix.android.bothermenotes"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        // startActivity throws ActivityNotFoundException when nothing handles
                        // market: links; the catch falls back to the https store page, and the
                        // activity finishes in both cases.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.misatix.android.bothermenotes")));
                        }
                        NewFeatureActivity.this.finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining continues startup only while days remain; at the cutoff it
                        // just closes the activity.
                        if (daysLeft <= 0)
                            NewFeatureActivity.this.finish();
                        else
                            NewFeatureActivity.this.continueStartup(savedInstanceState);
                    }
                })
                .create().show();
        } else
            continueStartup(savedInstanceState);
    }

    /**
     * Installs the crash logger, starts the background upload of any saved crash log, then
     * proceeds at once to continueStartup0, so startup never waits for the network.
     */
    void continueStartup(final Bundle savedInstanceState) {
        /* install the crash logger unless the crash log has been written within the last 30 seconds */
        final long now = System.currentTimeMillis();
        boolean crashLoggingCondition = false;
        try {
            // lastModified returns 0 for a missing file, so with no log the logger is installed;
            // if the log was written 10 s ago, now is not past lastModified + 30000, the logger is
            // skipped and a crash right after restart goes only to the previous handler.
            crashLoggingCondition = now > getFileStreamPath("crashlog.txt").lastModified() + 30000L;
        } catch (Throwable ignored) {}

        // the handler in place before (App's) gets the crash after crashlog.txt is written; kept
        // once, so a second install does not chain to the first one
        if (previousHandler == null)
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (crashLoggingCondition)
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(final Thread thread, final Throwable ex) {
                    try {
                        // Each entry starts with the date, a device and SDK line and a fixed app
                        // version string, then the stack trace, then a separator line.
                        final String timeAndBuildVersion =
                        new Date().toString() + "\n" +
                        Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + "), " +
                        getString(R.string.app_name) + " 0.9.974(974)\n";

                        // MODE_APPEND keeps earlier entries, so several crashes collect in one
                        // file until a successful upload deletes it.
                        final FileOutputStream fos = openFileOutput("crashlog.txt", Context.MODE_PRIVATE | Context.MODE_APPEND);
                        final PrintStream ps = new PrintStream(fos, true);
                        ps.write(timeAndBuildVersion.getBytes());
                        ex.printStackTrace(ps);
                        ps.write("\n=================\n".getBytes());

                        ps.close();
                        fos.close();
                    } catch (final Throwable e) {
                        Log.d("NewFeatureActivity", "" + e);
                    }
                    // Passed on after the entry is written and closed, or after writing failed.
                    if (previousHandler != null)
                        previousHandler.uncaughtException(thread, ex);
                }
            });
        
        // Upload runs on its own thread because it does network I/O; a missing log makes
        // openFileInput throw, the catch swallows it and the timestamp stays unchanged, so the
        // next start checks again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NewFeatureActivity.this);
                    final long lastTime = sharedPref.getLong("lastCrashReportTime", 0);
                    final long now = System.currentTimeMillis();
                    // Uploads at most once per 20 minutes: with lastTime 0 the first start tries
                    // at once, and after an upload at T every start before T + 1,200,000 ms skips.
                    if (now >= lastTime + 20L * 60L * 1000L) {
                        String msg = "";
                        final FileInputStream fin = openFileInput("crashlog.txt");
                        final BufferedInputStream bis = new BufferedInputStream(fin);
                        byte[] buffer = new byte[1024];
                        int n;

                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ((n = bis.read(buffer)) != -1)
                            baos.write(buffer, 0, n);

                        bis.close();
                        // The whole file becomes the POST body as it is, decoded and re-encoded,
                        // and sent under a form-urlencoded content type.
                        msg = baos.toString("UTF-8");

                        String site = "https://www.crashreports.example/xmpp/crash_report.php";
                        final String agent = "CRASH_REPORT_USER";
                        final HttpsURLConnection connection = (HttpsURLConnection)new URL(site).openConnection();
                        connection.setAllowUserInteraction(false);
                        connection.setInstanceFollowRedirects(true);
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Connection", "Keep-Alive");
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        String userPass = agent + ":CRASH_REPORT_PASSWORD";
                        // Base64.DEFAULT appends a line break, which trim removes so the
                        // Authorization header value stays on one line.
                        String basicAuth = "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.DEFAULT).trim();
                        connection.setRequestProperty ("Authorization", basicAuth);

                        final DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                        dos.write(msg.getBytes());
                        dos.close();

                        // The response is read to its end to complete the exchange; getInputStream
                        // throws on an HTTP error status, which keeps the log and leaves the time
                        // unrecorded.
                        final DataInputStream in = new DataInputStream(connection.getInputStream());
                        while (in.readLine() != null) { }
                        in.close();

                        // Only after a full exchange is the time stored and the log deleted, so a
                        // failed upload is retried on a later start.
                        sharedPref.edit().putLong("lastCrashReportTime", now).apply();
                        deleteFile("crashlog.txt");
                    }
                } catch (final Exception ignored) {
                }
            }
        }, "crash_report").start();
        // Called right after the upload thread starts, so this thread and the upload run side by
        // side.
        continueStartup0(savedInstanceState);
    }

	/**
	 * Sets up the contacts observer and the contact import, then asks the other apps for their
	 * shared preferences; if no reply is expected it turns direct communication on and enters
	 * stage 1 at once.
	 */
	void continueStartup0(final Bundle savedInstanceState) {
        // Created only when not yet set, so repeated passes through this stage reuse the same
        // observer.
        if (App.XMPPGlobals.mXMPPContactsObserver == null)
            App.XMPPGlobals.mXMPPContactsObserver = new XMPPContactsObserver();
        XMPPTransfer.insertAllSystemContactsInXMPPContactsDB(false);
        // Reset before new replies arrive, because onActivityResult sets these from the replies
        // and reads them again once mOpenRequests reaches 0.
        mEnabledByOther = false;
        mStartedByOther = false;
        mSharedPrefsUserTriggered = false;

        final String phonenumber = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
        final String fakenumberPW = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW");
        // 1 when the stored value is missing or empty, meaning that value must also be requested
        // from the other apps.
        final int count1 = phonenumber == null || phonenumber.length() == 0 ? 1 : 0;
        final int count2 = fakenumberPW == null || fakenumberPW.length() == 0 ? 1 : 0;
        // The return value of the first request multiplies the count, so a 0 return means no
        // replies are awaited; a return of 1 with both values missing gives 1 * (2 + 1 + 1) = 4
        // expected replies.
        mOpenRequests = XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPEnabled", false) * (2 + count1 + count2);
        // With zero requests no 3127 result ever arrives, so stage 1 must be entered here or
        // startup would stop.
        if (mOpenRequests == 0) {
            App.mUseDirectCommunication = true;
            continueStartup1(savedInstanceState);
        } else {
            // The Enabled request was already sent in the multiplier above; these calls complete
            // the 2 + count1 + count2 requests that mOpenRequests counts.
            XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPStarted", false);
            if (count1 > 0)
                XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPPhonenumber", false);
            if (count2 > 0)
                XMPPTransfer.requestMisaTixSharedPreferences(this, "NOSAPPSXMPPFakenumPW", false);
        }
    }

	/**
	 * Stage 1 shows the privacy policy and license for acceptance unless the stored agreement is
	 * at least as new as both dates; otherwise it moves straight on to continueStartup2.
	 */
	void continueStartup1(final Bundle savedInstanceState) {
        String htmlText = "";
		mStage = 1;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        long currentLicenseDate = sharedPref.getLong("currentLicenseDate", 0);
        // On first run the license date is seeded with a fixed value in epoch seconds;
        // currentPolicyDate is only read here, never written.
        if (currentLicenseDate == 0)
			sharedPref.edit().putLong("currentLicenseDate", 1704281095).apply();

        currentLicenseDate = sharedPref.getLong("currentLicenseDate", 1704281095);
        boolean userAllowedSharing = sharedPref.getBoolean("userAllowedSendingContacts", false);
        long agreementTime = sharedPref.getLong("agreementTime", 0);

        // When sharing is already allowed but no agreementTime is stored, the license date becomes
        // the agreement time, so that user is asked again only when the license or policy date is
        // newer.
        if (userAllowedSharing && agreementTime == 0) {
            agreementTime = currentLicenseDate;
            sharedPref.edit().putLong("agreementTime", agreementTime).apply();
        }

        // 0 when no policy date is stored, which never forces a new acceptance by itself.
        long policyUpdateTime = sharedPref.getLong("currentPolicyDate", 0);

        /* agreementTime <= 0 would mean the user has not agreed with the privacy policy */
        if (agreementTime <= 0 || agreementTime < currentLicenseDate || agreementTime < policyUpdateTime)
            /* if the current license date is greater than the last agreement date then the user must accept again */
            /* if the current privacy date is greater than the last agreement date then the user must accept again */
        {
            // The language tag, such as en-US, selects a localized copy in the files directory;
            // when none exists the bundled raw resource is used.
            final String lang = getResources().getConfiguration().locale.toLanguageTag();

            try {
                byte[] buffer = new byte[1024*8];
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream bis;
                int n;

                String path = getFilesDir().getAbsolutePath() + "/privacy.html." + lang;
                File file = new File(path);
                bis = file.exists() ? new BufferedInputStream(new FileInputStream(file)) : getResources().openRawResource(R.raw.privacy);
                while ((n = bis.read(buffer)) != -1)
                    baos.write(buffer, 0, n);
                bis.close();

                path = getFilesDir().getAbsolutePath() + "/license.html." + lang;
                file = new File(path);
                bis = file.exists() ? new BufferedInputStream(new FileInputStream(file)) : getResources().openRawResource(R.raw.license);
                while ((n = bis.read(buffer)) != -1)
                    baos.write(buffer, 0, n);
                bis.close();

                // Policy and license are read into one buffer; removing the closing and reopening
                // tags between them joins the two into a single HTML body, for both the plain and
                // the rtl variant.
                htmlText = baos.toString("UTF-8").replace("</body></html><html><body>", "").replace("</body></html><html dir=\"rtl\"><body>", "");
            } catch (final Exception fo) { }

            final AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(android.text.Html.fromHtml(htmlText))
            .setCancelable(false)
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Back finishes the activity, as refusing does, except for the single press
                    // that mIgnoreNextKeyBack swallows after onResume rebuilt this dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mIgnoreNextKeyBack)
                            mIgnoreNextKeyBack = false;
                        else
                            NewFeatureActivity.this.finish();

                        return true;
                    }

                    return false;
                }
            }).setNegativeButton(getString(R.string.refuse), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // alert is replaced by the disclaimer dialog, so onPause still sees an open
                    // dialog and stage 1 is rebuilt after a pause.
                    alert.dismiss();
                    alert = null;

                    final AlertDialog.Builder builder = new AlertDialog.Builder(NewFeatureActivity.this)
                    .setMessage(android.text.Html.fromHtml(getString(R.string.privacyDisclaimer2)))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    NewFeatureActivity.this.finish();
                                }
                            });

                    // The disclaimer cannot be cancelled and its only button finishes the
                    // activity, so refusing ends startup.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alert = builder.create();
                            alert.show();
                        }
                    });
                }
            })
            .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Accepting stores the largest of the old agreement time, the license date and
                    // the policy date, so the check in this method passes next time; with old 0,
                    // license L and policy 0 it stores L.
                    sharedPref.edit().putBoolean("userAllowedSendingContacts", true).apply();

                    final long justNow = sharedPref.getLong("currentLicenseDate", 0);
                    final long newPolicyDate = sharedPref.getLong("currentPolicyDate", 0);
                    final long oldAgreementTime = sharedPref.getLong("agreementTime", 0);
                    sharedPref.edit().putLong("agreementTime", Math.max(oldAgreementTime, Math.max(justNow, newPolicyDate))).apply();
                    alert.dismiss();
                    alert = null;
    	            NewFeatureActivity.this.continueStartup2(savedInstanceState);
                }
            });

            // runOnUiThread runs the runnable at once when already on the UI thread and posts it
            // otherwise; in both cases the dialog appears after the 999 ms sleep.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(999);
                    } catch (InterruptedException e) { }
                    try {
                        alert = builder.create();
                        // Links in the HTML respond to taps only once the message view has
                        // LinkMovementMethod, and that view exists only after show, which is why
                        // this follows it.
                        alert.show();
                        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    } catch (Exception ex) { }
                }
            });
        } else
            continueStartup2(savedInstanceState);
    }

    /**
     * Stage 2 creates the launcher shortcut once, then handles contacts access, then overlay
     * permission, and only after those continues to stage 3.
     */
    void continueStartup2(final Bundle savedInstanceState) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // shortcut2Created is written only when sendBroadcast did not throw, so a failed broadcast
        // is retried on the next start.
        if (!sharedPref.getBoolean("shortcut2Created", false)) {
            final Intent shortcutIntent = new Intent(getApplicationContext(), NewFeatureActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.setPackage(getPackageName());

            final Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                getString(R.string.app_name));
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.notestack));

            // duplicate false asks the launcher not to add a second copy of the same shortcut.
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            try {
                getApplicationContext().sendBroadcast(addIntent);
                sharedPref.edit().putBoolean("shortcut2Created", true).apply();
            } catch (Exception e) {
                Log.d("NewFeatureActivity", "onCreate(): " + e);
            }
        }

        // Contacts access is asked for only while the private address book is off, on M or newer,
        // and while READ_CONTACTS is missing; the dialog explains first and its OK starts the
        // system request, whose answer comes back with code 5712.
        if (!XMPPTransfer.getSharedPreferencesBoolean("privateAddressBook") && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M && App.getContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(R.drawable.sticky_note_icon);
            builder.setMessage(R.string.explainContacts);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    String managePerms[] = new String[]{Manifest.permission.READ_CONTACTS};
                    // myRequestPermissions returns false whenever a request or the settings toast
                    // was needed, so privateAddressBook is set to true here; a later 5712 result
                    // overwrites it with the actual outcome.
                    if (!myRequestPermissions(managePerms, 5712))
                        XMPPTransfer.putSharedPreferencesBoolean("privateAddressBook", true);
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            myIntent.setData(Uri.parse("package:" + getPackageName()));
            this.startActivityForResult(myIntent, 12394861);
            mStage = 3;
        } else
            continueStartup3(savedInstanceState);
    }

    /**
     * Offers to open this app's details page in system settings, listing the permissions in the
     * title; the result returns to onActivityResult with the same reqCode.
     */
    public void openSystemSettings(final int reqCode, String[] permissions) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = getString(R.string.allowInSystemSettings) + "\n";
        int n = permissions.length;
        for (int i = 0; i < n; i++)
            text += permissions[i] + "\n";

        builder.setTitle(text);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
            }
        });

        // Cancel only closes the dialog; no further stage is called, so startup stays where it
        // stopped.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivityForResult(intent, reqCode);
            }
        });

        builder.create().show();
    }

    /**
     * Returns true when the SDK is below M or every permission is already granted; otherwise it
     * requests them, or shows a toast right after a return from settings, and returns false, with
     * the answer of a real request arriving in onRequestPermissionsResult.
     */
    boolean myRequestPermissions(String permissions[], int reqCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Recomputed on each call: shouldShowRequestPermissionRationale is true after an earlier
        // denial without "don't ask again", and any such missing permission marks the user as
        // aware.
        userIsAware = false;

        boolean needsPerms = false;
        int n = permissions.length;
        for (int i = 0; i < n; i++)
            if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(permissions[i]))
                    userIsAware = true;
                needsPerms = true;
            }

        if (needsPerms) {
            // Straight after the settings screen returns no new request is made, and the toast
            // points the user to settings instead.
            if (!backFromSystemSettings) {
                // Taken just before the request, for the 240 ms test in
                // onRequestPermissionsResult.
                permissionRequestTime = System.currentTimeMillis();
                requestPermissions(permissions, reqCode);
            } else {
                Toast.makeText(this, getText(R.string.allowInSystemSettings), Toast.LENGTH_SHORT).show();
            }
        } else {
            backFromSystemSettings = false;
            return true;
        }

        // The flag is cleared on every path past the SDK check, so it affects only the first call
        // after the return from settings.
        backFromSystemSettings = false;
        return false;
    }

	/**
	 * Stage 3 makes NotificationService re-register its receivers; then, for a user who allowed
	 * sharing, it shows the feature screen once per new version code or after a restore, and
	 * otherwise goes to the main activity.
	 */
	void continueStartup3(final Bundle savedInstanceState) {
		mStage = 3;

        try { // enforce re-registering the BroadcastReceivers
            // A failure to start the service is ignored so that startup still continues.
            Intent ni = new Intent("com.misatix.android.bothermenotes.ACTION_ALERT", null, this, NotificationService.class);
            ni.putExtra("EXTRA_REREGISTER_RECEIVERS", true);
            startService(ni);
        } catch (Exception ex) { }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final int lastPromoVersion = sharedPref.getInt("lastPromoVersion", 0);

        boolean userAllowedSharing = sharedPref.getBoolean("userAllowedSendingContacts", false);
        if (userAllowedSharing) {
            // versionCode stays 0 if the package lookup fails, and then the screen is shown only
            // after a restore.
            int versionCode = 0;
            try {
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
            
            // getBoolean defaults to true, so a restored bundle lacking alertShown also shows the
            // screen; with last promo 973 and version 974 it shows the screen and stores 974, and
            // the next start goes straight to startMain.
            if (lastPromoVersion < versionCode || (savedInstanceState != null && savedInstanceState.getBoolean("alertShown", true))) {
                sharedPref.edit().putInt("lastPromoVersion", versionCode).apply();
                
                // From this screen, Back and onOKButtonClick both lead to startMain.
                setContentView(R.layout.newfeature);
                final long daysLeft = System.currentTimeMillis() / 1000;
            } else
                startMain();
        } else
            return;
    }

    /**
     * A denial answered within 240 ms with no rationale pending is treated as not coming from the
     * user and routed to the settings dialog; otherwise code 5712 records the contacts outcome and
     * reruns stage 2.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty results array leaves this false, but the length test below still catches it.
        boolean isAnyPermDenied = false;
        for (int resultValue : grantResults)
            if (resultValue != PackageManager.PERMISSION_GRANTED)
                isAnyPermDenied = true;

        // An empty result or any denial stops here when the settings dialog is offered: only when
        // the answer took 240 ms or less and no rationale was pending.
        if (grantResults.length == 0 || isAnyPermDenied) {
            // Requested at T and denied at T + 150 ms with no rationale pending, userIsAware stays
            // false and the settings dialog appears; denied at T + 900 ms, the denial is accepted
            // and startup continues.
            if (System.currentTimeMillis() - permissionRequestTime > 240)
                userIsAware = true; // answered after more than 240 ms: treated as the user's own decision
            if (!userIsAware) {
                openSystemSettings(requestCode, permissions);

                return;
            }
        }

        // Reached when every permission was granted, or after a denial the user made knowingly.
        switch (requestCode) {
        case 5712:
            // Only the first entry decides, since READ_CONTACTS is requested first;
            // privateAddressBook becomes true when it was not granted, which makes
            // continueStartup2 skip the contacts step.
            boolean allowedReadContacts = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            XMPPTransfer.putSharedPreferencesBoolean("privateAddressBook", !allowedReadContacts);
            // Both outcomes rerun continueStartup2, which now fails the contacts condition and
            // goes on to the overlay check.
            if (!allowedReadContacts)
                continueStartup2(null);
            else {
                // A granted WRITE_CONTACTS in second place also starts a contact sync; the request
                // built in continueStartup2 asks only for READ_CONTACTS.
                if (permissions.length > 1 && permissions[1].equals(Manifest.permission.WRITE_CONTACTS))
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                        XMPPTransfer.SyncContacts(true, true);

                continueStartup2(null);
            }
        break;
        case 15158912:
            // Restarts the preference exchange from continueStartup0 with a null bundle.
            continueStartup0(null);
        break;
        }
    }

    /**
     * Routes returns from started activities: the overlay screen continues to stage 3, the
     * settings page sets backFromSystemSettings, and code 3127 collects one reply about another
     * app's shared preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("NewFeatureActivity", "onActivityResult(" + requestCode + ")");
        switch (requestCode) {
            case 12394861:
                continueStartup3(null);
            break;

            case 5712:
                // No stage is called here; the flag only changes the next myRequestPermissions
                // call.
                backFromSystemSettings = true;
            break;

            case 3127:
                // Decremented for every 3127 result, cancelled or empty ones included, so the
                // final check still runs when a reply carries no data.
                mOpenRequests--;
                if (resultCode == RESULT_OK && data != null) {
                    Uri treeUri = data.getData();

                        InputStream in = null;
                        try {
                            in = App.getContext().getContentResolver().openInputStream(treeUri);
                            byte[] buffer = new byte[16384];
                            // Only the first read into the 16384-byte buffer is used; an empty
                            // stream or a read error leaves this reply without effect.
                            if (in != null && in.read(buffer) > 0) {
                                String phonenumber = XMPPTransfer.getSharedPreferencesString("XmppPhoneNr");
                                String fakenumberPW = XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW");
                                // REQUESTED_FILE names the preference this reply answers; Enabled
                                // and Started replies only set flags, since any non-empty content
                                // counts as a yes.
                                if (!data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPEnabled")) {
                                    if (!data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPStarted")) {
                                        // Phone number and password replies are used only while
                                        // the app's own stored value is still empty, so an
                                        // existing value is not overwritten by this path.
                                        if ((data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPPhonenumber") && !(phonenumber != null && phonenumber.length() != 0)) || (data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPFakenumPW") && !(fakenumberPW != null && fakenumberPW.length() != 0))) {
                                            // The first 16 bytes of the reply go with the fixed
                                            // key string to generateKey, and the whole buffer then
                                            // goes to decodeBuffer; a decoding failure leaves
                                            // plainData null.
                                            byte[] initialBytes = Arrays.copyOfRange(buffer, 0, 16);
                                            byte[] encodedKey = XMPPTransfer.generateKey("AES_SECRET_KEY_PLACEHOLDER", initialBytes);
                                            byte[] plainData = null;
                                            try {
                                                plainData = XMPPTransfer.decodeBuffer(encodedKey, buffer);
                                            } catch (Exception ex) { }

                                            String content = "";
                                            if (plainData != null) {
                                                String s = "";
                                                // Each byte becomes one char and bytes above 127
                                                // turn into large char values, so only ASCII content
                                                // comes through unchanged.
                                                for (byte bt : plainData)
                                                    s += (char)bt;

                                                // the stored value ends at the first '#'
                                                if (!s.equals("")) {
                                                    int pos = s.indexOf('#');
                                                    content = pos != -1 ? s.substring(0, pos) : s;
                                                }
                                            }

                                            // When decoding fails the empty content is still
                                            // stored, so the value stays empty.
                                            if (data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPPhonenumber"))
                                                XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", content);
                                            else if (data.getStringExtra("REQUESTED_FILE").equals("NOSAPPSXMPPFakenumPW"))
                                                XMPPTransfer.putSharedPreferencesString("XmppPhoneNrPW", content);
                                        }
                                    } else
                                        mStartedByOther = true;
                                } else
                                    mEnabledByOther = true;
                            }
                        } catch (Exception ex) { }
                        finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException closeEx) { }
                            }
                        }
                }

                // Runs once the last expected reply has arrived: direct communication turns off
                // when another notes app is installed and reported XMPP enabled or started;
                // otherwise it turns on and XMPP sync starts when needed.
                if (mOpenRequests == 0) {
                    if (XMPPTransfer.otherNOSNotesAppIsInstalled() && (mEnabledByOther || mStartedByOther)) {

                        App.mUseDirectCommunication = false;
                        if (mSharedPrefsUserTriggered) {
                            XMPPAlertActivity.ShowAlert(getString(R.string.disableXMPPinOtherApps));
                        }
                    } else {
                        XMPPTransfer.deleteMisaTixSharedPreferences("NOSAPPSXMPPDisabled");
                        App.mUseDirectCommunication = true;
                        // Sync is skipped only when the phone number is empty or XMPP is
                        // connected, and the phone numbers were also sent recently; the empty
                        // statement stands for that case.
                        if ((XMPPPhonenumber.ReadPhonenumber().isEmpty() || App.XMPPGlobals.xmppIsConnected()) && !XMPPTransfer.phonenumbersSentTimestampIsOld())
                            ;
                        else {
                            Log.d("NewFeatureActivity", "onCreate(): XMPPTransfer.SyncContactsAndStartXmpp");
                            XMPPTransfer.writeToLogFile("NewFeatureActivity onCreate() -> SyncContactsAndStartXmpp\n");
                            XMPPTransfer.SyncContactsAndStartXmpp(false);
                        }
                    }

                    // Both branches enter stage 1 from here, ending the wait that continueStartup0
                    // began.
                    continueStartup1(null);
                }
            break;
        }
    }

    /**
     * mStage 99 matches neither restore case in onResume, so a pause after this reruns no stage;
     * the activity finishes and NoteManagerActivity is started.
     */
    private void startMain() {
        mStage = 99;
        finish();
        Intent intent = new Intent(this, NoteManagerActivity.class);
        startActivity(intent);
    }

    /**
     * An open dialog is dismissed and its stage remembered so onResume can rebuild it; when no
     * dialog is open, nothing is restored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (alert != null) {
                alert.dismiss();
                alert = null;
                mStageToRestore = mStage;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stage 1 is rebuilt from scratch, reading the files and preferences again; the stored
        // stage is cleared afterwards, so one pause restores at most once.
        if (mStageToRestore == 1) {
            mIgnoreNextKeyBack = true;
            continueStartup1(null);
        } else if (mStageToRestore == 3)
            continueStartup3(null);

        mStageToRestore = 0;
    }

	public void onOKButtonClick(View target) {
		Log.d("NewFeatureActivity", "onOKButtonClick()");
        // Marks the exit as user-triggered before leaving for the main activity.
        mSharedPrefsUserTriggered = true;
        startMain();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the main activity, and the key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			startMain();

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Inflates the shared settings menu and removes the items this screen does not use.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("NewFeatureActivity", "onCreateOptionsMenu()");
		MenuInflater inflater = getMenuInflater();
		int size = menu.size();
		inflater.inflate(R.menu.settings, menu);
		menu.removeItem(R.id.menu_newNote);
		menu.removeItem(R.id.menu_1800flowers);
		menu.removeItem(R.id.menu_setWallPaper);
		menu.removeItem(R.id.menu_upload);
		menu.removeItem(R.id.menu_export);
		menu.removeItem(R.id.menu_import);
		menu.removeItem(R.id.menu_shareApp);

		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            activeNetworkInfo.isRoaming();
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent target;
		int itemID = item.getItemId();
		Log.d("NewFeatureActivity", "onOptionsItemSelected()");
        // Website and privacy policy both open WebViewerActivity, the policy with
        // EXTRA_SHOW_PRIVACY_POLICY set; settings starts SettingsActivity with request code 1903.
        if (itemID == R.id.menu_nosapp_website) {
            target = new Intent(this, WebViewerActivity.class);
			startActivity(target);
            return true;
        } else if (itemID == R.id.menu_privacy_policy) {
            target = new Intent(this, WebViewerActivity.class);
            target.putExtra("EXTRA_SHOW_PRIVACY_POLICY", true);
            startActivity(target);
            return true;
		} else if (itemID == R.id.menu_settings) {
            target = new Intent(this, SettingsActivity.class);
			startActivityForResult(target, 1903);
            return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * alertShown records whether a dialog was open, and continueStartup3 can read it when the
     * restored bundle is passed down the startup chain; the dialog is then dismissed and alert
     * cleared.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("alertShown", alert != null);
        try {
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
                alert = null;
            }
        } catch (Exception ex) { }
    }
}
