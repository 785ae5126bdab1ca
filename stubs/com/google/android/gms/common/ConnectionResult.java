/*
 * Stand-in for Google Play services' ConnectionResult (play-services-base), which cannot run
 * here. The app only receives it in onConnectionFailed; the stand-in client never fails.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
