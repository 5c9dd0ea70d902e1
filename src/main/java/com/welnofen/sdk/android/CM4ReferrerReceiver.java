package com.welnofen.sdk.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Receives the store's install-referrer broadcast and keeps the referrer for Cosmic4, which sends
 * it as cm4si with the INSTALL log.
 */
public class CM4ReferrerReceiver extends BroadcastReceiver
{
	public static final String TAG = CM4ReferrerReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A broadcast without the extra gives null, and putString with null removes both keys.
		String referrer = intent.getStringExtra("referrer");
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("CM4_INSTALL_REFERRER", referrer);
		edit.putString("CM4_MBAF", referrer);
		// commit writes before onReceive returns.
		edit.commit();
	}
}
