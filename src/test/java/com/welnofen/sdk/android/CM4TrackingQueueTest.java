/*
 * Checks that CM4TrackingQueue hands items out first in, first out, and that poll on an empty
 * queue blocks until another thread adds, here after 200 ms.
 */
package com.welnofen.sdk.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CM4TrackingQueueTest
{
	/**
	 * If poll never wakes, the timeout fails the test instead of hanging it.
	 */
	@Test(timeout = 5000)
	public void handsItemsOutInOrderAndPollWaitsForAdd() throws Exception
	{
		final CM4TrackingQueue queue = new CM4TrackingQueue();
		queue.add("first");
		queue.add("second");
		assertEquals("first", queue.poll());
		assertEquals("second", queue.poll());

		new Thread(new Runnable() {
			public void run() {
				try { Thread.sleep(200); } catch (InterruptedException e) { }
				queue.add("later");
			}
		}).start();
		assertEquals("later", queue.poll());

		// Emptied and filled again, it still gives the items back in order.
		queue.add("third");
		queue.add("fourth");
		assertEquals("third", queue.poll());
		assertEquals("fourth", queue.poll());
	}
}
