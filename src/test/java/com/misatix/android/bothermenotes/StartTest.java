/*
 * Drives NewFeatureActivity's start-up under Robolectric by clicking each dialog in turn and
 * checking the flag, preference, broadcast or started activity it leaves behind. Only the first
 * test starts from the launcher intent and meets the expiry prompt; the others call
 * continueStartup(null) to begin at the steps behind it. Every click is followed by idle(),
 * because what a click posts to the main looper does not run until the looper is idled. The tests
 * share the default SharedPreferences and the static App.mUseDirectCommunication, so a test that
 * changes the flag sets it back before it ends.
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
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The launcher: its expiry prompt, and the start-up steps behind it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs everything queued on the main looper, so the dialogs and activity starts posted by the
	 * previous step exist before the next assertion reads them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherShowsExpiryPromptAndEndsThere() {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager's launch intent starts the activity as the home screen would, which
		// is the path that shows the expiry prompt.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		NewFeatureActivity activity = Robolectric.buildActivity(NewFeatureActivity.class, launch).setup().get();
		idle();

		// getLatestAlertDialog gives the most recently shown dialog; comparing its message is what
		// proves it is the update request and not another dialog.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.requestUpdate), shadowOf(prompt).getMessage().toString());
		// the cutoff has passed: "no" ends the start, nothing follows
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Both checks together show that the start ends here: the activity finishes and nothing
		// else was launched.
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void stepsBehindExpiryReachConsentWhatsNewAndNoteList() {
		Application app = RuntimeEnvironment.getApplication();
		NewFeatureActivity activity = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
		// Enters the start-up steps that follow the expiry prompt directly, so the prompt never
		// appears in this test.
		activity.continueStartup(null);
		idle();

		// no related app is installed: direct communication on, then the consent dialog
		assertTrue(App.mUseDirectCommunication);
		// The latest dialog is expected to be the consent dialog, identified by its positive
		// button text.
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.accept), consent.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Accepting is stored under this key; the policy test below seeds the same key to skip the
		// first consent.
		assertTrue(prefs.getBoolean("userAllowedSendingContacts", false));

		// the launcher shortcut, then the contacts explanation and the permission request
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Index 0 of the broadcasts relies on the shortcut being the first broadcast the start-up
		// sends.
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.explainContacts), shadowOf(explain).getMessage().toString());
		explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The recorded request carries the code the activity chose; 5712 is passed back unchanged
		// so onRequestPermissionsResult recognizes its own request.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(5712, request.requestCode);
		// Robolectric delivers no permission callback, so the test grants the permission in the
		// app's state and then calls the result method itself.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		activity.onRequestPermissionsResult(5712, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// With the contacts granted the private address book stays off; the denial test below
		// checks the opposite.
		assertFalse(XMPPTransfer.getSharedPreferencesBoolean("privateAddressBook"));

		// the overlay permission; coming back shows what's new
		Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The overlay settings screen is started for a result, and receiveResult sends the answer
		// back through onActivityResult.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		shadowOf(activity).receiveResult(overlay, Activity.RESULT_OK, null);
		idle();
		// The asserted value is the one the what's-new step writes when it is shown.
		assertEquals(974, prefs.getInt("lastPromoVersion", 0));
		// Relies on the what's-new view being the first child of the content root and its OK
		// button being that view's first child.
		ViewGroup whatsNew = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Button ok = (Button) whatsNew.getChildAt(0);

		// its OK leads to the note list
		ok.performClick();
		// The note list is the next activity started after OK.
		assertEquals(NoteManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void acceptedNewPolicyAndDeniedContactsLeadOn() {
		Application app = RuntimeEnvironment.getApplication();
		// the policy changed after the user's agreement
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("userAllowedSendingContacts", true)
				.putLong("agreementTime", 1704281095).putLong("currentPolicyDate", 1704281095 + 86400).apply();
		// The preferences are written before the activity is built so its start-up reads the later
		// policy date and asks for consent again.
		NewFeatureActivity activity = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
		activity.continueStartup(null);
		idle();
		// The positive button of this dialog accepts the changed policy.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// the user denies the contacts, knowing what for: the start goes on with the private address book
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
		// This dialog is the contacts explanation; its positive button leads to the permission
		// request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A denial while the rationale flag is set lets the start continue with the private
		// address book instead of asking again.
		activity.onRequestPermissionsResult(5712, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(XMPPTransfer.getSharedPreferencesBoolean("privateAddressBook"));
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// the next start does not ask for the accepted policy again
		NewFeatureActivity next = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
		// A second activity shares the same preferences, so the stored agreement skips consent and
		// it goes straight to the overlay request.
		next.continueStartup(null);
		idle();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(next).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void relatedAppWithDirectCommunicationTurnsItOff() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a related app that answers the flag requests
		String other = "com.misatix.android.lovenotes";
		// Installs a related package with an activity whose filter matches the shared-preferences
		// request action, so the app finds something to ask.
		PackageInfo info = new PackageInfo();
		info.packageName = other;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName answering = new ComponentName(other, other + ".SharedPrefsActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(answering);
		IntentFilter filter = new IntentFilter("com.misatix.android.ACTION_REQUEST_SHARED_PREFERENCES");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(answering, filter);

		NewFeatureActivity activity = Robolectric.buildActivity(NewFeatureActivity.class).setup().get();
		activity.continueStartup(null);
		idle();

		// asked: enabled, started, and the number and password this app lacks
		File flag = new File(app.getFilesDir(), "answer");
		// A file holding '1' answers the enabled flag; every other request is pointed at a file
		// named "none" that is never written.
		FileOutputStream fos = new FileOutputStream(flag);
		fos.write('1');
		fos.close();
		// Each pass takes the request the activity has just started and answers it with the same
		// file name, and that answer lets the activity make its next request; four requests are
		// expected in all.
		for (int i = 0; i < 4; i++) {
			ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(3127, asked.requestCode);
			assertEquals(other, asked.intent.getPackage());
			String file = asked.intent.getStringExtra("REQUESTED_FILE");
			Intent answer = new Intent().putExtra("REQUESTED_FILE", file)
					.setData(Uri.fromFile(file.equals("NOSAPPSXMPPEnabled") ? flag : new File(app.getFilesDir(), "none")));
			// The answer is delivered with request code 3127, the code each recorded request was
			// checked to carry.
			activity.onActivityResult(3127, Activity.RESULT_OK, answer);
		}
		idle();
		// An enabled answer from the related app turns direct communication off, and no further
		// request follows.
		assertFalse(App.mUseDirectCommunication);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// The static flag outlives this test, so it is set back to on for the tests that run after
		// it.
		App.mUseDirectCommunication = true;
	}

	@Test
	public void acceptedConsentIsNotAskedAgainAfterPause() {
		// The controller is kept so the same activity can be paused and resumed later.
		ActivityController<NewFeatureActivity> controller = Robolectric.buildActivity(NewFeatureActivity.class).setup();
		controller.get().continueStartup(null);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The number of dialogs shown after consent is the baseline that resuming must not raise.
		int shown = ShadowDialog.getShownDialogs().size();

		// the permission question pauses the activity
		controller.pause().resume();
		// If resuming showed the consent dialog again, the shown-dialog count would grow past the
		// baseline.
		idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
