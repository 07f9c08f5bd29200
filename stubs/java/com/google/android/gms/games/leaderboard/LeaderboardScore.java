// Stand-in for Google Play games services: the player's best score on a leaderboard; with one
// player, its rank is 1.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore
{
	private final long rawScore;
	private final String scoreTag;

	LeaderboardScore(long rawScore, String scoreTag)
	{
		this.rawScore = rawScore;
		this.scoreTag = scoreTag;
	}

	public long getRank()
	{
		return 1;
	}

	public long getRawScore()
	{
		return rawScore;
	}

	public String getDisplayRank()
	{
		return Long.toString(getRank());
	}

	public String getDisplayScore()
	{
		return Long.toString(rawScore);
	}

	public String getScoreHolderDisplayName()
	{
		// A fixed name, not the signed-in player's.
		return "Player";
	}

	public String getScoreTag()
	{
		return scoreTag;
	}
}
