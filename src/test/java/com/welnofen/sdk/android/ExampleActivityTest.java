/*
 * Runs ExampleActivity's first launch. The install check goes to the tracker's /ic/ and the
 * consent dialog appears. Accepting it sends install and launch with a new 36-character uuid, and
 * a later resume sends a view with that uuid.
 */
package com.welnofen.sdk.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.welnofen.sdk.android.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ExampleActivityTest extends CM4TestCase
{
	@Test
	public void firstLaunchWithConsentReportsInstallLaunchAndView() throws Exception
	{
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		String site = "cm4pi=example-site&";
		await("http://a.tracker.example/ic/?", site, "cm4ci=example-course");

		AlertDialog dialog = awaitDialog();
		assertEquals(sdk.getUuidTitle(), shadowOf(dialog).getTitle());
		assertEquals("キャンセル", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// cm4pr=480 is the number ExampleActivity passes to init.
		String install = await(AT, site, "cm4tt=0", "cm4pr=480");
		String uuid = param(install, "cm4au");
		assertTrue(install, uuid.length() == 36);
		await(site, "cm4au=" + uuid, "cm4tt=1");

		// Back in the activity with the uuid stored, its view is reported.
		controller.pause().resume();
		await(site, "cm4au=" + uuid, "cm4tt=2", "cm4pg=" + ExampleActivity.class.getName());

		// CM4TestCase turns setShowBrowser on, so the install also opened a browser on /i/ with
		// the install parameters and empty cm4us and cm4al at the end.
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().matches("http://a\\.tracker\\.example/i/\\?cm4pi=example-site&.*cm4tt=0.*&cm4us=&cm4al="));
	}
}
