package com.welnofen.sdk.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import tracker.TrackerServer;

/**
 * Runs the SDK on a Robolectric device against the stand-in tracker. The SDK's singletons and its
 * worker outlive a test, so each test uses its own site id and waits for its own requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CM4TestCase
{
	private static final long TIMEOUT_MILLIS = 20000;
	/** The tracking URL that Cosmic4 sends its logs to. */
	protected static final String AT = "https://t.tracker.example/at/?";

	/**
	 * Every test gets the same singleton, so the settings below are reset before each test.
	 */
	protected final Cosmic4 sdk = Cosmic4.getInstance();

	@Before
	public void device() throws Exception
	{
		// Only the first call starts the server. Requests pile up across tests, which is why each
		// test filters by its own site id.
		TrackerServer.start();
		// This lets the SDK write the storage files that keep the uuid.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
		// The stub's flag is static and a test turns it on, so it is turned off again here.
		AdvertisingIdClient.setLimitAdTrackingEnabled(false);
		sdk.setShowBrowser(true);
		sdk.setShowUuidAlert(true);
		sdk.setUseUuid(true);
	}

	protected static Activity activity()
	{
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper, as an app's would run, until check gives a result. */
	protected static <T> T waitFor(String what, Supplier<T> check) throws InterruptedException
	{
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		for ( ;; )
		{
			// Dialogs and browser starts that the SDK posts to the main thread run only when the
			// looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
			T result = check.get();
			if ( result != null ) return result;
			if ( System.currentTimeMillis() > end ) fail("waited in vain for " + what);
			Thread.sleep(20);
		}
	}

	/** Waits until the tracker has received n requests holding all parts; returns them in order. */
	protected static List<String> await(int n, String... parts) throws InterruptedException
	{
		return waitFor(n + " requests with " + String.join(", ", parts), () -> {
			List<String> found = received(parts);
			// Matching more than n requests also passes; all matches come back, oldest first.
			return found.size() >= n ? found : null;
		});
	}

	protected static String await(String... parts) throws InterruptedException
	{
		return await(1, parts).get(0);
	}

	/** A query parameter of a request that the tracker received. */
	protected static String param(String request, String name)
	{
		// A request without '?' gives -1 from indexOf, so the whole string is read as the query.
		return Uri.parse("http://host/?" + request.substring(request.indexOf('?') + 1)).getQueryParameter(name);
	}

	protected static List<String> received(String... parts)
	{
		List<String> found = new ArrayList<String>();
		for ( String request : TrackerServer.requests() )
		{
			boolean all = true;
			// These are plain substring tests, so parts end in "&" to keep "cm4pi=order" from
			// matching "cm4pi=orders".
			for ( String part : parts ) all &= request.contains(part);
			if ( all ) found.add(request);
		}
		return found;
	}

	protected static AlertDialog awaitDialog() throws InterruptedException
	{
		return waitFor("the consent dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog from an earlier test can still be the latest, hence the isShowing check.
			return dialog != null && dialog.isShowing() ? dialog : null;
		});
	}
}
