/*
 * Stand-in for the Facebook Android SDK interface FacebookCallback, which no registry here serves:
 * only the members this app calls; it lets the app run and does not reach Facebook.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
