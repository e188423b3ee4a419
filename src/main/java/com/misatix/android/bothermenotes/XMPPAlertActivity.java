/*
 * Shows a message to the user in one of two ways. ShowAlert starts this activity with the text as
 * an intent extra, and onCreate builds a padded vertical layout of that text and an OK button that
 * finishes the activity. ShowToast shows a long toast from any thread.
 */
package com.misatix.android.bothermenotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A message shown in a small dialog window, or a toast; both usable from any context and thread.
 */
public class XMPPAlertActivity extends Activity {

	public static void ShowAlert(String message) {
		Intent intent = new Intent(App.getContext(), XMPPAlertActivity.class);
		intent.putExtra("EXTRA_MESSAGE", message);
		// The app context is not an activity, so an activity started from it needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getContext().startActivity(intent);
	}

	public static void ShowToast(final String message) {
		Runnable show = new Runnable() {
			public void run() {
				Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();
			}
		};
		// On the main thread the toast is shown at once; any other thread posts it to the main
		// looper.
		if (Looper.myLooper() == Looper.getMainLooper())
			show.run();
		else
			new Handler(Looper.getMainLooper()).post(show);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_name);
		// Converts 16 dp to pixels, e.g. 32 px at density 2.0.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("EXTRA_MESSAGE"));
		layout.addView(text);
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
