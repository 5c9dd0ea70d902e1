/*
 * Blocking FIFO queue over linked cells: add appends at the tail and wakes waiting threads; poll
 * waits while empty, then removes the head.
 */
package com.welnofen.sdk.android;

class CM4TrackingQueue
{
	public static final String TAG = CM4TrackingQueue.class.getName();
	
	private CM4TrackingCell head = null;
	private CM4TrackingCell tail = null;
	
	public synchronized void add (Object item)
	{
		CM4TrackingCell cell = new CM4TrackingCell (item);
		
		if ( tail == null )
			head = tail = cell;
		else
		{
			tail.next	= cell;
			tail		= cell;
		}
		
		cell.next = null;
		notifyAll();
	}
	
	public synchronized Object poll () throws InterruptedException
	{
		while (head == null)
			wait();
		
		CM4TrackingCell cell = head;
		
		head = head.next;
		// Clearing tail when emptied lets add restart from head.
		if ( head == null )
			tail = null;
		
		return cell.item;
	}
}
