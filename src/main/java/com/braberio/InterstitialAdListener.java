/*
 * Runs one interstitial cycle on MyNativeActivity's shared fields. The ad is shown as soon as it
 * loads, and a load failure falls back to the default interstitial. Opening or closing stamps
 * interstitialShownLast and re-allows interstitials, and closing also calls appResumed.
 */
package com.braberio;

import com.google.android.gms.ads.AdListener;

class InterstitialAdListener extends AdListener
{
	private MyNativeActivity mContext = null;

	public InterstitialAdListener(MyNativeActivity context)
	{
		mContext = context;
	}

	public void onAdLoaded()
	{
		mContext.showingAd = true;
		MyNativeActivity.sendAnalyticsEvent("", "Ads", "InterstitialShown", "AdMob");
		mContext.interstitial.show();
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		// showingAd is set on failure too, so the fallback counts as a shown ad.
		mContext.showingAd = true;
		MyNativeActivity.sendAnalyticsEvent("", "Ads", "InterstitialFailed", "AdMob " + Integer.toString(errorCode));
		MyNativeActivity.showDefaultInterstitial();
		mContext.bCanShowInterstitial = true;
	}
	
	@Override
	public void onAdOpened()
	{
		mContext.interstitialShownLast = System.currentTimeMillis();
		mContext.bCanShowInterstitial = true;
	}
	@Override
	public void onAdClosed()
	{
		mContext.interstitialShownLast = System.currentTimeMillis();
		mContext.bCanShowInterstitial = true;
		mContext.appResumed();
	}
	public void onAdLeftApplication() {}
}
