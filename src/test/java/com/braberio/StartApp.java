package com.braberio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, the Android host here, and prints the app's own log: run it with
 * the README's start command. It is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		// The app's log goes to standard output instead of staying in Robolectric's memory.
		ShadowLog.stream = System.out;
		AppHost.start();
	}
}
