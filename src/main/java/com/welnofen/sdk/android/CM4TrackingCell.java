/*
 * Singly linked node holding one queued item and the next node.
 */
package com.welnofen.sdk.android;

class CM4TrackingCell
{
	public static final String TAG = CM4TrackingCell.class.getName();

	Object item		= null;
	CM4TrackingCell next	= null;
	
	public CM4TrackingCell(Object item) { this.item = item; }
}
