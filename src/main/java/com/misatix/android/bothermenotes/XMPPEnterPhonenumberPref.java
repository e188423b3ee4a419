package com.misatix.android.bothermenotes;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings entry "enter_phonenumber": the dialog to enter and register the own phone number. Its
 * summary is the registered number.
 */
public class XMPPEnterPhonenumberPref extends DialogPreference {

	private EditText mEditText;

	public XMPPEnterPhonenumberPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(false);
		String phonenumber = XMPPPhonenumber.ReadPhonenumber();
		setSummary(phonenumber.equals("") ? context.getString(R.string.enterPhonenumberSummary) : phonenumber);
	}

	/** Opens the number dialog (unless it is open). */
	public void show() {
		super.onClick();
	}

	@Override
	protected void onClick() {
		// the first click after SettingsActivity was built is its own (hint picker or show())
		if (!SettingsActivity.inhibitNumberPref) {
			super.onClick();
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, 0);
		TextView message = new TextView(getContext());
		message.setId(android.R.id.message);
		layout.addView(message);
		mEditText = new EditText(getContext());
		mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		mEditText.setText(XMPPPhonenumber.ProposedPhonenumber());
		layout.addView(mEditText);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		App.XMPPGlobals.setDefaultPhonenumber2("");
		String entered = mEditText.getText().toString().trim();
		if (!positiveResult || entered.equals("")) {
			return;
		}
		XMPPPhonenumber.mOWAnalytics.userChangedNumber = !entered.equals(XMPPPhonenumber.mOWAnalytics.proposedNumber);
		// test numbers keep their digits as they are
		String digits = entered.replaceAll("[^0-9]", "");
		boolean testNumber = digits.startsWith("555");
		String phonenumber = testNumber ? digits : XMPPTransfer.NormalizePhonenumber(entered);
		if (phonenumber.equals("")) {
			// unusable: SettingsActivity opens the dialog again with it
			App.XMPPGlobals.setDefaultPhonenumber(entered);
			return;
		}
		if (phonenumber.equals(XMPPPhonenumber.ReadPhonenumber())) {
			return;
		}
		new XMPPPhonenumber(getContext()).StartPhonenumberverification(phonenumber, XMPPPhonenumber.IsSimAbsent(), testNumber, true);
	}
}
