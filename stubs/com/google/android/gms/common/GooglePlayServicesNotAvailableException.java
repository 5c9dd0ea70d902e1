package com.google.android.gms.common;

/** Stand-in for Google Play services' exception when the service is missing. */
public class GooglePlayServicesNotAvailableException extends Exception
{
}
