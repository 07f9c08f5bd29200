// Stand-in for Google Play services analytics: logs each hit as one line, tag Analytics, with the
// tracking id and the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker
{
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	Tracker(String trackingId)
	{
		params.put("tid", trackingId);
	}

	public synchronized void setScreenName(String screenName)
	{
		params.put("cd", screenName);
	}

	public synchronized void send(Map<String, String> hit)
	{
		Map<String, String> all = new LinkedHashMap<String, String>(params);
		all.putAll(hit);
		Log.i("Analytics", all.toString());
	}

	// This stand-in collects nothing by itself: exceptions reach it through ExceptionReporter.
	public void enableExceptionReporting(boolean enabled) {}
	public void enableAdvertisingIdCollection(boolean enabled) {}
	public void enableAutoActivityTracking(boolean enabled) {}
}
