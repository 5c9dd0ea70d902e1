package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: only the result code the SDK reads. */
public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
