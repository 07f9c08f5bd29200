/*
 * Checks the small calls between the activity and the game. Audio focus changes must reach the
 * matching game callback, and the string, locale and numeric helpers must answer as expected. A
 * toast and a move to the back must take effect, notification settings must land in the activity's
 * shared preferences, and resuming must keep full screen while a one-shot flag moves the task
 * back.
 */
package com.braberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

public class CallsTest extends AppTest
{
	/**
	 * Ordered to match the focus changes in audioFocusChangesReachTheGame: entry i is the only
	 * call expected for change i, so the two arrays must keep the same order.
	 */
	private static final String[] FOCUS_CALLS = {"audioFocusGained", "audioFocusLost", "audioFocusLostTransient", "audioFocusLostCanDuck"};

	@Test
	public void audioFocusChangesReachTheGame()
	{
		MyNativeActivity activity = AppHost.start();
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(activity.audioManager).getLastAudioFocusRequest().listener;
		int[] changes = {AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS,
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK};
		for (int i = 0; i < changes.length; i++)
		{
			for (String call : FOCUS_CALLS)
			{
				// Clearing all four first means that after each change exactly one call should
				// read "called" and the other three null.
				System.clearProperty("Zetrix2." + call);
			}
			listener.onAudioFocusChange(changes[i]);
			for (String call : FOCUS_CALLS)
			{
				assertEquals(call, call.equals(FOCUS_CALLS[i]) ? "called" : null, game(call));
			}
		}
		// After the last round only audioFocusLostCanDuck was set, so clearing it leaves all four
		// null, and a transient gain must then reach none of them.
		System.clearProperty("Zetrix2.audioFocusLostCanDuck");
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		for (String call : FOCUS_CALLS)
		{
			assertNull(call, game(call));
		}
	}

	@Test
	public void smallCallsForTheGame()
	{
		MyNativeActivity activity = AppHost.start();
		assertEquals("Droppy Blocks", MyNativeActivity.getStringResourceByName("app_name"));
		// A missing resource name gives the empty string, not null.
		assertEquals("", MyNativeActivity.getStringResourceByName("no_such_string"));
		assertEquals(Locale.getDefault().toString(), MyNativeActivity.getLocale());
		assertTrue(MyNativeActivity.isNumeric("123"));
		assertFalse(MyNativeActivity.isNumeric("12a"));
		assertFalse(MyNativeActivity.isConnectedToFacebook());

		MyNativeActivity.showToast("Well done");
		// The toast is checked only after idle() runs the queued main-thread work.
		idle();
		assertEquals("Well done", ShadowToast.getTextOfLatestToast());
		MyNativeActivity.minimizeWindow();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void notificationSettingsAreStored()
	{
		MyNativeActivity activity = AppHost.start();
		SharedPreferences prefs = activity.getSharedPreferences(MyNativeActivity.PREFS, 0);
		activity.enableNotification(null);
		assertTrue(prefs.getBoolean("enabled", false));
		assertTrue(prefs.getLong("lastRun", 0) > 0);

		activity.disableNotification(null);
		assertFalse(prefs.getBoolean("enabled", true));
		// Zeroing lastRun first means a positive value afterwards can only come from
		// recordRunTime.
		prefs.edit().putLong("lastRun", 0).commit();
		activity.recordRunTime();
		assertTrue(prefs.getLong("lastRun", 0) > 0);
	}

	@Test
	public void resumeIsFullScreenAndMovesBackOnceWhenAsked()
	{
		MyNativeActivity activity = AppHost.start();
		assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());
		activity.appResumed();
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		// The flag is one-shot: the resume with it set moves the task back and clears the flag.
		activity.switchToBackOnResume = true;
		activity.appResumed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.switchToBackOnResume);
	}
}
