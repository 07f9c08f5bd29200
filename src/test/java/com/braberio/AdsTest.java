/*
 * Drives ads and analytics through MyNativeActivity after AppHost.start, then checks the analytics
 * hits, shared preferences, overlay and started activities they leave. Each test uses AppTest's
 * helpers and idle() to run queued main-thread work before asserting. Interstitial pacing is
 * tested by pushing the stored last-show time back instead of waiting.
 */
package com.braberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class AdsTest extends AppTest
{
	@Test
	public void freeBuildShowsTheBannerOverlayAndCountsTheLaunch()
	{
		MyNativeActivity activity = AppHost.start();
		assertEquals(0, MyNativeActivity.getOverlayHeight());
		assertTrue(MyNativeActivity.showAd());
		MyNativeActivity.showAd();
		// Running the looper 100 ms ahead lets delayed main-thread work finish before the banner
		// and launch are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertEquals(1, countSent("ec=Launch, ea=Success"));
		// A stored count of 1 shows the launch reached AppRater exactly once.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		AdView banner = (AdView) activity.mOverlay.getChildAt(0);
		String text = banner.getText().toString();
		// Either banner ID may be used, so both are accepted.
		assertTrue(text, text.equals("Ad " + AppInfo.bannerID) || text.equals("Ad " + AppInfo.bannerID2));
		assertTrue(sent("ec=Ads, ea=BannerShown, el=AdMob"));
		assertTrue(MyNativeActivity.getOverlayHeight() > 0);
	}

	@Test
	public void paidBuildRemovesTheOverlay()
	{
		MyNativeActivity activity = AppHost.start("1.0.0.0");
		activity.createOverlay();
		assertNotNull(activity.mOverlay);

		MyNativeActivity.showAd();
		idle();
		assertNull(activity.mOverlay);
		assertEquals(0, MyNativeActivity.getOverlayHeight());
	}

	@Test
	public void interstitialShowsAtMostOnceAMinute()
	{
		MyNativeActivity activity = AppHost.start();
		MyNativeActivity.showAdInterstitial();
		idle();
		// No show yet, as this call falls within the minute the test name allows.
		assertEquals(0, countSent("ea=InterstitialShown"));

		// 61,000 ms is one second past the minute, so the next call may show an ad.
		activity.interstitialShownLast -= 61000;
		MyNativeActivity.showAdInterstitial();
		idle();
		assertEquals(1, countSent("ec=Ads, ea=InterstitialShown, el=AdMob"));
		assertTrue(activity.showingAd);
		// A third call right after the show stays within the minute and adds no hit.
		MyNativeActivity.showAdInterstitial();
		idle();
		assertEquals(1, countSent("ea=InterstitialShown"));

		activity.interstitialShownLast -= 61000;
		MyNativeActivity.showAdInterstitial();
		idle();
		assertEquals(2, countSent("ea=InterstitialShown"));
	}

	@Test
	public void aFailedInterstitialLoadsAgainAndClosingResumesTheApp()
	{
		MyNativeActivity activity = AppHost.start();
		InterstitialAdListener listener = new InterstitialAdListener(activity);
		// Error code 3 is expected back in the event label as "AdMob 3".
		listener.onAdFailedToLoad(3);
		idle();
		assertTrue(sent("ec=Ads, ea=InterstitialFailed, el=AdMob 3"));
		assertEquals(1, countSent("ea=InterstitialShown"));

		// With this flag set, closing the ad is expected to move the task to the back.
		activity.switchToBackOnResume = true;
		listener.onAdClosed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void crossPromotionOpensTheMarketPage()
	{
		MyNativeActivity activity = AppHost.start();
		MyNativeActivity.crossPromote("com.example.game");

		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://market.android.com/details?id=com.example.game", market.getDataString());
		assertTrue(activity.showingAd);
	}

	@Test
	public void analyticsSendsScreensAndLabelledEvents()
	{
		AppHost.start();
		MyNativeActivity.sendAnalyticsEvent("menu", "", "", "");
		MyNativeActivity.sendAnalyticsEvent("", "Game", "Over", "level 3");
		MyNativeActivity.sendAnalyticsEvent("", "Game", "Paused", "");

		assertTrue(sent("cd=menu, t=screenview"));
		assertTrue(sent("cd=menu, t=event, ec=Game, ea=Over, el=level 3"));
		// An event with an empty label is expected to send no hit.
		assertFalse(sent("ea=Paused"));
	}
}
