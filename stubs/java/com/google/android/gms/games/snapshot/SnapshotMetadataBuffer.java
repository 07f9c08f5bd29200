// Stand-in for Google Play games services: the list of saved games; closing it releases it.
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer
{
	private final List<SnapshotMetadata> list;

	SnapshotMetadataBuffer(List<SnapshotMetadata> list)
	{
		this.list = list;
	}

	public int getCount()
	{
		return list.size();
	}

	public SnapshotMetadata get(int index)
	{
		return list.get(index);
	}

	public void close()
	{
		list.clear();
	}
}
