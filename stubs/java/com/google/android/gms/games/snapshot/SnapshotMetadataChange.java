// Stand-in for Google Play games services: what a commit changes in a saved game's description.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
	final String description;

	SnapshotMetadataChange(String description)
	{
		this.description = description;
	}

	public static final class Builder
	{
		private String description;

		public Builder setDescription(String description)
		{
			this.description = description;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange(description);
		}
	}
}
