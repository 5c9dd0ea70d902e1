/*
 * Sends queued tracking logs as HTTP GET requests from one background thread, started when the
 * eagerly built singleton is constructed. addLog enqueues a log only while it has attempts left;
 * the worker polls logs in order, first sleeping 15 seconds whenever Cosmic4 reports no
 * connection. A non-200 status or any exception costs one attempt and puts the log back at the
 * queue's end.
 */
package com.welnofen.sdk.android;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CM4TrackingServer
{
	public static final String TAG = CM4TrackingServer.class.getName();
	
	private static final long			WAIT_MILLIS	= 15000;
	private static CM4TrackingServer	instance	= new CM4TrackingServer();
	
	private CM4TrackingQueue tracks = new CM4TrackingQueue();
	
	private String userAgent 		= Cosmic4.getInstance ().getUserAgent ();
	
	public static CM4TrackingServer getInstance ()
	{
		return instance;
	}
	
	private CM4TrackingServer ()
	{
		// Background worker: waits for queued logs and sends them, pausing while offline
		Runnable service = new Runnable ()
		{
			public void run()
			{
				for ( ;; )
				{
					try
					{
						for ( ;; )
						{
							// The check comes before poll, so after one sleep the next log is sent
							// even if still offline.
							if ( !Cosmic4.getInstance().isConnected() )
								try { Thread.sleep(WAIT_MILLIS); } catch (InterruptedException e) { e.printStackTrace(); }
							
							send ((CM4TrackLog) tracks.poll());
						}
					} catch (InterruptedException e) { e.printStackTrace(); }
				}
			}
		};
    	
		new Thread (service).start ();
    }
	
	public void addLog (CM4TrackLog log)
	{
		if ( log.retry > 0 )
			tracks.add (log);
	}
	
	private void send (CM4TrackLog log)
	{
		HttpGet			request	= new HttpGet	(log.url);
		DefaultHttpClient	client	= new DefaultHttpClient	();
		HttpParams		params	= client.getParams	();
		
		// Timeouts of 5 seconds to connect and 10 to read throw, and count as a failed attempt
		// below.
		HttpConnectionParams.setConnectionTimeout 	(params,	5000);
	    HttpConnectionParams.setSoTimeout			(params,	10000);
		
		params.setParameter ("http.useragent", userAgent);
		
		try
		{
			HttpResponse response	= client.execute	(request);
			boolean error			= response.getStatusLine ().getStatusCode() != HttpStatus.SC_OK;
			
			// Starting from retry 20, failures count down 19, 18 and so on; the failure that
			// reaches 0 is not requeued, giving 20 attempts.
			if ( error ) { log.retry--; addLog (log); }
			// The browser opens once the install log is accepted, not on each refused attempt.
			else if ( log.type == Cosmic4.TrackType.INSTALL ) { Cosmic4.getInstance().launchBrowser(Cosmic4.getInstance().installUrl()); }
		} catch (Exception e) { e.printStackTrace (); log.retry--; addLog (log); }
		finally { client.getConnectionManager ().shutdown (); }
	}
}
