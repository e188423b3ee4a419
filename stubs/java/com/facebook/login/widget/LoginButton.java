/*
 * Stand-in for the Facebook Android SDK class LoginButton, which no registry here serves: only the
 * members this app calls. It is a plain Button, since the app casts it to one and its layouts
 * inflate it. A click logs in at once, granting the read permissions set (StandInStore), and tells
 * the registered callback; a click while logged in logs out. It does not reach Facebook.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInStore;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button implements View.OnClickListener {

	private FacebookCallback<LoginResult> mCallback;
	private List<String> mReadPermissions = Arrays.asList("public_profile");

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		showState();
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void setReadPermissions(String... permissions) {
		mReadPermissions = Arrays.asList(permissions);
	}

	@Override
	public void onClick(View v) {
		if (AccessToken.getCurrentAccessToken() == null) {
			StandInStore.grant(mReadPermissions);
			if (mCallback != null)
				mCallback.onSuccess(new LoginResult());
		} else
			StandInStore.logOut();
		showState();
	}

	private void showState() {
		setText(AccessToken.getCurrentAccessToken() == null ? "Log in with Facebook" : "Log out");
	}
}
