// Stand-in for Google Play services ads: a full-screen ad that always fills; showing it opens it.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
	private String adUnitId;
	private AdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String id)
	{
		adUnitId = id;
	}

	public void setAdListener(AdListener adListener)
	{
		listener = adListener;
	}

	public void loadAd(AdRequest request)
	{
		// Fills at once; a real interstitial loads asynchronously.
		loaded = true;
		listener.onAdLoaded();
	}

	public void show()
	{
		if (loaded)
		{
			loaded = false;
			Log.i("Ads", "Interstitial " + adUnitId + " shown");
			listener.onAdOpened();
		}
	}
}
