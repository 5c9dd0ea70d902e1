package com.google.android.gms.common;

/** Stand-in for Google Play services' exception when the service needs an update. */
public class GooglePlayServicesRepairableException extends Exception
{
}
