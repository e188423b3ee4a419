package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Picks a chat partner and returns it as the String[] extra "contact_data": the contacts with an
 * account ({userid}) and, with "allow_groups", the groups ({groupId}); the contacts without one
 * ({"", name, phone number, e-mails}, to invite); "other contact" picks a phone contact, returned
 * as the data Uri (and an empty "contact_data"). Also invites contacts who don't use the app yet.
 */
public class ContactPickerActivity extends ListActivity {

	private final ArrayList<String[]> mRows = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean allowGroups = getIntent().getBooleanExtra("allow_groups", false);
		String me = App.XMPPGlobals.getMyXmppUserid();
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<XMPPTransfer.XMPPContact> contacts = XMPPTransfer.getAllXMPPContactsFromDB();
		// registered contacts and groups first, then the contacts to invite
		for (int pass = 0; pass < 3; ++pass) {
			for (XMPPTransfer.XMPPContact c : contacts) {
				if (c.userid == null || c.userid.equals(me))
					continue;
				String name = c.name != null && c.name.length() > 0 ? c.name : c.phonenumber;
				if (pass == 0 && c.registered && !c.isGroup) {
					mRows.add(new String[] {c.userid});
					labels.add(name);
				} else if (pass == 1 && c.isGroup && allowGroups) {
					mRows.add(new String[] {c.userid});
					labels.add(name);
				} else if (pass == 2 && !c.registered && !c.isGroup && c.phonenumber != null && c.phonenumber.length() > 0) {
					mRows.add(new String[] {"", name, c.phonenumber, XMPPTransfer.joinEmails(c.emails)});
					labels.add(name + " (" + getString(R.string.inviteContacts) + ")");
				}
			}
		}
		mRows.add(null);
		labels.add(getString(R.string.otherContact));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onResume() {
		super.onResume();
		App.setCurrentActivity(getLocalClassName());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String[] contactData = mRows.get(position);
		if (contactData == null) {
			try {
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1);
			} catch (ActivityNotFoundException e) {
				Log.d("ContactPickerActivity", "onListItemClick(): " + e);
			}
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("contact_data", contactData));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null) {
			Intent result = new Intent();
			result.setData(data.getData());
			result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			result.putExtra("contact_data", new String[0]);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Invites one person without an account: by SMS to the phone number or by e-mail to the
	 * addresses (separated with ","); the user chooses when both are known.
	 */
	public static void InviteContact(final Activity activity, String displayName, final String phonenumber, final String emails) {
		final boolean bySMS = phonenumber != null && phonenumber.length() > 0;
		final boolean byEmail = emails != null && emails.length() > 0;
		if (bySMS && byEmail) {
			new AlertDialog.Builder(activity)
				.setTitle(displayName)
				.setItems(new String[] {activity.getString(R.string.inviteBySMS), activity.getString(R.string.inviteByEmail)},
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendInvitation(activity, which == 0 ? phonenumber : null, which == 0 ? null : emails);
					}
				})
				.create().show();
		} else
			sendInvitation(activity, bySMS ? phonenumber : null, byEmail ? emails : null);
	}

	/**
	 * Invites the contacts without an account the user ticks, with one SMS; with no such contact,
	 * the invitation is offered to any app.
	 */
	public static void InviteContacts(final Activity activity) {
		final ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> labels = new ArrayList<String>();
		for (XMPPTransfer.XMPPContact c : XMPPTransfer.getAllXMPPContactsFromDB()) {
			if (!c.registered && !c.isGroup && c.phonenumber != null && c.phonenumber.length() > 0) {
				numbers.add(c.phonenumber);
				labels.add(c.name != null && c.name.length() > 0 ? c.name : c.phonenumber);
			}
		}
		if (numbers.isEmpty()) {
			sendInvitation(activity, null, null);
			return;
		}
		final boolean[] checked = new boolean[numbers.size()];
		new AlertDialog.Builder(activity)
			.setTitle(R.string.inviteContacts)
			.setMultiChoiceItems(labels.toArray(new String[labels.size()]), checked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					StringBuilder to = new StringBuilder();
					for (int i = 0; i < checked.length; ++i)
						if (checked[i])
							to.append(to.length() > 0 ? ";" : "").append(numbers.get(i));
					if (to.length() > 0)
						sendInvitation(activity, to.toString(), null);
				}
			})
			.create().show();
	}

	/* the invitation as SMS (numbers separated with ";"), else as e-mail, else to any app */
	private static void sendInvitation(Activity activity, String phonenumbers, String emails) {
		String text = activity.getString(R.string.inviteText, activity.getString(R.string.nosapp_website_url));
		Intent intent;
		if (phonenumbers != null) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phonenumbers));
			intent.putExtra("sms_body", text);
		} else if (emails != null) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, emails.split(","));
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_TEXT, text);
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent = Intent.createChooser(intent, activity.getString(R.string.inviteContacts));
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.d("ContactPickerActivity", "sendInvitation(): " + e);
		}
	}
}
