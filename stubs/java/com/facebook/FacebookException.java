/*
 * Stand-in for the Facebook Android SDK class FacebookException, which no registry here serves:
 * only the members this app calls; it lets the app run and does not reach Facebook.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
