/*
 * Checks AppRater's thresholds and buttons by calling app_launched on a started activity and
 * catching the dialog through ShadowAlertDialog. The stored first-launch time is rewritten between
 * launches to step around the three-day rule instead of waiting.
 */
package com.braberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppRaterTest extends AppTest
{
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** A launch; returns the rate prompt it showed, or null. */
	private static AlertDialog launch(MyNativeActivity activity)
	{
		// Reset first, so a null result means this launch showed no prompt.
		ShadowAlertDialog.reset();
		AppRater.app_launched("Droppy Blocks", activity);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void asksOnlyAfterSevenLaunchesAndThreeDaysThenAgainAfterLater()
	{
		MyNativeActivity activity = AppHost.start();
		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		long threeDaysAgo = System.currentTimeMillis() - 3 * DAY;
		// Exactly three days back meets the >= check, since the clock has only moved on since.
		prefs.edit().putLong("date_firstlaunch", threeDaysAgo).commit();
		for (int i = 0; i < 6; i++)
		{
			assertNull(launch(activity));
		}
		// With the first launch at now, the day rule fails, so this launch cannot prompt whatever
		// the count.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis()).commit();
		assertNull(launch(activity));
		prefs.edit().putLong("date_firstlaunch", threeDaysAgo).commit();

		AlertDialog prompt = launch(activity);
		assertEquals("Rate Droppy Blocks", shadowOf(prompt).getTitle().toString());
		click(prompt, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(prompt.isShowing());
		// Later stores nothing, so the very next launch asks again.
		assertTrue(launch(activity).isShowing());
	}

	@Test
	public void rateOpensTheMarketPageAndNoThanksEndsTheAsking()
	{
		MyNativeActivity activity = AppHost.start();
		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		// A first launch of 1 ms, not 0, because 0 would be taken as unset and replaced by now.
		prefs.edit().putLong("launch_count", 10).putLong("date_firstlaunch", 1).commit();

		click(launch(activity), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.braberio.zetrixtetrimino.free",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(launch(activity));

		// Clearing the flag brings the prompt back, so No thanks can be tested on its own.
		prefs.edit().putBoolean("dontshowagain", false).commit();
		click(launch(activity), DialogInterface.BUTTON_NEGATIVE);
		assertNull(launch(activity));
	}
}
