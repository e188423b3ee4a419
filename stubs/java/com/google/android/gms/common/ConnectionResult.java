/*
 * Stand-in for the Google Play services class ConnectionResult, which no registry here serves:
 * only the members this app calls; it lets the app run and does not reach Google.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
