package com.braberio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/** What the tests share: a fresh local server, the app's analytics log and waiting for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	@Before
	public void resetServer()
	{
		// Runs before each test, so the server starts every test in its reset state.
		LocalServer.reset();
	}

	/** True when a log line of that tag holds the text. */
	static boolean logged(String tag, String text)
	{
		return count(tag, text) > 0;
	}

	/** True when an analytics hit holds the text, such as "ec=Launch, ea=GoogleVersion". */
	static boolean sent(String text)
	{
		return logged("Analytics", text);
	}

	static int countSent(String text)
	{
		return count("Analytics", text);
	}

	private static int count(String tag, String text)
	{
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
		{
			// Counts matching lines, not matches: a line holding the text twice counts once.
			n += item.msg.contains(text) ? 1 : 0;
		}
		return n;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's background work makes the condition true. */
	static void waitFor(BooleanSupplier condition)
	{
		// Up to 500 rounds with 10 ms sleeps, about 5 s, before failing.
		for (int i = 0; i < 500; i++)
		{
			idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			try
			{
				// Gives background threads time to run. Their results reach the test only through
				// posts to the main looper.
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
		fail("timed out");
	}

	/** The last value that the native game's stand-in got through that method. */
	static String game(String method)
	{
		return System.getProperty("Zetrix2." + method);
	}
}
