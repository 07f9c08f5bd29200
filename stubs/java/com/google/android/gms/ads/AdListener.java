// Stand-in for Google Play services ads (no served build runs without a device's Play services):
// the callbacks an ad view or interstitial reports to.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdOpened() {}
	public void onAdClosed() {}
	public void onAdLeftApplication() {}
}
