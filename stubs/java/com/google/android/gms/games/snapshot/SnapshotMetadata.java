// Stand-in for Google Play games services: a saved game's name and the time it was last committed.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata
{
	private final String uniqueName;
	private final long lastModifiedTimestamp;

	SnapshotMetadata(String uniqueName, long lastModifiedTimestamp)
	{
		this.uniqueName = uniqueName;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public long getLastModifiedTimestamp()
	{
		return lastModifiedTimestamp;
	}
}
