// Stand-in for Google Play services analytics (no served build runs without a device's Play
// services): makes trackers from a tracker settings resource; hits are logged, not sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics
{
	private final Context context;

	private GoogleAnalytics(Context context)
	{
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context)
	{
		// A new object for each call; the real getInstance returns one shared instance.
		return new GoogleAnalytics(context);
	}

	public void setLocalDispatchPeriod(int seconds)
	{
		// Hits are logged as they are sent: nothing waits for dispatch.
	}

	/** Reads the tracking id from the settings' string named ga_trackingId. */
	public Tracker newTracker(int configResId)
	{
		String trackingId = "";
		XmlResourceParser parser = context.getResources().getXml(configResId);
		try
		{
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name")))
				{
					trackingId = parser.nextText();
				}
			}
		}
		catch (Exception e)
		{
			Log.w("Analytics", "Unreadable tracker settings: " + e);
		}
		parser.close();
		return new Tracker(trackingId);
	}
}
