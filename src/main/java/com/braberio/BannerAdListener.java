/*
 * Reports banner ad results through the static MyNativeActivity.sendAnalyticsEvent: a successful
 * load logs BannerShown and a failed load logs BannerFailed. Opened, closed and left-application
 * events do nothing.
 */
package com.braberio;

import com.google.android.gms.ads.AdListener;

class BannerAdListener extends AdListener
{
	private MyNativeActivity mContext = null;

	public BannerAdListener(MyNativeActivity context)
	{
		mContext = context;
	}

	public void onAdLoaded()
	{
		MyNativeActivity.sendAnalyticsEvent("", "Ads", "BannerShown", "AdMob");
	}

	public void onAdOpened() {}
	public void onAdClosed() {}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		// The label carries the numeric error code, for example "AdMob 3" for code 3.
		MyNativeActivity.sendAnalyticsEvent("", "Ads", "BannerFailed", "AdMob " + Integer.toString(errorCode));
	}

	public void onAdLeftApplication() {}
}
