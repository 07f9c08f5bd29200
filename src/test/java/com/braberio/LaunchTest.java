package com.braberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import org.junit.Test;

public class LaunchTest extends AppTest
{
	@Test
	public void startsWithTheManifestVersionAnalyticsGamesAudioAndBilling()
	{
		MyNativeActivity activity = AppHost.start();

		assertEquals("1.0.1.0", MyNativeActivity.getVersion());
		assertEquals(Integer.valueOf(10), MyNativeActivity.getVersionCode());
		assertTrue(sent("tid=YOUR_ANALYTICS_TRACKING_ID, cd=loadingScreen, t=screenview"));
		assertTrue(sent("ec=Launch, ea=GoogleVersion, el=com.braberio.zetrixtetrimino.free"));
		// Calling the default handler directly proves that start-up installed one that sends an
		// exception hit with the exception's text.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(sent("t=exception, exd=java.lang.IllegalStateException: boom"));
		assertNotNull(activity.gameHelper);
		assertEquals(AudioManager.STREAM_MUSIC, shadowOf(activity.audioManager).getLastAudioFocusRequest().streamType);
		// Billing setup completes asynchronously, so the helper is checked only after its
		// inventory query is logged.
		waitFor(() -> logged("MyNativeActivity", "Query inventory finished."));
		assertNotNull(activity.mHelper);
	}

	@Test
	public void noGoogleBuildHasNoGameHelperAndItsGoogleCallsAnswerFalse()
	{
		// Started under this version name, the app sends the NoGoogleVersion launch event and
		// builds no game helper.
		MyNativeActivity activity = AppHost.start("1.0.1.1");

		assertTrue(sent("ec=Launch, ea=NoGoogleVersion"));
		assertNull(activity.gameHelper);
		assertFalse(MyNativeActivity.connectToGooglePlay());
		assertFalse(MyNativeActivity.isSignedIn());
		assertFalse(MyNativeActivity.saveSnapshot("slot", "data"));
		assertFalse(MyNativeActivity.performInAppPurchase("donation"));
		assertFalse(MyNativeActivity.hasInAppPurchase("donation"));
	}
}
