// Stand-in for Google Play games services: achievements are unlocked or counted up, and each
// change is logged, tag Games.
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Achievements
{
	private final Map<String, Integer> steps = new ConcurrentHashMap<String, Integer>();

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public void unlock(GoogleApiClient client, String id)
	{
		Log.i("Games", "Achievement " + id + " unlocked");
	}

	public void increment(GoogleApiClient client, String id, int numSteps)
	{
		// Steps grow past the achievement's total, unlike the real capped count.
		Log.i("Games", "Achievement " + id + " at " + steps.merge(id, numSteps, Integer::sum) + " steps");
	}
}
