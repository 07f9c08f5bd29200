// Stand-in for Google Play games services: the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotContents
{
	private byte[] bytes;

	SnapshotContents(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public boolean writeBytes(byte[] content)
	{
		bytes = content.clone();
		return true;
	}

	public byte[] readFully()
	{
		return bytes.clone();
	}
}
