package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Google Play services' GooglePlayServicesUtil: the service is always available. */
public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable (Context context)
	{
		// Fixed SUCCESS, unlike Play services, which can report other codes.
		return ConnectionResult.SUCCESS;
	}
}
