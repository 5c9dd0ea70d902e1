/*
 * Gives one random advertising id per run and never reads the context or throws, unlike Play
 * services' client.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising-id service: one random id for the device, and
 * limit-ad-tracking off unless a test sets it.
 */
public class AdvertisingIdClient
{
	private static final String DEVICE_ID = UUID.randomUUID ().toString ();
	private static volatile boolean limitAdTracking = false;

	public static void setLimitAdTrackingEnabled (boolean enabled)
	{
		limitAdTracking = enabled;
	}

	public static Info getAdvertisingIdInfo (Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		return new Info (DEVICE_ID, limitAdTracking);
	}

	public static class Info
	{
		private final String id;
		private final boolean limitAdTracking;

		public Info (String id, boolean limitAdTracking)
		{
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId () { return id; }

		public boolean isLimitAdTrackingEnabled () { return limitAdTracking; }
	}
}
