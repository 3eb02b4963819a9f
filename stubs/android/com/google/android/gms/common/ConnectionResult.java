/*
 * Stand-in for Google Play services' ConnectionResult (not served in a usable form).
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
