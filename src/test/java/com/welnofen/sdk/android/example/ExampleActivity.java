package com.welnofen.sdk.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.welnofen.sdk.android.Cosmic4;

/**
 * The README's example: an app's Activity that reports its install, launches and views.
 */
public class ExampleActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This runs on every creation, but the SDK sends the install only once.
		Cosmic4.getInstance().init(this, "example-site", "example-course", 480);
		// A cm4si in the launching link then rides on later logs.
		Cosmic4.getInstance().receiveUrlScheme(getIntent());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Every return to the activity reports a view.
		Cosmic4.getInstance().trackView(this);
	}
}
