// Stand-in for Google Play games services: leaderboards keep the player's best score and its tag.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Leaderboards
{
	public interface LoadPlayerScoreResult extends Result
	{
		/** Null when the player has no score there. */
		LeaderboardScore getScore();
	}

	private final Map<String, LeaderboardScore> best = new ConcurrentHashMap<String, LeaderboardScore>();

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
	}

	/**
	 * Only a higher score replaces the stored one; the library can configure a leaderboard to rank
	 * lower scores as better.
	 */
	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score, String scoreTag)
	{
		LeaderboardScore old = best.get(leaderboardId);
		if (old == null || score > old.getRawScore())
		{
			best.put(leaderboardId, new LeaderboardScore(score, scoreTag));
		}
	}

	/**
	 * Span and collection are ignored, so one best score answers every time span, unlike the
	 * library.
	 */
	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection)
	{
		final LeaderboardScore score = best.get(leaderboardId);
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult()
		{
			public Status getStatus()
			{
				return new Status(GamesStatusCodes.STATUS_OK);
			}

			public LeaderboardScore getScore()
			{
				return score;
			}
		});
	}
}
