/*
 * Stand-in for the Facebook Android SDK class LoginButton, which no registry here serves: only the
 * members this app calls; it lets the app run and does not reach Facebook. It is a plain Button,
 * since the app casts it to one and its layouts inflate it.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		// TODO skeleton
	}

	public void setReadPermissions(String... permissions) {
		// TODO skeleton
	}
}
