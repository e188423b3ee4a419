package com.misatix.android.bothermenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.auth.api.credentials.HintPickerActivity;

/** The settings screen: the chat account on the chat server of this machine, picture, storage. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final String mRun = Long.toString(System.nanoTime() % 1000000000L);
	private final List<ActivityController<?>> mControllers = new ArrayList<>();
	private XMPPTCPConnection mPlain;

	@Before
	public void setUp() {
		// the app's static state lives on from test to test
		App.mUseDirectCommunication = true;
		App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning = false;
		App.XMPPGlobals.setLine1Number("");
		App.XMPPGlobals.setDefaultPhonenumber("");
		App.XMPPGlobals.setDefaultPhonenumber2("");
		App.XMPPGlobals.setPhonenumberForSettingsSummary("");
		XMPPPhonenumber.mAlert = null;
		XMPPPhonenumber.authorizationPWFromUser1 = null;
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : mControllers)
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		XMPPTransfer.CloseConnection();
		if (mPlain != null)
			mPlain.disconnect();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(condition.call());
	}

	private SettingsActivity startSettings() {
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
		mControllers.add(c);
		return c.get();
	}

	/* a click on the preference's row in the settings list */
	private static void click(SettingsActivity a, String key) {
		Preference p = a.findPreference(key);
		ListView list = a.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		fail(key + " not in the list");
	}

	private static List<EditText> editTexts(View v, List<EditText> found) {
		if (v instanceof EditText)
			found.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				editTexts(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	private static List<EditText> editTexts(Dialog d) {
		return editTexts(d.getWindow().getDecorView(), new ArrayList<EditText>());
	}

	private static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/* the own account as a plain Smack client sees it */
	private XMPPTCPConnection loginPlain(String userid, String pw) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(mApp.getString(R.string.xmpp_domain))
				.setHostAddress(InetAddress.getByName(mApp.getString(R.string.xmpp_host)))
				.setPort(mApp.getResources().getInteger(R.integer.xmpp_port))
				.setResource("test")
				.setSecurityMode(SecurityMode.disabled).build());
		c.connect();
		try {
			c.login(userid, pw);
		} catch (Exception e) {
			c.disconnect();
			throw e;
		}
		mPlain = c;
		return c;
	}

	/* an account set up as a finished registration leaves it */
	private String registered(String number) throws Exception {
		String userid = XMPPPhonenumber.md5(number.getBytes());
		XMPPTransfer.putSharedPreferencesString("XmppPhoneNr", number);
		App.XMPPGlobals.setMyXmppUserid(userid);
		App.XMPPGlobals.setMyXmppPW("pw" + mRun);
		XMPPTransfer.SyncContactsAndStartXmpp(false);
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
		return userid;
	}

	/* the hint picker (the Play services stand-in) answers as the system delivers its result */
	private void answerHintPicker(SettingsActivity a) {
		Intent picker = shadowOf(mApp).getNextStartedActivity();
		assertEquals(HintPickerActivity.class.getName(), picker.getComponent().getClassName());
		HintPickerActivity h = Robolectric.buildActivity(HintPickerActivity.class, picker).create().get();
		shadowOf(a).callOnActivityResult(24603, shadowOf(h).getResultCode(), shadowOf(h).getResultIntent());
		idle();
	}

	@Test
	public void phoneNumberRegistersWithTheCodeOfAnSms() throws Exception {
		String number = "+4917" + mRun;
		TelephonyManager tm = (TelephonyManager) mApp.getSystemService(TelephonyManager.class);
		shadowOf(tm).setLine1Number(number);
		SettingsActivity a = startSettings();

		// no number known yet: the hint picker offers the SIM's number, the number dialog shows it
		click(a, "enter_phonenumber");
		answerHintPicker(a);
		Dialog numberDialog = ShadowDialog.getLatestDialog();
		assertEquals(number, editTexts(numberDialog).get(0).getText().toString());
		ok(numberDialog);

		// an SMS with a code goes to the number, and the code arrives back
		assertTrue(App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning);
		SmsManager sms = SmsManager.getDefault();
		assertEquals(number, shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
		Matcher code = Pattern.compile("\\d{6}").matcher(shadowOf(sms).getLastSentTextMessageParams().getText());
		assertTrue(code.find());
		SmsMessage.SubmitPdu pdu = SmsMessage.getSubmitPdu(null, number, "Code " + code.group(), false);
		byte[] bytes = new byte[pdu.encodedMessage.length + 1];	// no service centre
		System.arraycopy(pdu.encodedMessage, 0, bytes, 1, pdu.encodedMessage.length);
		mApp.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
				.putExtra("pdus", new Object[] {bytes}).putExtra("format", "3gpp"));
		idle();

		// the number is saved with the chat identity, and the app logs in to its new account
		assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
		assertFalse(App.XMPPGlobals.mPhonenumberVerificationViaSMSIsRunning);
		String userid = XMPPPhonenumber.md5(number.getBytes());
		assertEquals(userid, App.XMPPGlobals.getMyXmppUserid());
		assertEquals(userid + "@localhost", XMPPTransfer.getSharedPreferencesString("MyXmppJid1"));
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
		assertTrue(loginPlain(userid, App.XMPPGlobals.getMyXmppPW()).isAuthenticated());

		// the settings show the number
		waitFor(() -> a.isFinishing());
		Intent restart = shadowOf(mApp).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
		SettingsActivity b = startSettings();
		assertEquals(number, b.findPreference("enter_phonenumber").getSummary());
		assertTrue(b.findPreference("unregister_phonenumber").isEnabled());
	}

	@Test
	public void testNumberRegistersWithItsPasswordWhichCanBeChanged() throws Exception {
		String number = "555" + mRun;
		SettingsActivity a = startSettings();
		click(a, "enter_phonenumber");
		answerHintPicker(a);	// the device has no number to offer
		Dialog numberDialog = ShadowDialog.getLatestDialog();
		editTexts(numberDialog).get(0).setText(number);
		ok(numberDialog);

		// no SMS: the password is chosen, typed twice
		AlertDialog pwDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<EditText> pw = editTexts(pwDialog);
		pw.get(0).setText("secret" + mRun);
		pw.get(1).setText("secreT" + mRun);
		assertFalse(pwDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		pw.get(1).setText("secret" + mRun);
		ok(pwDialog);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		// the password is the account's
		String userid = XMPPPhonenumber.md5(number.getBytes());
		waitFor(() -> App.XMPPGlobals.xmppIsConnected());
		assertEquals(number, XMPPPhonenumber.ReadPhonenumber());
		assertEquals("secret" + mRun, XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW"));
		loginPlain(userid, "secret" + mRun).disconnect();

		// the password entry of the settings changes it on the server
		SettingsActivity b = startSettings();
		assertTrue(b.findPreference("phonenumber_pw").isEnabled());
		click(b, "phonenumber_pw");
		Dialog change = ShadowDialog.getLatestDialog();
		editTexts(change).get(0).setText("new" + mRun);
		ok(change);
		waitFor(() -> XMPPTransfer.getSharedPreferencesString("XmppPhoneNrPW").equals("new" + mRun));
		assertTrue(loginPlain(userid, "new" + mRun).isAuthenticated());
	}

	@Test
	public void chatNameIsSavedAndPublished() throws Exception {
		String userid = registered("+4930" + mRun);
		SettingsActivity a = startSettings();
		click(a, "enter_name");
		Dialog d = ShadowDialog.getLatestDialog();
		editTexts(d).get(0).setText("Anna <" + mRun + ">");
		ok(d);

		String name = "Anna " + mRun;
		assertEquals(name, XMPPTransfer.getSharedPreferencesString("MyXmppName"));
		assertEquals(name, a.findPreference("enter_name").getSummary());
		XMPPTCPConnection c = loginPlain(userid, "pw" + mRun);
		waitFor(() -> name.equals(VCardManager.getInstanceFor(c).loadVCard().getNickName()));
	}

	@Test
	public void unregisterDeletesTheAccount() throws Exception {
		String userid = registered("+4940" + mRun);
		XMPPTCPConnection appConnection = App.XMPPGlobals.getXMPPConnection();
		SettingsActivity a = startSettings();
		assertTrue(a.findPreference("unregister_phonenumber").isEnabled());
		click(a, "unregister_phonenumber");
		ok(ShadowDialog.getLatestDialog());

		waitFor(() -> XMPPPhonenumber.ReadPhonenumber().equals(""));
		assertFalse(appConnection.isConnected());
		assertEquals("", App.XMPPGlobals.getMyXmppUserid());
		assertEquals("+4940" + mRun, XMPPTransfer.getSharedPreferencesString("XmppPhoneNrOld"));
		try {
			loginPlain(userid, "pw" + mRun);
			fail("the account is still there");
		} catch (SASLErrorException e) {
		}
		// the settings start over without a number
		waitFor(() -> a.isFinishing());
		assertFalse(startSettings().findPreference("unregister_phonenumber").isEnabled());
	}
}
