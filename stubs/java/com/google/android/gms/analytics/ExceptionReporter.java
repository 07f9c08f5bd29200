// Stand-in for Google Play services analytics: sends an exception hit for an uncaught exception,
// then hands it on.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler
{
	private final Tracker tracker;
	private final Thread.UncaughtExceptionHandler original;

	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context)
	{
		this.tracker = tracker;
		this.original = original;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("t", "exception");
		hit.put("exd", ex + " in " + thread.getName());
		hit.put("exf", "1");
		tracker.send(hit);
		if (original != null)
		{
			original.uncaughtException(thread, ex);
		}
	}
}
