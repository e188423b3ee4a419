/*
 * Lets the user write a comment to go with a note's result photo, in a Twitter or Facebook layout
 * chosen by EXTRA_FOR_TWITTER. For Facebook, the send button first makes sure there is a login
 * token and the publish_actions permission. It returns the text as EXTRA_COMMENT in a RESULT_OK
 * intent, so the caller does the posting. onLogOutClick deletes the stored Twitter token and
 * secret and disables the auth button.
 */
package com.misatix.android.bothermenotes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

public class PostCommentActivity extends Activity {

	CallbackManager callbackManager;
	/**
	 * Set while publish permission is being requested and cleared when the comment is returned.
	 */
	boolean wantToSend;
	boolean forTwitter;

	@SuppressLint("NewApi") @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

		Log.d("PostCommentActivity", "onCreate()");
		Intent intent = getIntent();

		forTwitter = intent.getBooleanExtra("EXTRA_FOR_TWITTER", false);
		// The layout must be set before any findViewById. Both layouts supply the view ids used
		// below, and the auth button has a different type in each.
		setContentView(forTwitter ? R.layout.post_comment_twit : R.layout.post_comment_face);

		ImageView v = (ImageView)findViewById(R.id.postPhotoView);
		try {
			DataAdapter dataAdapter = new DataAdapter();
			// The shown photo is the result file derived from EXTRA_ID, with -1 when the extra is
			// missing.
			v.setImageURI(Uri.fromFile(dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(intent.getLongExtra("EXTRA_ID", -1L)))));

			if(forTwitter) {
				// Without a stored Twitter token the auth button starts disabled, the same state
				// onLogOutClick leaves.
				if (PreferenceManager.getDefaultSharedPreferences(this).getString("twitter_oauth_token", null) == null) {
					Button authButton = (Button) findViewById(R.id.authButton);
					authButton.setEnabled(false);
				}
				EditText et = (EditText)findViewById(R.id.editTextField);
				// The comment field accepts at most 117 characters.
				et.setFilters(new InputFilter[] {
						new InputFilter.LengthFilter(117)
				});
			} else {
				callbackManager = CallbackManager.Factory.create();

				LoginButton authButton;
				authButton = (LoginButton) findViewById(R.id.authButton);
				// Facebook login asks only for the user_friends read permission here; publish
				// permission is requested at send time.
				authButton.setReadPermissions("user_friends");

				authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d("PostCommentActivity", "onSuccess");
					}

					@Override
					public void onCancel() {
						Log.d("PostCommentActivity", "onCancel");
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d("PostCommentActivity", "onError");
					}

				});

				// Posting to the user's own timeline only changes the send button's label.
				Boolean postToSelf = intent.getBooleanExtra("EXTRA_TOSELF", false);
				if (postToSelf) {
					Button sendButton = (Button) findViewById(R.id.sendButton);
					if (sendButton != null) sendButton.setText(R.string.facebookStatus);
				}
			}
		} catch (Throwable t) {
			Log.d("PostCommentActivity", ""+t);
		}
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
        super.onStart();
        App.setCurrentActivity(getLocalClassName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    if(id == android.R.id.home) {
	    	PostCommentActivity.this.finish();
	        return true;
	    }
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("PostCommentActivity", "onActivityResult("+requestCode+")");
		// callbackManager is only created in the Facebook branch. Forwarding results here lets the
		// login and permission flows finish.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void onLogOutClick(View view) {
		Log.d("PostCommentActivity", "onLogOutClick()");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		prefs.edit()
		.remove("twitter_oauth_token")
		.remove("twitter_oauth_secret")
		.apply();

		Button authButton = (Button) findViewById(R.id.authButton);
		authButton.setEnabled(false);
	}

	public void onSendButtonClick(View view) {
		Log.d("PostCommentActivity", "onSendButtonClick()");
		AccessToken token = AccessToken.getCurrentAccessToken();

		// Without a Facebook token, the login button is clicked for the user and shown pressed for
		// 400 ms. The send is not retried afterwards, so the user has to tap send again.
		if (!forTwitter && null == token) {
			final Button authButton = (Button) findViewById(R.id.authButton);
			authButton.performClick();
			authButton.setPressed(true);
			authButton.invalidate();
			authButton.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			        authButton.setPressed(false);
			        authButton.invalidate();
			    }
			}, 400);
			return;
		}

		// The Twitter case short-circuits before the token is read, so a null token is never
		// dereferenced there.
		if (!forTwitter && !token.getPermissions().contains("publish_actions")) {
			wantToSend = true;
			try {
				// After the permission flow, nothing sends automatically; a later tap on send
				// reaches the else branch.
				LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions") );
			} catch (Exception t) {
				Log.d("PostCommentActivity", "onSendButtonClick(): " + t);
			}
		} else {
			// The intent only carries the result back to the caller, which reads EXTRA_COMMENT in
			// its onActivityResult.
			Intent intent = new Intent(this, PostCommentActivity.class);
			EditText editText = (EditText)findViewById(R.id.editTextField);
			if (editText != null) intent.putExtra("EXTRA_COMMENT", editText.getText().toString());

			setResult(RESULT_OK, intent);
			wantToSend = false;
			PostCommentActivity.this.finish();
		}
	}
}
