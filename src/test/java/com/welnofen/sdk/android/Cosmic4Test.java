/*
 * Drives the SDK end to end against the tracker stub and checks the URLs it received. The request
 * list outlives each test, so each test uses its own cm4pi site id. Matches include the trailing
 * ampersand in "cm4pi=<site>&" so that one id never matches a longer one. cm4tt tells the log
 * type, as these expectations use it: 0 install, 1 launch, 2 view, 3 purchase, 4 user. Most tests
 * go through launch first and then check one kind of log.
 */
package com.welnofen.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class Cosmic4Test extends CM4TestCase
{
	/** An app launched once without the consent dialog; returns its activity once LAUNCH is in. */
	private Activity launch(String site) throws Exception
	{
		Activity activity = activity();
		sdk.setShowUuidAlert(false);
		sdk.init(activity, site, "course", 100);
		// Waiting for the launch log here lets the caller start with the first-launch logs already
		// received.
		await(AT, "cm4pi=" + site + "&", "cm4tt=1");
		return activity;
	}

	/** Queues a log of its own and waits for it: the logs queued before it have gone out. */
	private void flush(String marker) throws Exception
	{
		CM4TrackingServer.getInstance().addLog(new CM4TrackLog(AT + "flush=" + marker, null));
		await("flush=" + marker);
	}

	@Test
	public void cancelSendsInstallAndLaunchWithoutUuid() throws Exception
	{
		sdk.init(activity(), "cancel", "course", 100);
		AlertDialog dialog = awaitDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// "cm4au=&" is an empty uuid: declining still sends install and launch, just without the
		// uuid.
		await(AT, "cm4pi=cancel&cm4au=&", "cm4tt=0");
		await(AT, "cm4pi=cancel&cm4au=&", "cm4tt=1");
	}

	@Test
	public void withoutUuidFirstLaunchSendsInstallWithoutAsking() throws Exception
	{
		sdk.setUseUuid(false);
		sdk.init(activity(), "no-uuid", "course", 100);
		await(AT, "cm4pi=no-uuid&cm4au=&", "cm4tt=0");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void installCheckAnsweredZeroShowsNothingAndTracksWithoutUuid() throws Exception
	{
		Activity activity = activity();
		// With an empty site id the stub's install check answers 0, since it needs both cm4pi and
		// cm4ci filled.
		sdk.init(activity, "", "zero", 100);
		await(AT, "cm4pi=&cm4au=&", "cm4ci=zero", "cm4tt=0");
		await(AT, "cm4pi=&cm4au=&", "cm4ci=zero", "cm4tt=1");

		// Idling once more lets a late-posted dialog or activity show up before the null checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void installCarriesStoreReferrer() throws Exception
	{
		Activity activity = activity();
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(activity.getPackageName()).putExtra("referrer", "utm_source=mail&utm_term=tea cup"));
		shadowOf(Looper.getMainLooper()).idle();

		sdk.setShowUuidAlert(false);
		sdk.init(activity, "referrer", "course", 100);
		// The referrer arrives URL-encoded in cm4si: "=" as %3D, "&" as %26 and the space as "+".
		await(AT, "cm4pi=referrer&", "&cm4si=utm_source%3Dmail%26utm_term%3Dtea+cup&cm4tt=0");
	}

	@Test
	public void laterLaunchSendsLaunchOnly() throws Exception
	{
		Activity activity = launch("relaunch");
		sdk.init(activity, "relaunch", "course", 100);
		await(2, AT, "cm4pi=relaunch&", "cm4tt=1");

		// Two launches but only one install check and one install: the second init skips the
		// first-launch steps.
		assertEquals(1, received("/ic/", "cm4pi=relaunch&").size());
		assertEquals(1, received(AT, "cm4pi=relaunch&", "cm4tt=0").size());
	}

	@Test
	public void urlSchemeValueRidesOnLaterLogs() throws Exception
	{
		Activity activity = launch("scheme");
		sdk.receiveUrlScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("example://open?cm4si=from-link")));
		// Neither an intent of another action nor a VIEW without data changes it.
		sdk.receiveUrlScheme(new Intent(Intent.ACTION_MAIN, Uri.parse("example://open?cm4si=other")));
		sdk.receiveUrlScheme(new Intent(Intent.ACTION_VIEW));

		sdk.trackView(activity);
		sdk.trackPurchase(activity, "shop", "P-1", "cup", 300);
		sdk.trackUser(activity, "u-1", "f", "199001", "13", "1", "0", "a", "b", "c");
		// For the user log, cm4si comes right after cm4tt=4, so it is matched as one part.
		await(AT, "cm4pi=scheme&", "cm4si=from-link", "cm4tt=2");
		await(AT, "cm4pi=scheme&", "cm4si=from-link", "cm4tt=3");
		await(AT, "cm4pi=scheme&", "cm4tt=4&cm4si=from-link");
	}

	@Test
	public void trackViewSendsActivityName() throws Exception
	{
		Activity activity = launch("view");
		sdk.trackView(activity);
		await(AT, "cm4pi=view&", "cm4tt=2&cm4pg=" + Activity.class.getName());
	}

	@Test
	public void trackPurchaseSendsProduct() throws Exception
	{
		Activity activity = launch("purchase");
		sdk.trackPurchase(activity, "shop-7", "P-100", "Green tea", 1200);
		// cm4ci here carries the shop argument of trackPurchase, and "Green tea" is encoded with
		// "+".
		await(AT, "cm4pi=purchase&", "&cm4ci=shop-7&", "cm4tt=3&cm4pc=P-100&cm4pn=Green+tea&cm4pr=1200");
	}

	@Test
	public void trackUserSendsUserData() throws Exception
	{
		Activity activity = launch("user");
		sdk.trackUser(activity, "u 9", "m", "198512", "27", "0", "2", "x", "y", "z");
		await(AT, "cm4pi=user&", "cm4tt=4", "&cm4di=u+9&cm4sx=m&cm4bm=198512&cm4ar=27&cm4ma=0&cm4ch=2&cm4o1=x&cm4o2=y&cm4o3=z");
	}

	@Test
	public void logsGoOutInOrder() throws Exception
	{
		Activity activity = launch("order");
		sdk.trackPurchase(activity, "shop", "1", "first", 1);
		sdk.trackPurchase(activity, "shop", "2", "second", 2);
		sdk.trackPurchase(activity, "shop", "3", "third", 3);
		// Items 0 to 2 come back in the order the tracker received them, which must match the
		// order of the trackPurchase calls.
		List<String> sent = await(3, AT, "cm4pi=order&", "cm4tt=3");
		assertEquals("1", param(sent.get(0), "cm4pc"));
		assertEquals("2", param(sent.get(1), "cm4pc"));
		assertEquals("3", param(sent.get(2), "cm4pc"));
	}

	@Test
	public void refusedLogIsTriedTwentyTimesThenDropped() throws Exception
	{
		Activity activity = activity();
		sdk.setting(activity, "refused", "course", 0);
		// The stub answers this path with 404, so every send of this install-typed log is refused.
		CM4TrackingServer.getInstance().addLog(new CM4TrackLog("https://t.tracker.example/refused/?id=1", Cosmic4.TrackType.INSTALL));
		// After the 20th try, the two flushes give the worker time for a 21st, which the count
		// below must not show.
		await(20, "/refused/?id=1");
		flush("refused-1");
		flush("refused-2");
		assertEquals(20, received("/refused/?id=1").size());
		// A refused install log opens no browser.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void uuidSurvivesReinstallEncrypted() throws Exception
	{
		Activity activity = activity();
		sdk.setShowUuidAlert(false);
		sdk.init(activity, "reinstall", "course", 100);
		String uuid = param(await(AT, "cm4pi=reinstall&", "cm4tt=0"), "cm4au");
		assertEquals(36, uuid.length());
		// The uuid must appear in no stored file as plain text.
		try ( Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath()) )
		{
			List<Path> stored = files.filter(Files::isRegularFile).collect(Collectors.toList());
			assertFalse(stored.isEmpty());
			for ( Path file : stored )
				assertFalse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains(uuid));
		}

		// Reinstalled: the preferences are gone, the storage files are kept.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
		// With the preferences cleared, the install is sent again but must carry the same uuid,
		// which can only come from the storage files.
		sdk.init(activity, "reinstall", "course", 100);
		List<String> installs = await(2, AT, "cm4pi=reinstall&", "cm4tt=0");
		assertEquals(uuid, param(installs.get(1), "cm4au"));
	}

	@Test
	public void advertisingIdIsSent() throws Exception
	{
		launch("adid");
		String adid = AdvertisingIdClient.getAdvertisingIdInfo(null).getId();
		await(AT, "cm4pi=adid&", "cm4ai=" + adid + "&", "cm4tt=0");
	}

	@Test
	public void limitedAdTrackingWithoutUuidSendsOnlyInstall() throws Exception
	{
		// Limited ad tracking empties cm4ai. With the empty course the install check answers 0, so
		// cm4au is empty too.
		AdvertisingIdClient.setLimitAdTrackingEnabled(true);
		Activity activity = activity();
		// No course: the install check answers 0, so there is no uuid either.
		sdk.init(activity, "optout", "", 100);
		await(AT, "cm4pi=optout&cm4au=&cm4ai=&", "cm4tt=0");
		sdk.trackView(activity);
		flush("optout");

		// The flush proves the view had its chance to go out; only the install was received.
		assertEquals(1, received(AT, "cm4pi=optout&").size());
	}

	@Test
	public void toStringGivesParametersAsJson() throws Exception
	{
		launch("json");
		// toString nests its parameters under a "Cosmic4" key.
		JSONObject params = new JSONObject(sdk.toString()).getJSONObject("Cosmic4");
		assertEquals("1.5.2", params.getString("version"));
		assertEquals("json", params.getString("cm4pi"));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(null).getId(), params.getString("cm4ai"));
	}
}
