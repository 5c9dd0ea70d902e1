/*
 * Holds a tracking URL, its type and how many send attempts remain.
 */
package com.welnofen.sdk.android;

public class CM4TrackLog
{
	public String url		= null;
	public int retry		= 20;
	public Cosmic4.TrackType type	= null;
	
	public CM4TrackLog(String url, Cosmic4.TrackType type) { this.url = url; this.type = type; }
}
