// Stand-in for Google Play services ads: a banner that shows a plain placeholder labelled with its
// ad unit, and always fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
	private AdListener listener;

	public AdView(Context context)
	{
		super(context);
		setBackgroundColor(Color.rgb(40, 60, 120));
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
	}

	public void setAdListener(AdListener adListener)
	{
		listener = adListener;
	}

	public void setAdUnitId(String adUnitId)
	{
		setText("Ad " + adUnitId);
	}

	public void setAdSize(AdSize adSize)
	{
		setMinHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
	}

	public void loadAd(AdRequest request)
	{
		// Reports a load at once; a real banner loads asynchronously.
		if (listener != null)
		{
			listener.onAdLoaded();
		}
	}
}
