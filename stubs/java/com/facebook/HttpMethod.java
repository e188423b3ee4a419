/*
 * Stand-in for the Facebook Android SDK enum HttpMethod, which no registry here serves: only the
 * members this app calls; it lets the app run and does not reach Facebook.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
