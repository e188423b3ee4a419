/*
 * Stand-in for the phone-number hint picker of Google Play services, which no registry here
 * serves: it shows nothing and answers at once with the device's own line number
 * (TelephonyManager) as a Credential, or RESULT_CANCELED when the device has none.
 */
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class HintPickerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String number = null;
		try {
			number = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception e) {
		}
		if (number != null && number.length() > 0) {
			setResult(RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder(number).build()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
